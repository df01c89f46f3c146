/*
 * Drives the track list screen end to end. Each test writes files into the test folder, builds
 * FileSelectionActivity and waits for the background scan to fill the list. The tests cover
 * sorting, the sample fallback, cancelling, type toggles, context-menu exclusion, refresh, folder
 * settings and the options menu. Where timing matters, a paused executor replaces the AsyncTask
 * executor so the test decides when the scan runs relative to clicks and lifecycle calls. Rows are
 * read back as the adapter items' strings, so expectations are written as displayed names.
 */
package com.taldenor.TrackBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * TracksFolder supplies m_folder, m_temp and m_sp, which the tests use as the scanned folder, the
 * temporary root and the app preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSelectionActivityTest extends TracksFolder {


    /**
     * Builds and fully starts a new activity, then waits until the list has at least one row. A
     * folder without tracks still yields the sample row, so the wait ends in that case too.
     */
    static FileSelectionActivity Start() throws Exception {
        FileSelectionActivity activity = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        TestTracks.WaitFor(() -> activity.getListView().getCount() > 0);
        return activity;
    }

    /**
     * Collects the toString of every adapter item in list order, which is the form the assertions
     * compare against.
     */
    static List<String> Rows(FileSelectionActivity activity) {
        List<String> rows = new ArrayList<String>();
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    @Test
    public void ListsTheTrackFilesSortedAndLaterFromTheDatabase() throws Exception {
        // The names mix letter case and extension case, and one file sits in a subfolder. The
        // expected order therefore shows a case-insensitive sort by name and a scan that descends
        // into sub, while notes.txt has no track extension and is left out.
        TestTracks.Write(m_folder, "f.igc", TestTracks.IGC);
        TestTracks.Write(m_folder, "B.KML", "<kml/>");
        TestTracks.WriteKmz(m_folder, "c.kmz", "<kml/>");
        TestTracks.Write(m_folder, "sub/a.gpx", TestTracks.GPX);
        TestTracks.Write(m_folder, "e.gps", "");
        TestTracks.Write(m_folder, "D.nmea", "");
        TestTracks.Write(m_folder, "notes.txt", "");

        FileSelectionActivity activity = Start();
        assertEquals(List.of("a.gpx", "B.KML", "c.kmz", "D.nmea", "e.gps", "f.igc"), Rows(activity));

        // A later start reads the database, not the disk.
        new File(m_folder, "f.igc").delete();
        // Clearing the cache forces the next start to load again. Since f.igc is deleted yet still
        // listed, the rows must come from the stored track list.
        Cache.GetInstance().Clear();
        assertEquals(List.of("a.gpx", "B.KML", "c.kmz", "D.nmea", "e.gps", "f.igc"), Rows(Start()));
    }

    @Test
    public void AFolderWithoutTracksListsTheSampleAndSaysWhy() throws Exception {
        TestTracks.Write(m_folder, "notes.txt", "");
        FileSelectionActivity activity = Start();
        // With no track in the folder, the list falls back to the bundled sample, and a dialog
        // titled with the no-files caption is shown.
        assertEquals(List.of("TrackBrowserSample.gpx"), Rows(activity));
        assertEquals(activity.getString(R.string.caption_no_files),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void CancellingTheScanListsTheSampleAndStoresNothing() throws Exception {
        TestTracks.Write(m_folder, "a.gpx", TestTracks.GPX);
        // The paused executor holds the scan back, so the progress dialog can be cancelled through
        // its neutral button before any work has run.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        FileSelectionActivity activity = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The first idle delivers the click, runAll lets the cancelled task finish, and the second
        // idle hands its result to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("TrackBrowserSample.gpx"), Rows(activity));
        // A cancelled scan stores nothing, so a new helper on the same database counts zero
        // tracks.
        assertEquals(0, new DatabaseHelper(activity).GetTrackCount());
    }

    @Test
    public void TypeTogglesFilterTheListAndAreKept() throws Exception {
        TestTracks.Write(m_folder, "a.gpx", TestTracks.GPX);
        TestTracks.Write(m_folder, "b.igc", TestTracks.IGC);
        FileSelectionActivity activity = Start();
        // Turning GPX off hides a.gpx at once and writes false under filtypeGPX, and the next
        // start reads that back into the toggle's state.
        activity.findViewById(R.id.buttonGPX).performClick();
        assertEquals(List.of("b.igc"), Rows(activity));
        assertFalse(m_sp.getBoolean("filtypeGPX", true));

        FileSelectionActivity restarted = Start();
        assertFalse(((ToggleButton) restarted.findViewById(R.id.buttonGPX)).isChecked());
        assertEquals(List.of("b.igc"), Rows(restarted));
        // Turning GPX back on and IGC off leaves only the GPX track.
        restarted.findViewById(R.id.buttonGPX).performClick();
        restarted.findViewById(R.id.buttonIGC).performClick();
        assertEquals(List.of("a.gpx"), Rows(restarted));
    }

    /** Long-presses a row and picks an entry of the context menu the app builds. */
    static void ChooseFromContextMenu(FileSelectionActivity activity, int iRow, int iTitle) {
        ListView list = activity.getListView();
        // The menu item is chosen by its displayed title, so the string resource is resolved on
        // this activity first.
        list.showContextMenuForChild(list.getChildAt(iRow));
        TestTracks.ChooseFromMenu(activity.getString(iTitle));
    }

    @Test
    public void ExcludedTracksAreMarkedCannotBeOpenedAndStayExcluded() throws Exception {
        File track = TestTracks.Write(m_folder, "a.gpx", TestTracks.GPX);
        TestTracks.Write(m_folder, "b.gpx", TestTracks.GPX);
        FileSelectionActivity activity = Start();

        // Open starts the track screen and passes the file's absolute path in the FILE extra.
        ChooseFromContextMenu(activity, 0, R.string.open);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewCombinedActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(track.getAbsolutePath(), open.getStringExtra("FILE"));

        // Exclude prefixes the row with [X], and a plain tap on that row then starts nothing.
        ChooseFromContextMenu(activity, 0, R.string.item_exclude);
        assertEquals(List.of("[X] a.gpx", "b.gpx"), Rows(activity));
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After the cache is cleared, the exclusion is read back from the database, so the mark
        // survives a restart. Include removes it, and a tap opens the file again.
        Cache.GetInstance().Clear();
        activity = Start();
        assertEquals(List.of("[X] a.gpx", "b.gpx"), Rows(activity));
        ChooseFromContextMenu(activity, 0, R.string.item_include);
        assertEquals(List.of("a.gpx", "b.gpx"), Rows(activity));
        list = activity.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(track.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("FILE"));
    }

    @Test
    public void NewFilesShowTheRefreshButtonAndRefreshScansAgain() throws Exception {
        TestTracks.Write(m_folder, "a.gpx", TestTracks.GPX);
        FileSelectionActivity activity = Start();
        View refresh = activity.findViewById(R.id.buttonRefresh);
        TestTracks.WaitFor(() -> true);
        // Nothing new is on disk, so the refresh button stays hidden after the scan.
        assertEquals(View.GONE, refresh.getVisibility());

        // b.gpx appears only after the first scan was stored. The second start lists a.gpx from
        // the database and shows the refresh button, and clicking it hides the button and rescans
        // to two rows.
        TestTracks.Write(m_folder, "b.gpx", TestTracks.GPX);
        FileSelectionActivity again = Start();
        View refreshAgain = again.findViewById(R.id.buttonRefresh);
        TestTracks.WaitFor(() -> refreshAgain.getVisibility() == View.VISIBLE);
        refreshAgain.performClick();
        assertEquals(View.GONE, refreshAgain.getVisibility());
        TestTracks.WaitFor(() -> again.getListView().getCount() == 2);

        TestTracks.Write(m_folder, "c.gpx", TestTracks.GPX);
        // The options-menu refresh rescans even while the button is hidden, and here it picks up
        // c.gpx.
        assertTrue(shadowOf(again).clickMenuItem(R.id.item_refresh));
        TestTracks.WaitFor(() -> again.getListView().getCount() == 3);
        assertEquals(List.of("a.gpx", "b.gpx", "c.gpx"), Rows(again));
    }

    @Test
    public void ARefreshReplacesTheRunningScanAndAPauseStopsIt() throws Exception {
        TestTracks.Write(m_folder, "a.gpx", TestTracks.GPX);
        PausedExecutorService executor = new PausedExecutorService();
        // With the executor paused, the refresh scan is queued but not run, so its progress dialog
        // is still showing.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<FileSelectionActivity> controller = Robolectric.buildActivity(FileSelectionActivity.class).setup();
        FileSelectionActivity activity = controller.get();
        activity.findViewById(R.id.buttonRefresh).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isShowing());

        // A pause and resume happen while the refresh is still queued. Once everything runs, the
        // list holds a.gpx exactly once, so neither the replaced scan nor the stopped one adds
        // rows.
        controller.pause().resume();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a.gpx"), Rows(activity));
    }

    /**
     * The same reading for the folder browser, whose rows show subfolders as plain names and files
     * indented by two spaces.
     */
    static List<String> Rows(SelectFolderActivity activity) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < activity.getListView().getCount(); i++) {
            rows.add(activity.getListView().getItemAtPosition(i).toString());
        }
        return rows;
    }

    @Test
    public void FolderSettingsChooseTheFolderThatIsScanned() throws Exception {
        TestTracks.Write(m_folder, "a.gpx", TestTracks.GPX);
        TestTracks.Write(m_folder, "sub/b.gpx", TestTracks.GPX);
        TestTracks.Write(m_folder, "notes.txt", "");
        ActivityController<FileSelectionActivity> listController = Robolectric.buildActivity(FileSelectionActivity.class).setup();
        FileSelectionActivity list = listController.get();
        // The folder's two tracks, one in sub, make two rows, and notes.txt is skipped.
        TestTracks.WaitFor(() -> list.getListView().getCount() == 2);

        assertTrue(shadowOf(list).clickMenuItem(R.id.item_folder));
        // The list is paused before the settings open, so its later resume can pick up the changed
        // folder.
        listController.pause();
        ActivityController<FolderSettingsActivity> settingsController = Robolectric.buildActivity(
                FolderSettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        FolderSettingsActivity settings = settingsController.get();
        Button select = settings.findViewById(R.id.buttonSelectFolder);
        // The settings open on the specific-folder choice and show the current folder as the
        // button text.
        assertTrue(((RadioButton) settings.findViewById(R.id.radioSpecificFolder)).isChecked());
        assertEquals(m_folder.getAbsolutePath(), select.getText().toString());

        // maps is the sibling folder that the typed filter below must hide after the browser moves
        // up.
        m_temp.newFolder("maps");
        select.performClick();
        settingsController.pause();
        SelectFolderActivity browser = Robolectric.buildActivity(SelectFolderActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(List.of("sub", "  a.gpx"), Rows(browser));
        // Moving up stores the parent as source_folder at once.
        browser.findViewById(R.id.buttonUp).performClick();
        assertEquals(m_temp.getRoot().getAbsolutePath(), m_sp.getString("source_folder", ""));
        // Typing filters the rows; the row tapped is opened.
        ListView folders = browser.getListView();
        folders.setFilterText("tracks");
        TestTracks.WaitFor(() -> folders.getCount() == 1);
        // The first tap opens the one folder left by the filter, and the second opens its first
        // row, sub, which is stored as the source and lists b.gpx.
        folders.performItemClick(null, 0, 0);
        folders.performItemClick(null, 0, 0);
        assertEquals(new File(m_folder, "sub").getAbsolutePath(), m_sp.getString("source_folder", ""));
        assertEquals(List.of("  b.gpx"), Rows(browser));

        // On resume the settings show the folder that the browser stored, and unticking subfolders
        // writes false under include_sub_folders.
        settingsController.resume();
        assertEquals(new File(m_folder, "sub").getAbsolutePath(), select.getText().toString());
        settings.findViewById(R.id.chkSubFolders).performClick();
        assertFalse(m_sp.getBoolean("include_sub_folders", true));

        // The list resumes into a scan of sub alone, which gives only b.gpx.
        listController.resume();
        TestTracks.WaitFor(() -> list.getListView().getCount() > 0);
        assertEquals(List.of("b.gpx"), Rows(list));

        // The all-storage choice stores # and disables both the folder button and the subfolder
        // box. Switching back stores the external storage root, not the folder chosen earlier.
        settings.findViewById(R.id.radioAll).performClick();
        assertEquals("#", m_sp.getString("source_folder", ""));
        assertFalse(select.isEnabled());
        assertFalse(settings.findViewById(R.id.chkSubFolders).isEnabled());
        settings.findViewById(R.id.radioSpecificFolder).performClick();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), m_sp.getString("source_folder", ""));
        assertTrue(select.isEnabled());
    }

    @Test
    public void MenuOpensSettingsAndHelpAndExits() throws Exception {
        FileSelectionActivity activity = Start();
        // Settings starts SettingsActivity, help starts a view intent on the help page, and exit
        // finishes the list.
        shadowOf(activity).clickMenuItem(R.id.item_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.apphelp.example/trackbrowser_help.html", help.getDataString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_exit));
        assertTrue(activity.isFinishing());
    }
}
