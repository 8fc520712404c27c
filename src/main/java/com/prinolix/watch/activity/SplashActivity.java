/*
 * On the first run, shows five onboarding pages in a ViewPager. A self-rescheduling Runnable on a
 * main-thread Handler turns the pages; onResume starts it and onPause cancels it. While the shared
 * static pressed flag is set, the pages hold still. Leaving through startMainActivity clears
 * FIRST_RUN, so every later launch forwards at once.
 */
package com.prinolix.watch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.fragment.SplashFragment1;
import com.prinolix.watch.fragment.SplashFragment3;
import com.prinolix.watch.fragment.SplashFragment4;
import com.prinolix.watch.fragment.SplashFragment5;
import com.prinolix.watch.fragment.SplashFragment6;
import com.prinolix.watch.utilities.Preferences;

/**
 * The launcher. On the first run it shows the onboarding pages, turning them every PAGE_TIME_MS
 * except while a page is touched (pressed), and goes on to MainActivity after the last one. Later
 * starts go straight to MainActivity.
 */
public class SplashActivity extends FragmentActivity {

    /**
     * Set by the splash pages while a finger is on them.
     */
    public static boolean pressed = false;
    private static final long PAGE_TIME_MS = 3000;
    /**
     * getItem needs a page for every index below this count; index 4 and above all get
     * SplashFragment6.
     */
    private static final int PAGE_COUNT = 5;
    private final Handler mHandler = new Handler();
    private ViewPager mPager;

    private final Runnable mTurnPage = new Runnable() {
        @Override
        public void run() {
            // While pressed, the turn is skipped but the Runnable keeps rescheduling itself, so
            // turning resumes within PAGE_TIME_MS of release.
            if (!pressed) {
                // The last page leaves without rescheduling: from page 0 the pages turn at 3, 6, 9
                // and 12 s, and MainActivity starts at 15 s.
                if (mPager.getCurrentItem() == PAGE_COUNT - 1) {
                    startMainActivity();
                    return;
                }
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
            mHandler.postDelayed(this, PAGE_TIME_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Preferences.getInstance(this).getBoolean(Preferences.PrefKey.FIRST_RUN)) {
            startMainActivity();
            // Returns before the layout is set, so mPager stays null and onResume schedules
            // nothing.
            return;
        }
        setContentView(R.layout.splash_activity);
        mPager = (ViewPager) findViewById(R.id.splash_pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new SplashFragment1();
                    case 1: return new SplashFragment3();
                    case 2: return new SplashFragment4();
                    case 3: return new SplashFragment5();
                    default: return new SplashFragment6();
                }
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CDApplication.onActivityResumed();
        CDApplication.foregroundOrBackground();
        if (mPager != null) {
            mHandler.postDelayed(mTurnPage, PAGE_TIME_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CDApplication.onActivityPaused();
        // Cancels the pending turn so pages don't turn while hidden; onResume posts a fresh one
        // with the full delay.
        mHandler.removeCallbacks(mTurnPage);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CDApplication.foregroundOrBackground();
    }

    private void startMainActivity() {
        // Cleared here, so a launch that gets past the onboarding never shows it again.
        Preferences.getInstance(this).putBoolean(Preferences.PrefKey.FIRST_RUN, false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
