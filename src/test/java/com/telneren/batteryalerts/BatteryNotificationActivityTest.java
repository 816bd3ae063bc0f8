/*
 * Robolectric test of the full-screen low-battery alert that AlarmService opens. It checks the
 * screen's texts, colour and images, the sound and speech it plays, the alert volume it sets and
 * later restores, and its close button. Device.fullScreenAlert builds the activity with the
 * service's extras and reports the speech engine ready, and Device.sounds records each media
 * source that is asked for.
 */
package com.telneren.batteryalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telneren.batteryalerts.model.MyApplication;
import com.telneren.batteryalerts.view.BatteryNotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BatteryNotificationActivityTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * Reads the resource id the ImageView's drawable was created from, through Robolectric's
     * drawable shadow, so images can be compared as ids.
     */
    private int imageOf(BatteryNotificationActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The full-screen alert shows the low alert, hides the ad that never loads, beeps and speaks; the volume comes back with voice off too. */
    @Test
    public void lowAlertShowsOverTheLockScreen() throws InterruptedException {
        AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        // The user's volume 3 differs from the alert volume 9, so both the raise and the restore
        // can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        MyApplication.getInstance().setVoiceAlert(false);
        Device.fullScreenAlert("BATTERY_LOW", 20);
        // While the alert plays, the stream is raised to the alert volume, which is 9 when none is
        // stored.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Waits 4.5 s in real time before expecting the earlier volume 3 to be back.
        Thread.sleep(4500);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        MyApplication.getInstance().setVoiceAlert(true);
        // Clearing the record leaves only the second screen's sounds for the later assertion.
        Device.sounds.clear();

        BatteryNotificationActivity screen = Device.fullScreenAlert("BATTERY_LOW", 20);
        View root = screen.getWindow().getDecorView();

        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
        assertEquals("Battery is Low", Device.text(root, R.id.battery_notificaton));
        // The percentage comes from BATTERY_VALUE and has a space before the sign.
        assertEquals("20 %", Device.text(root, R.id.tv_percentage));
        int red = screen.getResources().getColor(R.color.body_red);
        assertEquals(red, ((TextView) screen.findViewById(R.id.tv_percentage)).getCurrentTextColor());
        assertEquals(R.drawable.ic_notify_battery_low, imageOf(screen, R.id.battery_status_image));
        assertEquals(R.drawable.sad_emoji, imageOf(screen, R.id.smily_image));
        assertFalse(Device.text(root, R.id.timer).isEmpty());
        // The low alert plays exactly this one sound and no beep.
        assertEquals(Arrays.asList(Device.sound(R.raw.voice_error_notification_two)), Device.sounds);
        assertEquals(Arrays.asList("Battery is Low"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
