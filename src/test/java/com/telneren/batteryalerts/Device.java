/*
 * Test helpers that play the device. They feed battery and screen state, start AlarmService and
 * the full-screen alert as the system would, report the speech engine ready, and read back
 * notifications and view text. setUp must run before each test, because it empties the shared
 * sounds list and makes AsyncTask and MediaPlayer work inline and traceable. Most helpers end with
 * idle, so work posted to the main looper has run before the caller asserts.
 */
package com.telneren.batteryalerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.telneren.batteryalerts.view.AlarmService;
import com.telneren.batteryalerts.view.BatteryNotificationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Plays the device's part for the tests. */
final class Device {
    /** Every sound the app asked the media player for, in order. */
    static final List<DataSource> sounds = new ArrayList<>();

    static void setUp() {
        // Each AsyncTask's background work runs inline on the calling thread, so its results exist
        // once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The list is static and shared by all tests, so it is emptied here.
        sounds.clear();
        // Robolectric's MediaPlayer needs media info for a data source before it can prepare. This
        // provider records each source and reports a 100 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DataSource sound(int rawId) {
        // Builds an android.resource URI for the raw id, so it can be compared with the sources
        // the app recorded.
        return DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/" + rawId));
    }

    static void battery(int level, int plugged) {
        // The broadcast is sticky, so receivers registered later still get the latest values. A
        // scale of 100 makes the level a percentage directly.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    static void screenOn(boolean on) {
        // Sets what PowerManager.isInteractive returns.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /** Starts AlarmService as the system does for an intent carrying the given extra. */
    static ServiceController<AlarmService> startService(String extra) {
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class,
                new Intent(app(), AlarmService.class).putExtra(extra, true)).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /** The speech engine reports that it is ready; returns what the last engine has spoken. */
    static List<String> speechReady() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports readiness by itself. Calling its stored listener with
        // SUCCESS stands in for the engine being ready, and the spoken list is read only after
        // idle.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return shadowOf(engine).getSpokenTextList();
    }

    /** The last notification's collapsed or expanded view, inflated as the notification panel does. */
    static View notificationView(boolean expanded) {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The newest notification is last in the list. The list must not be empty, or get throws.
        Notification notification = all.get(all.size() - 1);
        RemoteViews views = expanded ? notification.bigContentView : notification.contentView;
        // Inflates the RemoteViews into a throwaway parent, so their TextViews can be read.
        return views.apply(app(), new FrameLayout(app()));
    }

    /** Opens the full-screen alert as AlarmService starts it, once the speech engine is ready. */
    static BatteryNotificationActivity fullScreenAlert(String status, int level) {
        Intent intent = new Intent(app(), BatteryNotificationActivity.class)
                .putExtra("BATTERY_STATUS", status).putExtra("BATTERY_VALUE", level);
        // setup creates, starts and resumes the activity and makes it visible before speech is
        // reported ready.
        BatteryNotificationActivity activity = Robolectric.buildActivity(BatteryNotificationActivity.class, intent)
                .setup().get();
        speechReady();
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every task that is due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
