/*
 * Prints a text dump of the app's first two screens on a simulated device with an 85 % battery on
 * AC. It resolves the launcher activity through the package manager and starts it with the
 * launcher intent. It then waits for the activity that the first one starts and builds that
 * activity from the recorded intent. Each window's view tree is walked depth-first and printed.
 */
package com.telneren.batteryalerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=Launch): Robolectric is the device, and this plays
 * the home screen's launcher. It starts the manifest's launcher activity, lets the activity that it
 * opens start, and prints what each screen shows. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Device.battery(85, BatteryManager.BATTERY_PLUGGED_AC);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Device.app().getPackageName());
        // The first match is used. get throws if no launcher activity is declared.
        ResolveInfo launcher = Device.app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        show(Robolectric.buildActivity(activity(launcher.activityInfo.name), intent).setup().get());

        // Waits in real time for the first screen's delayed start. If nothing was started by then,
        // getNextStartedActivity returns null and the next line throws.
        Thread.sleep(2500);
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        // The recorded intent is passed on, so the second screen gets the extras it was started
        // with.
        show(Robolectric.buildActivity(activity(next.getComponent().getClassName()), next).setup().get());
    }

    private static Class<? extends Activity> activity(String name) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the named class is not an Activity.
        return Class.forName(name).asSubclass(Activity.class);
    }

    private static void show(Activity activity) {
        // Idle runs first, so posted updates are in the views before they are printed.
        Device.idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView());
    }

    private static void show(View view) {
        // CompoundButton is itself a TextView, so it is tested first. Otherwise a switch would
        // print its label without its on or off state.
        if (view instanceof CompoundButton) {
            System.out.println(((CompoundButton) view).getText() + ": " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            System.out.println("[" + ((ProgressBar) view).getProgress() + " / " + ((ProgressBar) view).getMax() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
