package com.prinolix.watch.api.btdevice;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

/**
 * UUIDs of the services, characteristics and descriptors that the library uses on a watch.
 */
public class BTServiceAttributes
{
	// Device Information service and its characteristics
	public static final UUID GATT_SERVICE_DEVICE_INFO = sig(0x180A);
	public static final UUID DEVICE_MODEL_NUMBER = sig(0x2A24);
	public static final UUID DEVICE_SERIAL_NUMBER = sig(0x2A25);
	public static final UUID DEVICE_FIRMWARE_REVISION = sig(0x2A26);
	public static final UUID DEVICE_HARDWARE_REVISION = sig(0x2A27);
	public static final UUID DEVICE_SOFTWARE_REVISION = sig(0x2A28);
	public static final UUID DEVICE_MANUFACTURER_NAME = sig(0x2A29);
	public static final UUID DEVICE_INFO_PNP_ID = sig(0x2A50);
	public static final Collection<UUID> DEVICE_INFO_CHARACTERISTICS = Arrays.asList(DEVICE_MODEL_NUMBER,
			DEVICE_SERIAL_NUMBER, DEVICE_FIRMWARE_REVISION, DEVICE_HARDWARE_REVISION,
			DEVICE_SOFTWARE_REVISION, DEVICE_MANUFACTURER_NAME, DEVICE_INFO_PNP_ID);

	// Immediate Alert service and its Alert Level characteristic
	public static final UUID GATT_SERVICE_IMMEDIATE_ALERT = sig(0x1802);
	public static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = sig(0x2A06);

	// The watch's own service: the data channel and the heartbeat, both written and notified
	public static final UUID GATT_SERVICE_CDP = UUID.fromString("7c3e0001-5d2a-4b61-9f0e-3a8c1d6b2e40");
	public static final UUID CDP_DATA_CHANNEL_CHARACTERISTIC_UUID = UUID.fromString("7c3e0002-5d2a-4b61-9f0e-3a8c1d6b2e40");
	public static final UUID CDP_DATA_HEARTBEAT_CHARACTERISTIC_UUID = UUID.fromString("7c3e0003-5d2a-4b61-9f0e-3a8c1d6b2e40");

	// OAD service of a watch in OAD mode: image identify and image block
	public static final UUID CDP_OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID CDP_OAD_CHAR_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	public static final UUID CDP_OAD_CHAR_UUID2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

	// Client Characteristic Configuration descriptor
	public static final UUID CDP_CLIENT_CHARACTERISTIC_CONFIG = sig(0x2902);

	private static UUID sig(int shortUuid)
	{
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}
}
