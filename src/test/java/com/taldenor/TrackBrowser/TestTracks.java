/*
 * Gives the tests their input files and their way of waiting on the app. Write and WriteKmz put
 * track content into a folder, and the GPX and IGC constants supply ready-made content. WaitFor
 * pumps the Robolectric main looper until a condition turns true, and ChooseFromMenu picks an
 * entry of the latest dialog after letting the looper run.
 */
package com.taldenor.TrackBrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Adapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers of the tests: track files they write, and waiting for the app's background tasks.
 */
public final class TestTracks {

    /** A GPX file with a named waypoint, a route and a timed track with elevations. */
    public static final String GPX = "<?xml version=\"1.0\"?>\n"
            + "<gpx version=\"1.1\" creator=\"Test\">\n"
            + "<wpt lat=\"47.0\" lon=\"8.0\"><name>Top</name></wpt>\n"
            + "<rte><rtept lat=\"47.0\" lon=\"8.0\"/><rtept lat=\"47.01\" lon=\"8.0\"/></rte>\n"
            + "<trk><name>Walk</name><trkseg>\n"
            + "<trkpt lat=\"47.0\" lon=\"8.0\"><ele>400</ele><time>2012-07-15T10:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"47.01\" lon=\"8.0\"><ele>450</ele><time>2012-07-15T10:10:00Z</time></trkpt>\n"
            + "<trkpt lat=\"47.01\" lon=\"8.02\"><ele>420</ele><time>2012-07-15T10:20:00Z</time></trkpt>\n"
            + "<trkpt lat=\"47.02\" lon=\"8.02\"><ele>500</ele><time>2012-07-15T10:30:00Z</time></trkpt>\n"
            + "</trkseg></trk>\n</gpx>\n";

    /** An IGC flight: header, a task of two turn points and B fixes a minute apart. */
    public static final String IGC = "AXXX001\r\n"
            + "HFDTE150712\r\nHFPLTPILOT:Jane Doe\r\nHFSITSITE:Zürich\r\nHFTZNTIMEZONE:+01:00\r\nHFGTYGLIDERTYPE:Wing\r\nHFGIDGLIDERID:D-1234\r\n"
            + "C4700000N00800000ETakeoff\r\nC4706000N00800000EGoal\r\n"
            + "B1000004700000N00800000EA0050000500\r\n"
            + "B1001004701000N00800000EA0060000600\r\n"
            + "B1002004702000N00800000EA0070000700\r\n";

    /**
     * Holds only static members and is never instantiated.
     */
    private TestTracks() {
    }

    /**
     * Returns the written file, so a test can later compare its length or path.
     */
    public static File Write(File folder, String strName, String strContent) throws IOException {
        File file = new File(folder, strName);
        // Lets strName contain subfolders such as "a/b.gpx".
        file.getParentFile().mkdirs();
        // Replaces any existing file with the UTF-8 bytes of the content.
        Files.write(file.toPath(), strContent.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Writes a .kmz archive holding one .kml file. */
    public static File WriteKmz(File folder, String strName, String strKml) throws IOException {
        File file = new File(folder, strName);
        // Closing the stream writes the archive's central directory; without it the file cannot be
        // read as a zip.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(file))) {
            // Always a single entry named doc.kml, whatever strName is.
            zip.putNextEntry(new java.util.zip.ZipEntry("doc.kml"));
            zip.write(strKml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    /** Runs the main looper until the condition holds, while background tasks run on their threads. */
    public static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds of waiting before
        // the failure below.
        for (int i = 0; i < 1000; i++) {
            // Runs the tasks queued on the main thread, such as results that background work has
            // posted there; the condition is checked only after this.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Sleeping gives background threads time to progress before the next round.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Picks the entry with the given title in the context menu that the app has just shown. */
    public static void ChooseFromMenu(String strTitle) {
        // Idling first runs the posted work that shows the menu, so the latest dialog is the one
        // just asked for.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares each item's string with the title exactly.
            if (items.getItem(i).toString().equals(strTitle)) {
                shadowOf(menu).clickOnItem(i);
                // Runs what the click posted before the caller inspects the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + strTitle);
    }
}
