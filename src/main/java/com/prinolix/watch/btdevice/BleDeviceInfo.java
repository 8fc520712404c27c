/*
 * Pairs a peripheral with a mutable display name and in-range flag; the name stays null until
 * setName is called.
 */
package com.prinolix.watch.btdevice;

import com.prinolix.watch.api.CDPeripheral;

public class BleDeviceInfo {
    private CDPeripheral mPerepheral;
    private String name;

    /**
     * Package-private, so same-package code can change it without setInRange.
     */
    boolean inRange;

    public BleDeviceInfo(CDPeripheral peripheral, boolean inRange) {
        mPerepheral = peripheral;
        this.inRange = inRange;
    }

    public CDPeripheral getCDPeripheral() {
        return mPerepheral;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInRange() {
        return inRange;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }
}
