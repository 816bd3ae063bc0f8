/*
 * Turns every broadcast it gets into a start of AlarmService that carries one boolean extra naming
 * the job, and arms the repeating broadcast that brings the check back here. After a boot or
 * reboot start, the service is expected to arm the alarm again.
 */
package com.telneren.batteryalerts.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating battery check alarm, and boot or reboot, and hands each to AlarmService.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The low alerts fire only on an exact level, so the battery is read every minute.
     */
    private static final long CHECK_INTERVAL = 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent names AlarmService directly, so it carries no action, and only the boolean
        // extra tells the service what to do.
        Intent serviceIntent = new Intent(context, AlarmService.class);
        String action = intent.getAction();
        // Boot and reboot pass their action on as the extra that re-arms the alarm.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || AlarmService.HANDLE_REBOOT.equals(action)) {
            // Calling equals on the constants lets a null action through without a
            // NullPointerException. The alarm's own intent from startAlarms is built with no
            // action.
            serviceIntent.putExtra(action, true);
        } else {
            serviceIntent.putExtra(AlarmService.BATTERY_UPDATE, true);
        }
        context.startService(serviceIntent);
    }

    /**
     * Arm the repeating battery check. The same PendingIntent replaces any earlier alarm.
     */
    public static void startAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP with the current time as the first trigger fires at once, even while the
        // device sleeps, and then every CHECK_INTERVAL, which is 60 000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                CHECK_INTERVAL, pendingIntent);
    }
}
