/*
 * Shows the current battery percentage as text and as a progress bar, along with the two
 * low-battery warning levels read from MyApplication. A receiver for ACTION_BATTERY_CHANGED is
 * registered in onResume and removed in onPause, so updates arrive only while the fragment is
 * resumed. Each resume also starts AlarmService with a "start" extra. updateWarningLevel is static
 * and writes to a static view reference, so other code can refresh the label while the view
 * exists, and onDestroyView clears that reference.
 */
package com.telneren.batteryalerts.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telneren.batteryalerts.R;
import com.telneren.batteryalerts.model.MyApplication;

public class HomeFragment extends Fragment {

    /**
     * Static so updateWarningLevel can reach it; it is null from onDestroyView until the next
     * onCreateView, and updateWarningLevel needs it set.
     */
    static TextView mBatteryLowLevel;
    private Context mContext;
    private TextView mTextViewPercentage;
    private int mProgressStatus = 0;
    private ProgressBar mProgressBar;
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // Update the warning level
        mBatteryLowLevel = (TextView)view.findViewById(R.id.tv_info_low);
        // Must follow the lookup above, since updateWarningLevel writes to mBatteryLowLevel.
        updateWarningLevel();
        // Kept for registering and unregistering the receiver.
        mContext = getActivity();
        mTextViewPercentage = (TextView) view.findViewById(R.id.tv_percentage);
        // reference pBar
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // new IntentFilter created
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // register broadcastReceiver
        mContext.registerReceiver(mBroadcastReceiver,iFilter);

        // Start the service
        Intent monitorIntent = new Intent(getActivity(), AlarmService.class);
        // The service is started on every resume, not only the first one.
        monitorIntent.putExtra("start" , true);
        getActivity().startService(monitorIntent);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get battery level
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // The float casts avoid integer division; for level 45 and scale 100 this gives 0.45,
            // and the int cast below truncates 0.45 × 100 to 45.
            float levelAsPercentage = (float) level / (float) scale;
            mProgressStatus = ((int) ((levelAsPercentage) * 100));
            // Display the progress bar
            mTextViewPercentage.setText(mProgressStatus + "%");
            mProgressBar.setProgress(mProgressStatus);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Registered again on each resume.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    public static void updateWarningLevel(){

        int l1 = MyApplication.getInstance().getBatteryLowLevelOne();
        int l2 = MyApplication.getInstance().getBatteryLowLevelTwo();

        // With levels 20 and 10 the label reads "IF BATTERY BECOMES LOW (20% & 10%)".
        mBatteryLowLevel.setText("IF BATTERY BECOMES LOW (" + l1 +
                "% & " + l2 + "%)");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static reference so it no longer points at the destroyed view.
        mBatteryLowLevel = null;
    }
}
