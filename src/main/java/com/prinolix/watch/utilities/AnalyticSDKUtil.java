package com.prinolix.watch.utilities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Reports screens and events to the analytics SDKs. Every SDK is switched off in BuildConfigUI,
 * so the reports are only logged.
 */
public class AnalyticSDKUtil {

    private static final String TAG = "AnalyticSDKUtil";

    public static void onActivityStart(Context context, Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Context context, Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public static void onEvent(String event) {
        Log.d(TAG, "event " + event);
    }
}
