/*
 * Groups the app's enumerations as nested enums of one holder class: app and Bluetooth state,
 * connection state, encryption level, update state, hardware version, alert level and type,
 * link-loss timeout, commands, two error sets, time format and source, and connection trouble.
 * Declaration order fixes each constant's ordinal() and compareTo result, so reordering or
 * inserting constants changes any value compared or stored by ordinal.
 */
package com.prinolix.watch.api;

public class CDEnums {

	public enum CDAppState {

		APP_BACKGROUNDED, APP_FOREGROUNDED

	}
	
	public enum CDBluetoothState {

		ENABLED, DISABLED

	}

	public enum CDConnectionState {

		DISCONNECTED, CONNECTING, CONNECTED

	}

	public enum CDEncryptionLevel {
		NONE, PROTOCOL, PAIR, PROTOCOL_PAIR, PAIR_BOND, PAIR_BOND_PROTOCOL
	}

	public enum CDOADState {

		/**
		 * The list ends with a semicolon, which the language allows even though the enum declares
		 * no members after its constants.
		 */
		OAD_IDLE, OAD_UPDATE_AVAILABLE, OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT, OAD_UPDATE_REQUIRED_WITH_USER_INPUT, OAD_UPDATE_REQUIRED_FORCE_STARTING, OAD_DOWNLOAD_STARTING, OAD_DOWNLOADING, OAD_FINISHED, OAD_ERROR, OAD_UPDATE_REQUIRED_INTERNET, DFU_ERROR, BATTERY_LOW, 
		BATTERY_LOW_ON_RETRY;
	}

	public enum CDPeripheralHWVersion {
		HW_VERSION_1, HW_VERSION_2, HW_VERSION_3
	}

	public enum CDImmediateAlertLevel {

		IMMEDIATE_ALERT_NO_ALERT, IMMEDIATE_ALERT_MILD_ALERT, IMMEDIATE_ALERT_HIGH_ALERT

	}

	public enum CDLinkLossTimeout {

		/**
		 * Constants run from never through immediately to five minutes, so ordinal order is not
		 * the same as timeout length.
		 */
		LINK_LOSS_TIMEOUT_NEVER, LINK_LOSS_TIMEOUT_IMMEDIATELY, LINK_LOSS_TIMEOUT_1_MINUTE, LINK_LOSS_TIMEOUT_2_MINUTES, LINK_LOSS_TIMEOUT_5_MINUTES

	}

	public enum CDAlertType {

		/**
		 * The trailing comma after the last constant is legal Java and adds no extra value.
		 */
		SIMPLE_ALERT, EMAIL_ALERT, NEWS_ALERT, INCOMING_CALL_ALERT, MISSED_CALL_ALERT, PRIVATE_ALERT, VOICEMAIL_ALERT, SCHEDULE_ALERT, HIGH_PRIORITY_ALERT, SOCIAL_ALERT, LOCATION_ALERT, ENTERTAINMENT_ALERT, CURRENT_TIME, BATTERY_ALERT, OTHER_ALERT, HEALTH_AND_FITNESS_ALERT, BUSINESS_AND_FINANCE_ALERT, ALARM_ALERT, IFTTT_ALERT,

	}

	public enum CDCommand {

		COMMAND_1, COMMAND_2, COMMAND_3, COMMAND_4, COMMAND_5

	}

	public enum CDError {

		ERROR_DEVICE_NOT_FOUND, ERROR_BAD_CONNECTION, ERROR_BAD_LINK_KEY

	}

	public enum CDError_v2 {

		ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED, ACTIVITY_MONITOR_WATCH_LOCK_UP, OAD_REQUIRED_NO_NETWORK

	}
	
	/**
	 * CDPeripheralSettings reads and writes these constants as hard-coded strings such as
	 * CDTimeFormat/MILITARY, not via name(), so a new constant here also needs a branch in both
	 * its constructor and getSet.
	 */
	public enum CDTimeFormat {

		STANDARD, MILITARY, INTERNATIONAL, MILITARY_INTERNATIONAL

	}
	
	public enum CDTimeSource {

		NETWORK, GMT

	}

	public enum CDConnectionTrouble {
		
		CONNECTION_TIMEOUT, CONNECTION_TROUBLE, BLUETOOTH_OFF, BLUETOOTH_ON, 
		BLUETOOTH_SCAN_NOT_RESPONDING, OAD_RECONNECTION_FAILED, 
		BLUETOOTH_CONNECT_NOT_RESPONDING, GATT_BUSY_ERROR
	}
}
