/*
 * Runs the app off a device. main turns its one argument into a system property and runs the JUnit
 * test below under Robolectric. That test launches MainActivity, starts the service the activity
 * asked for, waits until the service stops itself, and prints the two JSON files left in the
 * folder.
 */
package com.telrolin.jigdraw_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays Android's part for MainActivity and the service it asks for, on the folder
 * given as the one argument. mvn -q test-compile exec:java -Dexec.args=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // An absolute path keeps the folder right whatever directory the test runner works in.
        System.setProperty("dir", new File(args[0]).getAbsolutePath());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", "stdout");
        // Robolectric leaves a non-daemon main thread, so the run ends here.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String dir = System.getProperty("dir");
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, which asks for UploadService; Robolectric only records that
        // intent, and the next line picks it up.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(UploadService.EXTRA_DIR, dir)).create();
        UploadService service = Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Unlike the tests, this wait has no time limit, so a service that never stops itself
        // keeps the run waiting.
        while (!shadowOf(service).isStoppedBySelf()) {
            Thread.sleep(100);
        }
        System.out.println("progress.json: " + FilesKt.readText(new File(dir, "progress.json"), Charsets.UTF_8));
        System.out.println("state.json: " + FilesKt.readText(new File(dir, "state.json"), Charsets.UTF_8));
    }
}
