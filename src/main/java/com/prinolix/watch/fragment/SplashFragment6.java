/*
 * Shows one splash page inflated from splash_fragment_6 and copies touches on it into the static
 * SplashActivity.pressed flag: a touch down sets it, and lifting or cancelling clears it.
 */
package com.prinolix.watch.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prinolix.watch.R;
import com.prinolix.watch.activity.SplashActivity;

public class SplashFragment6 extends Fragment implements View.OnTouchListener {

    private static final String TAG = "SplashFragment6";

    public SplashFragment6() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.splash_fragment_6, container, false);
        v.setOnTouchListener(this);
        return v;
    }

    /**
     * Returns the flag, so the view consumes a gesture that began with a touch down and keeps
     * getting its later events. Moves and other actions leave the flag as it is and return its
     * current value. The field is static, so every splash page writes the same flag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SplashActivity.pressed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                SplashActivity.pressed = false;
                break;
        }
        Log.d(TAG, "pressed was " + SplashActivity.pressed);
        return SplashActivity.pressed;
    }
}
