package com.prinolix.watch.api;

/**
 * Used to store versioning information about the peripheral.
 */
public class CDPeripheralVersion {
    /**
     * The numeric parts stay 0 until a revision string of exactly 10 characters is set. The
     * no-argument constructor leaves every number at 0 and every string null.
     */
    private int SWRevisionMajor, SWRevisionMinor, SWRevisionSubminor;
    private int HWRevisionMajor, HWRevisionMinor, HWRevisionSubminor;

    private String SWRevision, FWRevision, HWRevision, PNPID;

    private String manufacturer;

    public CDPeripheralVersion() {
    }

    /**
     * Instantiate a new CDPeripheralVersion with the supplied parameters.
     *
     * @param manufacturer String of the manufacturer of the peripheral.
     * @param SWRevision String of the data, parsed as described in {@link #setSWRevision(String)}
     * @param FWRevision String of the data
     * @param HWRevision String of the data, parsed as described in {@link #setHWRevision(String)}
     * @param PNPID String of the data
     */
    public CDPeripheralVersion(String manufacturer, String SWRevision, String FWRevision, String HWRevision, String PNPID) {
        this.manufacturer = manufacturer;
        // setSWRevision and setHWRevision call length() on their argument, so a null SW or HW
        // revision throws NullPointerException here. FWRevision and PNPID are stored exactly as
        // given.
        this.setSWRevision(SWRevision);
        this.FWRevision = FWRevision;
        this.setHWRevision(HWRevision);
        this.PNPID = PNPID;
    }

    /**
     * Get the manufacturer for the peripheral.
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Set the manufacturer for the peripheral.
     *
     * @param manufacturer String value
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Get the raw SoftWare version.
     */
    public String getSWRevision() {
        return SWRevision;
    }

    /**
     * Get the Major version number of the SoftWare revision.
     */
    public int getSWRevisionMajor() {
        return SWRevisionMajor;
    }

    /**
     * Get the Minor version number of the SoftWare revision.
     */
    public int getSWRevisionMinor() {
        return SWRevisionMinor;
    }

    /**
     * Get the Sub Minor version number of the SoftWare revision.
     */
    public int getSWRevisionSubminor() {
        return SWRevisionSubminor;
    }

    /**
     * Set the software version from the given string. A 10-character string is parsed with
     * the major number from characters 0-1, the minor number from characters 3-4 and the
     * subminor number from character 6 on; any other length sets all numbers to 0.
     *
     * @param SWRevision String
     */
    public void setSWRevision(String SWRevision) {
        // The raw string is stored before parsing, so it is kept even when parsing later throws.
        this.SWRevision = SWRevision;
        // For example, "01.02.0003" gives major 1, minor 2 and subminor 3. Characters 2 and 5 are
        // skipped whatever they hold. A non-digit in a parsed range throws NumberFormatException,
        // and any parts not yet assigned keep their previous values.
        if (SWRevision.length() == 10) {
            SWRevisionMajor = Integer.parseInt(SWRevision.substring(0, 2));
            SWRevisionMinor = Integer.parseInt(SWRevision.substring(3, 5));
            SWRevisionSubminor = Integer.parseInt(SWRevision.substring(6));
        } else {
            // Any other length, including empty, yields 0.0.0, so zeros cannot be told apart from
            // an unparsed string.
            SWRevisionMajor = 0;
            SWRevisionMinor = 0;
            SWRevisionSubminor = 0;
        }
    }

    /**
     * Returns the raw FireWare revision from the peripheral.
     */
    public String getFWRevision() {
        return FWRevision;
    }

    /**
     * Set the firmware version for the peripheral.
     *
     * @param FWRevision String
     */
    public void setFWRevision(String FWRevision) {
        this.FWRevision = FWRevision;
    }

    /**
     * Get the raw HardWare version.
     */
    public String getHWRevision() {
        return HWRevision;
    }

    /**
     * Get the Major version number of the HardWare revision.
     */
    public int getHWRevisionMajor() {
        return HWRevisionMajor;
    }

    /**
     * Gets the Minor version number of the HardWare revision.
     */
    public int getHWRevisionMinor() {
        return HWRevisionMinor;
    }

    /**
     * Gets the Sub Minor version number of the HardWare revision.
     */
    public int getHWRevisionSubminor() {
        return HWRevisionSubminor;
    }

    /**
     * Sets the hardware version of the peripheral. A 10-character string is parsed with
     * the major number from characters 0-1, the minor number from characters 3-4 and the
     * subminor number from character 6 on; any other length sets all numbers to 0.
     *
     * @param HWRevision String
     */
    public void setHWRevision(String HWRevision) {
        this.HWRevision = HWRevision;
        // Same layout and failure rules as setSWRevision: "01.02.0003" gives 1, 2, 3, and any
        // length other than 10 zeroes all three.
        if (HWRevision.length() == 10) {
            HWRevisionMajor = Integer.parseInt(HWRevision.substring(0, 2));
            HWRevisionMinor = Integer.parseInt(HWRevision.substring(3, 5));
            HWRevisionSubminor = Integer.parseInt(HWRevision.substring(6));
        } else {
            HWRevisionMajor = 0;
            HWRevisionMinor = 0;
            HWRevisionSubminor = 0;
        }
    }

    /**
     * Gets the peripheral Plug and Play ID
     */
    public String getPNPID() {
        return PNPID;
    }

    /**
     * Sets the PNP ID
     *
     * @param PNPID String
     */
    public void setPNPID(String PNPID) {
        this.PNPID = PNPID;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // The manufacturer and the parsed numbers are not part of this text.
        return "CDPeripheralVersion [" + "SW=" + SWRevision + ", FW=" + FWRevision + ", HW="
                + HWRevision + ", PNP ID=" + PNPID + "]";
    }

}
