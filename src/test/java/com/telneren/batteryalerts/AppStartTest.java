/*
 * Robolectric tests of the way from launch to the home page. They cover the splash screen's
 * delayed hand-off to MainActivity, the alert volume applied when the application object is
 * created, and Home's live battery display and its START_NEW service start. Device.battery feeds
 * the battery as sticky broadcasts, and Device.idle runs posted work before views are read.
 */
package com.telneren.batteryalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.widget.ProgressBar;

import com.telneren.batteryalerts.model.MyApplication;
import com.telneren.batteryalerts.view.AlarmService;
import com.telneren.batteryalerts.view.MainActivity;
import com.telneren.batteryalerts.view.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** The splash shows the version and opens MainActivity after 2 s. */
    @Test
    public void splashShowsVersionThenOpensMain() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("App Version : 1.0", Device.text(splash.getWindow().getDecorView(), R.id.version_tv));
        // Nothing may be started before the delay runs out.
        assertEquals(null, shadowOf(Device.app()).peekNextStartedActivity());

        // The test waits in real time, 500 ms past the 2 s delay, and runs no looper before it
        // reads the started activity.
        Thread.sleep(2500);
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A process start sets the music stream to the stored alert volume, 9 when none is stored. */
    @Test
    public void processStartAppliesAlertVolume() {
        AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        // Robolectric creates the application before the test, so the volume 9 used when nothing
        // is stored is already applied.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        MyApplication.getInstance().setAlertVolume(4);
        // Calling onCreate again stands in for a new process start, which must read the stored
        // value 4.
        MyApplication.getInstance().onCreate();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Home follows the battery, shows the thresholds and arms the check on resume. */
    @Test
    public void homeFollowsBatteryAndArmsTheCheck() {
        Device.battery(45, BatteryManager.BATTERY_PLUGGED_AC);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idle runs the work that Home posts on the main looper before its views are read.
        Device.idle();

        // The line lists level one, then level two, which default to 40 and 20.
        assertEquals("IF BATTERY BECOMES LOW (40% & 20%)", Device.text(main.getWindow().getDecorView(), R.id.tv_info_low));
        assertEquals("45%", Device.text(main.getWindow().getDecorView(), R.id.tv_percentage));
        assertEquals(45, ((ProgressBar) main.findViewById(R.id.pb)).getProgress());
        // A new sticky broadcast must reach Home's registered receiver and update the text without
        // recreating the activity.
        Device.battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        Device.idle();
        assertEquals("50%", Device.text(main.getWindow().getDecorView(), R.id.tv_percentage));

        // Resuming Home must have started AlarmService with START_NEW. Running that recorded
        // intent must then arm exactly one alarm.
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertTrue(started.getBooleanExtra(AlarmService.START_NEW, false));
        Device.startService(AlarmService.START_NEW);
        AlarmManager alarms = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
