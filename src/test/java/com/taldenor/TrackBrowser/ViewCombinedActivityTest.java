package com.taldenor.TrackBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewCombinedActivityTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();
    private File m_folder;
    private SharedPreferences m_sp;

    @Before
    public void SetUp() throws Exception {
        Cache.GetInstance().Clear();
        m_folder = m_temp.newFolder("tracks");
        m_sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        m_sp.edit().putString("source_folder", m_folder.getAbsolutePath()).commit();
    }

    /** Lists the folder and opens the given row as the user does, then waits for the parse. */
    static ActivityController<ViewCombinedActivity> Open(int iRow) throws Exception {
        FileSelectionActivity list = FileSelectionActivityTest.Start();
        ListView rows = list.getListView();
        rows.performItemClick(rows.getChildAt(iRow), iRow, iRow);
        ActivityController<ViewCombinedActivity> controller = Robolectric.buildActivity(
                ViewCombinedActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        View map = controller.get().findViewById(R.id.mapview);
        TestTracks.WaitFor(() -> map.getVisibility() == View.VISIBLE);
        return controller;
    }

    @Test
    public void OpeningATrackCentresTheMapOnItAndDrawsIt() throws Exception {
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        ViewCombinedActivity activity = Open(0).get();
        MyMapView map = activity.findViewById(R.id.mapview);
        assertEquals("WALK.GPX", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.distanceView).getVisibility());

        int iMaxLat = (int) (47.02 * 1E6), iMaxLon = (int) (8.02 * 1E6);
        assertEquals(47000000 + (iMaxLat - 47000000) / 2, map.getMapCenter().getLatitudeE6());
        assertEquals(8000000 + (iMaxLon - 8000000) / 2, map.getMapCenter().getLongitudeE6());
        assertEquals(iMaxLat - 47000000, map.getLatitudeSpan());
        assertEquals(iMaxLon - 8000000, map.getLongitudeSpan());

        List<RecordingCanvas.Call> drawn = RecordingCanvas.Draw(map);
        List<RecordingCanvas.Call> track = RecordingCanvas.Find(drawn, "line", 0xFF0000FF);
        assertTrue(track.size() >= 3);
        // The track spans the whole view; its quick drawing rounds to a few pixels.
        for (RecordingCanvas.Call line : track) {
            for (float fX : new float[] { line.m_fX, line.m_fX2 }) {
                assertTrue(fX >= -3 && fX <= map.getWidth() + 3);
            }
            for (float fY : new float[] { line.m_fY, line.m_fY2 }) {
                assertTrue(fY >= -3 && fY <= map.getHeight() + 3);
            }
        }
        assertTrue(RecordingCanvas.Texts(drawn).contains("Top"));
    }

    @Test
    public void TheViewButtonCyclesCombinedInformationAndMap() throws Exception {
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        ViewCombinedActivity activity = Open(0).get();
        View toggle = activity.findViewById(R.id.buttonToggleView);
        View map = activity.findViewById(R.id.mapview);
        View chart = activity.findViewById(R.id.distanceView);
        View info = activity.findViewById(R.id.scroll_view);

        toggle.performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        String strInfo = ((InfoView) activity.findViewById(R.id.info_text)).getText().toString();
        assertTrue(strInfo, strInfo.contains("Name: Walk") && strInfo.contains(" km") && strInfo.contains("Waypoints: 1"));

        toggle.performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.GONE, info.getVisibility());

        toggle.performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.VISIBLE, chart.getVisibility());
    }

    @Test
    public void PreviousAndNextStepThroughTheListWithTheNextParsedAhead() throws Exception {
        TestTracks.Write(m_folder, "a.gpx", TestTracks.GPX);
        TestTracks.Write(m_folder, "b.gpx", TestTracks.GPX);
        ViewCombinedActivity activity = Open(0).get();
        View previous = activity.findViewById(R.id.buttonPrevious);
        View next = activity.findViewById(R.id.buttonNext);
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        TestTracks.WaitFor(() -> Cache.GetInstance().GetParser(Cache.GetInstance().GetAllFiles().get(1)) != null);

        next.performClick();
        assertEquals("B.GPX", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapview).getVisibility());
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());

        previous.performClick();
        assertEquals("A.GPX", activity.getTitle().toString());
    }

    /** Long-presses the chart and picks an entry of the replay menu. */
    static void Replay(ViewCombinedActivity activity, int iTitle) {
        activity.findViewById(R.id.distanceView).showContextMenu();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(activity.getString(iTitle))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no replay entry " + activity.getString(iTitle));
    }

    /** The chart's marker position and the time the map's replay marker shows. */
    static String Marker(ViewCombinedActivity activity) {
        List<RecordingCanvas.Call> chart = RecordingCanvas.Draw(activity.findViewById(R.id.distanceView));
        List<RecordingCanvas.Call> marker = RecordingCanvas.Find(chart, "line", 0xDDFF5500);
        List<String> texts = RecordingCanvas.Texts(RecordingCanvas.Draw(activity.findViewById(R.id.mapview)));
        return marker.get(0).m_fX + " " + texts.get(texts.size() - 2);
    }

    @Test
    public void ReplayMovesTheMarkersPausesAndRewinds() throws Exception {
        // A steady walk with a point every 5 s: a tick at x5 goes 10 s on.
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        for (int i = 0; i < 40; i++) {
            gpx.append(String.format("<trkpt lat=\"47.%04d\" lon=\"8.1\"><ele>%d</ele><time>2012-07-15T10:%02d:%02dZ</time></trkpt>",
                    1000 + i, 400 + i, i * 5 / 60, i * 5 % 60));
        }
        TestTracks.Write(m_folder, "walk.gpx", gpx.append("</trkseg></trk></gpx>").toString());
        ViewCombinedActivity activity = Open(0).get();
        String strStart = Marker(activity);

        Replay(activity, R.string.playX5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String strFirstTick = Marker(activity);
        assertNotEquals(strStart.split(" ")[0], strFirstTick.split(" ")[0]);
        assertNotEquals(strStart.split(" ")[1], strFirstTick.split(" ")[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String strSecondTick = Marker(activity);
        assertNotEquals(strFirstTick.split(" ")[0], strSecondTick.split(" ")[0]);
        assertNotEquals(strFirstTick.split(" ")[1], strSecondTick.split(" ")[1]);

        Replay(activity, R.string.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(strSecondTick, Marker(activity));

        Replay(activity, R.string.rewind);
        assertEquals(strStart, Marker(activity));
    }
}
