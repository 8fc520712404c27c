/*
 * mServiceReceiver takes the local broadcasts of the GATT callback, the timers and the queue, and
 * moves a connection through its steps. These run from GATT_CONNECTED through service discovery,
 * the notification descriptors, the Device Information reads and the configuration writes to
 * onDeviceConfigured. mConnectionState becomes CONNECTED only at that last step, while
 * mGattConnected tracks the bare link. A link lost during setup therefore counts as a failed
 * attempt in handleDisconnected, which retries, reports trouble or starts reconnection polling.
 * mUserDisconnect and mDfuOn suppress that follow-up.
 */
package com.prinolix.watch.api.bt_service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.CDPeripheralSettings;
import com.prinolix.watch.api.CDSupportedDevices;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.CDServicePreferences.PrefKey;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.Peripheral.BondState;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.receivers.GattUpdateReceiver;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.utilities.BuildConfig;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Holds the one GATT connection to a watch: scans, connects, configures the watch, writes the
 * library's commands to it through the BluetoothQueue and runs the connection timers. Events go
 * out as local broadcasts, and to ServiceModel and the service callback where no receiver has them.
 */
public class BluetoothService
{
	private static final String TAG = BluetoothService.class.getSimpleName();
	/**
	 * Failed attempts in a row before giving up: with 3, the first try and two delayed retries are
	 * made, then CONNECTION_TROUBLE is reported.
	 */
	private static final int MAX_CONNECTION_ATTEMPTS = 3;
	/**
	 * Compared with the PnP ID read from Device Information to mark a peripheral as Nordic.
	 */
	private static final String NORDIC_PNP_ID = "01970010000001";
	/**
	 * These actions share the prefix of all the others, are registered in getServiceIntentFilter,
	 * and are matched by their short names after the receiver strips that prefix.
	 */
	private static final String ACTION_DISCONNECT = "com.connectedevice.action.DISCONNECT";
	private static final String ACTION_DEVICE_INFO_READ = "com.connectedevice.action.DEVICE_INFO_READ";
	private static final String ACTION_ENCRYPTION_WRITTEN = "com.connectedevice.action.ENCRYPTION_WRITTEN";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	// Services, characteristics and descriptors of the connected watch, set by BTGattCallback
	static BluetoothGattService mDeviceInfoService, mCdpService, mImmAlertService, mOadService;
	static BluetoothGattCharacteristic mCdpCharacteristic, mCdpHeartbeatCharacteristic, mImmAlertCharacteristic,
			mOadImgBlockCharacteristic, mOadImgIdentifyCharacteristic;
	static BluetoothGattDescriptor mCdpCharConfig, mCdpHeartbeatCharConfig, mOadImgBlockCharConfig;
	/**
	 * Static and set through setWatchInOadMode and exitOadMode. While true, a connection skips the
	 * notification descriptors and the configuration writes and stops once onDeviceConfigured has
	 * broadcast CONNECTED.
	 */
	static boolean mInServiceMode = false;
	public static boolean oadReconnectFail = false;

	BluetoothGatt mBluetoothGatt;
	boolean mHasRefreshedDevice = false;
	/**
	 * True from connectGatt until the connection is configured or dropped; retryActivePeripheral
	 * starts no second attempt while it is set.
	 */
	public boolean mConnectionIsOnGo = false;

	/**
	 * Callback for the older adapter scan API; each result goes to onDeviceFound.
	 */
	public BluetoothAdapter.LeScanCallback mOldLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			onDeviceFound(device);
		}
	};

	private final Context mContext;
	private final ServiceModel mServiceModel;
	private final BluetoothAdapter mBluetoothAdapter;
	private final BluetoothQueue mQueue;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RegManager mRegManager;
	private UserActivityManager mUserActivityManager;
	private ICDServiceCallbacks mIcdServiceCallback;

	private String mDeviceAddress;
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * The last state sent by sendState, so handleDisconnected broadcasts DISCONNECTED only once
	 * per drop.
	 */
	private int mReportedState = BluetoothProfile.STATE_DISCONNECTED;
	private boolean mGattConnected = false;
	/**
	 * Set before a drop the code itself asks for; handleDisconnected consumes it and then skips
	 * retries and polling.
	 */
	private boolean mUserDisconnect = false;
	/**
	 * mRetry and mFailedAttempts count the attempts since the last connect call; retries from
	 * polling go through connectGatt and leave both as they are.
	 */
	private boolean mRetry = false;
	private int mFailedAttempts = 0;
	/**
	 * Addresses already reported in the running scan; cleared whenever a scan starts.
	 */
	private final HashSet<String> mScannedAddresses = new HashSet<String>();
	private boolean mSearching = false;
	private ScanCallbackL mSearchCallback;
	private boolean mDfuOn = false;
	private boolean mErrorOnDfu = false;
	private boolean mAddressChangesAfterDfu = false;

	private GattAclSyncTimer mGattAclSyncTimer;
	private ConnectionSetupTimer mConnectionSetupTimer;
	private HeartbeatTimer mHeartbeatTimer;
	private DelayedConnection mDelayedConnection;
	private DisconnectPollTimer mDisconnectPollTimer;
	private SecondConnectionTimer mSecondConnectionTimer;
	private ConnectionCheckTimer mConnectionCheckTimer;
	private ReconnAttemptAfterOadFailTimer mReconnAttemptAfterOadFailTimer;
	private BondingTimer mBondingTimer;
	private ReadDeviceAddressTimer mReadDeviceAddressTimer;

	public BluetoothService(Context context, ServiceModel serviceModel)
	{
		mContext = context;
		mServiceModel = serviceModel;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
		// All GATT reads and writes go through this queue, which gets the current BluetoothGatt in
		// connectGatt and loses it in closeGatt.
		mQueue = new BluetoothQueue(context);
		LocalBroadcastManager.getInstance(context).registerReceiver(mServiceReceiver, getServiceIntentFilter());
		IntentFilter systemFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		systemFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// From API 33, registerReceiver is given an explicit export flag for these system
		// broadcasts.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(mSystemReceiver, systemFilter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(mSystemReceiver, systemFilter);
		// Reconnect the active peripheral once the start has wired up the receivers.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
				// A Nordic watch is left to SecondConnectionTimer instead of being connected at
				// once; any other active watch is connected directly.
				if (p != null && p.isNordic())
					startSecondConnectionTimer();
				else if (p != null)
					connect(p.getAddress());
			}
		});
	}

	/**
	 * The actions that GattUpdateReceiver handles.
	 */
	public static IntentFilter getGattUpdateIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.connectedevice.action.ALERT_ACKNOWLEDGED");
		intentFilter.addAction("com.connectedevice.action.STATE_CHANGE");
		intentFilter.addAction("com.connectedevice.action.DID_RECEIVE_COMMAND");
		intentFilter.addAction("com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(GattUpdateReceiver.ACTION_LINK_LOSS_TIMEOUT);
		return intentFilter;
	}

	private static IntentFilter getServiceIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		// Each action is listed without the common prefix, which mServiceReceiver strips again
		// before its switch; a new action needs an entry both here and there.
		for (String action : new String[] {"GATT_CONNECTED", "GATT_DISCONNECTED", "REFRESH_AND_DISCOVER_SERVICES",
				"SERVICES_DISCOVERED", "DEVICE_CONFIGURED", "CDP_DESCRIPTOR_WRITE", "CDP_HEARTBEAT_DESCRIPTOR_WRITE",
				"CDP_OAD_DESCRIPTOR_WRITE", "HEARTBEAT_RECEIVED", "BD_ADDRESS", "ACTION_NOTIF_RINGER_CONTROL_RECEIVED",
				"ACTION_OAD_RECONNECTION_FAILED", "NOTIFY_QUEUE", "BONDING_TIMEOUT", "CHECK_CONNECTION",
				"DELAYED_CONNECTION", "DISCONNECT_POLL_TIMEOUT", "GATT_ACL_SYNC_TIMEOUT", "DEVICE_ADDRESS_TIMEOUT",
				"SECOND_ADDRESS_TRY_TIMEOUT", "DISCONNECT", "DEVICE_INFO_READ", "ENCRYPTION_WRITTEN"})
			intentFilter.addAction("com.connectedevice.action." + action);
		return intentFilter;
	}

	public void setRegManager(RegManager regManager)
	{
		mRegManager = regManager;
	}

	public void setUserActivityManager(UserActivityManager userActivityManager)
	{
		mUserActivityManager = userActivityManager;
	}

	public void setIcdServiceCallback(ICDServiceCallbacks callback)
	{
		mIcdServiceCallback = callback;
	}

	/**
	 * Every event of the library goes out as a local broadcast.
	 */
	public void sendBroadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void stop()
	{
		mUserDisconnect = true;
		stopTimers();
		stopPolling();
		if (mConnectionCheckTimer != null)
			mConnectionCheckTimer.stopTimer();
		if (mReconnAttemptAfterOadFailTimer != null)
			mReconnAttemptAfterOadFailTimer.stopTimer();
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
		closeGatt();
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mServiceReceiver);
		mContext.unregisterReceiver(mSystemReceiver);
	}

	// Scan

	public void startLeScanL(ScanCallback callback)
	{
		// Clearing the set lets each watch be reported once more in the new scan.
		mScannedAddresses.clear();
		BluetoothLeScanner scanner = getScanner();
		if (scanner != null)
			scanner.startScan(callback);
	}

	public void stopLeScanL(ScanCallback callback)
	{
		BluetoothLeScanner scanner = getScanner();
		if (scanner != null)
			scanner.stopScan(callback);
	}

	public boolean startLeScan(BluetoothAdapter.LeScanCallback callback)
	{
		mScannedAddresses.clear();
		return mBluetoothAdapter != null && mBluetoothAdapter.startLeScan(callback);
	}

	public void stopLeScan(BluetoothAdapter.LeScanCallback callback)
	{
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(callback);
	}

	private BluetoothLeScanner getScanner()
	{
		return mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
	}

	/**
	 * Scans for ms for the active watch under another address, as after a firmware update, and
	 * broadcasts POSSIBLE_ADDRESS_RECEIVED when it is found; with the DFU mode left, connects to it.
	 */
	public void scanForSearch(int ms)
	{
		// mSearching makes onDeviceFound look for the active watch under an unknown address; the
		// callback is made once and reused by later searches.
		mSearching = true;
		if (mSearchCallback == null)
			mSearchCallback = new ScanCallbackL(this);
		startLeScanL(mSearchCallback.mNewLeScanCallback);
		mHandler.postDelayed(mStopSearch, ms);
	}

	private final Runnable mStopSearch = new Runnable()
	{
		@Override
		public void run()
		{
			// Ends the search, either at the timeout or, when run directly, on a match in
			// onDeviceFound.
			mSearching = false;
			stopLeScanL(mSearchCallback.mNewLeScanCallback);
		}
	};

	public void printBondedDevices()
	{
		if (mBluetoothAdapter != null)
			for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
				Log.d(TAG, String.format("Bonded device: %s %s", device.getName(), device.getAddress()));
	}

	/**
	 * A scan result: a supported watch is reported once per scan.
	 */
	void onDeviceFound(BluetoothDevice device)
	{
		// Unnamed devices are ignored, since both the search match and the supported check go by
		// name.
		String name = device.getName();
		if (name == null)
			return;
		Peripheral p = PeripheralAccess.getInstance(mContext).getPeripheral(device.getAddress());
		Peripheral active = PeripheralAccess.getInstance(mContext).getActivePeripheral();
		// A search match is a watch with the active peripheral's name under an address not yet
		// stored. The search stops before the broadcast, and while DFU is on, connecting is left
		// to the DFU flow.
		if (mSearching && active != null && p == null && name.equalsIgnoreCase(active.getName()))
		{
			mHandler.removeCallbacks(mStopSearch);
			mStopSearch.run();
			Intent intent = new Intent("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED");
			intent.putExtra("com.connectedevice.extra.POSSIBLE_ADDRESS", device.getAddress());
			intent.putExtra("com.connectedevice.extra.POSSIBLE_NAME", name);
			sendBroadcast(intent);
			if (!mDfuOn)
				connect(device.getAddress());
		}
		// add returns false for an address already in the set, so each watch reaches ServiceModel
		// once per scan.
		if (!isSupportedDevice(name) || !mScannedAddresses.add(device.getAddress()))
			return;
		// The flags come from the stored bond state and from whether this is the watch connected
		// now.
		mServiceModel.onDiscoveredPeripheral(new CDPeripheral(name, device.getAddress(),
				p != null && p.getBondState() == BondState.BONDED,
				isConnected() && device.getAddress().equals(mDeviceAddress),
				p != null && p.getBondState() == BondState.ASSOCIATED));
	}

	private static boolean isSupportedDevice(String deviceName)
	{
		// Matching is by substring of the lower-cased name, so any name containing a listed family
		// matches; the families behind BuildConfig flags count only in builds that enable them.
		String name = deviceName.toLowerCase();
		return name.contains(CDSupportedDevices.COGITO) || name.contains(CDSupportedDevices.COGITO_TURK)
				|| name.contains(CDSupportedDevices.COOKOO)
				|| (BuildConfig.IS_IMATE_ENABLED && (name.contains(CDSupportedDevices.IMATE) || name.contains(CDSupportedDevices.IMATE_TURK)))
				|| (BuildConfig.IS_VIVONT_ENABLED && (name.contains(CDSupportedDevices.VIVONT) || name.contains(CDSupportedDevices.VIVONT_TURK)))
				|| (BuildConfig.IS_OPTUS_ENABLED && name.contains(CDSupportedDevices.OPTUS))
				|| (BuildConfig.IS_WATX_ENABLED && name.contains(CDSupportedDevices.WATX))
				|| (BuildConfig.IS_WOTCH_ENABLED && name.contains(CDSupportedDevices.WOTCH))
				|| (BuildConfig.IS_PAGARE_ENABLED && name.contains(CDSupportedDevices.PAGARE))
				|| (BuildConfig.IS_SMARTSTRAP_ENABLED && name.contains(CDSupportedDevices.SMARTSTRAP))
				|| (BuildConfig.IS_ESTRAP_ONE_ENABLED && name.contains(CDSupportedDevices.ESTRAP_ONE))
				|| (BuildConfig.IS_EPHJ_ENABLED && name.contains(CDSupportedDevices.EPHJ))
				|| (BuildConfig.IS_VROOM_ENABLED && name.contains(CDSupportedDevices.VROOM))
				|| (BuildConfig.IS_WATCH_V4_ENABLED && name.contains(CDSupportedDevices.WATCH_V4));
	}

	// Connection

	/**
	 * Connects to the watch; failed attempts are retried, and too many are reported as connection
	 * trouble.
	 */
	public void connect(String address)
	{
		if (address == null || mBluetoothAdapter == null)
			return;
		if (!mBluetoothAdapter.isEnabled())
		{
			reportTrouble(CDEnums.CDConnectionTrouble.BLUETOOTH_OFF);
			return;
		}
		// A repeated request for the watch already connected or connecting is ignored, so it
		// doesn't restart the attempt.
		if (address.equals(mDeviceAddress) && mConnectionState != BluetoothProfile.STATE_DISCONNECTED)
			return;
		// Polling is stopped so its timers don't start a parallel attempt, and the attempt count
		// restarts at 0 for this request.
		stopPolling();
		mRetry = true;
		mFailedAttempts = 0;
		connectGatt(address);
	}

	private void connectGatt(String address)
	{
		if (!isBluetoothEnabled())
			return;
		// An old link is dropped with mUserDisconnect set, so handleDisconnected closes it without
		// retrying or polling and resets the flag for the new link.
		if (mBluetoothGatt != null)
		{
			mUserDisconnect = true;
			handleDisconnected();
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		// A watch connected for the first time is stored as NOT_BONDED; onDeviceConfigured moves
		// it on.
		if (pAccess.getPeripheral(address) == null)
			pAccess.createPeripheral(new Peripheral(mContext, address, device.getName(), BondState.NOT_BONDED));
		mDeviceAddress = address;
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		mConnectionIsOnGo = true;
		// The ACL sync timer runs until GATT_CONNECTED stops it; its timeout is handled like a
		// disconnection.
		mGattAclSyncTimer = new GattAclSyncTimer(this);
		mBluetoothGatt = device.connectGatt(mContext, false, new BTGattCallback(this));
		mQueue.setGatt(mBluetoothGatt);
	}

	/**
	 * Drops the connection on the user's request: no reconnection follows.
	 */
	public void disconnect()
	{
		stopPolling();
		if (mBluetoothGatt == null)
			return;
		mUserDisconnect = true;
		// With the link up, handleDisconnected runs later on GATT_DISCONNECTED; otherwise it runs
		// right away.
		if (mGattConnected)
			mBluetoothGatt.disconnect();
		else
			handleDisconnected();
	}

	/**
	 * Drops the connection from any thread; the reconnection rules apply.
	 */
	public void broadcastDisconnect()
	{
		sendBroadcast(new Intent(ACTION_DISCONNECT));
	}

	/**
	 * The setup of a connection did not finish in time (on the timer's thread): the link is
	 * dropped and the timeout reported.
	 */
	void connectionSetupTimeout()
	{
		broadcastDisconnect();
		// mHandler runs on the main looper, where local broadcasts are delivered, so the report
		// runs on the same thread as the DISCONNECT handling.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				reportTrouble(CDEnums.CDConnectionTrouble.CONNECTION_TIMEOUT);
			}
		});
	}

	public void gattBusyError()
	{
		// disconnect sets mUserDisconnect, so no retry or polling follows these errors; the
		// trouble is reported instead.
		disconnect();
		reportTrouble(CDEnums.CDConnectionTrouble.GATT_BUSY_ERROR);
	}

	public void gattTerminateFromLocalError()
	{
		disconnect();
		reportTrouble(CDEnums.CDConnectionTrouble.CONNECTION_TROUBLE);
	}

	private void handleDisconnected()
	{
		// Taken before the state is reset: a link that dropped before onDeviceConfigured counts as
		// a failed attempt, and a configured one does not.
		boolean wasConnected = isConnected();
		stopTimers();
		closeGatt();
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		mConnectionIsOnGo = false;
		if (mReportedState != BluetoothProfile.STATE_DISCONNECTED)
			sendState(BluetoothProfile.STATE_DISCONNECTED);
		if (wasConnected && mUserActivityManager != null)
			mUserActivityManager.setConnected(false);
		// A requested drop or a DFU ends here, with no retry, trouble report or polling.
		if (mUserDisconnect || mDfuOn)
		{
			mUserDisconnect = false;
			return;
		}
		if (mRetry && !wasConnected)
		{
			// With MAX_CONNECTION_ATTEMPTS at 3, the first and second failures each schedule a
			// DelayedConnection. The third stops retrying and reports CONNECTION_TROUBLE, unless
			// setErrorOnDfu is in force.
			if (++mFailedAttempts < MAX_CONNECTION_ATTEMPTS)
			{
				mDelayedConnection = new DelayedConnection(this);
				return;
			}
			mRetry = false;
			if (!mErrorOnDfu)
				reportTrouble(CDEnums.CDConnectionTrouble.CONNECTION_TROUBLE);
		}
		Peripheral active = PeripheralAccess.getInstance(mContext).getActivePeripheral();
		// Polling starts only for the active watch once it is bonded or associated, and only while
		// no poller exists; it is created with 60 000 and 10 000 ms.
		if (mDisconnectPollTimer == null && active != null && active.getAddress().equals(mDeviceAddress)
				&& active.getBondState() != BondState.NOT_BONDED)
			mDisconnectPollTimer = new DisconnectPollTimer(this, 60 * 1000, 10 * 1000);
	}

	private void closeGatt()
	{
		mGattConnected = false;
		// With the queue's GATT and mGattConnected cleared, writeCdp and write drop every message
		// until the next link comes up.
		mQueue.setGatt(null);
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	private void sendState(int state)
	{
		// Recorded before the broadcast, so handleDisconnected can tell whether DISCONNECTED still
		// has to be sent.
		mReportedState = state;
		Intent intent = new Intent("com.connectedevice.action.STATE_CHANGE");
		intent.putExtra("com.connectedevice.extra.STATE", state);
		intent.putExtra("extra_device_address", mDeviceAddress);
		sendBroadcast(intent);
	}

	private void reportTrouble(CDEnums.CDConnectionTrouble trouble)
	{
		Log.w(TAG, "Connection trouble: " + trouble);
		// Connection trouble reaches the app only through this callback; without one, it is only
		// logged.
		if (mIcdServiceCallback != null)
			mIcdServiceCallback.onOverConnectionAttempts(trouble);
	}

	private void stopTimers()
	{
		// Only the timers of a single connection; the connection check and OAD reconnection timers
		// outlive a drop.
		if (mGattAclSyncTimer != null)
			mGattAclSyncTimer.stopTimer();
		if (mConnectionSetupTimer != null)
			mConnectionSetupTimer.stopTimer();
		if (mHeartbeatTimer != null)
			mHeartbeatTimer.stopTimer();
		if (mBondingTimer != null)
			mBondingTimer.stopTimer();
		if (mReadDeviceAddressTimer != null)
			mReadDeviceAddressTimer.stopTimer();
	}

	private void stopPolling()
	{
		// Stops every timer that could start an attempt on its own. The poll and second-connection
		// timers are also nulled, so handleDisconnected and startSecondConnectionTimer can create
		// new ones.
		if (mDelayedConnection != null)
			mDelayedConnection.stopTimer();
		if (mDisconnectPollTimer != null)
			mDisconnectPollTimer.stopTimer();
		mDisconnectPollTimer = null;
		if (mSecondConnectionTimer != null)
			mSecondConnectionTimer.stopTimer();
		mSecondConnectionTimer = null;
	}

	/**
	 * After the services are discovered: notifications on, Device Information read, then the watch
	 * configured from the stored settings.
	 */
	private void onServicesDiscovered()
	{
		// Sent as CONNECTING although the link is up; CONNECTED waits for onDeviceConfigured.
		sendState(BluetoothProfile.STATE_CONNECTING);
		if (mInServiceMode)
		{
			// In service mode the notification descriptors are skipped and Device Information is
			// read straight away.
			readDeviceInfo();
		}
		else
		{
			mBluetoothGatt.setCharacteristicNotification(mCdpCharacteristic, true);
			writeDescriptor(mCdpCharConfig);
		}
	}

	private void writeDescriptor(BluetoothGattDescriptor descriptor)
	{
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// If the write cannot be started, the link is dropped through DISCONNECT, so the retry
		// rules apply.
		if (!mBluetoothGatt.writeDescriptor(descriptor))
			broadcastDisconnect();
	}

	private void readDeviceInfo()
	{
		if (mDeviceInfoService == null)
		{
			// Without the Device Information service, the reads are skipped, and so are the Nordic
			// check and configureWatch.
			onDeviceConfigured();
			return;
		}
		BluetoothGattCharacteristic last = null;
		for (BluetoothGattCharacteristic c : mDeviceInfoService.getCharacteristics())
		{
			if (BTServiceAttributes.DEVICE_INFO_CHARACTERISTICS.contains(c.getUuid()))
			{
				// Each match is queued one step late, so only the last read carries
				// ACTION_DEVICE_INFO_READ: with three matching characteristics, two plain reads
				// are queued, then the third with the broadcast.
				if (last != null)
					mQueue.add(new BleAction(BleAction.GattActionCode.GATT_READ, last, null, null));
				last = c;
			}
		}
		if (last == null)
			onDeviceConfigured();
		else
			mQueue.add(new BleAction(BleAction.GattActionCode.GATT_READ, last, null, ACTION_DEVICE_INFO_READ));
	}

	private void onDeviceInfoRead()
	{
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		Peripheral p = pAccess.getPeripheral(mDeviceAddress);
		// The Nordic flag is set once and stored only when it changes.
		if (p != null && NORDIC_PNP_ID.equals(DeviceInfo.getInstance().getPnpId()) && !p.isNordic())
		{
			p.setIsNordic(true);
			pAccess.updatePeripheral(p);
		}
		if (!mInServiceMode)
			configureWatch();
		onDeviceConfigured();
	}

	private void configureWatch()
	{
		CDServicePreferences prefs = CDServicePreferences.getInstance(mContext);
		// The watch's clock is set in the zone stored for this watch, or in GMT when none is
		// stored.
		setSelectedTimezoneTime(prefs.getPeripheralSettings(mDeviceAddress).getTimezoneId(), null);
		refreshTimeFormat();
		updateAlertSourceMask(new Byte[] {1, 5, 9, (byte) 0xFC, 3, 4, 7, 32}, new boolean[] {
				prefs.getBoolean(PrefKey.ENABLE_EMAIL), prefs.getBoolean(PrefKey.ENABLE_PRIVATE),
				prefs.getBoolean(PrefKey.ENABLE_SOCIAL), prefs.getBoolean(PrefKey.ENABLE_ALARM),
				prefs.getBoolean(PrefKey.ENABLE_CALL), prefs.getBoolean(PrefKey.ENABLE_CALL),
				prefs.getBoolean(PrefKey.ENABLE_CALENDAR), prefs.getBoolean(PrefKey.ENABLE_BATTERY)});
		writeLinkLossConfigurationTime(prefs.getInt(PrefKey.LINK_LOSS_TIMEOUT));
		// The same message as writeEncryptionLevel sends, but without its bonding step or success
		// broadcast.
		writeCdp(new byte[] {(byte) 0xC3, 3, (byte) (prefs.getBoolean(PrefKey.ENCRYPTION_ENABLED) ? 6 : 0)}, null);
		setIdleScanTimeout(prefs.getInt(PrefKey.IDLE_SCAN_TIMEOUT));
		setActivityLevelSensitivity(prefs.getInt(PrefKey.ACTIVITY_LEVEL_SENSITIVITY));
	}

	private void onDeviceConfigured()
	{
		if (mConnectionSetupTimer != null)
			mConnectionSetupTimer.stopTimer();
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		Peripheral p = pAccess.getPeripheral(mDeviceAddress);
		if (p != null)
		{
			// The bond state becomes BONDED when the system reports a bond or it was already
			// stored as BONDED, and ASSOCIATED otherwise. So a NOT_BONDED watch that gets this far
			// is stored as ASSOCIATED, and a BONDED one is never downgraded here.
			BondState bondState = p.getBluetoothDevice() != null
					&& p.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED
					? BondState.BONDED : (p.getBondState() == BondState.BONDED ? BondState.BONDED : BondState.ASSOCIATED);
			if (bondState != p.getBondState())
			{
				p.setBondState(bondState);
				pAccess.updatePeripheral(p);
			}
			pAccess.setActivePeripheral(p);
		}
		stopPolling();
		mConnectionState = BluetoothProfile.STATE_CONNECTED;
		mConnectionIsOnGo = false;
		// The attempt count is reset because the connection is now complete.
		mRetry = false;
		mFailedAttempts = 0;
		if (oadReconnectFail)
		{
			oadReconnectFail = false;
			if (mReconnAttemptAfterOadFailTimer != null)
				mReconnAttemptAfterOadFailTimer.stopTimer();
		}
		sendState(BluetoothProfile.STATE_CONNECTED);
		// In service mode, no heartbeat, address reading, activity updates or watch registration
		// are started.
		if (mInServiceMode)
			return;
		// Restarted on every HEARTBEAT_RECEIVED and stopped by stopTimers.
		mHeartbeatTimer = new HeartbeatTimer(this);
		if (getLocalDeviceAddress() == null)
			mReadDeviceAddressTimer = new ReadDeviceAddressTimer(this);
		if (mUserActivityManager != null)
			mUserActivityManager.setConnected(true);
		if (mRegManager != null)
			mRegManager.registerWatch();
	}

	// State

	public boolean isConnected()
	{
		return mConnectionState == BluetoothProfile.STATE_CONNECTED;
	}

	public boolean isDisconnected()
	{
		return mConnectionState == BluetoothProfile.STATE_DISCONNECTED;
	}

	public int getConnectionState(Peripheral peripheral)
	{
		// The state belongs only to the watch at mDeviceAddress; any other peripheral, or null,
		// reads as DISCONNECTED.
		return peripheral != null && peripheral.getAddress().equals(mDeviceAddress)
				? mConnectionState : BluetoothProfile.STATE_DISCONNECTED;
	}

	public String getConnectedDeviceAddress()
	{
		return isConnected() ? mDeviceAddress : null;
	}

	public String getConnectedDeviceName()
	{
		if (!isConnected())
			return null;
		// The system's name comes first, then the stored one; for a connected watch the result is
		// never null, but an empty string when both are missing.
		String name = mBluetoothAdapter.getRemoteDevice(mDeviceAddress).getName();
		Peripheral p = PeripheralAccess.getInstance(mContext).getPeripheral(mDeviceAddress);
		if (name == null && p != null)
			name = p.getName();
		return name != null ? name : "";
	}

	/**
	 * The phone's own Bluetooth address, as far as the system tells it.
	 */
	public String getLocalDeviceAddress()
	{
		CDServicePreferences prefs = CDServicePreferences.getInstance(mContext);
		String address = prefs.getString(PrefKey.PHONE_DEVICE_ADDRESS);
		// The address is cached in preferences, and once stored the adapter is not asked again.
		// 02:00:00:00:00:00 is the placeholder Android returns when it withholds the real address,
		// so it is never stored.
		if (address == null && mBluetoothAdapter != null && mBluetoothAdapter.getAddress() != null
				&& !"02:00:00:00:00:00".equals(mBluetoothAdapter.getAddress()))
		{
			address = mBluetoothAdapter.getAddress();
			prefs.putString(PrefKey.PHONE_DEVICE_ADDRESS, address);
		}
		return address;
	}

	public boolean isBluetoothEnabled()
	{
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * Whether the watch being connected, or else the active one, is a Nordic watch; it stays so
	 * while that watch is disconnected.
	 */
	public boolean isNordicDeviceConnected()
	{
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		Peripheral p = mDeviceAddress != null ? pAccess.getPeripheral(mDeviceAddress) : null;
		if (p == null)
			p = pAccess.getActivePeripheral();
		return p != null && p.isNordic();
	}

	/**
	 * Brings the stored bond state of the active peripheral in line with the system's, and checks
	 * the connection again in a while.
	 */
	public void checkActivePeripheral()
	{
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		Peripheral p = pAccess.getActivePeripheral();
		if (p == null || p.getBluetoothDevice() == null)
			return;
		boolean bonded = p.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED;
		// Only the bonded or not-bonded difference is synced: a stored NOT_BONDED or ASSOCIATED
		// watch that the system has not bonded is left as it is.
		if (bonded != (p.getBondState() == BondState.BONDED))
		{
			p.setBondState(bonded ? BondState.BONDED : BondState.ASSOCIATED);
			pAccess.updatePeripheral(p);
		}
		// The old timer is stopped first, so only one check is pending.
		stopConnectionCheckTimer();
		mConnectionCheckTimer = new ConnectionCheckTimer(this);
	}

	public void startSecondConnectionTimer()
	{
		// Only one second-connection timer at a time; stopPolling nulls it so a new one can start.
		if (mSecondConnectionTimer == null)
			mSecondConnectionTimer = new SecondConnectionTimer(this);
	}

	public void stopConnectionCheckTimer()
	{
		if (mConnectionCheckTimer != null)
			mConnectionCheckTimer.stopTimer();
	}

	/**
	 * Tries the active peripheral again unless a connection is up or under way.
	 */
	private void retryActivePeripheral()
	{
		Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
		// connectGatt is used rather than connect, so mRetry and the attempt count are not reset;
		// nothing starts during DFU or while an attempt is under way.
		if (isConnected())
			stopPolling();
		else if (p != null && !mConnectionIsOnGo && !mDfuOn)
			connectGatt(p.getAddress());
	}

	public void unpairDevice(Peripheral peripheral)
	{
		try
		{
			BluetoothDevice device = peripheral.getBluetoothDevice();
			// removeBond is hidden in BluetoothDevice, so it is called by reflection; a failure is
			// logged and the watch is forgotten anyway.
			device.getClass().getMethod("removeBond").invoke(device);
		}
		catch (Exception e)
		{
			Log.e(TAG, "removeBond failed", e);
		}
		forget(peripheral);
	}

	public void unassociateDevice(Peripheral peripheral)
	{
		forget(peripheral);
	}

	private void forget(Peripheral peripheral)
	{
		// A watch being connected is dropped first, and disconnect sets mUserDisconnect, so no
		// reconnection follows.
		if (peripheral.getAddress().equals(mDeviceAddress))
			disconnect();
		PeripheralAccess.getInstance(mContext).removePeripheral(peripheral);
		// Reported to ServiceModel as not connected, with the bond flags it had before removal.
		mServiceModel.onForgetPeripheral(new CDPeripheral(peripheral.getName(), peripheral.getAddress(),
				peripheral.getBondState() == BondState.BONDED, false,
				peripheral.getBondState() == BondState.ASSOCIATED));
	}

	// Writes to the watch

	private void writeCdp(byte[] message, String successBroadcast)
	{
		// While the link is down or the watch lacks the CDP characteristic, messages are dropped,
		// not kept; configureWatch sends the stored settings on the next connection.
		if (!mGattConnected || mCdpCharacteristic == null)
		{
			Log.w(TAG, "Not connected, message dropped: " + Arrays.toString(message));
			return;
		}
		// successBroadcast is handed to the queue with the action; the ENCRYPTION_WRITTEN case in
		// mServiceReceiver is where writeEncryptionLevel's tag comes back.
		mQueue.add(new BleAction(BleAction.GattActionCode.WRITE_TYPE_DEFAULT, mCdpCharacteristic, message, successBroadcast));
	}

	private void write(BluetoothGattCharacteristic characteristic, BleAction.GattActionCode code, byte[] value)
	{
		if (!mGattConnected || characteristic == null)
		{
			Log.w(TAG, "Characteristic not available, write dropped");
			return;
		}
		mQueue.add(new BleAction(code, characteristic, value, null));
	}

	public void writeEncryptionLevel(byte level)
	{
		writeCdp(new byte[] {(byte) 0xC3, 3, level}, ACTION_ENCRYPTION_WRITTEN);
		BluetoothDevice device = mDeviceAddress != null ? mBluetoothAdapter.getRemoteDevice(mDeviceAddress) : null;
		// Level 6 also bonds an unbonded watch. BondingTimer runs until the bond broadcast in
		// mSystemReceiver stops it, and its timeout is only logged.
		if (level == 6 && device != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			mBondingTimer = new BondingTimer(this);
			device.createBond();
		}
	}

	/**
	 * An alert: its texts (text, title, time, subtitle; TEXT then CONTINUATION messages), then
	 * NEW_ALERT with the category and count.
	 */
	public void sendAlert(byte category, String text, int count, String title, String time, String subtitle)
	{
		String[] texts = {text, title, time, subtitle};
		// The index i is the text's slot, 0 for text up to 3 for subtitle, and it stays the same
		// when earlier texts are empty.
		for (int i = 0; i < texts.length; i++)
		{
			if (texts[i] == null || texts[i].isEmpty())
				continue;
			byte[] bytes = texts[i].getBytes(UTF_8);
			// Each message holds at most 20 bytes: the first has 2 header bytes and 18 text bytes,
			// each continuation 1 and 19. A 50-byte text goes out as bytes 0-17, 18-36 and 37-49.
			writeCdp(join(new byte[] {(byte) 0xCD, (byte) i}, bytes, 0, 18), null);
			for (int offset = 18; offset < bytes.length; offset += 19)
				writeCdp(join(new byte[] {(byte) 0xCF}, bytes, offset, 19), null);
		}
		// Sent last, after all texts; only the low 8 bits of count are sent, so 300 arrives as 44.
		writeCdp(new byte[] {0x09, category, (byte) count}, null);
	}

	private static byte[] join(byte[] head, byte[] bytes, int offset, int max)
	{
		// The message is exactly head plus a slice of at most max bytes from offset, shorter at
		// the end of the text.
		int length = Math.min(max, bytes.length - offset);
		byte[] message = Arrays.copyOf(head, head.length + length);
		System.arraycopy(bytes, offset, message, head.length, length);
		return message;
	}

	public void sendBatteryAlert(byte percentage)
	{
		writeCdp(new byte[] {0x20, percentage}, null);
	}

	/**
	 * ALERT_NOTIF_CONTROL_POINT per category: 0 enables, 2 disables its alerts. Not sent while
	 * disconnected; the stored settings are sent on the next connection.
	 */
	public void updateAlertSourceMask(Byte[] categoryIds, boolean[] enabled)
	{
		if (!mGattConnected)
			return;
		for (int i = 0; i < categoryIds.length; i++)
			writeCdp(new byte[] {0x0C, (byte) (enabled[i] ? 0 : 2), categoryIds[i]}, null);
	}

	public void cancelImmediateAlert()
	{
		write(mImmAlertCharacteristic, BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, new byte[] {0});
	}

	public void triggerImmediateAlertOther()
	{
		write(mImmAlertCharacteristic, BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, new byte[] {1});
	}

	public void triggerImmediateAlertFindMe()
	{
		write(mImmAlertCharacteristic, BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, new byte[] {2});
	}

	/**
	 * Seconds, sent in tenths of a second; -1 (never) as 0xFFFF.
	 */
	public void writeLinkLossConfigurationTime(int seconds)
	{
		// 30 s becomes 300 = 0x012C and goes out low byte first as 0x2C, 0x01; any negative value,
		// not only -1, becomes 0xFFFF.
		int value = seconds < 0 ? 0xFFFF : seconds * 10;
		writeCdp(new byte[] {(byte) 0xC3, 2, (byte) value, (byte) (value >> 8)}, null);
	}

	public void refreshTimeFormat()
	{
		CDPeripheralSettings settings = CDServicePreferences.getInstance(mContext).getPeripheralSettings(mDeviceAddress);
		// The watch receives the ordinal of the stored time format, so the enum's order is part of
		// the message.
		writeCdp(new byte[] {(byte) 0xC3, 1, (byte) settings.getTimeFormat().ordinal()}, null);
	}

	/**
	 * SET_CURRENT_TIME in the Current Time layout (year little-endian, month, day, hours, minutes,
	 * seconds, day of week from Monday = 1), in the given zone, or in GMT without one; now unless
	 * a time is given.
	 */
	public void setSelectedTimezoneTime(String timezoneId, Calendar time)
	{
		// A given time is copied in as milliseconds, so its fields are read in the target zone,
		// not in the zone of the calendar passed in.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezoneId != null ? timezoneId : "GMT"));
		if (time != null)
			c.setTimeInMillis(time.getTimeInMillis());
		int year = c.get(Calendar.YEAR);
		// Calendar counts Sunday as 1 and Monday as 2, so (2+5)%7+1 gives Monday 1 and (1+5)%7+1
		// gives Sunday 7; Calendar months start at 0, hence the +1 below.
		int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		writeCdp(new byte[] {0x10, (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0, 0}, null);
	}

	public void setActivityLevelSensitivity(int sensitivity)
	{
		writeCdp(new byte[] {(byte) 0xC3, 6, (byte) sensitivity}, null);
	}

	/**
	 * Milliseconds, sent in seconds.
	 */
	public void setIdleScanTimeout(int ms)
	{
		// Integer division drops the remainder: 90500 ms is sent as 90 s, low byte first.
		int seconds = ms / 1000;
		writeCdp(new byte[] {(byte) 0xC3, 5, (byte) seconds, (byte) (seconds >> 8)}, null);
	}

	public void setLifestyleConfiguration(int reportRateSeconds, byte mode)
	{
		// The report rate goes out as two bytes, low byte first: 600 s as 0x58, 0x02.
		writeCdp(new byte[] {(byte) 0xC3, 7, (byte) reportRateSeconds, (byte) (reportRateSeconds >> 8), mode}, null);
	}

	/**
	 * DAILY_ACTIVITY_LEVEL: steps big-endian, then the rest, low and high activity percentages.
	 */
	public void setDailyActivityLevel(int steps, int percentRest, int percentLow, int percentHigh)
	{
		// 10000 steps, 0x2710, goes out as 0x00, 0x00, 0x27, 0x10.
		writeCdp(new byte[] {0x12, (byte) (steps >> 24), (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps,
				(byte) percentRest, (byte) percentLow, (byte) percentHigh}, null);
	}

	// OAD and DFU

	public void enterOadModeReq()
	{
		writeCdp(new byte[] {(byte) 0xF0}, null);
	}

	public void sendOadImgIdentifyReq(byte[] header)
	{
		write(mOadImgIdentifyCharacteristic, BleAction.GattActionCode.WRITE_TYPE_DEFAULT, header);
	}

	public void sendOadImgBlockReq(byte[] block)
	{
		write(mOadImgBlockCharacteristic, BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, block);
	}

	public void exitOadMode()
	{
		// Also clears mHasRefreshedDevice, which REFRESH_AND_DISCOVER_SERVICES sets when it
		// refreshes the GATT.
		mInServiceMode = false;
		mHasRefreshedDevice = false;
	}

	public boolean isWatchInOADMode()
	{
		return mInServiceMode;
	}

	public void setWatchInOadMode()
	{
		mInServiceMode = true;
	}

	public void giveOadReconnectFail()
	{
		// Clears the static flag and stops its timer before reporting OAD_RECONNECTION_FAILED, so
		// onDeviceConfigured has nothing left to cancel.
		oadReconnectFail = false;
		if (mReconnAttemptAfterOadFailTimer != null)
			mReconnAttemptAfterOadFailTimer.stopTimer();
		reportTrouble(CDEnums.CDConnectionTrouble.OAD_RECONNECTION_FAILED);
	}

	public void startOADReconnectionAttempt()
	{
		if (mReconnAttemptAfterOadFailTimer != null)
			mReconnAttemptAfterOadFailTimer.stopTimer();
		mReconnAttemptAfterOadFailTimer = new ReconnAttemptAfterOadFailTimer(this);
	}

	/**
	 * Hands the watch over to the DFU service: no reconnection until the DFU mode ends.
	 */
	public void disconnectForDFU()
	{
		// mDfuOn is set before disconnect, so handleDisconnected neither retries nor polls, and
		// retryActivePeripheral stays idle until the DFU mode ends.
		mDfuOn = true;
		disconnect();
	}

	public void inDFUMode()
	{
		mDfuOn = true;
	}

	public void exitDfuMode()
	{
		mDfuOn = false;
		mInServiceMode = false;
	}

	public void setmDfuOn(boolean dfuOn)
	{
		mDfuOn = dfuOn;
	}

	public boolean ismDfuOn()
	{
		return mDfuOn;
	}

	/**
	 * While set, failed connections are not reported as connection trouble.
	 */
	public void setErrorOnDfu()
	{
		mErrorOnDfu = true;
	}

	public void unsetErrorOnDfu()
	{
		mErrorOnDfu = false;
	}

	/**
	 * Whether the watch comes back under another address. Told when an update ends, with the
	 * watch away: then it is connected again.
	 */
	public void changeAddAfterDfu(boolean addressChanges)
	{
		mAddressChangesAfterDfu = addressChanges;
		// While a link is held, only the flag is stored, for a later connectAfterDfu.
		if (isDisconnected())
			connectAfterDfu();
	}

	/**
	 * Back to the watch after a DFU: found again by scanning when its address changes.
	 */
	public void connectAfterDfu()
	{
		// mDfuOn is cleared first, so connecting and handleDisconnected work normally again; a
		// changed address is looked for in a 25-second search, whose match connects.
		mDfuOn = false;
		Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
		if (mAddressChangesAfterDfu)
			scanForSearch(25000);
		else if (p != null)
			connect(p.getAddress());
	}

	// Broadcasts from BTGattCallback, the timers and the queue

	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every registered action carries the common prefix, which is stripped so the switch
			// can use the short names.
			String action = intent.getAction().substring("com.connectedevice.action.".length());
			Log.d(TAG, "Received " + action);
			switch (action)
			{
				case "NOTIFY_QUEUE":
					mQueue.onFinished((BluetoothQueue.BleFinishedType) intent.getSerializableExtra("com.connectedevice.extra.QUEUE_FINISHED_TYPE"),
							intent.getBooleanExtra("com.connectedevice.extra.BOOLEAN_STATUS", false));
					break;
				case "GATT_CONNECTED":
					if (mGattAclSyncTimer != null)
						mGattAclSyncTimer.stopTimer();
					// The link is marked up before discovery, so the setup's writes are accepted;
					// the setup timer then runs until onDeviceConfigured stops it.
					mGattConnected = true;
					updatePeripheralName();
					mConnectionSetupTimer = new ConnectionSetupTimer(BluetoothService.this);
					mBluetoothGatt.discoverServices();
					break;
				case "GATT_DISCONNECTED":
				case "GATT_ACL_SYNC_TIMEOUT":
					// An ACL sync timeout is handled like a disconnection, so the retry rules
					// apply.
					handleDisconnected();
					break;
				case "DISCONNECT":
					// Unlike disconnect, this path leaves mUserDisconnect as it is, so after the
					// drop handleDisconnected may retry and poll.
					if (mGattConnected)
						mBluetoothGatt.disconnect();
					else if (mBluetoothGatt != null)
						handleDisconnected();
					break;
				case "REFRESH_AND_DISCOVER_SERVICES":
					try
					{
						// refresh is hidden in BluetoothGatt and is called by reflection; if it
						// fails, discovery runs anyway.
						mBluetoothGatt.getClass().getMethod("refresh").invoke(mBluetoothGatt);
					}
					catch (Exception e)
					{
						Log.w(TAG, "refresh failed", e);
					}
					mHasRefreshedDevice = true;
					mBluetoothGatt.discoverServices();
					break;
				case "SERVICES_DISCOVERED":
					onServicesDiscovered();
					break;
				case "DEVICE_CONFIGURED":
					// Sent as CONNECTING first, as in onServicesDiscovered, before
					// onDeviceConfigured broadcasts CONNECTED.
					sendState(BluetoothProfile.STATE_CONNECTING);
					onDeviceConfigured();
					break;
				case "CDP_DESCRIPTOR_WRITE":
					// Without a heartbeat characteristic, that descriptor step is skipped and
					// Device Information is read next.
					if (mCdpHeartbeatCharConfig != null)
					{
						mBluetoothGatt.setCharacteristicNotification(mCdpHeartbeatCharacteristic, true);
						writeDescriptor(mCdpHeartbeatCharConfig);
					}
					else
					{
						readDeviceInfo();
					}
					break;
				case "CDP_HEARTBEAT_DESCRIPTOR_WRITE":
					readDeviceInfo();
					break;
				case "CDP_OAD_DESCRIPTOR_WRITE":
					// The OAD descriptor write completes the connection without Device Information
					// reads or configuration.
					sendState(BluetoothProfile.STATE_CONNECTING);
					onDeviceConfigured();
					break;
				case "DEVICE_INFO_READ":
					onDeviceInfoRead();
					break;
				case "ENCRYPTION_WRITTEN":
					Intent changed = new Intent("com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED");
					// Index 2 is where writeEncryptionLevel puts the level in its message.
					changed.putExtra("com.connectedevice.extra.ENCRYPTION_LEVEL", intent.getByteArrayExtra("com.connectedevice.extra.DATA")[2]);
					sendBroadcast(changed);
					break;
				case "HEARTBEAT_RECEIVED":
					if (mHeartbeatTimer != null)
						mHeartbeatTimer.restartTimer();
					CDUserActivityData data = intent.getParcelableExtra("com.connectedevice.extra.USER_ACTIVITY_DATA");
					if (data != null && mUserActivityManager != null)
						mUserActivityManager.watchActivityUpdate(data);
					break;
				case "ACTION_NOTIF_RINGER_CONTROL_RECEIVED":
					// Ringer control point: 1 silent mode, 2 mute once, 3 cancel silent mode
					int command = intent.getIntExtra("com.connectedevice.extra.DATA", 0);
					// Any other value is ignored; the stored ringer status is true only for 3.
					if (command >= 1 && command <= 3)
					{
						CDServicePreferences.getInstance(mContext).putBoolean(PrefKey.NOTIF_RINGER_STATUS, command == 3);
						mServiceModel.onRingerStateChanged(command == 3);
					}
					break;
				case "ACTION_OAD_RECONNECTION_FAILED":
					giveOadReconnectFail();
					break;
				case "BD_ADDRESS":
					if (mReadDeviceAddressTimer != null)
						mReadDeviceAddressTimer.stopTimer();
					break;
				case "DELAYED_CONNECTION":
					// Only if nothing has reconnected meanwhile; connectGatt keeps the attempt
					// count running.
					if (mDeviceAddress != null && isDisconnected())
						connectGatt(mDeviceAddress);
					break;
				case "CHECK_CONNECTION":
				case "DISCONNECT_POLL_TIMEOUT":
				case "SECOND_ADDRESS_TRY_TIMEOUT":
					// All three reconnect the active watch when the phone is not connected; when
					// it is connected, polling stops.
					retryActivePeripheral();
					break;
				default:
					// BONDING_TIMEOUT, DEVICE_ADDRESS_TIMEOUT: logged only
					break;
			}
		}
	};

	private void updatePeripheralName()
	{
		// The name the link reports replaces a different stored one, so the name match in
		// onDeviceFound uses the latest.
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		Peripheral p = pAccess.getPeripheral(mDeviceAddress);
		String name = mBluetoothGatt.getDevice().getName();
		if (p != null && name != null && !name.equals(p.getName()))
		{
			p.setName(name);
			pAccess.updatePeripheral(p);
		}
	}

	/**
	 * The adapter's state, relayed locally (once it is back on, the active watch is tried again),
	 * and the bond of the watch being connected.
	 */
	private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
			{
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// The system intent is relayed locally as a copy; GattUpdateReceiver's filter
				// includes this action.
				sendBroadcast(new Intent(intent));
				Intent stateChange = new Intent("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE");
				stateChange.putExtra("com.connectedevice.extra.BLUETOOTH_STATE", state);
				sendBroadcast(stateChange);
				// With the adapter off, the link is closed and handled as a drop; once the adapter
				// is on again, the active watch is tried.
				if (state == BluetoothAdapter.STATE_OFF && mBluetoothGatt != null)
					handleDisconnected();
				else if (state == BluetoothAdapter.STATE_ON)
					retryActivePeripheral();
				return;
			}
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only a completed bond of the watch at mDeviceAddress counts; it stops BondingTimer
			// and stores BONDED.
			if (device != null && device.getAddress().equals(mDeviceAddress)
					&& intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED)
			{
				if (mBondingTimer != null)
					mBondingTimer.stopTimer();
				PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
				Peripheral p = pAccess.getPeripheral(mDeviceAddress);
				if (p != null && p.getBondState() != BondState.BONDED)
				{
					p.setBondState(BondState.BONDED);
					pAccess.updatePeripheral(p);
				}
			}
		}
	};
}
