/*
 * Keeps the app's alert settings in one private preferences file and manages the music stream
 * volume around alerts. A static reference set in onCreate lets services reach the single
 * Application object through getInstance. Each getter reads one key and falls back to the matching
 * constant field when that key has never been stored; each setter writes one key with a
 * synchronous commit, and loadDefaultSettings writes all those defaults at once. For an alert, a
 * caller saves the current music volume, raises the stream to the stored alert volume, then calls
 * the restore method, which puts the saved volume back four seconds later on its own thread.
 */
package com.telneren.batteryalerts.model;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class MyApplication extends Application {
    /**
     * Null until onCreate runs. Android creates the Application object and calls its onCreate
     * before any activity, service or receiver of the app gets its callbacks, so code reading
     * getInstance from those callbacks sees it set.
     */
    private static MyApplication myApp;

    /**
     * Defaults written by loadDefaultSettings and returned by the getters while a key is absent.
     * Changing one changes both what a fresh install sees and what a reset restores.
     */
    private final boolean ALERT_DURING_CALL = false;
    private final boolean ALERT_SILENT_MODE = false;
    private final boolean ALERT_BATTERY_FULL = true;
    private final boolean ALERT_BATTERY_LOW = true;
    private final boolean ALERT_VOICE = true;
    private boolean ALERT_IS_IN_CALL = false;
    /**
     * Percent levels for the two low-battery alerts. AlarmService alerts only when the computed
     * level equals one of them exactly and re-arms one point below, so with these values it alerts
     * at 40 and 20 and re-arms at 39 and 19.
     */
    private final int BATTERY_LOW_ALERT_LEVEL_ONE = 40;
    private final int BATTERY_LOW_ALERT_LEVEL_TWO = 20;
    /**
     * Music-stream volume used while an alert plays. ORIGINAL_MEDIA_VOLUME is only the fallback
     * restored when no volume has been saved.
     */
    private final int BATTERY_ALERT_VOLUME = 9;
    private final int ORIGINAL_MEDIA_VOLUME = 9;
    private final String BATTERY_FULL_ALERT_TEXT = "Battery Fully Charged";
    private final String BATTERY_LOW_ALERT_TEXT = "Battery is Low";

    @Override
    public void onCreate() {
        super.onCreate();
        myApp = this;
        // Each app start forces the music stream to the stored alert volume (9 unless changed),
        // even with no alert pending.
        updateMediaVolume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static MyApplication getInstance() {
        return myApp;
    }

    /**
     * Change all the preference defaults setting to default value.
     */
    public void loadDefaultSettings() {
        // Writes eleven keys, each with its own commit, in this order. The saved original media
        // volume and the service's alert latch key are left untouched.
        setAlertStatusDuringCall(ALERT_DURING_CALL);
        setAlertStatusDuringSilentMode(ALERT_SILENT_MODE);
        setAlertBatteryFull(ALERT_BATTERY_FULL);
        setAlertBatteryLow(ALERT_BATTERY_LOW);
        setVoiceAlert(ALERT_VOICE);
        setIsUserInCall(ALERT_IS_IN_CALL);
        setBatteryLowLevelOne(BATTERY_LOW_ALERT_LEVEL_ONE);
        setBatteryLowLevelTwo(BATTERY_LOW_ALERT_LEVEL_TWO);
        setAlertVolume(BATTERY_ALERT_VOLUME);
        setBatteryFullText(BATTERY_FULL_ALERT_TEXT);
        setBatteryLowText(BATTERY_LOW_ALERT_TEXT);
    }

    /**
     * Check for any incoming call is there or not.
     */
    public boolean isUserInCall() {
        // Every accessor in both files opens this same file.
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        // Reports only what setIsUserInCall last stored; nothing in this class watches the phone
        // state itself.
        return pref.getBoolean("ALERT_IS_IN_CALL", ALERT_IS_IN_CALL);
    }

    /**
     * Set the audio status true/false Is in call is received.
     */
    public void setIsUserInCall(boolean isUserInCall) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ALERT_IS_IN_CALL", isUserInCall);
        // commit writes to disk before returning and its boolean result is ignored; every setter
        // in this class follows the same pattern.
        editor.commit();
    }

    /**
     * Get the voice alert status during call
     */
    public boolean getAlertStatusDuringCall() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getBoolean("ALERT_DURING_CALL", ALERT_DURING_CALL);
    }

    /**
     * Set the voice alert status during call.
     */
    public void setAlertStatusDuringCall(boolean status) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ALERT_DURING_CALL", status);
        editor.commit();
    }


    /**
     * Get the alert status during silent mode
     */
    public boolean getAlertStatusDuringSilentMode() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getBoolean("ALERT_SILENT_MODE", ALERT_SILENT_MODE);
    }

    /**
     * Set the alert status during Silent mode
     */
    public void setAlertStatusDuringSilentMode(boolean status) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ALERT_SILENT_MODE", status);
        editor.commit();
    }

    /**
     * Get the alarm status of battery full
     */
    public boolean getAlertBatteryFull() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getBoolean("ALERT_BATTERY_FULL", ALERT_BATTERY_FULL);
    }

    /**
     * Set the status of battery full alert
     */
    public void setAlertBatteryFull(boolean status) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ALERT_BATTERY_FULL", status);
        editor.commit();
    }

    /**
     * Get the status of battery low alert
     */
    public boolean getAlertBatteryLow() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getBoolean("ALERT_BATTERY_LOW", ALERT_BATTERY_LOW);
    }

    /**
     * Set the status of battery low alert
     */
    public void setAlertBatteryLow(boolean status) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ALERT_BATTERY_LOW", status);
        editor.commit();
    }

    /**
     * Set the status of Voice alert
     */
    public void setVoiceAlert(boolean status) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ALERT_VOICE", status);
        editor.commit();
    }

    /**
     * Get the status of voice alert
     */
    public boolean getVoiceAlert() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getBoolean("ALERT_VOICE", ALERT_VOICE);
    }

    /**
     * Get the preference value of battery alert volume
     */
    public int getAlertVolume() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getInt("BATTERY_ALERT_VOLUME", BATTERY_ALERT_VOLUME);
    }

    /**
     * Set the preference value of battery alert volume
     */
    public void setAlertVolume(int volume) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // No range check: the value is later passed straight to setStreamVolume for the music
        // stream by updateMediaVolume.
        editor.putInt("BATTERY_ALERT_VOLUME", volume);
        editor.commit();
    }

    /**
     * Save the current media volume so that it can be restored later.
     */
    public void setOriginalMediaVolume() {
        //set the original value for Media volume
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Must run before updateMediaVolume raises the stream; called afterwards it would save the
        // alert volume itself, and the restore would leave the stream at that level.
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ORIGINAL_MEDIA_VOLUME", volume);
        editor.commit();
    }

    /**
     * Restore the saved media volume after four seconds.
     */
    public void resetOriginalMediaValue() {
        // The delay gives the beep and speech time to play at the alert volume before the stream
        // is set back.
        Thread timerThread = new Thread() {
            @Override
            public void run(){
                try{
                    sleep(4000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }finally{
                    //set the original value for Media volume
                    SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
                    // Being in finally, the restore also runs when the sleep is interrupted. If no
                    // volume was ever saved, 9 is restored.
                    int level = pref.getInt("ORIGINAL_MEDIA_VOLUME", ORIGINAL_MEDIA_VOLUME);
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Flag 0 changes the volume without showing the system volume panel or playing
                    // a feedback sound.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
                }
            }
        };

        timerThread.start();
    }


    public int getBatteryLowLevelOne() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        // The threshold is stored unchecked; AlarmService compares it to the computed percentage
        // by exact equality, so a value outside 0 to 100 never triggers.
        return pref.getInt("BATTERY_LOW_ALERT_LEVEL_ONE", BATTERY_LOW_ALERT_LEVEL_ONE);
    }

    public void setBatteryLowLevelOne(int level) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("BATTERY_LOW_ALERT_LEVEL_ONE", level);
        editor.commit();
    }


    public int getBatteryLowLevelTwo() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getInt("BATTERY_LOW_ALERT_LEVEL_TWO", BATTERY_LOW_ALERT_LEVEL_TWO);
    }

    public void setBatteryLowLevelTwo(int level) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("BATTERY_LOW_ALERT_LEVEL_TWO", level);
        editor.commit();
    }

    public String getBatteryFullText() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        // The stored text feeds both the expanded notification and the spoken alert in
        // AlarmService.
        return pref.getString("BATTERY_FULL_ALERT_TEXT", BATTERY_FULL_ALERT_TEXT);
    }

    public void setBatteryFullText(String message) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("BATTERY_FULL_ALERT_TEXT", message);
        editor.commit();
    }

    public String getBatteryLowText() {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        return pref.getString("BATTERY_LOW_ALERT_TEXT", BATTERY_LOW_ALERT_TEXT);
    }

    public void setBatteryLowText(String message) {
        SharedPreferences pref = getSharedPreferences("BATTERY_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("BATTERY_LOW_ALERT_TEXT", message);
        editor.commit();
    }

    /**
     * Update the media volume
     */
    public void updateMediaVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Reads the preference on every call, so a changed alert volume applies at the next alert
        // without a restart.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, getAlertVolume(), 0);
    }

}
