/*
 * Checks the splash activity under Robolectric: what it shows while loading, when and how it opens
 * Main_, what it hands on from a share, and that crash reporting is set up. The ad request made
 * from Splash fails a second later on the main looper, so running delayed UI tasks lets Splash
 * move on to Main_, while a plain idle does not. Each test opens the splash through open, and
 * after each one the last controller is destroyed.
 */
package com.brilezo.gallegoFalcon.JDC.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brilezo.gallegoFalcon.JDC.R;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Splash_> controller;

    @Before
    public void runBackgroundTasksInTurn() {
        // Background tasks run synchronously on the test thread.
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    @After
    public void stopTimers() {
        // Only the last controller opened is held here; the shared-picture test destroys its first
        // one itself.
        controller.destroy();
    }

    private Splash_ open(Intent intent) {
        controller = Robolectric.buildActivity(Splash_.class, intent).setup();
        return controller.get();
    }

    private Intent launcher() {
        // The intent the home screen would start the app with.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherShowsLoadingThenOpensMainWhenNoAdLoads() {
        Splash_ splash = open(launcher());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.textViewLoading).getVisibility());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.buttonStart).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Runs delayed tasks too, so the failed ad's callback a second later runs and Splash
        // starts Main_.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main_.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Both flags must be set; other flags may be present.
        assertEquals(flags, next.getFlags() & flags);
        assertTrue(splash.isFinishing());

        Main_ main = Robolectric.buildActivity(Main_.class, next).setup().get();
        // A freshly opened Main_ shows a 10px width and its board.
        assertEquals("10px", ((TextView) main.findViewById(R.id.tamanoPincel)).getText().toString());
        assertTrue(main.findViewById(R.id.pizarra).isShown());
    }

    @Test
    public void startButtonShowsAfterTenSecondsAndOpensMain() throws InterruptedException {
        Splash_ splash = open(launcher());
        // Waits eleven real seconds, past the ten-second timer, which does not run on the looper's
        // clock.
        Thread.sleep(11000);
        // Runs what the timer posted; the ad's answer is not due on the looper's clock yet.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.textViewLoading).getVisibility());
        View start = splash.findViewById(R.id.buttonStart);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        assertEquals(Main_.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void sharedPictureIsHandedToMainAndOtherSharesAreNot() {
        // Compared as a string with the extra Main_ receives.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        Splash_ splash = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(picture.toString(), shadowOf(splash).getNextStartedActivity().getStringExtra(Main_.START_IMAGE_EXTRA));
        // Destroyed here so the second share opens a fresh splash; the after-test step then
        // destroys the second.
        controller.destroy();

        splash = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, picture));
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // A text share still opens Main_, but with no picture extra.
        assertFalse(shadowOf(splash).getNextStartedActivity().hasExtra(Main_.START_IMAGE_EXTRA));
    }

    @Test
    public void crashReportKitIsSetUpWhenTheSplashStarts() {
        open(launcher());
        // Fabric.with logs under the tag Fabric once for each kit it sets up, so a non-empty list
        // shows setup ran when the splash opened.
        assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());
    }
}
