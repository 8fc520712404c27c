package com.prinolix.watch.api.utilities;

public class BuildConfig
{
	public static final String MNUBO_BASE_URL           = "https://connectedevice.api.mnubo.com:";

	// Firmware repository configuration; a run points it at another server with -Dfirmware.base.url=...
	public static String FIRMWARE_BASE_URL              = System.getProperty("firmware.base.url", "https://updates.example/firmware/");
	public static final String DFU_XML_URL              = FIRMWARE_BASE_URL + "firmware-android-release-v1.xml";
	public static final String DFU_ZIP_BASE_URL         = FIRMWARE_BASE_URL;
	public static final String OAD_XML_URL              = FIRMWARE_BASE_URL + "firmware-android-release-v1.xml";


	public enum RegistrationMode { RELEASE, MOCK }
	public enum ActivityMode { RELEASE, MOCK }


    //////////////////////////////////////////////////////////////////
    //             Compilation Configuration                        //
    //////////////////////////////////////////////////////////////////
	// Whether each product line is included
	public static final boolean IS_OPTUS_ENABLED = true;
	public static final boolean IS_WATX_ENABLED = true;
	public static final boolean IS_WOTCH_ENABLED = true;
	public static final boolean IS_IMATE_ENABLED = false;
	public static final boolean IS_VIVONT_ENABLED = true;
	public static final boolean IS_PAGARE_ENABLED = true;
	public static final boolean IS_SMARTSTRAP_ENABLED = true;
	public static final boolean IS_ESTRAP_ONE_ENABLED = true;
	public static final boolean IS_EPHJ_ENABLED = true;
	public static final boolean IS_VROOM_ENABLED = true;
	public static final boolean IS_WATCH_V4_ENABLED = true;
	public static final boolean LOG_RAW_WATCH_USER_ACTIVITY = false;	// Whether to save raw ble watch user activity

	////////////////////////////////////////////////////////////////////
	//                     USER ACTIVITY                              //
	////////////////////////////////////////////////////////////////////
	public static final ActivityMode USER_ACTIVITY_MODE = ActivityMode.RELEASE;

	public static final int ACTIVITY_REPORT_RATE_SECONDS = 60;

	///////////////////////////////////////////////////////////////////
	// Activity feature debugging switches
	///////////////////////////////////////////////////////////////////
	public static final boolean ENABLE_ACTIVITY_MONITOR_WATCH_CONTROL   = false;
	public static final boolean ENABLE_ACTIVITY_DATA_CLEAR              = false;
	public static final boolean ENABLE_ACTIVITY_DATA_ADD_FAKE           = false;
    //////////////////////////////////////////////////////////////////



	///////////////////////////////////////////////////////////////////
	//                          REGISTRATION
	///////////////////////////////////////////////////////////////////
	public static final RegistrationMode REGISTRATION_MODE              = RegistrationMode.MOCK;		// Mock registration
	///////////////////////////////////////////////////////////////////
}
