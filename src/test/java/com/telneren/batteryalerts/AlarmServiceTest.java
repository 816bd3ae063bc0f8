/*
 * Robolectric tests of the battery check path. A START_NEW run arms an alarm whose broadcast
 * reaches AlarmReceiver, and AlarmReceiver starts AlarmService with BATTERY_UPDATE. That run reads
 * the sticky battery broadcast, may raise an alert and stops itself. The tests drive the service
 * through Device.startService and read alarms, started activities and services, notifications and
 * the speech engine from Robolectric shadows. The service keeps an alert latch between runs, so
 * the order of the checks within a test matters.
 */
package com.telneren.batteryalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;

import com.telneren.batteryalerts.view.AlarmReceiver;
import com.telneren.batteryalerts.view.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * EXTRA_PLUGGED is 0 when no charger is attached, and no BatteryManager plug constant has that
     * value.
     */
    private static final int UNPLUGGED = 0;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Device.setUp();
        // The shadow lets the tests read the alarms the service schedules without any time
        // passing.
        alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs the service as the alarm does and returns what alert it raised with the screen off, or null. */
    private String check(int level, int plugged) {
        Device.battery(level, plugged);
        ServiceController<AlarmService> service = Device.startService(AlarmService.BATTERY_UPDATE);
        // Every battery check must end in stopSelf, whether or not it raises an alert.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // getNextStartedActivity removes the intent it returns, so each call of check sees only
        // its own alert.
        Intent alert = shadowOf(Device.app()).getNextStartedActivity();
        return alert == null ? null : alert.getStringExtra("BATTERY_STATUS");
    }

    /** The armed alarm reaches AlarmReceiver, whose battery check raises the full alert and stops. */
    @Test
    public void alarmRunsTheBatteryCheck() {
        Device.startService(AlarmService.START_NEW);
        // This is the engine made by the START_NEW run. It is kept so the test can expect it to be
        // shut down by the end.
        TextToSpeech firstEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The saved intent of the scheduled PendingIntent is what the system would broadcast when
        // the alarm fires.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // Delivering the intent by hand stands in for the alarm going off. The receiver's
        // startService is only recorded, not run.
        new AlarmReceiver().onReceive(Device.app(), fired);
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertTrue(started.getBooleanExtra(AlarmService.BATTERY_UPDATE, false));

        // The service is then run as that recorded intent would run it, with a full battery on AC,
        // and it must post exactly one notification.
        Device.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
        Device.startService(AlarmService.BATTERY_UPDATE);
        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(firstEngine).isShutdown());
    }

    /** The check's rules: exact levels, charger kinds, and the latch that each alert sets. */
    @Test
    public void batteryCheckRules() {
        Device.screenOn(false);
        // A full alert needs exactly 100 on AC or USB. After one fires, a second 100 stays silent
        // until a 99 reading clears the latch, and a wireless charger or no charger never
        // qualifies.
        assertEquals("BATTERY_FULL", check(100, BatteryManager.BATTERY_PLUGGED_AC));
        assertNull(check(100, BatteryManager.BATTERY_PLUGGED_AC));
        assertNull(check(99, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("BATTERY_FULL", check(100, BatteryManager.BATTERY_PLUGGED_USB));
        assertNull(check(99, BatteryManager.BATTERY_PLUGGED_USB));
        assertNull(check(100, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        assertNull(check(100, UNPLUGGED));

        // A low alert needs an unplugged battery at a threshold, 40 or 20 by default. The trace
        // shows one latch for both thresholds: after 40 fires, both 40 and 20 stay silent until 39
        // clears the latch, then 20 fires, 19 clears it again, and 40 fires.
        assertNull(check(40, BatteryManager.BATTERY_PLUGGED_AC));
        assertNull(check(41, UNPLUGGED));
        assertEquals("BATTERY_LOW", check(40, UNPLUGGED));
        assertNull(check(40, UNPLUGGED));
        assertNull(check(20, UNPLUGGED));
        assertNull(check(39, UNPLUGGED));
        assertEquals("BATTERY_LOW", check(20, UNPLUGGED));
        assertNull(check(19, UNPLUGGED));
        assertEquals("BATTERY_LOW", check(40, UNPLUGGED));
    }

    /** Boot and reboot start the service with their action, which arms the alarm again. */
    @Test
    public void bootAndRebootArmTheAlarm() {
        // Both actions reach AlarmReceiver as ordinary broadcasts once the looper idles.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, AlarmService.HANDLE_REBOOT}) {
            Device.app().sendBroadcast(new Intent(action));
            Device.idle();
            Intent started = shadowOf(Device.app()).getNextStartedService();
            assertTrue(started.getBooleanExtra(action, false));
            // Running the recorded start must leave exactly one scheduled alarm. On the second
            // pass through the loop, this shows that arming again replaces the first alarm rather
            // than adding another.
            Device.startService(action);
            assertEquals(1, alarms.getScheduledAlarms().size());
        }
    }

    /** A "NotifyServiceAction" with RQS = 1 stops the service, which is destroyed cleanly. */
    @Test
    public void stopRequestStopsTheService() {
        // A second start command with start id 2 follows the create-and-start with start id 1 done
        // by Device.startService.
        ServiceController<AlarmService> service = Device.startService(AlarmService.START_NEW).startCommand(0, 2);
        // RQS values other than 1 must be ignored.
        Device.app().sendBroadcast(new Intent("NotifyServiceAction").putExtra("RQS", 2));
        Device.idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        Device.app().sendBroadcast(new Intent("NotifyServiceAction").putExtra("RQS", 1));
        Device.idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service must unregister its receiver, so no receiver is left for the
        // action.
        service.destroy();
        assertTrue(shadowOf(Device.app()).getReceiversForIntent(new Intent("NotifyServiceAction")).isEmpty());
    }
}
