package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting kit: it collects and sends nothing.
 */
public class Crashlytics extends Kit {
}
