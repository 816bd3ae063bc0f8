/*
 * Builds the main screen as a two-page swiper. Its adapter creates HomeFragment for page 0 and
 * SettingsFragment for every other position, and gives the two page titles.
 */
package com.telneren.batteryalerts.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.telneren.batteryalerts.R;

/**
 * Hosts the Home and Settings pages. A two-page ViewPager keeps both views alive, which
 * SettingsFragment needs when it refreshes Home's warning text.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when the fragment manager holds no
                // fragment for that position yet. Any position other than 0 yields Settings.
                return position == 0 ? new HomeFragment() : new SettingsFragment();
            }

            @Override
            public int getCount() {
                // The count must stay in step with the two branches in getItem and getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Home" : "Settings";
            }
        });
    }
}
