/*
 * Holds one shared record of a connected device's reported details, such as battery level, model,
 * serial number, manufacturer, PnP id and software, hardware and firmware revision strings.
 * Callers reach it through the lazily created instance, and reset discards it so the next access
 * starts again from the defaults. The two revision setters also split a ten-character revision
 * string into major, minor and subminor numbers, which their getters then return.
 */
package com.prinolix.watch.api.domain;

public class DeviceInfo {
    private static final String DEFAULT_PNP_ID = "";
	private static final int DEFAULT_SW_REVISION_SUBMINOR = 0;
	private static final int DEFAULT_SW_REVISION_MINOR = 0;
	private static final int DEFAULT_SW_REVISION_MAJOR = 0;
	private static final int DEFAULT_HW_REVISION_SUBMINOR = 0;
	private static final int DEFAULT_HW_REVISION_MINOR = 0;
	private static final int DEFAULT_HW_REVISION_MAJOR = 0;
	private static final String DEFAULT_FW_REVISION = "";
	private static final String DEFAULT_SW_REVISION = "";
	private static final String DEFAULT_HW_REVISION = "";
	private static final String DEFAULT_MODEL_NUMBER = "";
	private static final String DEFAULT_SERIAL_NUMBER = "";
	private static final String DEFAULT_DEVICE_MANUFACTURER = "";
	private static final String DEFAULT_CHARACTERISTIC_NAME = "";
	/**
	 * Battery level reads as 100 until a value is set.
	 */
	private static final int DEFAULT_BATTERY_LEVEL = 100;
    /**
     * Shared instance, null before the first getInstance call and again after reset.
     */
    private static DeviceInfo deviceInfo = null;
    private String characteristicName = DEFAULT_CHARACTERISTIC_NAME;
    private int batteryLevel = DEFAULT_BATTERY_LEVEL;
    private String modelNumber = DEFAULT_MODEL_NUMBER;
    private String serialNumber = DEFAULT_SERIAL_NUMBER;
    private String deviceManufacturer = DEFAULT_DEVICE_MANUFACTURER;
    private String softwareRevision  = DEFAULT_SW_REVISION;
    private int  softwareRevisionMajor = DEFAULT_SW_REVISION_MAJOR;;
    private int  softwareRevisionMinor = DEFAULT_SW_REVISION_MINOR;;
    private int  softwareRevisionSubminor = DEFAULT_SW_REVISION_SUBMINOR;;
    private String hardwareRevision  = DEFAULT_HW_REVISION;
    private int hardwareRevisionMajor = DEFAULT_HW_REVISION_MAJOR;
    private int hardwareRevisionMinor = DEFAULT_HW_REVISION_MINOR;;
    private int hardwareRevisionSubminor = DEFAULT_HW_REVISION_SUBMINOR;;
    private String firmwareRevision = DEFAULT_FW_REVISION;
    private String pnpId = DEFAULT_PNP_ID;

    private DeviceInfo() {
    }


	/**
	 * The unsynchronized null test skips locking once the instance exists, and the second test
	 * inside the lock keeps two racing first callers from each building their own instance.
	 */
	public static DeviceInfo getInstance(){
		if(deviceInfo == null){
			synchronized (DeviceInfo.class) {
				if(deviceInfo == null){
					deviceInfo = new DeviceInfo();
				}
			}
		}

		return deviceInfo;
	}

	/**
	 * Code still holding the old instance keeps its values, while the next getInstance call builds
	 * a fresh object with every field at its default.
	 */
	public static void reset(){
		deviceInfo = null;
	}
	
	public String getCharacteristicName() {
		return characteristicName;
	}

	public void setCharacteristicName(String characteristicName) {
		this.characteristicName = characteristicName;
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}


	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}


	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}


	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}


	public void setDeviceManufacturer(String deviceManufacturer) {
		this.deviceManufacturer = deviceManufacturer;
	}


	public String getSoftwareRevision() {
		return softwareRevision;
	}
	
	public int getSoftwareRevisionMajor() {
		return softwareRevisionMajor;
	}
	
	public int getSoftwareRevisionMinor() {
		return softwareRevisionMinor;
	}
	
	public int getSoftwareRevisionSubminor() {
		return softwareRevisionSubminor;
	}

	/**
	 * The string is always stored, but the numbers are parsed only at length 10: characters 0–1
	 * give major, 3–4 give minor and 6–9 give subminor, skipping positions 2 and 5. For
	 * "01.02.0003" this yields 1, 2 and 3. At any other length the earlier numbers stay as they
	 * were. A null argument throws when length() is called, and non-numeric text in those slices
	 * throws NumberFormatException after the string has already been stored.
	 */
	public void setSoftwareRevision(String softwareRevision) {
		this.softwareRevision = softwareRevision;
		if(softwareRevision.length() == 10){
			softwareRevisionMajor = Integer.parseInt(softwareRevision
					.substring(0, 2));
			softwareRevisionMinor = Integer.parseInt(softwareRevision
					.substring(3, 5));
			softwareRevisionSubminor = Integer.parseInt(softwareRevision
					.substring(6));
		}
	}


	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public int getHardwareRevisionMajor() {
		return hardwareRevisionMajor;
	}

	public int getHardwareRevisionMinor() {
		return hardwareRevisionMinor;
	}

	public int getHardwareRevisionSubminor() {
		return hardwareRevisionSubminor;
	}

	/**
	 * Uses the same ten-character layout and rules as setSoftwareRevision, so for example
	 * "02.10.0005" yields major 2, minor 10 and subminor 5.
	 */
	public void setHardwareRevision(String hardwareRevision) {
		this.hardwareRevision = hardwareRevision;

		if(hardwareRevision.length() == 10){
			hardwareRevisionMajor = Integer.parseInt(hardwareRevision
					.substring(0, 2));
			hardwareRevisionMinor = Integer.parseInt(hardwareRevision
					.substring(3, 5));
			hardwareRevisionSubminor = Integer.parseInt(hardwareRevision
					.substring(6));
		}
	}


	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	public void setFirmwareRevision(String firmwareRevision) {
		this.firmwareRevision = firmwareRevision;
	}

	public String getPnpId() {
		return pnpId;
	}


	public void setPnpId(String pnpId) {
		this.pnpId = pnpId;
	}


	/**
	 * Only the string fields and battery level are printed, so the characteristic name, PnP id and
	 * parsed revision numbers are left out.
	 */
	@Override
	public String toString() {
		return "DeviceInfo{" +
				"modelNumber='" + modelNumber + '\'' +
				"batteryLevel='" + batteryLevel + '\'' +
				"serialNumber='" + serialNumber + '\'' +
				", deviceManufacturer='" + deviceManufacturer + '\'' +
				", softwareRevision='" + softwareRevision + '\'' +
				", hardwareRevision='" + hardwareRevision + '\'' +
				", firmwareRevision='" + firmwareRevision + '\'' +
				'}';
	}
}
