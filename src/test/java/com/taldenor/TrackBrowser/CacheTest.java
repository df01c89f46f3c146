/*
 * Robolectric tests of the shared Cache and of DatabaseHelper. Each test resets the cache,
 * attaches a new database and clears the type filter. The tests then check how filters and
 * exclusions shape navigation, which parsers CleanUp keeps around the current entry, and how
 * exclusions in the database outlast the stored track list.
 */
package com.taldenor.TrackBrowser;

import static org.junit.Assert.*;

import GPXParser.GPXParser;
import Parser.ParserFile;
import Parser.ParserFile.FileType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the list and the track screen rest on: the cache's navigation and clean-up, and the
 * database's tracks and exclusions.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The singleton lives across tests, so SetUp must clear it, or entries from one test would
     * leak into the next.
     */
    private Cache m_cache = Cache.GetInstance();
    private DatabaseHelper m_db;

    @Before
    public void SetUp() {
        m_db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        m_cache.Clear();
        m_cache.SetDb(m_db);
        // With the filter cleared no type is shown, so each test starts from an empty visible list
        // and adds the types it needs.
        m_cache.ClearFilter();
    }

    private ParserFile Add(String strName, FileType type) {
        ParserFile file = new ParserFile("/tracks", strName, type);
        m_cache.AddEntry(file);
        return file;
    }

    @Test
    public void NavigationSkipsFilteredTypesAndExcludedFiles() {
        ParserFile a = Add("a.gpx", FileType.FILE_TYPE_GPX);
        ParserFile b = Add("b.igc", FileType.FILE_TYPE_IGC);
        ParserFile c = Add("c.gpx", FileType.FILE_TYPE_GPX);
        ParserFile d = Add("d.gpx", FileType.FILE_TYPE_GPX);
        assertTrue(m_cache.GetAllFiles().isEmpty());
        assertNull(m_cache.GetNextItem(a));

        m_cache.FilterAddGPX();
        m_cache.Exclude(c);
        // An excluded file still appears in GetAllFiles and only navigation skips it. The next
        // item after a passes b (IGC is not shown) and c (excluded) and lands on d.
        assertEquals(List.of(a, c, d), m_cache.GetAllFiles());
        assertEquals(d, m_cache.GetNextItem(a));
        assertEquals(a, m_cache.GetPreviousItem(d));
        assertNull(m_cache.GetNextItem(d));
        assertNull(m_cache.GetPreviousItem(a));

        m_cache.FilterAddIGC();
        m_cache.Include(c);
        // Once IGC is shown and c is included again, the neighbours are the adjacent entries in
        // insertion order.
        assertEquals(b, m_cache.GetNextItem(a));
        assertEquals(c, m_cache.GetPreviousItem(d));
        assertEquals(c, m_cache.GetFile("/tracks/c.gpx"));
        // Lookup by complete path is case-sensitive, so the upper-case name finds nothing.
        assertNull(m_cache.GetFile("/tracks/C.gpx"));
    }

    @Test
    public void CleanUpDropsTheParsersMoreThanFivePlacesAway() {
        List<ParserFile> files = new ArrayList<ParserFile>();
        for (int i = 0; i < 13; i++) {
            ParserFile file = Add("t" + i + ".gpx", FileType.FILE_TYPE_GPX);
            m_cache.SetParser(file, new GPXParser(file));
            files.add(file);
        }
        // There are 13 parsers and the centre is index 6. Entries 1 to 11 lie at most five places
        // away and keep their parsers, while 0 and 12 lie six away and lose them.
        m_cache.CleanUp(files.get(6));
        for (int i = 0; i < 13; i++) {
            assertEquals("entry " + i, i >= 1 && i <= 11, m_cache.GetParser(files.get(i)) != null);
        }
    }

    @Test
    public void ExclusionsAreStoredByPathAndNameAndOutliveTheTrackList() {
        ParserFile a = new ParserFile("/tracks", "a.gpx", FileType.FILE_TYPE_GPX);
        m_db.AddTracks(List.of(a, new ParserFile("/tracks", "b.xyz", FileType.FILE_TYPE_UNKNOWN)));
        m_db.AddExcludedTrack(a);
        // Adding the same exclusion twice must not fail or create a second entry.
        m_db.AddExcludedTrack(a);
        assertTrue(m_db.ContainsExcludedTrack(new ParserFile("/tracks", "a.gpx", FileType.FILE_TYPE_GPX)));
        // An exclusion matches on both folder and name, so the same name in another folder is not
        // excluded.
        assertFalse(m_db.ContainsExcludedTrack(new ParserFile("/other", "a.gpx", FileType.FILE_TYPE_GPX)));

        List<ParserFile> tracks = m_db.GetAllTracks();
        assertEquals(2, m_db.GetTrackCount());
        assertEquals("/tracks/a.gpx", tracks.get(0).GetCompletePath());
        assertEquals(FileType.FILE_TYPE_UNKNOWN, tracks.get(1).GetFileType());

        // DeleteTracks empties only the track list. The exclusion survives, so a re-added entry
        // comes back excluded until Include removes it from the database as well.
        m_db.DeleteTracks();
        assertEquals(0, m_db.GetTrackCount());
        m_cache.AddEntry(tracks.get(0));
        assertFalse(tracks.get(0).IsIncluded());

        m_cache.Include(tracks.get(0));
        assertFalse(m_db.ContainsExcludedTrack(a));
    }
}
