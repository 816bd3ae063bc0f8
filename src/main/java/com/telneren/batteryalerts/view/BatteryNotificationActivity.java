/*
 * Shows a full-screen battery alert over the lock screen, filling its views from the
 * BATTERY_STATUS and BATTERY_VALUE intent extras, then playing a beep and speaking a message. The
 * TextToSpeech engine is created in onCreate, and only its init callback, once the engine is
 * ready, fills in the full or low layout and starts VoiceAlertAsync. That task saves the media
 * volume in onPreExecute, raises it and starts a beep on a worker thread, then speaks the text and
 * restores the volume in onPostExecute. Whether anything is heard depends on the ringer mode and
 * on flags read from MyApplication.
 */
package com.telneren.batteryalerts.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telneren.batteryalerts.R;
import com.telneren.batteryalerts.model.MyApplication;

import java.util.Calendar;
import java.util.Locale;

public class BatteryNotificationActivity extends Activity {
    Bundle bundle;
    String alertType = "";
    int batteryLevel =0;
    /**
     * These views are held in static fields, so each new instance's onCreate replaces the
     * references that the TextToSpeech callback later writes to.
     */
    private static TextView batteryNotificaton;
    private static TextView tvPercentage;
    private static TextView timerTV;
    private static ImageView batteryStatusImage;
    private static ImageView smilyImage;
    Button closeButton;
    /**
     * Static, so onDestroy shuts down whichever engine the field holds at that moment, and the
     * init callback reads the engine through this field.
     */
    private static TextToSpeech textToSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = savedInstanceState;
        final Window wind = getWindow();
        // Together these flags let the alert appear over the keyguard, dismiss a non-secure
        // keyguard and switch the display on when the activity starts.
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_battery_notification);

        // Ad
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The ad view is shown only once an ad has loaded and is removed from the layout if
        // loading fails.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }});

        batteryNotificaton = (TextView) findViewById(R.id.battery_notificaton);
        tvPercentage= (TextView) findViewById(R.id.tv_percentage);
        timerTV = (TextView)findViewById(R.id.timer);
        batteryStatusImage = (ImageView)findViewById(R.id.battery_status_image);
        smilyImage = (ImageView)findViewById(R.id.smily_image);
        closeButton = (Button)findViewById(R.id.close_button);
        //Current time
        String timeStamp = (String) DateFormat.format("hh:mm AA",Calendar.getInstance().getTime());
        timerTV.setText(timeStamp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the activity from the close button.
                finish();
                onDestroy();
            }
        });
        Intent myIntent = getIntent();
        // Without extras, alertType stays "" and batteryLevel stays 0, so the init callback
        // changes nothing and no sound plays.
        if(myIntent!=null && myIntent.getExtras()!=null){
            alertType = myIntent.getExtras().getString("BATTERY_STATUS");
            batteryLevel= myIntent.getExtras().getInt("BATTERY_VALUE");
        }

        // Filling the views is deferred to onInit, so the speech in onPostExecute is never
        // requested before the engine has reported its status.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than ERROR counts as ready; on ERROR the layout keeps its
                // defaults and VoiceAlertAsync is not started.
                if(status!= TextToSpeech.ERROR){
                    textToSpeech.setLanguage(Locale.UK);
                    // Pitch and rate of 0.8 are below the normal 1.0, so the voice is lower and
                    // slower.
                    textToSpeech.setPitch(0.8f);
                    textToSpeech.setSpeechRate(0.8f);
                    // alertType defaults to "" when the intent has no extras. Only "BATTERY_FULL" and
                    // "BATTERY_LOW" change the screen or start VoiceAlertAsync.
                    if(alertType.equals("BATTERY_FULL")){
                        batteryNotificaton.setText(MyApplication.getInstance().getBatteryFullText());
                        batteryNotificaton.setTextColor(getResources().getColor(R.color.body_green));
                        // For a battery value of 15 the label reads "15 %".
                        tvPercentage.setText(batteryLevel+" %");
                        tvPercentage.setTextColor(getResources().getColor(R.color.body_green));
                        batteryStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_notify_battery_full));
                        smilyImage.setImageDrawable(getResources().getDrawable(R.drawable.cool_emoji));
                        new VoiceAlertAsync().execute();
                    } else if(alertType.equals("BATTERY_LOW")){
                        batteryNotificaton.setText(MyApplication.getInstance().getBatteryLowText());
                        batteryNotificaton.setTextColor(getResources().getColor(R.color.body_red));
                        tvPercentage.setText(batteryLevel+" %");
                        tvPercentage.setTextColor(getResources().getColor(R.color.body_red));
                        batteryStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_notify_battery_low));
                        smilyImage.setImageDrawable(getResources().getDrawable(R.drawable.sad_emoji));
                        new VoiceAlertAsync().execute();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Speak the text aloud via TextToSpeech
    public void callVoiceAssistant(String inputText) {
        // Null and empty text are ignored; QUEUE_FLUSH drops anything already queued, so the new
        // text replaces earlier speech.
        if(!(inputText ==null || "".equals(inputText))){
            textToSpeech.speak(inputText,TextToSpeech.QUEUE_FLUSH,null);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the speech engine before the activity is torn down.
        textToSpeech.shutdown();
        super.onDestroy();
    }
    /**
     * Returns true for both silent and vibrate ringer modes and false for normal mode or any other
     * value.
     */
    public boolean isSilentModeEnabled() {
        boolean silentModeEnabled = false;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp", "Silent mode");
                silentModeEnabled = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp", "Vibrate mode");
                silentModeEnabled = true;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("MyApp", "Normal mode");
                break;
        }
        return silentModeEnabled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs once per alert; onPreExecute and onPostExecute run on the main thread, while
     * doInBackground only starts the beep.
     */
    private class VoiceAlertAsync extends AsyncTask<Void,Void,Void>{

        /**
         * Frees each beep's player once its sound has played.
         */
        private final MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        };

        @Override
        protected Void doInBackground(Void... params) {
            // Sound plays when the ringer is in normal mode, or in silent or vibrate mode if the
            // user allowed alerts then; onPostExecute checks the same condition again.
            if(!isSilentModeEnabled() || MyApplication.getInstance().getAlertStatusDuringSilentMode()){
                // The volume is raised only after onPreExecute has stored the original value.
                MyApplication.getInstance().updateMediaVolume();
                if (alertType.equals("BATTERY_FULL") && MyApplication.getInstance().getAlertBatteryFull()) {
                    // At most one beep plays per run, chosen by alertType and its per-type switch;
                    // start() returns at once and releasePlayer frees the player when the sound
                    // ends.
                    MediaPlayer mPlayer = MediaPlayer.create(BatteryNotificationActivity.this,R.raw.start_beep);
                    mPlayer.setOnCompletionListener(releasePlayer);
                    mPlayer.start();
                }else if(alertType.equals("BATTERY_LOW") && MyApplication.getInstance().getAlertBatteryLow()){
                    MediaPlayer mPlayer = MediaPlayer.create(BatteryNotificationActivity.this,R.raw.voice_error_notification_two);
                    mPlayer.setOnCompletionListener(releasePlayer);
                    mPlayer.start();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyApplication.getInstance().setOriginalMediaVolume();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Speech also needs the voice alert flag, whereas the beep in doInBackground does not.
            if((!isSilentModeEnabled() || MyApplication.getInstance().getAlertStatusDuringSilentMode()) && MyApplication.getInstance().getVoiceAlert()){
                if (alertType.equals("BATTERY_FULL") && MyApplication.getInstance().getAlertBatteryFull()) {
                   callVoiceAssistant(MyApplication.getInstance().getBatteryFullText());
                }else if(alertType.equals("BATTERY_LOW") && MyApplication.getInstance().getAlertBatteryLow()){
                    callVoiceAssistant(MyApplication.getInstance().getBatteryLowText());
                }
            }
            // Pairs with setOriginalMediaVolume, which onPreExecute calls before the volume is
            // raised, and runs whether or not anything was spoken.
            MyApplication.getInstance().resetOriginalMediaValue();
        }
    }
}
