/*
 * Shows a splash screen with the app's version name, then after a two-second sleep on a background
 * thread opens MainActivity. onPause finishes the splash so it is gone once MainActivity covers
 * it.
 */
package com.telneren.batteryalerts.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telneren.batteryalerts.R;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before MainActivity is started.
     */
    private static int SPLASH_TIME_OUT = 2000;
    public ImageView titleImage;
    public TextView versionTV;
    public TextView title, subTitle;
    public Animation animTitle, animSubTitle, animImage;

    SharedPreferences appPreferences, appPref;
    boolean isAppInstalled = false, isFirstTime = true;

    RelativeLayout splashLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splashLayout = (RelativeLayout)findViewById(R.id.splash_layout) ;
        versionTV = (TextView) findViewById(R.id.version_tv);
        showVersionName();
        // Sleeping on its own thread keeps the UI responsive during the delay; the finally block
        // starts MainActivity even if the sleep is interrupted.
        Thread timerThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(SPLASH_TIME_OUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    Intent i = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(i);
                }
            }
        };
        timerThread.start();
    }


    public void loadAnimView() {
        title.setAnimation(animTitle);
        animTitle.start();
        subTitle.setAnimation(animSubTitle);
        animSubTitle.start();
        titleImage.setAnimation(animImage);
        animImage.start();
    }

    /**
     * Finishing here removes the splash from the back stack, so Back from MainActivity does not
     * return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }

    /**
     * Reads versionName from the package manager; if the package lookup throws
     * NameNotFoundException the label is hidden instead of showing a partial text.
     */
    public void showVersionName() {
        try {
            versionTV.setVisibility(View.VISIBLE);
            String versionName = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            versionTV.setText("App Version : " +versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionTV.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }
}
