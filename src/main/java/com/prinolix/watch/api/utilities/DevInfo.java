/*
 * Stateless static checks on Build fields and package features, plus conversion between Calendar
 * and yyyy-MM-dd text. The date helpers build a new SimpleDateFormat on every call, so no
 * formatter is shared between threads.
 */
package com.prinolix.watch.api.utilities;

import android.content.pm.PackageManager;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Facts about the phone and its Android version.
 */
public class DevInfo {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static int phoneAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True only for API 21 and 22; API 23 and later give false, unlike isLollipopOrAbove.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Manufacturer checks ignore case, while isNexus5 needs the exact model text.
     */
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isNexus5() {
        return "Nexus 5".equals(Build.MODEL);
    }

    /** KitKat or later with a hardware step counter. */
    public static boolean IsKitKatWithStepCounter(PackageManager pm) {
        // The && short-circuits, so the package manager is consulted only on API 19 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    /** A date as yyyy-MM-dd; null stays null. */
    public static String calendarToString(Calendar calendar) {
        if (calendar == null)
            return null;
        // Formatted in the device's default time zone, not in the calendar's own zone.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    /** The reverse of calendarToString; null or an unreadable text gives null. */
    public static Calendar stringToCalendar(String text) {
        if (text == null)
            return null;
        try {
            Calendar calendar = Calendar.getInstance();
            // The result is midnight in the default zone, so "1990-05-17" gives 17 May 1990 00:00.
            // The parse is lenient by default, so "1990-13-01" rolls over to 1 January 1991
            // instead of failing.
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
