/*
 * Runs the GPX, KML/KMZ, IGC and NMEA parsers on small files written into a temporary folder. Each
 * parser gets a cancel check that never cancels and the app's assets, and is then queried for
 * waypoints, routes, tracks, bounds, statistics and the text GetInformation builds in metric or
 * imperial units. Expected distances come from Meters and are checked within one to five metres.
 * Times, altitudes and climbs are checked exactly.
 */
package com.taldenor.TrackBrowser;

import static org.junit.Assert.*;

import KMLParser.KMLParser;
import IGCParser.IGCParser;
import GPXParser.GPXParser;
import NMEAParser.NMEAParser;
import Parser.ParserFile;
import Parser.ParserInterface;
import Parser.TrackInterface;
import Parser.WayPointInterface;

import android.content.res.Resources;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four parsers on files the tests write, called as the track screen calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private File Write(String strName, String strContent) throws Exception {
        // The folder is new for each test, so files never carry over.
        return TestTracks.Write(m_temp.getRoot(), strName, strContent);
    }

    private static ParserFile File(File file, ParserFile.FileType type) {
        // Splits the file into the folder and name that ParserFile takes. The type is passed in
        // rather than taken from the extension, which is how flight.KMZ is parsed as KML.
        return new ParserFile(file.getParent(), file.getName(), type);
    }

    private static <T extends ParserInterface> T Parse(T parser) {
        // The lambda is the cancel check, and returning false lets the whole file be read. The
        // parser comes back with its own type, so tests can call format-specific methods.
        parser.Parse(() -> false, RuntimeEnvironment.getApplication().getAssets());
        return parser;
    }

    private static String Info(ParserInterface parser, boolean bKm) {
        // bKm true gives kilometres and metres, and false gives miles and feet, as the assertions
        // below show.
        return parser.GetInformation(bKm, RuntimeEnvironment.getApplication().getResources());
    }

    /** Distance on the sphere the parsers use, for legs of a few kilometres. */
    static double Meters(double dLat1, double dLon1, double dLat2, double dLon2) {
        // The north difference and the east difference, scaled by the cosine of the mean latitude,
        // are joined by hypot and scaled by the radius. For example, 0.01° north is 0.00017453
        // rad, which times 6378137 gives about 1113.2 m.
        double dNorth = Math.toRadians(dLat2 - dLat1);
        double dEast = Math.toRadians(dLon2 - dLon1) * Math.cos(Math.toRadians((dLat1 + dLat2) / 2));
        return 6378137.0 * Math.hypot(dNorth, dEast);
    }

    // GPX

    @Test
    public void GpxGivesWaypointsRouteTrackAndTheirStatistics() throws Exception {
        GPXParser parser = Parse(new GPXParser(File(Write("walk.gpx", TestTracks.GPX), ParserFile.FileType.FILE_TYPE_GPX)));
        assertEquals(1, parser.GetWayPoints().size());
        assertEquals("Top", parser.GetWayPoints().get(0).GetDescription());
        assertEquals(47000000, parser.GetMinLattitudeE6());
        assertEquals(8000000, parser.GetMaxLongitudeE6());
        // The route's two points are 0.01° of latitude apart, about 1113 m.
        assertEquals(Meters(47.0, 8.0, 47.01, 8.0), parser.GetFirstRoute().GetDistance(), 1);

        TrackInterface track = parser.GetFirstTrack();
        assertEquals(4, track.GetWayPoints().size());
        // The track goes 0.01° north, 0.02° east and 0.01° north. The east leg at 47.01° is
        // shortened by cos 47.01°, about 0.682, to about 1518 m, so the total is about 3745 m.
        double dLegs = Meters(47.0, 8.0, 47.01, 8.0) + Meters(47.01, 8.0, 47.01, 8.02) + Meters(47.01, 8.02, 47.02, 8.02);
        assertEquals(dLegs, track.GetDistance(), 2);
        // The maximum speed is the east leg over 600 s, about 2.53 m/s, while the whole track
        // takes 1800 s.
        assertEquals(Meters(47.01, 8.0, 47.01, 8.02) / 600, track.GetMaxSpeed(), 0.01);
        assertEquals(1800, track.GetDuration());
        // Climb and descent sum the rises and falls between points: 130 up and 30 down, from a
        // start of 400 m to an end of 500 m.
        assertEquals(130, track.GetClimb(), 0);
        assertEquals(30, track.GetDescend(), 0);
        assertEquals(400, track.GetMinAltitude());
        assertEquals(500, track.GetMaxAltitude());
        assertEquals(400, track.GetStartAltitude());
        assertEquals(500, track.GetEndAltitude());
        // Bounds are degrees times a million cast to int, so the expected value is cast the same
        // way.
        assertEquals((int) (47.02 * 1E6), track.GetMaxLattitudeE6());
        assertEquals((int) (8.02 * 1E6), track.GetMaxLongitudeE6());
        // GetStart is a Date, and getHours reads it in the JVM's default time zone.
        assertEquals(10, track.GetStart().getHours());

        String strInfo = Info(parser, true);
        assertTrue(strInfo, strInfo.contains("Creator: Test") && strInfo.contains("Version: 1.1") && strInfo.contains("Name: Walk")
                && strInfo.contains(String.format("Length: %.2f km", dLegs / 1000)) && strInfo.contains("Climb/descent: 130 m / 30 m")
                && strInfo.contains("Route 1") && strInfo.contains("Waypoints: 1"));
        strInfo = Info(parser, false);
        // Miles are metres times 0.621371192237334 over 1000. The altitudes 400 m and 500 m
        // divided by 0.3048 give about 1312.3 and 1640.4 ft, shown without decimals.
        assertTrue(strInfo, strInfo.contains(String.format("Length: %.2f miles", dLegs * 0.621371192237334 / 1000))
                && strInfo.contains("Altitude min/max: 1312 ft / 1640 ft"));
    }

    @Test
    public void GpxStatisticsSkipMissingElevationsAndZeroPositionsAndCrossMidnight() throws Exception {
        // Positions at 0,0 count as missing. The route drops its middle point, and the track
        // ignores the fourth point's position and its 9000 m elevation.
        GPXParser parser = Parse(new GPXParser(File(Write("night.gpx", "<gpx>"
                + "<rte><rtept lat=\"47.0\" lon=\"8.0\"/><rtept lat=\"0\" lon=\"0\"/><rtept lat=\"47.01\" lon=\"8.0\"/></rte><trk><trkseg>"
                + "<trkpt lat=\"47.0\" lon=\"8.0\"><time>2012-07-15T23:50:00Z</time></trkpt>"
                + "<trkpt lat=\"47.01\" lon=\"8.0\"><ele>450</ele><time>2012-07-15T23:55:00Z</time></trkpt>"
                + "<trkpt lat=\"0\" lon=\"0\"><ele>9000</ele><time>2012-07-15T23:57:00Z</time></trkpt>"
                + "<trkpt lat=\"47.02\" lon=\"8.0\"><time>2012-07-16T00:05:00Z</time></trkpt>"
                + "<trkpt lat=\"47.03\" lon=\"8.0\"><ele>430</ele><time>2012-07-16T00:10:00Z</time></trkpt>"
                + "</trkseg></trk></gpx>"), ParserFile.FileType.FILE_TYPE_GPX)));
        TrackInterface track = parser.GetFirstTrack();
        // The track runs from 23:50 to 00:10 across midnight, which is 1200 s and not a negative
        // span.
        assertEquals(1200, track.GetDuration());
        // Only points with an ele element count for altitude: start 450 and end 430. The 20 m fall
        // between them, across points without elevation, adds no descent.
        assertEquals(450, track.GetStartAltitude());
        assertEquals(430, track.GetEndAltitude());
        assertEquals(450, track.GetMaxAltitude());
        assertEquals(0, track.GetClimb(), 0);
        assertEquals(0, track.GetDescend(), 0);
        assertEquals(47000000, track.GetMinLattitudeE6());
        // The three valid positions run straight north over 0.03°, about 3340 m.
        assertEquals(Meters(47.0, 8.0, 47.03, 8.0), track.GetDistance(), 2);
        assertEquals(Meters(47.0, 8.0, 47.01, 8.0), parser.GetFirstRoute().GetDistance(), 1);
    }

    @Test
    public void GpxReportsABrokenFileAndStopsWhenCancelled() throws Exception {
        File broken = Write("broken.gpx", "<gpx><trk><trkseg><trkpt lat=\"47.0\" lon=\"8.0\"></trkseg>");
        // The trkpt is never closed, so the XML is malformed. Parse still returns, and the error
        // appears in the information text.
        GPXParser parser = Parse(new GPXParser(File(broken, ParserFile.FileType.FILE_TYPE_GPX)));
        assertTrue(Info(parser, true).contains("Parser error: "));

        GPXParser cancelled = new GPXParser(File(Write("walk.gpx", TestTracks.GPX), ParserFile.FileType.FILE_TYPE_GPX));
        // A cancel check that returns true at once leaves no track and no waypoints, and
        // cancelling is not reported as an error. No assets are passed here.
        cancelled.Parse(() -> true, null);
        assertNull(cancelled.GetFirstTrack());
        assertTrue(cancelled.GetWayPoints().isEmpty());
        assertFalse(Info(cancelled, true).contains("Parser error"));
    }

    // KML and KMZ

    private static final String KML = "<?xml version=\"1.0\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>\n"
            + "<Placemark><Point><coordinates>8.5,47.3,410</coordinates></Point></Placemark>\n"
            + "<Placemark><LineString><coordinates>\n8.5,47.3,400\n8.5,47.31,450\n8.52,47.31,420\n</coordinates></LineString></Placemark>\n"
            + "<Placemark><LineString><coordinates>8.6,47.4 8.6,47.41</coordinates></LineString></Placemark>\n"
            + "</Document></kml>\n";

    @Test
    public void KmlCoordinatesGiveAWaypointOrAnUntimedTrack() throws Exception {
        // The Point becomes the only waypoint, and each LineString becomes a track, the second one
        // without altitudes.
        KMLParser parser = Parse(new KMLParser(File(Write("places.kml", KML), ParserFile.FileType.FILE_TYPE_KML)));
        assertEquals(1, parser.GetWayPoints().size());
        WayPointInterface point = parser.GetWayPoints().get(0);
        // KML lists longitude first, so 8.5,47.3,410 gives latitude 47.3 and longitude 8.5.
        assertEquals(47300000, point.GetDecimalLattitudeE6());
        assertEquals(8500000, point.GetDecimalLongitudeE6());
        assertEquals(410, point.GetAltitude());
        assertEquals(47300000, parser.GetMaxLattitudeE6());

        TrackInterface track = parser.GetFirstTrack();
        assertEquals(3, track.GetWayPoints().size());
        // LineStrings carry no times, so the duration is 0.
        assertEquals(0, track.GetDuration());
        assertEquals(Meters(47.3, 8.5, 47.31, 8.5) + Meters(47.31, 8.5, 47.31, 8.52), track.GetDistance(), 2);
        assertEquals(400, track.GetStartAltitude());
        assertEquals(420, track.GetEndAltitude());
        // The climb is 400 to 450 and the descent 450 to 420.
        assertEquals(50, track.GetClimb(), 0);
        assertEquals(30, track.GetDescend(), 0);
        String strInfo = Info(parser, true);
        // The two-point LineString is listed as Track 2.
        assertTrue(strInfo, strInfo.contains("Track 2") && strInfo.contains("Waypoints: 1"));
    }

    private static final String GX_TRACK = "<?xml version=\"1.0\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Placemark><gx:Track>\n"
            + "<when>2012-07-15T10:00:00Z</when><when>2012-07-15T10:01:00Z</when><when>2012-07-15T10:03:00Z</when>\n"
            + "<gx:coord>8.5 47.3 400</gx:coord><gx:coord>8.5 47.301 420</gx:coord><gx:coord>8.5 47.302 410</gx:coord>\n"
            + "</gx:Track></Placemark></kml>\n";

    @Test
    public void KmlGxTrackAndKmzGiveATimedTrack() throws Exception {
        // The same gx:Track is read from a plain file and from a KMZ archive with an upper-case
        // extension, both as KML.
        for (File file : new File[] { Write("flight.kml", GX_TRACK), TestTracks.WriteKmz(m_temp.getRoot(), "flight.KMZ", GX_TRACK) }) {
            KMLParser parser = Parse(new KMLParser(File(file, ParserFile.FileType.FILE_TYPE_KML)));
            TrackInterface track = parser.GetFirstTrack();
            assertEquals(file.getName(), 3, track.GetWayPoints().size());
            // The when values 10:00, 10:01 and 10:03 give 180 s, and the second point lies 60000
            // ms after the first.
            assertEquals(180, track.GetDuration());
            assertEquals(60000, track.GetWayPoints().get(1).GetRelTime());
            assertEquals(10, track.GetStart().getHours());
            assertEquals(400, track.GetMinAltitude());
            assertEquals(420, track.GetMaxAltitude());
            assertEquals((int) (47.302 * 1E6), track.GetMaxLattitudeE6());
            // Both legs go straight north, so the distance is the 0.002° span, about 223 m. The
            // maximum speed is the first leg, about 111 m in 60 s or 1.86 m/s, because the second
            // leg is as long but takes 120 s.
            assertEquals(Meters(47.3, 8.5, 47.302, 8.5), track.GetDistance(), 1);
            assertEquals(Meters(47.3, 8.5, 47.301, 8.5) / 60, track.GetMaxSpeed(), 0.01);
        }
    }

    // IGC

    @Test
    public void IgcGivesTheFixesTheTaskAndTheHeader() throws Exception {
        IGCParser parser = Parse(new IGCParser(File(Write("flight.igc", TestTracks.IGC), ParserFile.FileType.FILE_TYPE_IGC)));
        TrackInterface track = parser.GetFirstTrack();
        assertEquals(3, track.GetWayPoints().size());
        // IGC latitudes are degrees and minutes. 47° plus 1 minute is 47.0166667°, which times a
        // million and truncated is 47016666.
        assertEquals(47016666, track.GetWayPoints().get(1).GetDecimalLattitudeE6());
        assertEquals(120, track.GetDuration());
        assertEquals(500, track.GetStartAltitude());
        assertEquals(700, track.GetMaxAltitude());
        assertEquals(200, track.GetClimb(), 0);
        Calendar start = Calendar.getInstance();
        start.setTime(track.GetStart());
        // Calendar months count from 0, so 6 is July.
        assertEquals(List.of(2012, 6, 15, 10, 0), List.of(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));

        List<WayPointInterface> task = parser.GetWayPoints();
        // The task's points come back as waypoints, the last described as Goal. The route between
        // them runs about 0.1° north, roughly 11.1 km, and is checked within 5 m.
        assertEquals(2, task.size());
        assertEquals("Goal", task.get(1).GetDescription());
        assertEquals(47100000, parser.GetMaxLattitudeE6());
        assertEquals(Meters(47.0, 8.0, 47.1, 8.0), parser.GetFirstRoute().GetDistance(), 5);

        String strInfo = Info(parser, true);
        // The date appears as the header's six digits, while durations are h:mm:ss and the task
        // points are listed one per line.
        assertTrue(strInfo, strInfo.contains("Date: 150712") && strInfo.contains("Pilot: Jane Doe") && strInfo.contains("GliderType: Wing")
                && strInfo.contains("GliderId: D-1234") && strInfo.contains("TZN: +01:00") && strInfo.contains("Duration: 0:02:00") && strInfo.contains("Takeoff\nGoal\n"));
    }

    /** B fixes every 10 s from 10:00:00, at the given northward steps in thousandths of a minute. */
    private static String Fixes(int... steps) {
        StringBuilder igc = new StringBuilder("HFDTE150712\r\n");
        int iNorth = 0;
        for (int i = 0; i < steps.length; i++) {
            iNorth += steps[i];
            // The expressions i*10/60 and i*10%60 give the minute and second, so i = 7 is
            // 10:01:10. iNorth accumulates the steps, so the five steps of 20 reach 100
            // thousandths of a minute.
            igc.append(String.format("B10%02d%02d47%05dS008%05dWA0050000500\r\n", i * 10 / 60, i * 10 % 60, iNorth, 0));
        }
        return igc.toString();
    }

    @Test
    public void IgcFindsTakeoffAndLandingFromSpeedOrTakesThemFromTheLmcuLine() throws Exception {
        // Still for 30 s, 40 s at 37 m/s, still again: south and west signs.
        String strFlight = Fixes(0, 0, 0, 0, 20, 20, 20, 20, 20, 0, 0, 0, 0, 0);
        IGCParser parser = Parse(new IGCParser(File(Write("flight.igc", strFlight), ParserFile.FileType.FILE_TYPE_IGC)));
        WayPointInterface first = parser.GetFirstTrack().GetWayPoints().get(0);
        // S and W make both coordinates negative.
        assertTrue(first.GetDecimalLattitudeE6() == -47000000 && first.GetDecimalLongitudeE6() == -8000000);
        String strInfo = Info(parser, true);
        assertTrue(strInfo, strInfo.contains("Takeoff: 10:01") && strInfo.contains("Landing: 10:01")
                && strInfo.contains("Flight duration: 0:00:20"));

        // With the LMCU line, the logged times replace detection from speed: 10:00:10 to 10:05:30
        // is 5 min 20 s.
        parser = Parse(new IGCParser(File(Write("logged.igc", strFlight + "LMCU::TKOFFLAND:1,20120715100010,20120715100530\r\n"),
                ParserFile.FileType.FILE_TYPE_IGC)));
        strInfo = Info(parser, false);
        // The fixes' 500 m shows as 1640 ft in the imperial output.
        assertTrue(strInfo, strInfo.contains("Takeoff: 10:00") && strInfo.contains("Landing: 10:05")
                && strInfo.contains("Flight duration: 0:05:20") && strInfo.contains("Altitude min/max: 1640 ft / 1640 ft"));
    }

    @Test
    public void IgcParseHeaderReadsOnlyTheHeaderAndTheFirstDatedFix() throws Exception {
        IGCParser parser = new IGCParser(File(Write("flight.igc", TestTracks.IGC), ParserFile.FileType.FILE_TYPE_IGC));
        // ParseHeader stops after the header and the first dated fix. One waypoint is therefore
        // present, the task is still empty, and the pilot header already appears in the
        // information text.
        parser.ParseHeader(() -> false, null);
        assertEquals(1, parser.GetFirstTrack().GetWayPoints().size());
        assertNotNull(parser.GetFirstTrack().GetStart());
        assertTrue(parser.GetWayPoints().isEmpty());
        assertTrue(Info(parser, true).contains("Pilot: Jane Doe"));
    }

    // NMEA

    @Test
    public void NmeaGgaAltitudeInFeetMidnightAndZeroFixes() throws Exception {
        // The first fix gives 1000 feet (unit F), 304.8 m, shown as 304. The second, at 0,0 with
        // fix quality 0, is dropped. The third gives 320.5 m, shown as 320.
        NMEAParser parser = Parse(new NMEAParser(File(Write("night.nmea",
                "$GPGGA,235950,4700.000,N,00800.000,E,1,08,0.9,1000,F,46.9,M,,*47\r\n"
                + "$GPGGA,235955,0000.000,N,00000.000,E,0,00,0.0,0,M,0,M,,*47\r\n"
                + "$GPGGA,000010,4700.600,N,00800.000,E,1,08,0.9,320.5,M,46.9,M,,*47\r\n"),
                ParserFile.FileType.FILE_TYPE_NMEA)));
        TrackInterface track = parser.GetFirstTrack();
        assertEquals(2, track.GetWayPoints().size());
        // 23:59:50 to 00:00:10 crosses midnight and gives 20 s.
        assertEquals(20, track.GetDuration());
        assertEquals(304, track.GetStartAltitude());
        assertEquals(320, track.GetEndAltitude());
        // The two kept fixes are 0.6 minutes of latitude apart, which is 0.01° or about 1113 m.
        assertEquals(Meters(47.0, 8.0, 47.01, 8.0), track.GetDistance(), 1);
        assertTrue(Info(parser, true).contains("Duration: 0:00:20"));
    }
}
