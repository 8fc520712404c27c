package com.prinolix.watch.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.prinolix.watch.api.btdevice.BTServiceAttributes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the watch (a device), on Robolectric's Bluetooth shadows: it shows in scans, takes
 * one GATT connection, serves Device Information, confirms each data-channel write with 03 type,
 * sends a heartbeat every minute of the main looper's clock, and on request presses a button,
 * acknowledges an alert, sends a lifestyle report or drops the link; it can also answer busy, or
 * nothing at all. The OAD init request (F0) reboots it into OAD mode, where it takes an image block
 * by block and then reboots back.
 * Everything the watch sends is posted to the main looper, as a real link would deliver it.
 */
public class StandInWatch
{
	public static final int OAD_IMAGE_SIZE = 147456;

	private final String mAddress;
	private final String mName;
	private final BluetoothDevice mDevice;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<byte[]> mDataChannelWrites = new ArrayList<byte[]>();
	private final List<byte[]> mAlertLevelWrites = new ArrayList<byte[]>();
	private final byte[] mImage = new byte[OAD_IMAGE_SIZE];
	private String mFirmware = "0080_01_02_0003";
	private String mSoftware = "02_00_0150";
	private String mHardware = "02_00_0002";
	private byte[] mPnpId = {0x01, (byte) 0x97, 0x00, 0x07, 0x00, 0x00, 0x01};
	private boolean mInRange;
	private boolean mOadMode;
	private boolean mBootloader;
	private boolean mAnswerWithError;
	private boolean mSilent;
	private boolean mBusy;
	private int mRepeatBlock = -1;
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mApp;
	private BluetoothGattCharacteristic mData, mHeartbeat, mOadBlock;

	/**
	 * A watch with this address and advertised name; also turns the phone's Bluetooth on.
	 */
	public StandInWatch(String address, String name)
	{
		mAddress = address;
		mName = name;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		mDevice = adapter.getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor()
		{
			@Override
			public void onNewGattConnection(BluetoothGatt gatt)
			{
				accept(gatt);
			}
		});
	}

	/**
	 * Device Information: firmware AAAA_BB_CC_DDDD, software EE_XX_FFFF, hardware GGGG_XX_HHH_III
	 * (or the 10-character MM_mm_ssss of older watches), and the 7-byte PnP ID.
	 */
	public void setDeviceInfo(String firmware, String software, String hardware, byte[] pnpId)
	{
		mFirmware = firmware;
		mSoftware = software;
		mHardware = hardware;
		mPnpId = pnpId;
	}

	/**
	 * From the next connection on, it is (or is no longer) in its DFU bootloader, where it serves
	 * Device Information only.
	 */
	public void setBootloader(boolean bootloader)
	{
		mBootloader = bootloader;
	}

	/**
	 * Comes in range: connections are accepted, and running scans see it.
	 */
	public void putInRange()
	{
		mInRange = true;
		advertise();
	}

	public void advertise()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled())
			return;
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(mDevice, null, -50, 0));
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(mDevice, -50, new byte[0]);
	}


	/**
	 * Leaves range: the link drops and new connections fail.
	 */
	public void dropLink()
	{
		mInRange = false;
		if (isConnected())
		{
			final ShadowBluetoothGatt gatt = shadowOf(mGatt);
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					gatt.notifyDisconnection(mAddress);
				}
			});
		}
	}

	public boolean isConnected()
	{
		return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
	}

	public void pressButton(int button)
	{
		notify(mData, new byte[] {(byte) 0xC0, (byte) button});
	}

	public void acknowledgeAlert()
	{
		notify(mData, new byte[] {(byte) 0xC1, 0, 0});
	}

	public void sendRingerControl(int command)
	{
		notify(mData, new byte[] {0x30, (byte) command});
	}

	public void sendHeartbeat()
	{
		notify(mHeartbeat, new byte[] {0});
	}

	/**
	 * C7, then the time (epoch seconds), steps and seconds at rest, low and high activity, all
	 * big-endian.
	 */
	public void sendLifestyleReport(int epochSeconds, int steps, int secRest, int secLow, int secHigh)
	{
		notify(mHeartbeat, new byte[] {(byte) 0xC7, (byte) (epochSeconds >> 24), (byte) (epochSeconds >> 16),
				(byte) (epochSeconds >> 8), (byte) epochSeconds, (byte) (steps >> 8), (byte) steps,
				(byte) (secRest >> 8), (byte) secRest, (byte) (secLow >> 8), (byte) secLow,
				(byte) (secHigh >> 8), (byte) secHigh});
	}

	/**
	 * From now on, data-channel writes are answered with the error 04 type instead of 03 type.
	 */
	public void answerWithError(boolean error)
	{
		mAnswerWithError = error;
	}

	/**
	 * From now on it takes connections but answers nothing.
	 */
	public void stopAnswering()
	{
		mSilent = true;
	}

	/**
	 * While set, its notification descriptors answer GATT busy (0x84).
	 */
	public void answerBusy(boolean busy)
	{
		mBusy = busy;
	}

	/**
	 * In the OAD transfer, this block is requested a second time once it has arrived.
	 */
	public void repeatBlockOnce(int block)
	{
		mRepeatBlock = block;
	}

	/**
	 * Data-channel writes, in order; the list may be cleared.
	 */
	public List<byte[]> dataChannelWrites()
	{
		return mDataChannelWrites;
	}

	public List<byte[]> alertLevelWrites()
	{
		return mAlertLevelWrites;
	}

	/**
	 * The OAD image as the watch received it.
	 */
	public byte[] receivedImage()
	{
		return mImage;
	}

	public boolean isInOadMode()
	{
		return mOadMode;
	}

	private void accept(BluetoothGatt gatt)
	{
		mGatt = gatt;
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		mApp = shadow.getGattCallback();
		shadow.setGattCallback(new Link());
		if (mOadMode)
		{
			BluetoothGattService oad = service(shadow, BTServiceAttributes.CDP_OAD_SERVICE_UUID);
			characteristic(shadow, oad, BTServiceAttributes.CDP_OAD_CHAR_UUID, false);
			mOadBlock = characteristic(shadow, oad, BTServiceAttributes.CDP_OAD_CHAR_UUID2, true);
		}
		else
		{
			BluetoothGattService info = service(shadow, BTServiceAttributes.GATT_SERVICE_DEVICE_INFO);
			read(info, BTServiceAttributes.DEVICE_MODEL_NUMBER, "Stand-in watch".getBytes(StandardCharsets.US_ASCII));
			read(info, BTServiceAttributes.DEVICE_SERIAL_NUMBER, "0001".getBytes(StandardCharsets.US_ASCII));
			read(info, BTServiceAttributes.DEVICE_MANUFACTURER_NAME, "Prinolix".getBytes(StandardCharsets.US_ASCII));
			read(info, BTServiceAttributes.DEVICE_FIRMWARE_REVISION, mFirmware.getBytes(StandardCharsets.US_ASCII));
			read(info, BTServiceAttributes.DEVICE_SOFTWARE_REVISION, mSoftware.getBytes(StandardCharsets.US_ASCII));
			read(info, BTServiceAttributes.DEVICE_HARDWARE_REVISION, mHardware.getBytes(StandardCharsets.US_ASCII));
			read(info, BTServiceAttributes.DEVICE_INFO_PNP_ID, mPnpId);
		}
		if (!mOadMode && !mBootloader)
		{
			BluetoothGattService cdp = service(shadow, BTServiceAttributes.GATT_SERVICE_CDP);
			mData = characteristic(shadow, cdp, BTServiceAttributes.CDP_DATA_CHANNEL_CHARACTERISTIC_UUID, true);
			mHeartbeat = characteristic(shadow, cdp, BTServiceAttributes.CDP_DATA_HEARTBEAT_CHARACTERISTIC_UUID, true);
			BluetoothGattService alert = service(shadow, BTServiceAttributes.GATT_SERVICE_IMMEDIATE_ALERT);
			characteristic(shadow, alert, BTServiceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID, false);
		}
		final boolean accepted = mInRange;
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (accepted)
				{
					shadow.notifyConnection(mAddress);
					heartbeatEveryMinute();
				}
				else
				{
					// What Android reports when a connection attempt times out
					mApp.onConnectionStateChange(mGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
				}
			}
		});
	}

	private void heartbeatEveryMinute()
	{
		final BluetoothGatt gatt = mGatt;
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (gatt == mGatt && isConnected() && !mOadMode && !mBootloader)
				{
					sendHeartbeat();
					heartbeatEveryMinute();
				}
			}
		}, 60 * 1000);
	}

	private static BluetoothGattService service(ShadowBluetoothGatt gatt, UUID uuid)
	{
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		gatt.addDiscoverableService(service);
		return service;
	}

	private static BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt gatt, BluetoothGattService service,
			UUID uuid, boolean notifies)
	{
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (notifies)
		{
			c.addDescriptor(new BluetoothGattDescriptor(BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_WRITE));
			gatt.allowCharacteristicNotification(c);
		}
		service.addCharacteristic(c);
		return c;
	}

	private static void read(BluetoothGattService service, UUID uuid, byte[] value)
	{
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		c.setValue(value);
		service.addCharacteristic(c);
	}

	private void notify(final BluetoothGattCharacteristic c, final byte[] value)
	{
		final BluetoothGatt gatt = mGatt;
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (gatt == mGatt && isConnected())
				{
					c.setValue(value);
					mApp.onCharacteristicChanged(gatt, c);
				}
			}
		});
	}

	private void onWrite(UUID uuid, byte[] value)
	{
		if (BTServiceAttributes.CDP_DATA_CHANNEL_CHARACTERISTIC_UUID.equals(uuid))
		{
			mDataChannelWrites.add(value);
			if (value[0] == (byte) 0xF0)
			{
				notify(mData, new byte[] {(byte) 0xF1});
				reboot(true);
			}
			else
			{
				notify(mData, new byte[] {(byte) (mAnswerWithError ? 0x04 : 0x03), value[0]});
			}
		}
		else if (BTServiceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID.equals(uuid))
		{
			mAlertLevelWrites.add(value);
		}
		else if (BTServiceAttributes.CDP_OAD_CHAR_UUID.equals(uuid))
		{
			requestBlock(0);
		}
		else if (BTServiceAttributes.CDP_OAD_CHAR_UUID2.equals(uuid))
		{
			int block = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
			System.arraycopy(value, 2, mImage, block * 16, value.length - 2);
			if (block == mRepeatBlock)
			{
				mRepeatBlock = -1;
				requestBlock(block);
			}
			else if ((block + 1) * 16 < OAD_IMAGE_SIZE)
				requestBlock(block + 1);
			else
				reboot(false);
		}
	}

	private void requestBlock(int block)
	{
		notify(mOadBlock, new byte[] {(byte) block, (byte) (block >> 8)});
	}

	/**
	 * Drops the link and comes back in the given mode, named with " OAD" in OAD mode.
	 */
	private void reboot(final boolean oadMode)
	{
		dropLink();
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mOadMode = oadMode;
				shadowOf(mDevice).setName(oadMode ? mName + " OAD" : mName);
				mInRange = true;
			}
		});
	}

	/**
	 * Sits between the phone's GATT callback and the connection, to see the phone's writes.
	 */
	private class Link extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			mApp.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (!mSilent)
				mApp.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			mApp.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			mApp.onCharacteristicWrite(gatt, characteristic, status);
			final UUID uuid = characteristic.getUuid();
			final byte[] value = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onWrite(uuid, value);
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			mApp.onDescriptorWrite(gatt, descriptor, mBusy ? 0x84 : status);
		}
	}
}
