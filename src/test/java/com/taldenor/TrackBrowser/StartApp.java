/*
 * Runs the launcher activity against a folder on disk and dumps what it shows. The source folder
 * preference is set first, then the list activity is built, the test waits until its list has
 * rows, prints each row's item and renders the whole window into a PNG. Native graphics mode makes
 * the bitmap hold real pixels.
 */
package com.taldenor.TrackBrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's launcher under Robolectric on the folder given as -Dfolder=..., prints the
 * list it shows and saves its window as target/TrackBrowser.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void Start() throws Exception {
        // Set before the activity is built so that its scan reads this folder; without -Dfolder
        // the working directory is used.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("source_folder", new File(System.getProperty("folder", ".")).getAbsolutePath()).commit();
        FileSelectionActivity activity = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        ListView list = activity.getListView();
        // Fails once the wait's limit runs out if the folder yields no rows.
        TestTracks.WaitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/TrackBrowser.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as target/TrackBrowser.png");
    }
}
