/*
 * Receives Android GATT events for the service's active connection and turns them into app-wide
 * broadcast intents sent through BluetoothService. Every callback first ignores, and closes, any
 * BluetoothGatt other than mBTService.mBluetoothGatt. onServicesDiscovered fills the static
 * service, characteristic and descriptor fields on BluetoothService, and uses them to choose
 * between normal mode and OAD (service) mode. onDescriptorWrite later compares against those same
 * fields. Read and write completions, plus CDP confirm and error messages, reach BluetoothQueue as
 * NOTIFY_QUEUE broadcasts carrying a finished type and a status flag. Notifications are routed by
 * characteristic UUID to the heartbeat decoder, the OAD block request decoder and the CDP data
 * channel decoder.
 */
package com.prinolix.watch.api.bt_service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.btdevice.GattErrorCodes;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.utilities.DevInfo;

import java.util.Arrays;
import java.util.UUID;

public class BTGattCallback extends BluetoothGattCallback
{
	private static final String TAG = BTGattCallback.class.getSimpleName();

	/**
	 * Owning service. Its mBluetoothGatt is the only connection whose events are acted on, and
	 * every broadcast from this class goes out through its sendBroadcast.
	 */
	final BluetoothService mBTService;

	BTGattCallback(BluetoothService service)
	{
		mBTService = service;
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		Log.d(TAG, String.format("onConnectionStateChange, newState: %d", newState));
		// Events are handled only for the service's current GATT object. Any other instance is
		// closed and the event is dropped. Every callback below starts with this same guard.
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}
		// On a failed status the error is logged first. A pending OAD reconnection is then
		// reported as failed, and status 22 with the device check true is handed to
		// gattTerminateFromLocalError.
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			logStatusError("onConnectionStateChange", status);
			// oadReconnectFail is a static flag on BluetoothService. When it is set, any failed
			// connection event also broadcasts ACTION_OAD_RECONNECTION_FAILED.
			if(BluetoothService.oadReconnectFail)
				sendOADFailedReconnection();
			// Status 22: connection terminated by the local host
			if (status == 22 && mBTService.isNordicDeviceConnected()) {
				Log.e(TAG, "Failed to connect, disconnect and give recovery");
				mBTService.gattTerminateFromLocalError();
				return;
			}
			// Below Lollipop a failed status ends handling here. On Lollipop and above it falls
			// through to the switch, so a failure arriving with newState DISCONNECTED still
			// broadcasts GATT_DISCONNECTED.
			if (!DevInfo.isLollipopOrAbove()) {
				return;
			}
		}
		switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				sendAction("com.connectedevice.action.GATT_CONNECTED");
				break;

			case BluetoothProfile.STATE_DISCONNECTED:
				sendAction("com.connectedevice.action.GATT_DISCONNECTED");
				break;

			// Any other reported state, such as connecting or disconnecting, is handled as a
			// disconnect.
			default:
				Log.e(TAG, String.format("Unknown state found was: %d", newState));
				mBTService.broadcastDisconnect();
				break;
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		// check if we are wanted
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		// A failed discovery only logs. No discovery broadcast is sent, and the static fields keep
		// their earlier values.
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			logStatusError("onServicesDiscovered", status);
			return;
		}
		Log.d(TAG, "onServicesDiscovered");

		// Always look for the GATT_SERVICE_DEVICE_INFO service
		BluetoothService.mDeviceInfoService = gatt.getService(BTServiceAttributes.GATT_SERVICE_DEVICE_INFO);

		// Always look for the CDP service
		BluetoothService.mCdpService = gatt.getService(BTServiceAttributes.GATT_SERVICE_CDP);

		// The immediate alert and OAD services are looked up only when the device check is false.
		// When it is true these two static fields are not reassigned here.
		if(!mBTService.isNordicDeviceConnected()) {
			BluetoothService.mImmAlertService = gatt.getService(BTServiceAttributes.GATT_SERVICE_IMMEDIATE_ALERT);
			BluetoothService.mOadService = gatt.getService(BTServiceAttributes.CDP_OAD_SERVICE_UUID);
		}

		// Reset all Characteristics.
		BluetoothService.mCdpCharacteristic = null;
		// Characteristics are cleared before lookup, so a characteristic from an earlier discovery
		// cannot survive when its service is now missing.
		BluetoothService.mOadImgBlockCharacteristic = null;
		BluetoothService.mOadImgIdentifyCharacteristic = null;
		BluetoothService.mCdpHeartbeatCharacteristic = null;
		BluetoothService.mImmAlertCharacteristic = null;

		// CDP_OAD_CHAR_UUID2 is the image block characteristic and CDP_OAD_CHAR_UUID is the image
		// identify characteristic. onCharacteristicChanged routes UUID2 notifications to
		// broadcastOAD.
		if (BluetoothService.mOadService != null) {
			BluetoothService.mOadImgBlockCharacteristic = BluetoothService.mOadService.getCharacteristic(BTServiceAttributes.CDP_OAD_CHAR_UUID2);
			BluetoothService.mOadImgIdentifyCharacteristic = BluetoothService.mOadService.getCharacteristic(BTServiceAttributes.CDP_OAD_CHAR_UUID);
		}

		if ((BluetoothService.mCdpService != null)) {
			BluetoothService.mCdpCharacteristic = BluetoothService.mCdpService.getCharacteristic(BTServiceAttributes.CDP_DATA_CHANNEL_CHARACTERISTIC_UUID);

			BluetoothService.mCdpHeartbeatCharacteristic = BluetoothService.mCdpService.getCharacteristic(BTServiceAttributes.CDP_DATA_HEARTBEAT_CHARACTERISTIC_UUID);
		}

		if (BluetoothService.mImmAlertService != null) {
			BluetoothService.mImmAlertCharacteristic = BluetoothService.mImmAlertService.getCharacteristic(BTServiceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID);
		}

		// Reset all Configurations
		BluetoothService.mOadImgBlockCharConfig = null;
		// Descriptor fields are cleared for the same reason as the characteristics above. Each is
		// then refilled only if its characteristic was found.
		BluetoothService.mCdpHeartbeatCharConfig = null;
		BluetoothService.mCdpCharConfig = null;

		// The client characteristic configuration descriptor is the one written to enable
		// notifications. onDescriptorWrite matches completed writes against these three fields.
		if (BluetoothService.mOadImgBlockCharacteristic != null) {
			BluetoothService.mOadImgBlockCharConfig = BluetoothService.mOadImgBlockCharacteristic
					.getDescriptor(BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG);
		}

		if (BluetoothService.mCdpHeartbeatCharacteristic != null) {
			BluetoothService.mCdpHeartbeatCharConfig = BluetoothService.mCdpHeartbeatCharacteristic
					.getDescriptor(BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG);
		}

		if (BluetoothService.mCdpCharacteristic != null) {
			BluetoothService.mCdpCharConfig = BluetoothService.mCdpCharacteristic
					.getDescriptor(BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG);
		}

		// A missing CDP service is taken to mean OAD mode. Otherwise the device is treated as
		// being in normal mode, which needs the data channel and heartbeat characteristics.
		if (BluetoothService.mCdpService == null)
		{
			// No CDP service: the device is in OAD mode
			if(!mBTService.isNordicDeviceConnected()) {
				Log.d(TAG, "Connected device seems to be in OAD mode");
				BluetoothService.mInServiceMode = true;
				// This is a two-pass flow. On the first pass a REFRESH_AND_DISCOVER_SERVICES
				// broadcast asks for a refresh and new discovery, which comes back here. When
				// mHasRefreshedDevice is true (this class only ever clears it), the second pass
				// clears the flag and validates the OAD characteristics.
				if (!mBTService.mHasRefreshedDevice) {
					sendAction("com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES");
				} else {
					mBTService.mHasRefreshedDevice = false;
					// OAD needs the identify characteristic, the block characteristic and the
					// block descriptor. If any is null, service mode is dropped and a disconnect
					// is broadcast.
					if (BluetoothService.mOadImgIdentifyCharacteristic == null
							|| BluetoothService.mOadImgBlockCharacteristic == null
							|| BluetoothService.mOadImgBlockCharConfig == null) {
						Log.w(TAG, "Remote device does not support OAD, leave OAD mode");
						BluetoothService.mInServiceMode = false;
						mBTService.broadcastDisconnect();
					} else {
						// Notifications are enabled locally and then on the device through the
						// descriptor write. Completion arrives in onDescriptorWrite as
						// CDP_OAD_DESCRIPTOR_WRITE. A false return means the write was not
						// started, so the code disconnects.
						gatt.setCharacteristicNotification(BluetoothService.mOadImgBlockCharacteristic, true);
						BluetoothService.mOadImgBlockCharConfig
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if (!mBTService.mBluetoothGatt.writeDescriptor(BluetoothService.mOadImgBlockCharConfig)) {
							Log.e(TAG, "writeDescriptor failed -> disconnect");
							mBTService.broadcastDisconnect();
						}
					}
				}
			} else {
				// When the device check is true there is no refresh pass. Service mode is set at
				// once, and SERVICES_DISCOVERED is sent if the device info service exists,
				// otherwise DEVICE_CONFIGURED.
				BluetoothService.mInServiceMode = true;
				mBTService.setWatchInOadMode();
				if (BluetoothService.mDeviceInfoService != null) {
					sendAction("com.connectedevice.action.SERVICES_DISCOVERED");
				} else {
					sendAction("com.connectedevice.action.DEVICE_CONFIGURED");
				}
			}
		}
		else
		{
			Log.d(TAG, "Watch is not in service mode");
			// In normal mode the refresh flag is cleared too, so a later OAD discovery starts
			// again with a refresh pass.
			BluetoothService.mInServiceMode = false;
			mBTService.mHasRefreshedDevice = false;
			// Only the data channel descriptor is required here. A missing heartbeat descriptor
			// does not cause a disconnect, but a missing heartbeat characteristic does.
			if ((BluetoothService.mCdpCharacteristic == null)
					|| (BluetoothService.mCdpHeartbeatCharacteristic == null)
					|| (BluetoothService.mCdpCharConfig == null))
			{
				Log.w(TAG, "Remote device does not support all required services, disconnect");
				mBTService.broadcastDisconnect();
			}
			else
			{
				sendAction("com.connectedevice.action.SERVICES_DISCOVERED");
			}
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		// Only GATT_SUCCESS continues to parsing. Every failing status returns after notifying the
		// queue with a false status.
		switch (status) {
			case BluetoothGatt.GATT_SUCCESS:
				// all ok
				break;

			// These two statuses cause a refresh and rediscovery. Like the default case, they
			// notify the queue that the read failed before returning.
			case 0x01: // invalid handle
			case BluetoothGatt.GATT_READ_NOT_PERMITTED:
				// handle is wrong
				Log.w(TAG, "Invalid handle -> refresh and discover services");
				sendAction("com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES");
				notifyQueue(BluetoothQueue.BleFinishedType.GATT_READ_FINISHED, false);
				return;

			default:
				// unexpected error code
				logStatusError("onCharacteristicRead", status);
				notifyQueue(BluetoothQueue.BleFinishedType.GATT_READ_FINISHED, false);
				return;
		}

		Log.d(TAG, "onCharacteristicRead");
		// device information service
		if (!BTServiceAttributes.DEVICE_INFO_CHARACTERISTICS.contains(characteristic.getUuid())) {
			// A successful read on a UUID outside DEVICE_INFO_CHARACTERISTICS is only logged. This
			// branch sends no NOTIFY_QUEUE broadcast.
			Log.e(TAG, String.format("Received read response on a characteristic that is not handled: %s", characteristic.getUuid().toString()));
		} else {
			try {
				// Each device info read updates one field of the shared DeviceInfo singleton. Text
				// values are stripped to printable ASCII by getCleanedString.
				DeviceInfo deviceInfo = DeviceInfo.getInstance();
				UUID chuuid = characteristic.getUuid();

				if (BTServiceAttributes.DEVICE_MODEL_NUMBER.equals(chuuid)) {
					deviceInfo.setModelNumber(getCleanedString(characteristic));
				} else if (BTServiceAttributes.DEVICE_SERIAL_NUMBER.equals(chuuid)) {
					deviceInfo.setSerialNumber(getCleanedString(characteristic));
				} else if (BTServiceAttributes.DEVICE_SOFTWARE_REVISION.equals(chuuid)) {
					deviceInfo.setSoftwareRevision(getCleanedString(characteristic));
				} else if (BTServiceAttributes.DEVICE_HARDWARE_REVISION.equals(chuuid)) {
					deviceInfo.setHardwareRevision(getCleanedString(characteristic));
				} else if (BTServiceAttributes.DEVICE_FIRMWARE_REVISION.equals(chuuid)) {
					deviceInfo.setFirmwareRevision(getCleanedString(characteristic));
				} else if (BTServiceAttributes.DEVICE_MANUFACTURER_NAME.equals(chuuid)) {
					deviceInfo.setDeviceManufacturer(getCleanedString(characteristic));
				} else if (BTServiceAttributes.DEVICE_INFO_PNP_ID.equals(chuuid)) {
					byte[] pnpID = characteristic.getValue();
					// The first seven bytes become fourteen uppercase hex digits. For example,
					// bytes 01 2A FF 00 10 00 02 give "012AFF00100002", because a negative byte
					// such as 0xFF prints as FF.
					deviceInfo.setPnpId(String.format("%02X%02X%02X%02X%02X%02X%02X", pnpID[0], pnpID[1], pnpID[2], pnpID[3], pnpID[4], pnpID[5], pnpID[6]));
				}
			} catch (Exception ex) {
				// Any exception, for example from a PnP value shorter than seven bytes, is only
				// logged, and the queue is still notified after the try block.
				Log.w(TAG, "Exception reading device info", ex);
			}

			// notify the queue that the read has finished
			notifyQueue(BluetoothQueue.BleFinishedType.GATT_READ_FINISHED, status == BluetoothGatt.GATT_SUCCESS);
		}
	}// onCharRead(...)

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		// A failed write reports GATT_WRITE_FINISHED with false and skips the heartbeat broadcast.
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			logStatusError("onCharacteristicWrite", status);
			notifyQueue(BluetoothQueue.BleFinishedType.GATT_WRITE_FINISHED, false);
			return;
		}

		Log.d(TAG, String.format("onCharacteristicWrite, characteristic: %s", characteristic.getUuid().toString()));

		// A successful heartbeat write sends HEARTBEAT_WRITTEN before the queue notification.
		if(characteristic.getUuid().equals(BTServiceAttributes.CDP_DATA_HEARTBEAT_CHARACTERISTIC_UUID))
		{
			sendAction("com.connectedevice.action.HEARTBEAT_WRITTEN");
		}

		// Failures have already returned above, so the status passed here is true.
		notifyQueue(BluetoothQueue.BleFinishedType.GATT_WRITE_FINISHED, status == BluetoothGatt.GATT_SUCCESS);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		Log.d(TAG, String.format("onCharacteristicChanged, characteristic %s", characteristic.getUuid().toString()));

		// Routing is by UUID in the order heartbeat, OAD image block, then data channel.
		// Notifications from any other characteristic are ignored without logging.
		if (BTServiceAttributes.CDP_DATA_HEARTBEAT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
			handleCDPDataHeartbeatNotification(characteristic);
			return;
		}
		// Handle OAD image block notification
		if (BTServiceAttributes.CDP_OAD_CHAR_UUID2.equals(characteristic.getUuid())) {
			broadcastOAD(characteristic);
			return;
		}

		if (BTServiceAttributes.CDP_DATA_CHANNEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
			handleCDPDataChannelNotification(characteristic);
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		// Descriptor reads only log. Nothing is broadcast and the queue is not notified.
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			logStatusError("onDescriptorRead", status);
			return;
		}

		Log.d(TAG, String.format("onDescriptorRead, descriptor: %s", descriptor.getUuid().toString()));
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			logStatusError("onDescriptorWrite", status);
			// The recovery path depends on the status. Authentication and encryption errors do
			// nothing and wait, 0x84 goes to gattBusyError, and every other status broadcasts a
			// disconnect.
			switch (status)
			{
				// No broadcast and no retry happens here, so the descriptor write is not reissued
				// by this class.
				case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
				case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
					/*
					 * If we get insufficient auth (5) or insufficient
					 * encryption (15) wait for bonding to take place
					 */
					Log.w(TAG, "Failed to enable notifications, wait for bonding");
					break;
				case 0x84:
					// GATT busy, disconnect and give recovery
					Log.e(TAG, "Failed to enable notifications, disconnect and give recovery");
					mBTService.gattBusyError();
					break;
				default:
					// Any other error is treated as unrecoverable
					Log.e(TAG, "Failed to enable notifications, disconnect");
					mBTService.broadcastDisconnect();
					break;
			}
			return;
		}

		// The written descriptor is matched with equals against the three descriptor fields stored
		// by onServicesDiscovered. Each match sends its own action so receivers know which
		// notification setup has finished.
		Log.d(TAG, String.format("onDescriptorWrite, descriptor: %s", descriptor.getUuid().toString()));

		// After descriptor write, broadcast which descriptor was written
		// UART/CDP descriptor config
		if (descriptor.equals(BluetoothService.mCdpCharConfig))
		{
			sendAction("com.connectedevice.action.CDP_DESCRIPTOR_WRITE");
		}
		else
		// CDP Heart beat descriptor configuration
		if (descriptor.equals(BluetoothService.mCdpHeartbeatCharConfig))
		{
			sendAction("com.connectedevice.action.CDP_HEARTBEAT_DESCRIPTOR_WRITE");
		}
		// CDP OAD descriptor configuration
		else
		if (descriptor.equals(BluetoothService.mOadImgBlockCharConfig))
		{
			sendAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
		}
		else
		{
			Log.e(TAG, "Unknown descriptor written!");
		}
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
	{
		// Reliable write completion is only logged; nothing is broadcast.
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			logStatusError("onReliableWriteCompleted", status);
			return;
		}

		Log.d(TAG, "onReliableWriteCompleted");
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
	{
		// The RSSI result is only logged. The value is neither broadcast nor stored.
		if (gatt != mBTService.mBluetoothGatt)
		{
			Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
			gatt.close();
			return;
		}

		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			logStatusError("onReadRemoteRssi", status);
			return;
		}

		Log.d(TAG, String.format("onReadRemoteRssi, rssi: %d", rssi));
	}

	/**
	 * Returns the string value of a characteristic with all non-printable
	 * characters removed.
	 * 
	 * @param characteristic
	 *            is the characteristic that was read
	 */
	private String getCleanedString(BluetoothGattCharacteristic characteristic)
    {
        // getStringValue(0) decodes the whole value from offset 0. A null result is passed through
        // unchanged and logged as null.
        String value = characteristic.getStringValue(0);
        // Any run of characters outside space to tilde is removed. For example, "AB-12" followed
        // by a NUL and a newline becomes "AB-12".
        if (value != null)
        {
            // Remove all special characters
            value = value.replaceAll("[^\\x20-\\x7E]+", "");
        }

        Log.d(TAG, String.format("value for characteristic %s is %s", characteristic.getUuid().toString(), value));
        return value;
    }

	/**
	 * Logs a GATT status, with a readable description when one is known
	 */
	private void logStatusError(String message, int error)
	{
		String code;
		// The status is printed as four hex digits, with a description added when GattErrorCodes
		// has one. For example, status 133 prints as "0085".
		code = GattErrorCodes.GATT_CODE_MESSAGES.get(error);
		if (code != null)
			Log.e(TAG, String.format("%s status %04X desc %s", message, error, code));
		else
			Log.e(TAG, String.format("%s status %04X", message, error));
	}

	/**
	 * Reports the end of a queued operation as a NOTIFY_QUEUE broadcast. The extras carry the
	 * success flag and the BleFinishedType naming which kind of operation ended.
	 */
	private void notifyQueue(BluetoothQueue.BleFinishedType bleFinishedType, boolean status)
	{
		// Notify the queue that the operation has finished.
		final Intent queueNotification = new Intent("com.connectedevice.action.NOTIFY_QUEUE");
		queueNotification.putExtra("com.connectedevice.extra.BOOLEAN_STATUS", status);
		queueNotification.putExtra("com.connectedevice.extra.QUEUE_FINISHED_TYPE", bleFinishedType);
		mBTService.sendBroadcast(queueNotification);
	}
	
	/**
	 * Handles heartbeat notifications; lifestyle reports are broadcast with
	 * their user activity data.
	 */
	private void handleCDPDataHeartbeatNotification(BluetoothGattCharacteristic characteristic)
	{
		// The whole value is logged as space-separated hex before any checks.
		byte[] data = characteristic.getValue();
		StringBuilder stringBuilder = new StringBuilder(data.length);
		for(byte byteChar : data)
			stringBuilder.append(String.format("%02X ", byteChar));
		Log.d(TAG, stringBuilder.toString());
		if (data != null && data.length > 0)
		{
			// The mask and cast give back the same byte, so the cases compare signed byte values,
			// which is why values above 0x7F are written with (byte) casts.
			byte cdpDataHeartbeatCommand = (byte) (0xFF&data[0]);
			switch (cdpDataHeartbeatCommand) {
				// Types 0x00 and 0xCB both send a plain HEARTBEAT_RECEIVED with no extras.
				case 0x00:
				case (byte) 0xCB:
					sendAction("com.connectedevice.action.HEARTBEAT_RECEIVED");
					break;

				case (byte) 0xC7: // Lifestyle report
				{
					// A lifestyle report needs 13 bytes: the type byte, a 4-byte timestamp, then
					// four 2-byte counters.
					if (data.length < 13) {
						Log.e(TAG, "Wrong length of data");
						unhandledNotification(data);
						break;
					}
					// All fields are big-endian, and the masks drop sign extension. For example,
					// bytes 5F 00 00 10 give timestamp 0x5F000010. A first byte of 0x80 or above
					// gives a negative int.
					int timestamp = (data[1] << 24) & 0xff000000 | (data[2] << 16) & 0x00ff0000
							| (data[3] << 8) & 0x0000ff00 | data[4] & 0x000000ff;
					// Each counter is unsigned, from 0 to 65535. For example, bytes 01 2C give 300
					// steps, and byte 0x90 counts as 144, not -112.
					int steps = (data[5] << 8) & 0xFF00 | (data[6] & 0xFF);
					int secRest = (data[7] << 8) & 0xFF00 | (data[8] & 0xFF);
					int secLowActivity = (data[9] << 8) & 0xFF00 | (data[10] & 0xFF);
					int secHighActivity = (data[11] << 8) & 0xFF00 | (data[12] & 0xFF);

					CDUserActivityData userActivityData = new CDUserActivityData(steps,
							timestamp, secRest, secLowActivity, secHighActivity,
							CDUserActivityData.MEASUREMENT_SOURCE_WATCH,
							mBTService.getConnectedDeviceAddress(), CDUserActivityData.EXTENDED_INFO_NA);

					// This uses the same action as a plain heartbeat, but a lifestyle report also
					// carries the USER_ACTIVITY_DATA extra.
					final Intent intent = new Intent(
							"com.connectedevice.action.HEARTBEAT_RECEIVED");
					intent.putExtra("com.connectedevice.extra.USER_ACTIVITY_DATA",
							userActivityData);
					mBTService.sendBroadcast(intent);

					break;
				}

				default:
					unhandledNotification(data);
					break;
			}
		}
	}

	/**
	 * When an OAD image block notification is received, this method
	 * broadcasts the requested block number.
	 */
	private void broadcastOAD(BluetoothGattCharacteristic characteristic)
	{
		byte[] value = characteristic.getValue();
		if (value == null || value.length < 2) {
			Log.e(TAG, "Wrong length of OAD image block notification");
			return;
		}
		// The block number is little-endian in the first two bytes, and any further bytes are
		// ignored. For example, value 05 01 gives 0x0105, which is 261.
		int bulkNum = ((value[1] << 8) & 0xff00) | (value[0] & 0x00ff);
		final Intent intent = new Intent("com.connectedevice.action.CDP_OAD_DATA_REQ");
		intent.putExtra("com.connectedevice.extra.OAD_BULK_NUM", bulkNum);
		mBTService.sendBroadcast(intent);
	}

	/**
	 * Handles notifications received on the CDP data channel.
	 */
	private void handleCDPDataChannelNotification(BluetoothGattCharacteristic characteristic)
	{
		byte[] data = characteristic.getValue();
		StringBuilder stringBuilder = new StringBuilder(data.length);
		Log.d(TAG, "handleCDPDataChannelNotification received: " + Arrays.toString(data));
		if (data != null && data.length > 0)
		{
			byte cdpMessageType = (byte) (0xFF&data[0]);
			// Types that read data[1] are rejected when only the type byte arrived. 0xC1 checks
			// its own exact length, while 0xF1, 0xC4 and unknown types read only data[0].
			if (data.length < 2 && requiresPayloadByte(cdpMessageType))
			{
				Log.e(TAG, "Wrong length of data");
				unhandledNotification(data);
				return;
			}
			switch (cdpMessageType)
			{

				case 0x03: // CDP Confirm
					// data[1] names the message being confirmed. It is only used for logging,
					// through getMessageNameFromType.
					byte confirmMessageType = (byte) (0xFF&data[1]);
					Log.d(TAG, String.format("Confirm received on %s", getMessageNameFromType(confirmMessageType)));
					notifyQueue(BluetoothQueue.BleFinishedType.CDP_CONFIRM, true);

					break;

				case 0x04: // CDP Error
					byte messageId = (byte) (0xFF&data[1]);
					Log.e(TAG, "Error received for message type: " + messageId);
					// The status flag is true here as well. Only the CDP_ERROR finished type
					// differs from the confirm case.
					notifyQueue(BluetoothQueue.BleFinishedType.CDP_ERROR, true);

					break;

				case (byte)0xC3: // Configurable item
					// The item id is read as unsigned. Only id 4 causes a broadcast, ids 1 to 3
					// and 5 to 13 are logged, and any other id is dropped without a log.
					int id = 0xFF&data[1];
					switch (id) {
						case 1:
						case 2:
						case 3:
							unhandledConfigurableItemNotification(id);
							break;

						case 4: // BD Address
							sendAction("com.connectedevice.action.BD_ADDRESS");
							break;

						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
							unhandledConfigurableItemNotification(id);
							break;
					}
					break;

				case (byte) 0xF1: // OAD Init Acknowledge from device.
					Log.d(TAG, "OAD Init acknowledged; device entered service mode");
					// Only the static service mode flag is set. Nothing is broadcast for this
					// acknowledge.
					BluetoothService.mInServiceMode = true;
					break;

				case (byte) 0xC1: // Alert acknowledge
					// An alert acknowledge must be exactly 3 bytes. Bytes 1 and 2 are forwarded as
					// a new two-byte array.
					if (data.length == 3) {
						final Intent intent = new Intent("com.connectedevice.action.ALERT_ACKNOWLEDGED");
						intent.putExtra("com.connectedevice.extra.DATA", new byte[] {data[1], data[2]});
						mBTService.sendBroadcast(intent);
					} else {
						Log.e(TAG, "Wrong length of data");
						unhandledNotification(data);
					}
					break;

				case 0x30:	// Ringer Control Point
					Log.d(TAG, "Ringer point control command received");
					// The command byte is forwarded as an int from 0 to 255, so byte 0xFF arrives
					// as 255.
					int command = 0x00FF&data[1];
					final Intent intent = new Intent("com.connectedevice.action.ACTION_NOTIF_RINGER_CONTROL_RECEIVED");
					intent.putExtra("com.connectedevice.extra.DATA", command);
					mBTService.sendBroadcast(intent);
					break;

				case (byte)0xC0:	// Trigger notifications
					final Intent triggerIntent = new Intent("com.connectedevice.action.DID_RECEIVE_COMMAND");
					// data[1] is masked to an unsigned int before being sent, just as for the
					// ringer command.
					int intData = data[1]&0xff;
					triggerIntent.putExtra("com.connectedevice.extra.DATA", intData);
					mBTService.sendBroadcast(triggerIntent);
					break;

				case (byte)0xC4:	// Trigger acknowledged
					// Cancels the immediate alert through the service; any bytes after the type
					// are ignored.
					mBTService.cancelImmediateAlert();
					break;

				default:
					unhandledNotification(data);
					break;
			}
		}
	}

	/**
	 * Returns whether a CDP data channel message of the given type carries
	 * at least one byte after the message type.
	 */
	private static boolean requiresPayloadByte(byte cdpMessageType)
	{
		// This list must contain every data channel case above that reads data[1]. A type missing
		// from it would let a one-byte message index past the end of the array.
		switch (cdpMessageType)
		{
			case 0x03:
			case 0x04:
			case (byte)0xC3:
			case 0x30:
			case (byte)0xC0:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Handles unsupported notifications.
	 */
	private void unhandledNotification(byte[] data)
	{
		// Each byte is formatted as two hex digits followed by a space. For example, bytes C5 01
		// log as "C5 01 ".
		StringBuilder stringBuilder = new StringBuilder(data.length);
		for(byte byteChar : data)
			stringBuilder.append(String.format("%02X ", byteChar));
		Log.w(TAG, String.format("Unsupported notification received: %s", stringBuilder.toString()));
	}

	/**
	 *  Handles configurable items' notifications.
	 */
	private void unhandledConfigurableItemNotification(int id)
	{
		// The id is printed as at least two hex digits, so 12 is logged as "0C".
		Log.w(TAG, String.format("Unhandled configurable item notification: %02X", id));
	}

	/**
	 * Maps a CDP message type byte to a name, used by the confirm log in this class. Cases compare
	 * signed bytes, so values above 0x7F need casts, and any unlisted type gives "UNKNOWN PACKET".
	 */
	private String getMessageNameFromType(byte message) {
		String s;
		switch (message) {
			case 0x01:
				s = "READ_MESSAGE";
				break;
			case 0x02:
				s = "WRITE_MESSAGE";
				break;
			case 0x03:
				s = "CONFIRM_MESSAGE";
				break;
			case 0x04:
				s = "ERROR_MESSAGE";
				break;
			case 0x05:
				s = "DATA_HB_RATE";
				break;
			case 0x08:
				s = "NEW_ALERT_CATEGORY";
				break;
			case 0x09:
				s = "NEW_ALERT";
				break;
			case 0x0A:
				s = "UNREAD_ALERT_CATEGORY";
				break;
			case 0x0B:
				s = "UNREAD_ALERT_STATUS";
				break;
			case 0x0C:
				s = "ALERT_NOTIF_CONTROL_POINT";
				break;
			case 0x10:
				s = "SET_CURRENT_TIME";
				break;
			case 0x11:
				s = "LOCAL_UNIX_TIME";
				break;
			case 0x12:
				s = "DAILY_ACTIVITY_LEVEL";
				break;
			case 0x20:
				s = "SET_BATTERY_LEVEL";
				break;
			case 0x28:
				s = "ALERT_STATUS";
				break;
			case 0x29:
				s = "RINGER_SETTING";
				break;
			case 0x30:
				s = "RINGER_CONTROL_POINT";
				break;
			case (byte)0xC0:
				s = "TRIGGER_UPDATED";
				break;
			case (byte)0xC1:
				s = "ALERT_ACKNOWLEDGED";
				break;
			case (byte)0xC2:
				s = "MANAGE_CONNECTION";
				break;
			case (byte)0xC3:
				s = "CONFIGURABLE_ITEM";
				break;
			case (byte)0xC4:
				s = "TRIGGER_ACKNOWLEDGED";
				break;
			case (byte)0xC5:
				s = "LOCATION";
				break;
			case (byte)0xC6:
				s = "WEATHER";
				break;
			case (byte)0xC7:
				s = "LIFESTYLE_REPORT";
				break;
			case (byte)0xC8:
				s = "LIFESTYLE_REPORT_ACKNOWLEDGED";
				break;
			case (byte)0xC9:
				s = "REMINDERS";
				break;
			case (byte)0xCA:
				s = "ALARMS";
				break;
			case (byte)0xCB:
				s = "NOTIFICATION_STATISTICS";
				break;
			case (byte)0xCD:
				s = "TEXT";
				break;
			case (byte)0xCE:
				s = "ICON";
				break;
			case (byte)0xCF:
				s = "CONTINUATION";
				break;
			case (byte)0xF0:
				s = "OAD_INIT";
				break;
			case (byte)0xF1:
				s = "OAD_INIT_ACKNOWLEDGE";
				break;
			case (byte)0xFF:
				s = "DATA_PACKET";
				break;
			default:
				s = "UNKNOWN PACKET";
				break;
		}
		return s;
	}

	/**
	 * Broadcasts an intent with only the given action and no extras, sent through the owning
	 * service.
	 */
	private  void sendAction(String actionString)
	{
		final Intent intent = new Intent(actionString);
		mBTService.sendBroadcast(intent);
	}
	/**
	 * Reports a failed OAD reconnection. It is called from onConnectionStateChange while
	 * oadReconnectFail is set.
	 */
	private  void sendOADFailedReconnection()
	{
		final Intent intent = new Intent("com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED");
		mBTService.sendBroadcast(intent);
	}
}
