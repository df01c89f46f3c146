/*
 * Tests the upload of an IGC flight from the track screen through the upload form to a local HTTPS
 * server running as a separate Java process. The form shows the server's answer in a WebView and
 * keeps it in preferences per file path, together with the upload time and the form fields. A
 * second test checks that a GPX track gets no form and that the bundled sample cannot be uploaded.
 */
package com.taldenor.TrackBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpClientTestRunner.class)
public class LeonardoUploadActivityTest extends TracksFolder {

    /**
     * Holds the running server process, or null when none runs. TearDown kills it and clears the
     * trust-store properties, so later tests in the same JVM see neither.
     */
    private Process m_server = null;

    @After
    public void TearDown() {
        if (m_server != null) {
            m_server.destroy();
        }
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Starts the flight server replacement in stubs/ as its own process, trusts its certificate and
     * returns its port.
     */
    private int StartServer(File flights) throws Exception {
        int iPort;
        // Binding port 0 gets a free port from the system, and the socket is closed so the server
        // process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            iPort = free.getLocalPort();
        }
        // The JDK's own launcher runs the single source file directly. The server gets the port,
        // the folder to save flights in and the keystore path, and the trust-store properties then
        // point at that keystore.
        m_server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/leonardo/LeonardoServer.java",
                Integer.toString(iPort), flights.getAbsolutePath(), m_temp.getRoot() + "/leonardo.p12").inheritIO().start();
        System.setProperty("javax.net.ssl.trustStore", m_temp.getRoot() + "/leonardo.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "leonardo");
        // Tries up to 300 times at 100 ms intervals, about 30 seconds, to connect, and returns as
        // soon as one connection succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", iPort)) {
                return iPort;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the flight server did not start");
    }

    @Test
    public void UploadsAnIgcFlightAndKeepsTheAnswer() throws Exception {
        File flight = TestTracks.Write(m_folder, "flight.igc", TestTracks.IGC);
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        // The first row is flight.igc, as the FILE extra of the upload intent confirms.
        ViewCombinedActivity track = ViewCombinedActivityTest.Open(0).get();
        assertTrue(shadowOf(track).clickMenuItem(R.id.item_leonardo));
        Intent upload = shadowOf(track).getNextStartedActivity();
        assertEquals(flight.getAbsolutePath(), upload.getStringExtra("FILE"));

        File flights = m_temp.newFolder("flights");
        int iPort = StartServer(flights);
        ActivityController<LeonardoUploadActivity> controller = Robolectric.buildActivity(LeonardoUploadActivity.class, upload).setup();
        LeonardoUploadActivity form = controller.get();
        ((EditText) form.findViewById(R.id.editUrl)).setText("127.0.0.1:" + iPort + "/flight_submit.php");
        ((EditText) form.findViewById(R.id.editPassword)).setText("secret");
        ((EditText) form.findViewById(R.id.editPilotName)).setText("Jane");
        ((EditText) form.findViewById(R.id.editLastName)).setText("Doe");
        // The answer checked below echoes the flight name, the pilot's names, a class and a count
        // of B fixes.
        form.findViewById(R.id.buttonUpload).performClick();
        // The result stored under LeonardoResult_ plus the path marks the end of the upload, so
        // the wait ends on it rather than after a fixed delay.
        TestTracks.WaitFor(() -> m_sp.contains("LeonardoResult_" + flight.getAbsolutePath()));

        String strAnswer = shadowOf((WebView) form.findViewById(R.id.webResult)).getLastLoadDataWithBaseURL().data;
        assertTrue(strAnswer, strAnswer.contains("Flight: flight") && strAnswer.contains("Pilot: Jane Doe")
                && strAnswer.contains("Class: 4") && strAnswer.contains("B fixes: 3"));
        assertEquals(strAnswer, m_sp.getString("LeonardoResult_" + flight.getAbsolutePath(), ""));
        String strDate = m_sp.getString("LeonardoDate_" + flight.getAbsolutePath(), "");
        assertFalse(strDate.isEmpty());
        assertEquals("Last upload: " + strDate,
                ((TextView) form.findViewById(R.id.textUploadResult)).getText().toString());
        // ISO-8859-1 maps each byte to one char, so comparing strings checks that the server saved
        // the flight byte for byte.
        assertEquals(TestTracks.IGC, new String(Files.readAllBytes(new File(flights, "flight.igc").toPath()), "ISO-8859-1"));

        // The form keeps its fields and the answer for the next time.
        controller.pause().stop().destroy();
        // A new form for the same intent restores the password, the name and the last answer, so
        // these outlive the destroyed activity.
        LeonardoUploadActivity again = Robolectric.buildActivity(LeonardoUploadActivity.class, upload).setup().get();
        assertEquals("secret", ((EditText) again.findViewById(R.id.editPassword)).getText().toString());
        assertEquals("Jane", ((EditText) again.findViewById(R.id.editPilotName)).getText().toString());
        assertEquals(strAnswer, shadowOf((WebView) again.findViewById(R.id.webResult)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void OnlyIgcFlightsAndNotTheSampleCanBeUploaded() throws Exception {
        TestTracks.Write(m_folder, "walk.gpx", TestTracks.GPX);
        ViewCombinedActivity track = ViewCombinedActivityTest.Open(0).get();
        assertTrue(shadowOf(track).clickMenuItem(R.id.item_leonardo));
        // A GPX track starts no form and shows only the IGC-only toast.
        assertNull(shadowOf(track).getNextStartedActivity());
        assertEquals(track.getString(R.string.igc_only), ShadowToast.getTextOfLatestToast());

        Intent sample = new Intent(RuntimeEnvironment.getApplication(), LeonardoUploadActivity.class).putExtra("FILE", "/Assets/IGCBrowserSample.igc");
        // The upload button is disabled for the sample, whose path starts with /Assets.
        LeonardoUploadActivity form = Robolectric.buildActivity(LeonardoUploadActivity.class, sample).setup().get();
        assertFalse(form.findViewById(R.id.buttonUpload).isEnabled());
    }
}
