/*
 * Static helpers for the watch features that check a user profile, compute age and time of day for
 * activity records, parse numbers written with a decimal comma, build random suffixed tags, and
 * test by name or version what a peripheral supports. No method keeps state. Each works only from
 * its arguments, the clock or a new Random.
 */
package com.prinolix.watch.utilities;

import android.util.Log;

import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.CDPeripheralVersion;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;

import java.util.Calendar;
import java.util.Random;

public class Util {
    /**
     * Returns false when user is null, gender or date of birth is missing, or height or weight is
     * 0. Any other values, including negatives, pass.
     */
    public static boolean hasRequiredActivityUserInfo(final CDUser user) {
        if (null == user || null == user.getGender() || null == user.getDob() || 0 == user.getHeight() || 0 == user.getWeight())
            return false;

        return true;
    }

    /**
     * Subtracts calendar years only, ignoring month and day, so a birth date in December of last
     * year gives 1 even in January. Falls back to 30 when no date of birth is set or reading it
     * throws.
     */
    public static int getAge(final CDUser user) {
        int yearDiff = 30;
        final Calendar dob = user.getDob();

        if (null != dob) {
            try {
                final int userBirthYear = dob.get(Calendar.YEAR);
                final Calendar today = Calendar.getInstance();
                final int todayYear = today.get(Calendar.YEAR);
                yearDiff = todayYear - userBirthYear;
            } catch (Exception e) {
                Log.e("Model", "Error populating DOB");
            }
        }
        return yearDiff;
    }

    /**
     * Truncates the record's timestamp to midnight of the same day in the default time zone and
     * returns the difference, so a record at 10:15:30 local time gives 36,930. The milliseconds
     * field needs no reset because a seconds timestamp times 1000 has none.
     */
    public static int getSecSinceMidnight(final CDUserActivityData history) {
        final Calendar cal = Calendar.getInstance();
        final long reportedTimeInMSec = history.getTimestamp() * 1000L;
        cal.setTimeInMillis(reportedTimeInMSec);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        final int midnightInSec = (int)(cal.getTimeInMillis()/1000);
        return (int)(history.getTimestamp() - midnightInSec);

    }

    /**
     * Turns every comma into a dot, so "1,5" parses as 1.5. Input with both separators, such as
     * "1,234.5", becomes "1.234.5" and Double.parseDouble throws NumberFormatException.
     */
    public static double parseDouble(String s) {

        s = s.replaceAll(",", ".");
        return Double.parseDouble(s);
    }

    /**
     * Appends a number from 0 to 9,999,999 drawn from a new Random, for example "scan-42817". Tags
     * are not guaranteed unique.
     */
    public static String getRandomTag(final String orgTag) {
        Random rand = new Random();
        int randInt = rand.nextInt(10000000);
        return String.format("%s-%d",orgTag, randInt);
    }

    /**
     * True when the peripheral's name, lowercased, contains any of four fixed substrings. A null
     * peripheral or name gives false.
     */
    public static boolean setAlarmDisabled(final CDPeripheral peripheral) {
        return null != peripheral && null != peripheral.getName() && (
                peripheral.getName().toLowerCase().contains("ephj") ||
                peripheral.getName().toLowerCase().contains("carfit") ||
                peripheral.getName().toLowerCase().contains("pagare") ||
                peripheral.getName().toLowerCase().contains("wotch"));
    }

    /**
     * Same lowercase substring test as setAlarmDisabled, against two substrings. A null peripheral
     * or name gives false.
     */
    public static boolean setExtraCommand(final CDPeripheral peripheral) {
        return null != peripheral && null != peripheral.getName() && (
                peripheral.getName().toLowerCase().contains("wotch") ||
                peripheral.getName().toLowerCase().contains("watch v4"));
    }

    /**
     * Checks version numbers first: hardware major 2 with software subminor at least 108, or major
     * 3 with at least 61. Failing that, it requires an exact PnP ID match. A null version is
     * reported unsupported.
     */
    public static boolean isDeviceSupportingActivityMonitor(final CDPeripheralVersion peripheralVersion) {
        boolean isSupported = false;

        if(null != peripheralVersion) {
            if((peripheralVersion.getHWRevisionMajor() == 2 && peripheralVersion.getSWRevisionSubminor() >= 108)
                    || (peripheralVersion.getHWRevisionMajor() == 3 && peripheralVersion.getSWRevisionSubminor() >= 61)) {
                isSupported = true;
            } else if(peripheralVersion.getPNPID().equals("01970011000001") // known supported PnP IDs
                    || peripheralVersion.getPNPID().equals("01970012000001")
                    || peripheralVersion.getPNPID().equals("01970013000001")
                    || peripheralVersion.getPNPID().equals("01970014000001")
                    || peripheralVersion.getPNPID().equals("01970030000001")) {
                isSupported = true;
            }
        }

        return isSupported;
    }

    /**
     * Matches a single PnP ID. Unlike isDeviceSupportingActivityMonitor, it reads
     * peripheralVersion without a null check, so it expects a non-null argument.
     */
    public static boolean isTimeSettingsSupportedInNordic(final CDPeripheralVersion peripheralVersion) {
        boolean isSupported = false;

        if(peripheralVersion.getPNPID().equals("01970013000001")) {
            isSupported = true;
        }

        return isSupported;
    }
}
