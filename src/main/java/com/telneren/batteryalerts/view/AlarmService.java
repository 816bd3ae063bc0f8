/*
 * Checks the battery percentage when started and raises a one-time alert when it reaches full
 * while charging or hits a low threshold while unplugged. onStartCommand registers a stop
 * receiver, asks AlarmReceiver to schedule alarms when started with a reboot, boot-completed or
 * start extra, and launches BatteryCheckAsync on a battery-update start. That task computes the
 * level and uses a persisted status string as a latch so each threshold alerts once. It then opens
 * BatteryNotificationActivity when the screen is not interactive, or posts a custom notification
 * that runs VoiceAlertAsync to beep and speak under the silent-mode and call settings; the service
 * stops itself after each check.
 */
package com.telneren.batteryalerts.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.telneren.batteryalerts.R;
import com.telneren.batteryalerts.model.MyApplication;

import java.util.Calendar;
import java.util.Locale;

/**
 * This class is resposible for handle the battery status and corrsponding action.
 */
public class AlarmService extends Service {
    /**
     * Action of the broadcast NotifyServiceReceiver is registered for.
     */
    static final String ACTION = "NotifyServiceAction";
    private static final String TAG = "YourService";
    /**
     * Extra names tested in onStartCommand; only their presence matters, not their values.
     */
    public static final String BATTERY_UPDATE = "battery";
    public static final String HANDLE_REBOOT = "android.intent.action.REBOOT";
    public static final String START_NEW = "start";
    private final String myBlog = "http://blog.example/";
    /**
     * Stays "" until a threshold fires. The notification's styling then branches on "BATTERY_FULL"
     * versus anything else, and its text, the beep and the speech on "BATTERY_FULL" or "BATTERY_LOW".
     */
    public String alertType = "";
    /**
     * Battery percentage from the last valid reading; -1 until one arrives, and kept unchanged
     * when a reading lacks level or scale. The notification text shows it.
     */
    int level = -1;
    private NotificationManager notificationManager;
    private static final int MY_NOTIFICATION_ID = 1;
    private Notification myNotification;
    static final String STOP_SERVICE = "";

    /**
     * Value of the RQS extra that makes NotifyServiceReceiver stop the service.
     */
    final static int RQS_STOP_SERVICE = 1;

    /**
     * Static, so one engine is shared across service instances; onStartCommand shuts the previous
     * one down before creating the next.
     */
    private static TextToSpeech textToSpeech;

    NotifyServiceReceiver notifyServiceReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A running service is started again by each alarm, so the stop receiver is registered once.
        if (notifyServiceReceiver == null) {
            notifyServiceReceiver = new NotifyServiceReceiver();
            // onDestroy unregisters this receiver, pairing with the single registration here.
            registerReceiver(notifyServiceReceiver, new IntentFilter(ACTION));
        }

        // With START_STICKY the system may restart the service with a null intent, so both extra
        // checks guard against null first.
        if ((intent != null) && (intent.hasExtra(HANDLE_REBOOT)
                || intent.hasExtra(Intent.ACTION_BOOT_COMPLETED) || intent.hasExtra(START_NEW))) {
            AlarmReceiver.startAlarms(getApplicationContext());
        }
        if ((intent != null) && (intent.hasExtra(BATTERY_UPDATE))) {
            // Only starts with the BATTERY_UPDATE extra run a check and later stop the service;
            // other starts just set up alarms and speech and leave it running.
            new BatteryCheckAsync().execute();
        }
        //Initialise the voice engine to REad the messages, releasing the one from the last start.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On failure no language, pitch or rate is set; callVoiceAssistant still calls
                // speak on this engine.
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.UK);
                    // 0.8 for pitch and rate is below the normal 1.0, giving a lower, slower
                    // voice.
                    textToSpeech.setPitch(0.8f);
                    textToSpeech.setSpeechRate(0.8f);
                }
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(notifyServiceReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Check for battery is chanrging or not
     */
    public static boolean isChargerConnected(Context context) {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Only AC and USB count; wireless charging or a missing extra (-1) gives false.
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    /**
     * Set the status the alert
     */
    public void setAlertStatus(String alarmStatus) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The stored value is the alert latch: "status_full" or "status_low" after an alert,
        // "status" once the level passes the re-arm point, so one threshold does not alert on
        // every check.
        editor.putString("BATTERY_ALARM_NOTIFICATION", alarmStatus);
        editor.commit();
    }

    /**
     * Get the status of the alert
     */
    public String getAlertStatus() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        // Defaults to "status", the re-armed state, so the first check after install can alert.
        return pref.getString("BATTERY_ALARM_NOTIFICATION", "status");
    }

    /**
     * Checking for screen is on or not.
     */
    public boolean isInteractive() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Below API 20 this answers false, so those devices take the popup-activity path in
        // BatteryCheckAsync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (powerManager.isInteractive()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Read the data stored in the String
     */
    public void callVoiceAssistant(String inputText) {
        // Null or empty text is not spoken.
        if ((inputText == null) || "".equals(inputText)) {
            return;
        }
        // QUEUE_FLUSH drops anything still queued, so a new alert cuts off speech from an earlier
        // one.
        textToSpeech.speak(inputText, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Checking for device Silent mode/Vibrate mode.
     */
    public boolean isSilentModeEnabled() {
        boolean silentMode = false;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Vibrate counts as silent, so alerts in vibrate mode also depend on the silent-mode
        // setting. Any other ringer value leaves false.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                silentMode = true;
                Log.i("MyApp", "Silent mode");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                silentMode = true;
                Log.i("MyApp", "Vibrate mode");
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                silentMode = false;
                Log.i("MyApp", "Normal mode");
                break;
        }
        return  silentMode;
    }

    /**
     * Creating a user defined notification in Notification panel.
     */
    private void setCustomViewNotification(String notificationText) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens MainActivity with its declared parent stack, so Back
        // moves up that hierarchy.
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        final PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        //Get the current time
        String timeStamp = (String) DateFormat.format("hh:mm AA", Calendar.getInstance().getTime());
        String textMessage = "";
        // The views that appear on the collapsed layout
        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.custom_notify_small);
        // Collapsed text, e.g. "Battery Full - 100 %" for a full alert at level 100.
        customView.setTextViewText(R.id.text, notificationText + " - " + level + " %");
        customView.setTextViewText(R.id.time, timeStamp);

        // The expanded message is the user's text only when that alert type's toggle is on;
        // otherwise it stays empty while the icon, colours and percentage still show.
        if (alertType.equals("BATTERY_FULL") && (MyApplication.getInstance().getAlertBatteryFull()) ) {
            textMessage = MyApplication.getInstance().getBatteryFullText();
        } else {
            if (alertType.equals("BATTERY_LOW") && MyApplication.getInstance().getAlertBatteryLow()) {
                textMessage = MyApplication.getInstance().getBatteryLowText();
            }
        }

        // The views that appear on the expanded layout
        RemoteViews customExpandedView = new RemoteViews(getPackageName(), R.layout.custom_notify);
        customExpandedView.setTextViewText(R.id.text_notify, textMessage);
        customExpandedView.setTextViewText(R.id.time, timeStamp);
        customExpandedView.setTextViewText(R.id.tv_percentage, level + " %" );

        // Any type other than BATTERY_FULL, including the empty initial value, gets the red
        // low-battery styling.
        if (alertType.equals("BATTERY_FULL")) {
            customView.setImageViewResource(R.id.image, R.drawable.ic_notify_battery_full);
            customView.setTextColor(R.id.text, getResources().getColor(R.color.body_green));
            customExpandedView.setImageViewResource(R.id.image_notify, R.drawable.ic_notify_battery_full);
            customExpandedView.setTextColor(R.id.text_notify, getResources().getColor(R.color.body_green));
            customExpandedView.setImageViewResource(R.id.smily_image, R.drawable.cool_emoji);
            customExpandedView.setTextColor(R.id.tv_percentage, getResources().getColor(R.color.body_green));
        } else {
            customView.setImageViewResource(R.id.image, R.drawable.ic_notify_battery_low);
            customView.setTextColor(R.id.text, getResources().getColor(R.color.body_red));
            customExpandedView.setTextColor(R.id.text_notify, getResources().getColor(R.color.body_red));
            customExpandedView.setImageViewResource(R.id.image_notify, R.drawable.ic_notify_battery_low);
            customExpandedView.setImageViewResource(R.id.smily_image, R.drawable.sad_emoji);
            customExpandedView.setTextColor(R.id.tv_percentage, getResources().getColor(R.color.body_red));
        }

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_bell_notify) // the status icon
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setContent(customView)
                .setContentTitle("Battery Alerts")
                .build();

        // bigContentView exists from API 16; earlier versions show only the collapsed view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Reference the RemoteViews to inflate
            notification.bigContentView = customExpandedView;
        }
        // Id 0 is reused, so each alert replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(0, notification);

        //do the voice reminder.
        new VoiceAlertAsync().execute();
    }

    /**
     * This class handle the voice alert as background thread.
     */
    private class VoiceAlertAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Frees each beep's player once its sound has played.
         */
        private final MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        };

        /**
         * The beep plays only when the ringer is normal or silent-mode alerts are allowed, and
         * when no call is recorded or alerts during calls are allowed. It must match alertType and
         * that type's toggle; otherwise only the volume change happens.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            //check for silent mode and check for incoming call
            if (!isSilentModeEnabled() || (MyApplication.getInstance().getAlertStatusDuringSilentMode()) ) {
                //check for incoming call.
                if (!MyApplication.getInstance().isUserInCall() ||
                        MyApplication.getInstance().getAlertStatusDuringCall()) {

                    //update value music volume
                    MyApplication.getInstance().updateMediaVolume();

                    //play the alert ringtone
                    if (alertType.equals("BATTERY_FULL") && (MyApplication.getInstance().getAlertBatteryFull()) ) {
                        // MediaPlayer.create returns a prepared player, so start can follow
                        // directly; the shared listener releases it after playback.
                        final MediaPlayer  mPlayer = MediaPlayer.create(AlarmService.this, R.raw.start_beep);
                        mPlayer.setOnCompletionListener(releasePlayer);
                        mPlayer.start();
                    } else {
                        if (alertType.equals("BATTERY_LOW") && MyApplication.getInstance().getAlertBatteryLow()){
                            final MediaPlayer  mPlayer = MediaPlayer.create(AlarmService.this, R.raw.voice_error_notification_two);
                            mPlayer.setOnCompletionListener(releasePlayer);
                            mPlayer.start();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Re-checks the same gates as doInBackground, since ringer and call state may have
            // changed meanwhile; speech also needs the voice setting on.
            super.onPostExecute(aVoid);
            //Play the alert voice
            //check for silent mode and check for incoming call
            if (!isSilentModeEnabled() || (MyApplication.getInstance().getAlertStatusDuringSilentMode()) ) {
                //check for incoming call.
                if (!MyApplication.getInstance().isUserInCall() || MyApplication.getInstance().getAlertStatusDuringCall()) {
                    if (MyApplication.getInstance().getVoiceAlert()) {
                        if (alertType.equals("BATTERY_FULL") && (MyApplication.getInstance().getAlertBatteryFull()) ) {
                            callVoiceAssistant(MyApplication.getInstance().getBatteryFullText());
                        } else {
                            if (alertType.equals("BATTERY_LOW") && MyApplication.getInstance().getAlertBatteryLow()){
                                callVoiceAssistant(MyApplication.getInstance().getBatteryLowText());
                            }
                        }
                    }
                }
            }
            //Reset the original music value after four seconds, whether or not anything was spoken.
            MyApplication.getInstance().resetOriginalMediaValue();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs before doInBackground raises the music volume, so the saved value is the user's
            // own volume, which onPostExecute later restores.
            MyApplication.getInstance().setOriginalMediaVolume();
        }
    }


    private class BatteryCheckAsync extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... param) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = registerReceiver(null, ifilter);
            int currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (currentLevel >= 0 && scale > 0) {
                // Integer division: a level of 37 on a scale of 50 gives 74. An invalid reading
                // leaves level unchanged.
                level = (currentLevel * 100 ) / scale;
            }
            // Needs exactly 100, AC or USB charging and a latch not already at status_full.
            // Example: charging at 100 alerts once; later checks at 100 are skipped until a
            // reading of 99 re-arms the latch.
            if (level  == 100 && isChargerConnected(getApplicationContext()) && (!getAlertStatus().equals("status_full"))) {
                //just set the alert type to BATTERY_FULL.
                alertType = "BATTERY_FULL";
                setAlertStatus("status_full");
                // With the screen off a popup activity gets the status and percentage as extras;
                // with it on a notification is posted, and only that path beeps and speaks from
                // this service.
                if (!isInteractive()) {

                    final Intent n = new Intent(getApplicationContext(), BatteryNotificationActivity.class);
                    final Bundle extras = new Bundle();
                    extras.putString("BATTERY_STATUS", "BATTERY_FULL");
                    extras.putInt("BATTERY_VALUE",level);
                    n.putExtras(extras);
                    n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getApplicationContext().startActivity(n);
                } else {
                    //do the custom notification task
                    setCustomViewNotification("Battery Full");
                }

            } else if ((level == MyApplication.getInstance().getBatteryLowLevelOne() ||
                    level == MyApplication.getInstance().getBatteryLowLevelTwo()) &&
                    !isChargerConnected(getApplicationContext()) &&
                    !getAlertStatus().equals("status_low")) {

                // Reached only on an exact match while unplugged and not latched low. With
                // defaults a discharge alerts at 40, re-arms at 39, alerts at 20 and re-arms at
                // 19; a drop from 41 straight to 39 gives no alert.
                alertType = "BATTERY_LOW";
                setAlertStatus("status_low");

                if (!isInteractive()) {
                    // start the notification activity/window.
                    final Intent n = new Intent(getApplicationContext(), BatteryNotificationActivity.class);
                    final Bundle extras = new Bundle();
                    extras.putString("BATTERY_STATUS", "BATTERY_LOW");
                    extras.putInt("BATTERY_VALUE",level);
                    n.putExtras(extras);
                    n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getApplicationContext().startActivity(n);
                } else {
                    //do the custom notification task
                    setCustomViewNotification("Battey Low");
                }

            } else if ((level == (MyApplication.getInstance().getBatteryLowLevelOne()-1) ||
                    level == (MyApplication.getInstance().getBatteryLowLevelTwo()-1) ||
                    level == 99)
                        ) {
                //reset the alert status so the next threshold alerts again
                setAlertStatus("status");
            }
            return null;
        }

        /**
         * stop the service if its time is completed
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // stopSelf without a start id stops the service even if other starts are pending,
            // which runs onDestroy and unregisters the receiver.
            stopSelf();
        }
    }

    public class NotifyServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing RQS extra reads as 0 and is ignored; only RQS_STOP_SERVICE (1) stops the
            // service.
            int rqs = intent.getIntExtra("RQS", 0);
            if (rqs == RQS_STOP_SERVICE) {
                stopSelf();
            }
        }

    }
}
