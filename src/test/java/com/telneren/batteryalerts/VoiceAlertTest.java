/*
 * Robolectric tests of the alert raised by a BATTERY_UPDATE run of AlarmService. The run posts a
 * custom notification, plays a sound, speaks the alert text once the engine is ready, and raises
 * the music volume before restoring it. The alert helper clears the service's alert latch with a
 * 99 % reading before each alert, so the gates can be tried one after another within one test.
 * Settings changed through MyApplication stay in force for the rest of a test, so the order of the
 * setter calls matters.
 */
package com.telneren.batteryalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.telneren.batteryalerts.model.MyApplication;
import com.telneren.batteryalerts.view.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The alert with the screen on: notification, beep and speech, and the settings that gate them. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAlertTest {
    private MyApplication prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        Device.setUp();
        prefs = MyApplication.getInstance();
        audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Re-arms the latch, then raises a full (100 % on AC) or low (40 % unplugged) alert; returns what was spoken. */
    private List<String> alert(boolean full) {
        // 99 % on AC is neither a full level nor a low threshold, so this run clears the latch
        // without raising an alert.
        Device.battery(99, BatteryManager.BATTERY_PLUGGED_AC);
        Device.startService(AlarmService.BATTERY_UPDATE);
        // Sounds from the clearing run are dropped, so only the alert's own sounds remain.
        Device.sounds.clear();
        Device.battery(full ? 100 : 40, full ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        Device.startService(AlarmService.BATTERY_UPDATE);
        // Speech happens only after the engine reports ready, so the spoken list is read after
        // that.
        return Device.speechReady();
    }

    /** Custom notification, then the beep and speech at the alert volume, then the saved volume, also when nothing is spoken. */
    @Test
    public void fullAlertNotifiesBeepsAndSpeaks() throws InterruptedException {
        // 3 differs from the alert volume 9, so the raise and the restore can be told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Device.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
        Device.startService(AlarmService.BATTERY_UPDATE);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The full alert plays the start beep, while the low alert plays a different sound.
        assertEquals(Collections.singletonList(Device.sound(R.raw.start_beep)), Device.sounds);
        assertEquals(Collections.singletonList("Battery Fully Charged"), Device.speechReady());

        TextView collapsed = Device.notificationView(false).findViewById(R.id.text);
        assertEquals("Battery Full - 100 %", collapsed.getText().toString());
        // The full alert colours the collapsed text green, and the low alert uses red.
        assertEquals(Device.app().getResources().getColor(R.color.body_green), collapsed.getCurrentTextColor());
        View expanded = Device.notificationView(true);
        assertEquals("Battery Fully Charged", Device.text(expanded, R.id.text_notify));
        assertEquals("100 %", Device.text(expanded, R.id.tv_percentage));
        // The time text changes from run to run, so the test only checks that it is not empty.
        assertFalse(Device.text(expanded, R.id.time).isEmpty());

        // Waits 4.5 s in real time for the service to put the earlier volume back.
        Thread.sleep(4500);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        prefs.setVoiceAlert(false);
        // With voice off nothing is spoken, but the volume is still raised and then restored.
        alert(true);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Thread.sleep(4500);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The voice alert's gates: ringer mode, calls, the voice switch and each kind's own switch. */
    @Test
    public void alertGates() {
        assertEquals(Arrays.asList("Battery is Low"), alert(false));
        assertEquals(Arrays.asList(Device.sound(R.raw.voice_error_notification_two)), Device.sounds);
        TextView lowText = Device.notificationView(true).findViewById(R.id.text_notify);
        assertEquals(Device.app().getResources().getColor(R.color.body_red), lowText.getCurrentTextColor());

        // In silent and vibrate ringer modes the alert is dropped entirely, with no speech and no
        // sound.
        for (int mode : new int[]{AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
            audio.setRingerMode(mode);
            assertTrue(alert(true).isEmpty());
            assertTrue(Device.sounds.isEmpty());
        }
        // The silent-mode setting lets the alert through in vibrate mode, which is the mode the
        // loop left set.
        prefs.setAlertStatusDuringSilentMode(true);
        assertEquals(Arrays.asList("Battery Fully Charged"), alert(true));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Marks a call directly in the store, as CallStateReceiver would for a ringing or off-hook
        // state.
        prefs.setIsUserInCall(true);
        assertTrue(alert(true).isEmpty());
        assertTrue(Device.sounds.isEmpty());
        prefs.setAlertStatusDuringCall(true);
        assertEquals(Arrays.asList("Battery Fully Charged"), alert(true));

        // Voice off keeps the beep but drops the speech.
        prefs.setVoiceAlert(false);
        assertTrue(alert(true).isEmpty());
        assertEquals(Arrays.asList(Device.sound(R.raw.start_beep)), Device.sounds);
        prefs.setVoiceAlert(true);

        // Turning off a kind's own switch silences that kind entirely, sound included. The low
        // kind is checked while full is still off.
        prefs.setAlertBatteryFull(false);
        assertTrue(alert(true).isEmpty());
        assertTrue(Device.sounds.isEmpty());
        prefs.setAlertBatteryLow(false);
        assertTrue(alert(false).isEmpty());
        assertTrue(Device.sounds.isEmpty());
    }

    /** A phone state change records whether the user is in a call. */
    @Test
    public void phoneStateRecordsTheCall() {
        // The three states come in the order a call goes through them, so the last pass must clear
        // the flag.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE}) {
            // The broadcast reaches the registered CallStateReceiver once the looper idles.
            Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
            Device.idle();
            assertEquals(!state.equals(TelephonyManager.EXTRA_STATE_IDLE), prefs.isUserInCall());
        }
    }
}
