/*
 * Answers capability questions about the connected watch and converts CDUser lifestyles to and
 * from strings. The device checks each fetch DeviceInfo.getInstance() afresh and compare its
 * hardware major revision, software subminor revision or PnP ID against fixed thresholds and ID
 * strings. The lifestyle converters are inverses for the three named values. No state is kept
 * between calls.
 */
package com.prinolix.watch.api.utilities;

import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.user.CDUser;

import java.util.Random;

public class Util {

    /**
     * Watches supporting activity monitor:
     * unknown revisions, hardware 2 with software subminor 108 or higher,
     * hardware 3 with software subminor 61 or higher, or one of the listed PnP IDs.
     */
    public static boolean isWatchSupportingActivityMonitor() {
        // A missing DeviceInfo counts as supporting here, while the lollipop and alarm checks
        // return false in the same case.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        if (deviceInfo == null) {
            return true;
        }

        // A zero hardware major or software subminor is treated as a revision the watch did not
        // report, and it counts as supporting; for example hardware 0 with subminor 50 gives true.
        if (deviceInfo.getHardwareRevisionMajor() == 0 ||
                deviceInfo.getSoftwareRevisionSubminor() == 0) {

            return true;
        }

        if (deviceInfo.getHardwareRevisionMajor() == 0 ||
                deviceInfo.getSoftwareRevisionSubminor() == 0) {

            return true;
        }

        // The threshold depends on the hardware generation: hardware 2 with subminor 107 fails and
        // 108 passes, while hardware 3 needs 61. Any other hardware major falls through to the PnP
        // ID checks.
        if ((deviceInfo.getHardwareRevisionMajor() == 2 &&
                deviceInfo.getSoftwareRevisionSubminor() >= 108) ||
                (deviceInfo.getHardwareRevisionMajor() == 3 &&
                        deviceInfo.getSoftwareRevisionSubminor() >= 61)) {

            return true;
        }

        // A watch below the revision thresholds can still qualify by an exact, case-sensitive
        // match of its PnP ID against one of these five strings; any other ID ends in false.
        if (deviceInfo.getPnpId().equals("01970011000001")) {
            return true;
        }

        if (deviceInfo.getPnpId().equals("01970012000001")) {
            return true;
        }

        if (deviceInfo.getPnpId().equals("01970013000001")) {
            return true;
        }

        if (deviceInfo.getPnpId().equals("01970014000001")) {
            return true;
        }

        if (deviceInfo.getPnpId().equals("01970030000001")) {
            return true;
        }

        return false;
    }

    /**
     * Watches supporting lollipop:
     * hardware 2 with software subminor 140 or higher,
     * hardware 3 with software subminor 68 or higher.
     */
    public static boolean isWatchSupportingLollipop() {
        // There is no zero-revision or PnP ID fallback here. For example, hardware 3 with subminor
        // 67 gives false and 68 gives true; hardware 2 needs 140.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null) {
            return false;
        }

        return (deviceInfo.getHardwareRevisionMajor() == 2 && deviceInfo.getSoftwareRevisionSubminor() >= 140) ||
                (deviceInfo.getHardwareRevisionMajor() == 3 && deviceInfo.getSoftwareRevisionSubminor() >= 68);
    }

    /**
     * Convert user Lifestyle to String
     *
     * @param lifestyle
     * @return
     */
    public static String getStringForLifestyle(CDUser.CDLifestyle lifestyle) {
        // A null lifestyle, or any enum value the switch does not name, yields the empty string.
        String let = "";

        if (lifestyle == null) return let;

        switch (lifestyle) {
            case SPORTY:
                let = "sporty";
                break;
            case ACTIVE:
                let = "active";
                break;
            case RELAXED:
                let = "relaxed";
                break;
        }

        return let;
    }

    /**
     * Convert from String to user Lifestyle
     *
     * @param lifestyle
     * @return
     */
    public static CDUser.CDLifestyle getLifestyleForString(String lifestyle) {
        // ACTIVE is returned for null and for any string that is not exactly one of the three
        // lowercase names. Matching is case-sensitive, so "Sporty" gives ACTIVE.
        CDUser.CDLifestyle cdls = CDUser.CDLifestyle.ACTIVE;

        if (lifestyle == null) return cdls;

        if (lifestyle.equals("sporty"))
            cdls = CDUser.CDLifestyle.SPORTY;
        else if (lifestyle.equals("active"))
            cdls = CDUser.CDLifestyle.ACTIVE;
        else if (lifestyle.equals("relaxed"))
            cdls = CDUser.CDLifestyle.RELAXED;

        return cdls;
    }

    /**
     * Get random tag for an object
     *
     * @param tagBase
     * @return
     */
    public static String getRandomTag(String tagBase) {
        // The result is the base, a hyphen and a number from 0 to 9999999, e.g. "item-4821"; two
        // calls can return the same tag.
        Random rand = new Random();
        return String.format("%s-%d", tagBase, rand.nextInt(10000000));
    }


    /**
     * Checks if the nordic device is supporting Alarm
     *
     * @return
     */
    public static boolean IsNordicDeviceSupportingAlarm() {
        // Only these two PnP IDs report alarm support, and a missing DeviceInfo gives false.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        if (deviceInfo == null) {
            return false;
        }

        if (deviceInfo.getPnpId().equals("01970012000001")
                || deviceInfo.getPnpId().equals("01970013000001")) {
            return true;
        }

        return false;
    }

}
