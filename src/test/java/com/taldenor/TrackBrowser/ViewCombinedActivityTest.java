/*
 * Tests the screen that shows one parsed track as a map, an altitude chart and an information
 * text. Each test writes track files into m_folder and opens one through Open, the way a user
 * picks it from the file list. It then acts on buttons, menus and settings and checks
 * visibilities, texts and what the views draw. Drawing goes through RecordingCanvas, so map and
 * chart output is checked by kind, colour and position; Replay, Marker and LabelY wrap the steps
 * that several tests repeat.
 */
package com.taldenor.TrackBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Parser.ParserInterface;
import Parser.WayPointInterface;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * SetUp from TracksFolder runs before each test, giving it an empty cache and its own source
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewCombinedActivityTest extends TracksFolder {


    /** Lists the folder and opens the given row as the user does, then waits for the parse. */
    static ActivityController<ViewCombinedActivity> Open(int iRow) throws Exception {
        // Starts the file list on the folder that SetUp prepared.
        FileSelectionActivity list = FileSelectionActivityTest.Start();
        ListView rows = list.getListView();
        // Clicks the row's view with position and id both set to iRow, which needs that row to be
        // laid out as a child of the list.
        rows.performItemClick(rows.getChildAt(iRow), iRow, iRow);
        // Builds the track screen from the intent the list started, as the system would.
        ActivityController<ViewCombinedActivity> controller = Robolectric.buildActivity(
                ViewCombinedActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        View map = controller.get().findViewById(R.id.mapview);
        // The map turns visible only once loading ends, so the returned activity already shows the
        // parsed track.
        TestTracks.WaitFor(() -> map.getVisibility() == View.VISIBLE);
        return controller;
    }

    @Test
    public void OpeningATrackCentresTheMapOnItAndDrawsIt() throws Exception {
        // A waypoint at each end of the track.
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX.replace("<rte>", "<wpt lat=\"47.02\" lon=\"8.02\"><name>End</name></wpt>\n<rte>"));
        ViewCombinedActivity activity = Open(0).get();
        MyMapView map = activity.findViewById(R.id.mapview);
        // The title is the file name in capitals.
        assertEquals("WALK.GPX", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.distanceView).getVisibility());

        // The bounds' north-east corner in micro-degrees; the south-west corner is 47000000,
        // 8000000 from the first track point.
        int iMaxLat = (int) (47.02 * 1E6), iMaxLon = (int) (8.02 * 1E6);
        // The centre is the integer midpoint of the bounds, truncated like integer division, e.g.
        // 47000000 + 20000 / 2 = 47010000.
        assertEquals(47000000 + (iMaxLat - 47000000) / 2, map.getMapCenter().getLatitudeE6());
        assertEquals(8000000 + (iMaxLon - 8000000) / 2, map.getMapCenter().getLongitudeE6());
        // The closest zoom step that shows both spans: one of them would not fit a step closer.
        assertTrue(map.getLatitudeSpan() >= iMaxLat - 47000000 && map.getLongitudeSpan() >= iMaxLon - 8000000);
        assertTrue(map.getLatitudeSpan() < 2 * (iMaxLat - 47000000) || map.getLongitudeSpan() < 2 * (iMaxLon - 8000000));

        List<RecordingCanvas.Call> drawn = RecordingCanvas.Draw(map);
        // Opaque blue lines are the track's segments: four points give three legs, hence at least
        // three lines.
        List<RecordingCanvas.Call> track = RecordingCanvas.Find(drawn, "line", 0xFF0000FF);
        assertTrue(track.size() >= 3);
        for (RecordingCanvas.Call line : track) {
            // Every segment lies inside the view, which only holds if the centring and zoom
            // checked above fit the whole track.
            assertTrue(Math.min(line.m_fX, line.m_fX2) >= 0 && Math.max(line.m_fX, line.m_fX2) <= map.getWidth());
            assertTrue(Math.min(line.m_fY, line.m_fY2) >= 0 && Math.max(line.m_fY, line.m_fY2) <= map.getHeight());
        }
        // The waypoints stand at the track's corners; at 47 degrees north a degree of longitude is
        // drawn cos(47) as wide as one of latitude.
        List<RecordingCanvas.Call> ends = RecordingCanvas.Find(drawn, "circle", 0xFFFFFFFF);
        // The first white circle is taken as the south-west corner at 47, 8 and the second as the
        // north-east one; both differ by 0.02 degrees each way, so the x gap over the y gap is the
        // width ratio, about 0.68.
        assertEquals(Math.cos(Math.toRadians(47.01)), (ends.get(1).m_fX - ends.get(0).m_fX) / (ends.get(0).m_fY - ends.get(1).m_fY), 0.02);
        List<String> names = new ArrayList<String>();
        for (RecordingCanvas.Call text : drawn) {
            // A name counts only if its whole text, from start x to end x, lies inside the view.
            if (text.m_strKind.equals("text") && text.m_fX >= 0 && text.m_fX2 <= map.getWidth() && text.m_fY >= 0 && text.m_fY <= map.getHeight()) {
                names.add(text.m_strText);
            }
        }
        assertTrue(names.containsAll(List.of("Top", "End")));

        // Each draw of the loading view asks for the next one; a draw in between starts no second chain.
        LoadingView loading = new LoadingView(activity);
        // An array, so that the anonymous Timer can increment it.
        int[] iScheduled = { 0 };
        // Replaces the view's timer to count scheduled tasks while still running them.
        loading.m_timer = new Timer() {
            @Override
            public void schedule(TimerTask task, long lDelay) {
                iScheduled[0]++;
                super.schedule(task, lDelay);
            }
        };
        RecordingCanvas.Draw(loading);
        RecordingCanvas.Draw(loading);
        // The second draw comes before the first task has run, so it must not schedule again.
        assertEquals(1, iScheduled[0]);
    }

    @Test
    public void TheViewButtonCyclesCombinedInformationAndMap() throws Exception {
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        ViewCombinedActivity activity = Open(0).get();
        View toggle = activity.findViewById(R.id.buttonToggleView);
        View map = activity.findViewById(R.id.mapview);
        View chart = activity.findViewById(R.id.distanceView);
        View info = activity.findViewById(R.id.scroll_view);

        // First click: from map and chart to the information text.
        toggle.performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        String strInfo = ((InfoView) activity.findViewById(R.id.info_text)).getText().toString();
        // The GPX has one waypoint and a track named Walk; distances are in km by default.
        assertTrue(strInfo, strInfo.contains("Name: Walk") && strInfo.contains(" km") && strInfo.contains("Waypoints: 1"));

        // Second click: the map alone.
        toggle.performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.GONE, info.getVisibility());

        // Third click: back to map with chart, the state after opening.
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
        // The first file has no previous one, and a second file exists.
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        // The second file's parser turns up in the cache without that file being opened, so it is
        // parsed ahead while the first is shown.
        TestTracks.WaitFor(() -> Cache.GetInstance().GetParser(Cache.GetInstance().GetAllFiles().get(1)) != null);

        // The file parsed ahead opens at once, with its map already visible.
        next.performClick();
        assertEquals("B.GPX", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapview).getVisibility());
        assertTrue(previous.isEnabled());
        // The last file has no next one.
        assertFalse(next.isEnabled());

        previous.performClick();
        assertEquals("A.GPX", activity.getTitle().toString());
    }

    /** Long-presses the chart and picks an entry of the replay menu. */
    static void Replay(ViewCombinedActivity activity, int iTitle) {
        // The chart's context menu holds the replay entries.
        activity.findViewById(R.id.distanceView).showContextMenu();
        TestTracks.ChooseFromMenu(activity.getString(iTitle));
    }

    /** The chart's marker position and the time the map's replay marker shows. */
    static String Marker(ViewCombinedActivity activity) {
        // The marker is the chart's first line in the replay colour.
        List<RecordingCanvas.Call> chart = RecordingCanvas.Draw(activity.findViewById(R.id.distanceView));
        List<RecordingCanvas.Call> marker = RecordingCanvas.Find(chart, "line", 0xDDFF5500);
        // The second-to-last text the map draws is taken as the replay marker's time.
        List<String> texts = RecordingCanvas.Texts(RecordingCanvas.Draw(activity.findViewById(R.id.mapview)));
        // Both parts in one string, which callers split again on the space.
        return marker.get(0).m_fX + " " + texts.get(texts.size() - 2);
    }

    @Test
    public void ReplayMovesTheMarkersPausesAndRewinds() throws Exception {
        // A steady walk with a point every 5 s: a tick at x5 goes 10 s on.
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        // Point i lies 0.0001 degrees further north and 1 m higher than point i-1, at i*5 s; e.g.
        // i=13 gives 65 s, written as minute 01 and second 05.
        for (int i = 0; i < 40; i++) {
            gpx.append(String.format("<trkpt lat=\"47.%04d\" lon=\"8.1\"><ele>%d</ele><time>2012-07-15T10:%02d:%02dZ</time></trkpt>",
                    1000 + i, 400 + i, i * 5 / 60, i * 5 % 60));
        }
        TestTracks.Write(m_folder, "walk.gpx", gpx.append("</trkseg></trk></gpx>").toString());
        ViewCombinedActivity activity = Open(0).get();
        // Marker state before any replay.
        String strStart = Marker(activity);

        Replay(activity, R.string.playX5);
        // The chart on screen keeps the screen on while the replay runs.
        assertTrue(activity.findViewById(R.id.distanceView).getKeepScreenOn());
        // Half a second of main-thread time is expected to move both markers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String strFirstTick = Marker(activity);
        assertNotEquals(strStart.split(" ")[0], strFirstTick.split(" ")[0]);
        assertNotEquals(strStart.split(" ")[1], strFirstTick.split(" ")[1]);
        // Another half second must move them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String strSecondTick = Marker(activity);
        assertNotEquals(strFirstTick.split(" ")[0], strSecondTick.split(" ")[0]);
        assertNotEquals(strFirstTick.split(" ")[1], strSecondTick.split(" ")[1]);

        Replay(activity, R.string.pause);
        assertFalse(activity.findViewById(R.id.distanceView).getKeepScreenOn());
        // While paused, two seconds pass with no change at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(strSecondTick, Marker(activity));

        Replay(activity, R.string.rewind);
        // Rewind returns both markers to where they started.
        assertEquals(strStart, Marker(activity));

        // Dragging the chart's marker moves both markers.
        View chart = activity.findViewById(R.id.distanceView);
        float fX = Float.parseFloat(strStart.split(" ")[0]);
        // Presses at the marker, drags 100 px right at the same height and releases; the event
        // times 0, 10 and 20 ms keep the events in order.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fX, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, fX + 100, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, fX + 100, 50, 0));
        String strDragged = Marker(activity);
        // The chart marker follows the finger to within a pixel, and the map marker's time changes
        // with it.
        assertEquals(fX + 100, Float.parseFloat(strDragged.split(" ")[0]), 1);
        assertNotEquals(strStart.split(" ")[1], strDragged.split(" ")[1]);
    }

    @Test
    public void UnitsTurnedOffInTheSettingsShowMilesAndFeet() throws Exception {
        // The walk starts below sea level.
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX.replace("<ele>400</ele>", "<ele>-20</ele>"));
        ActivityController<ViewCombinedActivity> controller = Open(0);
        ViewCombinedActivity activity = controller.get();
        View chart = activity.findViewById(R.id.distanceView);
        // Sea level gets a labelled line only because the track dips below it; its y is kept to
        // compare with the feet label later.
        float fSeaLevel = LabelY(chart, "0m");
        // Switches to the information text to read its units.
        activity.findViewById(R.id.buttonToggleView).performClick();
        InfoView info = activity.findViewById(R.id.info_text);
        assertTrue(info.getText().toString().contains(" km"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_settings));
        // Pausing first lets the resume below run as it does after returning from the settings.
        controller.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView preferences = settings.getListView();
        // The preference's order is used as its row in the list.
        int iUnits = settings.getPreferenceScreen().findPreference("units").getOrder();
        preferences.performItemClick(preferences.getChildAt(iUnits), iUnits, iUnits);
        // Clicking the checkbox row turns the units preference off.
        assertFalse(m_sp.getBoolean("units", true));

        controller.resume();
        // After resume the text already shows miles and feet, without reopening the track.
        String strInfo = info.getText().toString();
        assertTrue(strInfo, strInfo.contains(" miles") && strInfo.contains(" ft") && !strInfo.contains(" km"));
        // The chart's feet lines stand where the metre lines stood.
        activity.findViewById(R.id.buttonToggleView).performClick();
        // From the information text, these two clicks pass through the map alone and back to map
        // and chart, so the chart is drawn again.
        activity.findViewById(R.id.buttonToggleView).performClick();
        // 0 ft and 0 m are the same altitude, so the label must sit at the same height to within a
        // pixel.
        assertEquals(fSeaLevel, LabelY(chart, "0ft"), 1);
    }

    /** The height at which the chart writes the given altitude. */
    static float LabelY(View chart, String strLabel) {
        // Returns the y of the first drawn text equal to the label; the chart's visibility is not
        // checked.
        for (RecordingCanvas.Call call : RecordingCanvas.Draw(chart)) {
            if (strLabel.equals(call.m_strText)) {
                return call.m_fY;
            }
        }
        throw new AssertionError("no label " + strLabel);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void MyLocationShowsThePositionOrTheNoGpsImage() throws Exception {
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        // Set before opening, so the screen starts asking for the position.
        m_sp.edit().putBoolean("my_location", true).commit();
        // The permission and an enabled GPS provider together let the location request go through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ViewCombinedActivity activity = Open(0).get();
        MyMapView map = activity.findViewById(R.id.mapview);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<RecordingCanvas.Call> drawn = RecordingCanvas.Draw(map);
        // Without a position the map draws one bitmap, the no-GPS image; RecordingCanvas stores
        // colour 0 for every bitmap, so this counts all of them.
        assertEquals(1, RecordingCanvas.Find(drawn, "bitmap", 0).size());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Places the fix at the map centre, so its dot must be drawn at the view's centre.
        here.setLatitude(map.getMapCenter().getLatitudeE6() / 1E6);
        here.setLongitude(map.getMapCenter().getLongitudeE6() / 1E6);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drawn = RecordingCanvas.Draw(map);
        // With a fix the image is no longer drawn.
        assertTrue(RecordingCanvas.Find(drawn, "bitmap", 0).isEmpty());
        boolean bAtCentre = false;
        for (RecordingCanvas.Call dot : RecordingCanvas.Find(drawn, "circle", 0xFF000000)) {
            // One black circle within a pixel of the view's centre is enough; other black circles
            // may also be drawn.
            bAtCentre |= Math.abs(dot.m_fX - map.getWidth() / 2) <= 1 && Math.abs(dot.m_fY - map.getHeight() / 2) <= 1;
        }
        assertTrue(bAtCentre);
    }

    @Test
    public void MailSendsTheTrackThatTheProviderServes() throws Exception {
        File track = TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        ViewCombinedActivity activity = Open(0).get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_mail));
        // The mail menu starts a chooser wrapping a SEND intent whose stream is the attachment
        // URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);

        ContentResolver resolver = activity.getContentResolver();
        // A null projection gives all columns, read here by name.
        try (Cursor cursor = resolver.query(attachment, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("walk.gpx", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(track.length(), cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        }
        // Asking for SIZE alone returns only that column.
        try (Cursor cursor = resolver.query(attachment, new String[] { MediaStore.MediaColumns.SIZE }, null, null, null)) {
            assertEquals(1, cursor.getColumnCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(track.length(), cursor.getLong(0));
        }
        // The provider reports a generic binary type, whatever the extension.
        assertEquals("application/octet-stream", resolver.getType(attachment));
        try (InputStream in = resolver.openInputStream(attachment)) {
            // The bytes served are the file's own.
            assertEquals(TestTracks.GPX, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A file that does not exist in the folder gives no cursor and no stream.
        Uri missing = Uri.parse("content://" + TrackProvider.m_AUTHORITY + "/" + m_folder + "/gone.gpx");
        assertNull(resolver.query(missing, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
        // Only files inside the track folder are served.
        TestTracks.Write(m_temp.getRoot(), "private.gpx", TestTracks.GPX);
        // The path climbs out of the track folder to a file that does exist; it must be refused
        // just like a missing one.
        Uri outside = Uri.parse("content://" + TrackProvider.m_AUTHORITY + "/" + m_folder + "/../private.gpx");
        assertNull(resolver.query(outside, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(outside));
    }

    @Test
    public void AnAdIsShownAfterTenInteractionsThenAfterFifteen() throws Exception {
        // Sets the static counter and interval through reflection, so counting starts at zero with
        // an interval of ten.
        ReflectionHelpers.setStaticField(ViewCombinedActivity.class, "m_iAdInterAct", 0);
        ReflectionHelpers.setStaticField(ViewCombinedActivity.class, "m_iAdInterval", 10);
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        ViewCombinedActivity activity = Open(0).get();
        int iShown = 0;
        List<Integer> shownAt = new ArrayList<Integer>();
        // Stops once two ads are seen or after 39 clicks, so a missing second ad fails the size
        // check instead of looping forever.
        for (int iClick = 1; shownAt.size() < 2 && iClick < 40; iClick++) {
            activity.findViewById(R.id.buttonToggleView).performClick();
            // Each ad shown is detected as a new log entry under the InterstitialAd tag.
            int iAds = ShadowLog.getLogsForTag("InterstitialAd").size();
            if (iAds > iShown) {
                iShown = iAds;
                shownAt.add(iClick);
            }
        }
        assertEquals(2, shownAt.size());
        // Ten interactions, the last while the track was opened, then fifteen before the next.
        assertEquals(16, shownAt.get(1) - shownAt.get(0));
    }

    @Test
    public void NmeaWaypointsReachTheMapAndItsBounds() throws Exception {
        // Two position fixes ten seconds apart and three waypoint sentences, as the assertions
        // below expect.
        TestTracks.Write(m_folder, "walk.nmea", "$GPGGA,100000,4700.000,N,00800.000,E,1,08,0.9,400,M,46.9,M,,*47\r\n"
                + "$GPWPL,4700.000,N,00800.000,E,START*3A\r\n"
                + "$GPGGA,100010,4700.600,N,00800.600,E,1,08,0.9,410,M,46.9,M,,*47\r\n"
                + "$GPWPL,4701.200,N,00801.200,E,MID*2B\r\n"
                + "$GPWPL,4702.400,N,00800.000,E,END*1C\r\n");
        ViewCombinedActivity activity = Open(0).get();
        // The first file is the only one, and its parser is in the cache once the screen is open.
        ParserInterface parser = Cache.GetInstance().GetParser(Cache.GetInstance().GetAllFiles().get(0));

        List<WayPointInterface> waypoints = parser.GetWayPoints();
        assertEquals(3, waypoints.size());
        assertEquals(List.of("START", "MID", "END"), List.of(waypoints.get(0).GetDescription(),
                waypoints.get(1).GetDescription(), waypoints.get(2).GetDescription()));
        assertEquals(47.02E6, waypoints.get(1).GetDecimalLattitudeE6(), 1);
        assertEquals(8.02E6, waypoints.get(1).GetDecimalLongitudeE6(), 1);
        // The bounds span the waypoints as well as the fixes; e.g. the maximum latitude of 47.04
        // comes from END.
        assertEquals(47E6, parser.GetMinLattitudeE6(), 1);
        assertEquals(47.04E6, parser.GetMaxLattitudeE6(), 1);
        assertEquals(8E6, parser.GetMinLongitudeE6(), 1);
        assertEquals(8.02E6, parser.GetMaxLongitudeE6(), 1);
        // The route distance is the sum of the two legs, START to MID and MID to END.
        assertEquals(ParsersTest.Meters(47, 8, 47.02, 8.02) + ParsersTest.Meters(47.02, 8.02, 47.04, 8), parser.GetFirstRoute().GetDistance(), 2);
        assertEquals(2, parser.GetFirstTrack().GetWayPoints().size());
        // The duration is the gap between the two fixes.
        assertEquals(10, parser.GetFirstTrack().GetDuration());

        MyMapView map = activity.findViewById(R.id.mapview);
        // The centre is the middle of those bounds: (47 + 47.04) / 2 = 47.02 and (8 + 8.02) / 2 =
        // 8.01.
        assertEquals(47.02E6, map.getMapCenter().getLatitudeE6(), 1);
        assertEquals(8.01E6, map.getMapCenter().getLongitudeE6(), 1);
        assertTrue(RecordingCanvas.Texts(RecordingCanvas.Draw(map)).containsAll(List.of("START", "MID", "END")));
    }

    @Test
    public void SettingsChooseWhatTheTrackScreenShows() throws Exception {
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        // Turns off the chart and the drawing of waypoints and track before opening.
        m_sp.edit().putBoolean("chart", false).putBoolean("waypoints", false).putBoolean("track", false).commit();
        ViewCombinedActivity activity = Open(0).get();
        // With the chart off, another altitude view is shown in its place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.altitudeView1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.distanceView).getVisibility());
        MyMapView map = activity.findViewById(R.id.mapview);
        List<RecordingCanvas.Call> drawn = RecordingCanvas.Draw(map);
        assertFalse(RecordingCanvas.Texts(drawn).contains("Top"));
        // Red lines are the route, which is still drawn.
        assertFalse(RecordingCanvas.Find(drawn, "line", 0xFFFF0000).isEmpty());
        // Without waypoints and track the map is centred on the route alone.
        assertEquals(47005000, map.getMapCenter().getLatitudeE6(), 1);
        assertEquals(8000000, map.getMapCenter().getLongitudeE6());

        m_sp.edit().putBoolean("route", false).commit();
        // The map reads the route setting when it draws, so no reopening is needed.
        assertTrue(RecordingCanvas.Find(RecordingCanvas.Draw(map), "line", 0xFFFF0000).isEmpty());
    }

    @Test
    public void KmlTracksAreOpenedWithTheKmlParser() throws Exception {
        // KML coordinates are longitude, latitude, altitude, so this is a two-point line at 400
        // and 450 m.
        TestTracks.Write(m_folder, "walk.kml", "<kml><Placemark><LineString><coordinates>8.5,47.3,400 8.5,47.31,450</coordinates>"
                + "</LineString></Placemark></kml>");
        ViewCombinedActivity activity = Open(0).get();
        activity.findViewById(R.id.buttonToggleView).performClick();
        String strInfo = ((InfoView) activity.findViewById(R.id.info_text)).getText().toString();
        // The info text names the file, lists the track as Track 1 and gives the altitude range
        // taken from the coordinates.
        assertTrue(strInfo, strInfo.startsWith("File: ") && strInfo.contains("Track 1") && strInfo.contains("Altitude min/max: 400 m / 450 m"));
    }
}
