/*
 * Turns Bluetooth service broadcasts into ServiceModel calls: alert acknowledgements, connection
 * state changes, watch commands, encryption level changes and adapter on/off changes. Each
 * connection state change for a stored peripheral is wrapped in a CDPeripheral and reported. On
 * disconnect of a peripheral that is not NOT_BONDED, the LINK_LOSS_TIMEOUT preference decides the
 * out-of-range alert: -1 means no alert, 0 raises it at once, and a positive number of seconds
 * starts a timer. When the timer expires it sends ACTION_LINK_LOSS_TIMEOUT through
 * LocalBroadcastManager, and onReceive raises the alert for the stored peripheral only if this
 * receiver is registered there for that action.
 */
package com.prinolix.watch.api.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums.CDBluetoothState;
import com.prinolix.watch.api.CDEnums.CDCommand;
import com.prinolix.watch.api.CDEnums.CDConnectionState;
import com.prinolix.watch.api.CDEnums.CDEncryptionLevel;
import com.prinolix.watch.api.CDEnums.CDImmediateAlertLevel;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.CDServicePreferences.PrefKey;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.Peripheral.BondState;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.registration.RegHelper;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.registration.WatchSamplesBuilder;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GattUpdateReceiver extends BroadcastReceiver {
	// Logging
	private static final String TAG = GattUpdateReceiver.class.getSimpleName();
	// Actions
	public static final String ACTION_LINK_LOSS_TIMEOUT = "com.prinolix.watch.GattUpdateReceiver.LINK_LOSS_TIMEOUT";
	
	private ServiceModel mServiceModel = null;

	// timer started after a link loss is detected
	private LinkLossTimer mLinkLossTimer = null;
	/**
	 * Written only when a timer is started, and read when ACTION_LINK_LOSS_TIMEOUT arrives, so it
	 * holds the peripheral from the latest timed disconnect; nothing clears it.
	 */
	private CDPeripheral mLinkLossPeripheral = null;	// device that caused the link loss alert
	/**
	 * Set by the timeout broadcast or a zero-timeout disconnect; cleared by cancelOORAlert or by a
	 * reconnect while link loss is enabled.
	 */
	private boolean mIsOORAlertActive = false;	// indicates if the link loss alert is active

	/**
	 * Reset to NO_ALERT on acknowledgement and on every disconnect; otherwise changed only through
	 * setImmediateAlertLevel.
	 */
	private CDImmediateAlertLevel mImmediateAlertLevel = CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT;

	public GattUpdateReceiver(ServiceModel serviceModel) {
		mServiceModel = serviceModel;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		CDCommand command = null;
		Log.d(TAG, String.format("mGattUpdateReceiver received action %s", action));

		if ("com.connectedevice.action.ALERT_ACKNOWLEDGED".equals(action)) {
			mImmediateAlertLevel = CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT;
			// update ack flag
			mServiceModel.updateAck();
		} else if ("com.connectedevice.action.STATE_CHANGE".equals(action)) {
	    	Log.d(TAG, "bluetooth service state changed");
			// A missing state extra counts as disconnected, so it takes the disconnect path,
			// including link-loss alerts.
			final int state = intent.getIntExtra("com.connectedevice.extra.STATE", BluetoothProfile.STATE_DISCONNECTED);
			// The address selects the stored Peripheral; if none is stored, handleState only logs
			// an error.
			final String deviceAddress = intent.getStringExtra("extra_device_address");
			handleState(context, state, deviceAddress);
		} else if ("com.connectedevice.action.DID_RECEIVE_COMMAND".equals(action)) {
			// The -1 default falls to the default branch, so only a logged error results.
			final int data = intent.getIntExtra("com.connectedevice.extra.DATA", -1);
			// Only values 1 to 5 map to commands; for example, data 3 gives COMMAND_3 and the
			// sample command string "command3".
			switch(data) {
				case 1: command = CDCommand.COMMAND_1; break;
				case 2: command = CDCommand.COMMAND_2; break;
				case 3: command = CDCommand.COMMAND_3; break;
				case 4: command = CDCommand.COMMAND_4; break;
				case 5: command = CDCommand.COMMAND_5; break;
				default:
					Log.e(TAG, String.format("Unsupported COMMAND received: %d", data));
			}
			// The service model always hears the command, but the watch sample is sent only when
			// both the Bluetooth service and the registration manager exist.
			if(command != null) {
				// inform the service model
				mServiceModel.onCommand(command);
				// send the watch sample to the registration manager
				BluetoothService bluetoothService = mServiceModel.getBluetoothService();
				RegManager regManager = mServiceModel.getRegManager();
				if(bluetoothService != null && regManager != null) {
					// The user-device key is the md5 of the stored username, a hyphen and the
					// connected device address.
					String userDevice = RegHelper.md5(CDServicePreferences.getInstance(context)
														.getString(PrefKey.USERNAME)+"-"
														+bluetoothService.getConnectedDeviceAddress());
					WatchSamplesBuilder watchSamples = new WatchSamplesBuilder(context, bluetoothService.getConnectedDeviceAddress());
	
					// Locale.ENGLISH keeps the digits ASCII whatever the default locale is.
					watchSamples.setCommand(String.format(Locale.ENGLISH, "command%d", data));
					regManager.sendWatchSamples(watchSamples, userDevice);
				}
			}
		} else if("com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED".equals(action)) {
			// The -1 default matches neither branch, and any level other than 0 or 6 is ignored.
			final byte encryptionLevel = intent.getByteExtra("com.connectedevice.extra.ENCRYPTION_LEVEL", (byte)-1);
			if(encryptionLevel == 0) {
				mServiceModel.onEncryptionLevelChanged(CDEncryptionLevel.NONE);
			} else if(encryptionLevel == 6) {
				// inform the service model
				mServiceModel.onEncryptionLevelChanged(CDEncryptionLevel.PAIR_BOND);
			}
		} else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// Only STATE_ON and STATE_OFF are reported; the turning-on and turning-off states are
			// ignored.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			if(state == BluetoothAdapter.STATE_ON) {
				mServiceModel.onBluetoothStateChanged(CDBluetoothState.ENABLED);
			} else if(state == BluetoothAdapter.STATE_OFF) {
				mServiceModel.onBluetoothStateChanged(CDBluetoothState.DISABLED);
			}
		} else if(ACTION_LINK_LOSS_TIMEOUT.equals(action)) {
			// start alert
			mIsOORAlertActive = true;
			// Passes the peripheral stored by the last timed disconnect, which is null if no timer
			// was ever started.
			mServiceModel.onOutOfRangeAlert(mLinkLossPeripheral);
		}
	}

	public boolean isOORAlertActive() {
		return mIsOORAlertActive;
	}

	/**
	 * Reset mIsOORAlertActive and inform the service model that the OOR alert is cancelled.
	 */
	public void cancelOORAlert() {
		mIsOORAlertActive = false;
		// Passes null instead of a peripheral. Only the flag and the model change here; a pending
		// link-loss timer keeps running.
		mServiceModel.onOutOfRangeAlertCancel(null);
	}
	
	public void setImmediateAlertLevel(CDImmediateAlertLevel immediateAlertLevel) {
		this.mImmediateAlertLevel = immediateAlertLevel;
	}
	
	public CDImmediateAlertLevel getImmediateAlertLevel() {
		return this.mImmediateAlertLevel;
	}
	
	/**
	 * Builds a CDPeripheral from the stored Peripheral and reports the connection state. On
	 * disconnect it starts or schedules the out-of-range alert, and on connect it cancels it.
	 */
	private void handleState(Context context, int state, String deviceAddress) {
		PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
		Peripheral p = pAccess.getPeripheral(deviceAddress);
		if(p == null) {
			// should not happen
			Log.e(TAG, String.format("Device %s not found while received state %d", deviceAddress, state));
		} else {
			switch(state) {
				case BluetoothProfile.STATE_CONNECTED:
					Log.d(TAG, "Services are configured...");
					// The bonded flag is true only for BONDED, the associated flag only for
					// ASSOCIATED, and the fourth argument is true only in this connected case.
					CDPeripheral cdp = new CDPeripheral(p.getName(), 
														p.getAddress(), 
														p.getBondState() == BondState.BONDED,
														true, 
														p.getBondState() == BondState.ASSOCIATED);
					mServiceModel.updateConnectionState(cdp, CDConnectionState.CONNECTED);
					// cancel OOR alert if it was active
					if(p.getBondState() != BondState.NOT_BONDED &&
						CDServicePreferences.getInstance(context).getInt(PrefKey.LINK_LOSS_TIMEOUT) != -1) {
						mIsOORAlertActive = false;
						mServiceModel.onOutOfRangeAlertCancel(cdp);
					}					
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					mImmediateAlertLevel = CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT;
					cdp = new CDPeripheral(p.getName(), 
											p.getAddress(), 
											p.getBondState() == BondState.BONDED,
											false, 
											p.getBondState() == BondState.ASSOCIATED);					
					mServiceModel.updateConnectionState(cdp, CDConnectionState.DISCONNECTED);
					// start Immediate Alert if LLS is active
					if(p.getBondState() != BondState.NOT_BONDED) {
						int linkLossTimeout = CDServicePreferences.getInstance(context).getInt(PrefKey.LINK_LOSS_TIMEOUT);
						if(linkLossTimeout != -1) {
							// start immediate alert if no timer was configured - otherwise start timer
							if(linkLossTimeout == 0) {
								mIsOORAlertActive = true;
								mServiceModel.onOutOfRangeAlert(cdp);
							} else {
								// start timer - immediate alert is started after timeout
								mLinkLossPeripheral = cdp;
								startLinkLossTimer(context, linkLossTimeout);
							}
						}
					}					
					break;
				case BluetoothProfile.STATE_CONNECTING:
					Log.d(TAG, "Services are discovered...");
					cdp = new CDPeripheral(p.getName(), 
											p.getAddress(), 
											p.getBondState() == BondState.BONDED,
											false, 
											p.getBondState() == BondState.ASSOCIATED);
					// stop the old timer if running to prevent alerts while initializing
					if(mLinkLossPeripheral != null && mLinkLossPeripheral.equals(cdp)) {
			    		stopLinkLossTimer();
					}
					mServiceModel.updateConnectionState(cdp, CDConnectionState.CONNECTING);					
					break;
				// Any other state, such as disconnecting, is ignored.
				default:
					break;
			}
		}
	}

	/**
	 * Starts the LinkLossTimer.
	 * 
	 * @param context to be used to start the LinkLossTimer
	 * @param timeout the timeout in seconds the timer should take
	 */
	private void startLinkLossTimer(Context context, int timeout) {
		// Stopping first keeps at most one timer pending, so a newer disconnect replaces an
		// earlier countdown.
		stopLinkLossTimer();
		// Converts seconds to milliseconds, e.g. 5 becomes 5000.
		mLinkLossTimer = new LinkLossTimer(context, timeout * 1000);
	}
	
	/**
	 * Stops the LinkLossTimer if it is running.
	 */
	private void stopLinkLossTimer() {
		if(mLinkLossTimer != null) {
			// stopTimer nulls the inner mTimer, which the pending task checks before broadcasting.
			mLinkLossTimer.stopTimer();
			mLinkLossTimer = null;
		}
	}
	
	/**
	 * Wraps one java.util.Timer that runs a single LinkLossTimeout task on the timer's own
	 * background thread.
	 */
	class LinkLossTimer {
		/**
		 * Volatile because the task reads it on the timer thread while stopTimer writes it on the
		 * caller's thread.
		 */
		private volatile Timer mTimer;
		/**
		 * Kept only to reach LocalBroadcastManager when the timeout fires.
		 */
		private Context mContext;

		public LinkLossTimer(Context context, int timeout) {
			mContext = context;
			startNewTimer(timeout);
		}

		public void stopTimer() {
			if(mTimer != null) {
				mTimer.cancel();
				// purge drops the cancelled task from the timer's queue.
				mTimer.purge();
				mTimer = null;
			}
		}

		private void startNewTimer(int timeout) {
			// Each new Timer starts its own thread, which cancel ends.
			mTimer = new Timer();

			/* timeout in ms */
			mTimer.schedule(new LinkLossTimeout(), timeout);
		}

		class LinkLossTimeout extends TimerTask {
			@Override
			public void run() {
				Log.d(TAG, "Link Loss timeout");
				// A local copy makes the null check and the cancel use the same reference, even if
				// stopTimer nulls the field at the same time.
				final Timer timer = mTimer;
				if(timer == null) {
					// stopTimer ran meanwhile (reconnected, or a newer link loss): no alert.
					return;
				}
				// The task is one-shot, so cancelling here ends the timer thread after this run.
				timer.cancel();
				final Intent intent = new Intent(ACTION_LINK_LOSS_TIMEOUT);
				// LocalBroadcastManager delivers this on the main thread to receivers registered
				// with it for the action.
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		}
	}
}
