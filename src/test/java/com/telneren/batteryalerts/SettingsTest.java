/*
 * Robolectric tests of the Settings page, driven through its widgets inside a MainActivity that
 * also holds Home. Results are checked in the MyApplication store, on Home, and in the alerts that
 * read the stored values. setUp builds and resumes the activity and idles before each test, so
 * both pages' views can be found from the activity. Some tests go on to run AlarmService or the
 * full-screen alert through Device to show that a setting takes effect.
 */
package com.telneren.batteryalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.telneren.batteryalerts.model.MyApplication;
import com.telneren.batteryalerts.view.AlarmService;
import com.telneren.batteryalerts.view.BatteryNotificationActivity;
import com.telneren.batteryalerts.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The Settings page, as MainActivity shows it beside Home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private MyApplication prefs;

    @Before
    public void setUp() {
        Device.setUp();
        // The pager creates the neighbouring page too, so findViewById on the activity reaches
        // both Home and Settings views.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();
        prefs = MyApplication.getInstance();
    }

    private <T> T view(int id) {
        // The cast is unchecked: the caller's declared type picks the view class, and a wrong type
        // fails only where the view is used.
        return (T) main.findViewById(id);
    }

    private String text(int id) {
        return Device.text(main.getWindow().getDecorView(), id);
    }

    /** Each switch is stored; voice off dims and disables the voice texts and test icons. */
    @Test
    public void switchesAreStoredAndVoiceDimsItsFields() {
        ((Switch) view(R.id.switch_call_alert)).performClick();
        ((Switch) view(R.id.switch_silent_mode)).performClick();
        ((Switch) view(R.id.switch_full)).performClick();
        ((Switch) view(R.id.switch_low)).performClick();
        // performClick toggles each switch and stores the result. The call and silent-mode alerts
        // go from off to on, and the full and low alerts from on to off.
        assertTrue(prefs.getAlertStatusDuringCall());
        assertTrue(prefs.getAlertStatusDuringSilentMode());
        assertFalse(prefs.getAlertBatteryFull());
        assertFalse(prefs.getAlertBatteryLow());

        ((Switch) view(R.id.switch_voice)).performClick();
        assertFalse(prefs.getVoiceAlert());
        // With voice off, the text fields are disabled and the test icons made unclickable, but
        // none of them is hidden.
        for (int id : new int[]{R.id.full_alert_edit, R.id.low_alert_edit}) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        for (int id : new int[]{R.id.img_voice_test_full, R.id.img_voice_test_low}) {
            assertFalse(main.findViewById(id).isClickable());
        }
        for (int id : new int[]{R.id.full_alert_edit, R.id.low_alert_edit, R.id.img_voice_test_full,
                R.id.img_voice_test_low, R.id.full_alert_text, R.id.low_alert_text}) {
            // The tolerance is zero, so the dimmed alpha must be exactly 0.3.
            assertEquals(0.3f, main.findViewById(id).getAlpha(), 0f);
        }

        ((Switch) view(R.id.switch_voice)).performClick();
        // A second click must undo the change. Only a sample of the views is checked again.
        assertTrue(prefs.getVoiceAlert());
        assertTrue(main.findViewById(R.id.low_alert_edit).isEnabled());
        assertTrue(main.findViewById(R.id.img_voice_test_full).isClickable());
        assertEquals(1f, main.findViewById(R.id.full_alert_text).getAlpha(), 0f);
    }

    /** The edited texts are stored, and the notification, speech and full-screen alert use them. */
    @Test
    public void editedTextsAreStoredAndUsedByTheAlerts() {
        ((EditText) view(R.id.full_alert_edit)).setText("Unplug the charger");
        ((EditText) view(R.id.low_alert_edit)).setText("Plug in now");
        // setText alone stores the text, so each edit is saved as it is made.
        assertEquals("Unplug the charger", prefs.getBatteryFullText());
        assertEquals("Plug in now", prefs.getBatteryLowText());

        // A full battery on AC, with the latch still clear in this fresh test, raises the full
        // alert. Its speech and its expanded notification must carry the edited text.
        Device.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
        Device.startService(AlarmService.BATTERY_UPDATE);
        List<String> spoken = Device.speechReady();
        // Only the last spoken item is compared.
        assertEquals("Unplug the charger", spoken.get(spoken.size() - 1));
        assertEquals("Unplug the charger", Device.text(Device.notificationView(true), R.id.text_notify));

        // BATTERY_LOW selects the stored low text, which the screen shows as its headline.
        BatteryNotificationActivity screen = Device.fullScreenAlert("BATTERY_LOW", 40);
        assertEquals("Plug in now", Device.text(screen.getWindow().getDecorView(), R.id.battery_notificaton));
    }

    /** Thresholds are stored rounded down to 10, Home follows at once, labels follow a drag. */
    @Test
    public void thresholdsRoundDownAndRefreshHome() {
        SeekBar first = view(R.id.seekbar_1);
        SeekBar second = view(R.id.seekbar_2);
        // setProgress fires the change callback. 37 is stored as 30 and 58 as 50, and Home's line
        // is rewritten at once.
        first.setProgress(37);
        second.setProgress(58);
        assertEquals(30, prefs.getBatteryLowLevelOne());
        assertEquals(50, prefs.getBatteryLowLevelTwo());
        // The line shows level one, then level two, whatever their values.
        assertEquals("IF BATTERY BECOMES LOW (30% & 50%)", text(R.id.tv_info_low));

        // The label still shows the default 40, because the labels change only when tracking
        // stops.
        assertEquals("Low battery alert one (40 %)", text(R.id.seek_label1));
        // Calling onStopTrackingTouch directly stands in for the user lifting a finger off each
        // bar.
        shadowOf(first).getOnSeekBarChangeListener().onStopTrackingTouch(first);
        shadowOf(second).getOnSeekBarChangeListener().onStopTrackingTouch(second);
        assertEquals("Low battery alert one (30 %)", text(R.id.seek_label1));
        assertEquals("Low battery alert two (50 %)", text(R.id.seek_label2));
    }

    /** The volume bar stores the alert volume and applies it to the music stream. */
    @Test
    public void volumeIsStoredAndApplied() {
        ((SeekBar) view(R.id.seekbar_volume)).setProgress(5);
        assertEquals(5, prefs.getAlertVolume());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The progress value 5 becomes the music stream volume unchanged, with no scaling.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** A test icon speaks its field's text; an empty field speaks nothing. */
    @Test
    public void voiceTestSpeaksTheFieldUnlessEmpty() {
        // Readies the latest speech engine, which the test icons use to speak.
        Device.speechReady();
        main.findViewById(R.id.img_voice_test_full).performClick();
        ((EditText) view(R.id.low_alert_edit)).setText("");
        // The low field was just emptied, so this click must speak nothing. The spoken list
        // therefore holds only the full field's default text.
        main.findViewById(R.id.img_voice_test_low).performClick();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("Battery Fully Charged"), shadowOf(engine).getSpokenTextList());
        // Recreating the activity destroys the page, which must shut down the engine it used.
        main.recreate();
        Device.idle();
        assertTrue(shadowOf(engine).isShutdown());
    }

    /** Restore asks first; Cancel keeps the settings, OK writes the defaults and shows the toast. */
    @Test
    public void restoreAsksThenWritesDefaults() {
        ((Switch) view(R.id.switch_call_alert)).performClick();
        ((EditText) view(R.id.full_alert_edit)).setText("Changed");
        ((SeekBar) view(R.id.seekbar_1)).setProgress(60);

        main.findViewById(R.id.default_button).performClick();
        // Cancel must leave the edited values in the store and show no toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals("Changed", prefs.getBatteryFullText());
        assertEquals(null, ShadowToast.getLatestToast());

        main.findViewById(R.id.default_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // OK must write the defaults to the store and reload every switch, field, label and Home's
        // line from them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertFalse(prefs.getAlertStatusDuringCall());
        assertEquals("Battery Fully Charged", prefs.getBatteryFullText());
        assertEquals(40, prefs.getBatteryLowLevelOne());
        assertFalse(((Switch) view(R.id.switch_call_alert)).isChecked());
        assertEquals("Battery Fully Charged", text(R.id.full_alert_edit));
        assertEquals("Low battery alert one (40 %)", text(R.id.seek_label1));
        assertEquals("IF BATTERY BECOMES LOW (40% & 20%)", text(R.id.tv_info_low));
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom layout, which the test identifies by the id of its root view.
        assertEquals(R.id.toast_layout, toast.getView().getId());
    }
}
