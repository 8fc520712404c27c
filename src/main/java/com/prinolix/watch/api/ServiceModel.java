/*
 * Holds the Bluetooth service, registration manager and user-activity manager, and passes device
 * events on to app listeners on the Android main thread. Each public event method wraps its
 * delivery in a Runnable and hands it to execute, which runs it at once if the caller is already
 * on the main looper and otherwise posts it there. Events go to one shared ICDServiceCallbacks
 * object and, for some events, also to lists of typed listeners set through the setters. A null
 * callback or a null list is skipped. The error events also save the error state in
 * CDServicePreferences before the listeners hear about it.
 */
package com.prinolix.watch.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prinolix.watch.api.CDEnums.CDBluetoothState;
import com.prinolix.watch.api.CDEnums.CDCommand;
import com.prinolix.watch.api.CDEnums.CDConnectionState;
import com.prinolix.watch.api.CDEnums.CDConnectionTrouble;
import com.prinolix.watch.api.CDEnums.CDEncryptionLevel;
import com.prinolix.watch.api.CDEnums.CDError;
import com.prinolix.watch.api.CDEnums.CDError_v2;
import com.prinolix.watch.api.CDEnums.CDOADState;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OADCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnAcknowledgeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnActivityDataChangedListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBluetoothResponseListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnConnectionStateChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnErrorChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnOORAlertChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v4.OnNotificationRingerStatusChanged;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityManager;

import java.util.ArrayList;

public class ServiceModel {

	private BluetoothService mBluetoothService = null;
	private RegManager mRegManager = null;
	private UserActivityManager mUserActivityManager = null;
	/**
	 * Static, so it is shared by every ServiceModel instance. Calling setCallBack on any instance
	 * replaces the callback that all instances deliver to.
	 */
	private static ICDServiceCallbacks mServiceCallbacks;
	/**
	 * The listener lists keep the reference the caller passed, so later changes the caller makes
	 * to the list are seen by the next delivery. Each list stays null until its setter is called,
	 * and the event methods then skip it.
	 */
	private ArrayList<OnAcknowledgeListener> mOnAcknowledgeListeners = null;
	/**
	 * Static like mServiceCallbacks, so giveBleUnresponsiveError on any instance walks the list
	 * set last through any instance.
	 */
	private static ArrayList<OnBluetoothResponseListener> mOnBluetoothResponseListener;
	private ArrayList<OnConnectionStateChangeListener> mOnConnectionStateChangeListeners = null;
	private ArrayList<OnActivityDataChangedListener> mOnActivityDataChangedListeners = null;
	private ArrayList<OnErrorChangeListener> mOnErrorChangeListeners = null;
	private ArrayList<OADCallbacks> mOADCallbacks = null;
	private ArrayList<OnOORAlertChangeListener> mOnOORAlertChangeListeners = null;
	private ArrayList<OnNotificationRingerStatusChanged> mOnNotificationRingerStatusChangeListener = null;
	/**
	 * Used only to get CDServicePreferences when errors are triggered or canceled.
	 */
	private Context mContext;

	public ServiceModel(Context context) {
		mContext = context;
	}

	public void setBluetoothService(BluetoothService bluetoothService) {
		mBluetoothService = bluetoothService;
	}

	public BluetoothService getBluetoothService() {
		return mBluetoothService;
	}

	public void setRegManager(RegManager regManager) {
		mRegManager = regManager;
	}

	public RegManager getRegManager() {
		return mRegManager;
	}

	public void setUserActivityManager(UserActivityManager userActivityManager) {
		mUserActivityManager = userActivityManager;
	}

	public UserActivityManager getUserActivityManager() {
		return mUserActivityManager;
	}

	/**
	 * Writes the static field, so this affects every instance, not just this one.
	 */
	public void setCallBack(ICDServiceCallbacks callbacks) {
		mServiceCallbacks = callbacks;
	}
	
	public void setOnBluetoothResponseListener(ArrayList<OnBluetoothResponseListener> callback){
		mOnBluetoothResponseListener = callback;
	}
	
	public void setOnAcknowledgeListeners(ArrayList<OnAcknowledgeListener> onAcknowledgeListeners) {
		mOnAcknowledgeListeners = onAcknowledgeListeners;
	}

	public void setOnConnectionStateChangeListeners(ArrayList<OnConnectionStateChangeListener> onConnectionStateChangeListeners) {
		mOnConnectionStateChangeListeners = onConnectionStateChangeListeners;
	}

	public void setOnActivityDataChangedListeners(ArrayList<OnActivityDataChangedListener> onActivityDataChangedListeners) {
		mOnActivityDataChangedListeners = onActivityDataChangedListeners;
	}

	public void setOnErrorChangeListeners(ArrayList<OnErrorChangeListener> onErrorChanageListeners) {
		mOnErrorChangeListeners = onErrorChanageListeners;
	}
	
	public void setOADCallbacks(ArrayList<OADCallbacks> callbacks) {
		mOADCallbacks = callbacks;
	}
	
	public void setOnOORAlertChangeListener(ArrayList<OnOORAlertChangeListener> onOORAlertChangeListeners){
		mOnOORAlertChangeListeners = onOORAlertChangeListeners;
	}
	
	public void setmOnNotificationRingerStatusChangeListener(ArrayList<OnNotificationRingerStatusChanged> mOnNotificationRingerStatusChangeListener) {
		this.mOnNotificationRingerStatusChangeListener = mOnNotificationRingerStatusChangeListener;
	}

	/**
	 * Delivered only to the single ICDServiceCallbacks. No listener list receives this event.
	 */
	public void onHandleError(final CDError error) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The null check runs inside run(), at delivery time. A callback set or cleared
				// after the event was posted but before it ran decides whether it is called.
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onHandleError(error);
				}
			}
		};

		execute(runnable);
	}

	/**
	 * Reaches only mServiceCallbacks. updateAck sends the same acknowledgement to
	 * mOnAcknowledgeListeners as well.
	 */
	public void onAcknowledge() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onAcknowledge();
				}
			}
		};

		execute(runnable);
	}

	public void onCommand(final CDCommand command) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onCommand(command);
				}
			}
		};

		execute(runnable);
	}

	/**
	 * Notifies only the single callback. updateConnectionState also walks
	 * mOnConnectionStateChangeListeners.
	 */
	public void onConnectionStateChange(final CDPeripheral peripheral,
			final CDConnectionState connectionState) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onConnectionStateChange(peripheral,
							connectionState);
				}
			}
		};

		execute(runnable);
	}

	public void onForgetPeripheral(final CDPeripheral peripheral) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onForgetPeripheral(peripheral);
				}
			}
		};

		execute(runnable);
	}

	public void onDiscoveredPeripheral(final CDPeripheral peripheral) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onDiscoveredPeripheral(peripheral);
				}
			}
		};

		execute(runnable);
	}

	public void onCDServiceConnected() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onCDServiceConnected();
				}
			}
		};

		execute(runnable);
	}

	public void onCDServiceDisconnected() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onCDServiceDisconnected();
				}
			}
		};

		execute(runnable);
	}

	public void onEncryptionLevelChanged(final CDEncryptionLevel encryptionLevel) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onEncryptionLevelChanged(encryptionLevel);
				}
			}
		};

		execute(runnable);
	}

	public void onBluetoothStateChanged(final CDBluetoothState bluetoothState) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onBluetoothStateChanged(bluetoothState);
				}
			}
		};

		execute(runnable);
	}

	public void onUserRegistered(final boolean userRegistered) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onUserRegistered(userRegistered);
				}
			}
		};

		execute(runnable);
	}
	
	/**
	 * The single callback is notified first, then each out-of-range listener in list order, all
	 * within one main-thread run.
	 */
	public void onOutOfRangeAlert(final CDPeripheral peripheral) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onOutOfRangeAlert(peripheral);
				}

				if (mOnOORAlertChangeListeners != null) {
					for (OnOORAlertChangeListener l : mOnOORAlertChangeListeners) {
						l.onOORAlert(peripheral);
					}
				}
			}
		};

		execute(runnable);
	}
	
	/**
	 * Mirrors onOutOfRangeAlert but calls the cancel methods, in the same order.
	 */
	public void onOutOfRangeAlertCancel(final CDPeripheral peripheral) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onOutOfRangeAlertCancel(peripheral);
				}

				if (mOnOORAlertChangeListeners != null) {
					for (OnOORAlertChangeListener l : mOnOORAlertChangeListeners) {
						l.onOORAlertCancel(peripheral);
					}
				}
			}
		};

		execute(runnable);
	}
	
	public void updateAck() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onAcknowledge();
				}

				if (mOnAcknowledgeListeners != null) {
					for (OnAcknowledgeListener l : mOnAcknowledgeListeners) {
						l.onAcknowledge();
					}
				}
			}
		};

		execute(runnable);

	}
	
	/**
	 * The trouble state is passed unchanged to both the single callback and every listener in the
	 * static list.
	 */
	public void giveBleUnresponsiveError(final CDConnectionTrouble troubleState) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onBluetoothUnresponsive(troubleState);
				}

				if (mOnBluetoothResponseListener != null) {
					for (OnBluetoothResponseListener l : mOnBluetoothResponseListener) {
						l.onBluetoothUnresponsive(troubleState);
					}
				}
			}
		};

		execute(runnable);

	}

	/**
	 * Used for connection changes that must reach both the single callback and the listener list.
	 * For example, a call from a Bluetooth worker thread is posted, and both targets see the same
	 * peripheral and state values later on the main thread.
	 */
	public void updateConnectionState(final CDPeripheral peripheral, final CDEnums.CDConnectionState connectionState) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mServiceCallbacks != null) {
					mServiceCallbacks.onConnectionStateChange(peripheral,
							connectionState);
				}

				if (mOnConnectionStateChangeListeners != null) {
					for (OnConnectionStateChangeListener l : mOnConnectionStateChangeListeners) {
						l.onConnectionStateChanged(peripheral, connectionState);
					}
				}
			}
		};

		execute(runnable);

	}

	/**
	 * Activity data goes only to the listener list. ICDServiceCallbacks is not called here.
	 */
	public void onActivityDataChanged(final CDUserActivityData activityData) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				if (mOnActivityDataChangedListeners != null)
					for (OnActivityDataChangedListener l : mOnActivityDataChangedListeners) {
						l.onActivityDataChanged(activityData);
					}
			}
		};

		execute(runnable);

	}

	public void onErrorTriggered(final CDErrorObject error) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The error is saved with true before the listeners run. A listener that reads
				// CDServicePreferences during onErrorTriggered therefore already sees the error as
				// active.
				CDServicePreferences.getInstance(mContext).putError(error, true);
				if (mOnErrorChangeListeners != null) {
					for (OnErrorChangeListener l : mOnErrorChangeListeners) {
						l.onErrorTriggered(error);
					}
				}
			}
		};

		execute(runnable);
	}
	
	/**
	 * Wraps the code in a CDErrorObject with a null second argument and follows the same
	 * save-then-notify path as the object overload.
	 */
	public void onErrorTriggered(final CDError_v2 error) {
		onErrorTriggered(new CDErrorObject(error,null));
	}

	public void onErrorCanceled(final CDErrorObject error) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Saved with false before notifying, the counterpart of the true written in
				// onErrorTriggered.
				CDServicePreferences.getInstance(mContext).putError(error, false);
				if (mOnErrorChangeListeners != null) {
					for (OnErrorChangeListener l : mOnErrorChangeListeners) {
						l.onErrorCanceled(error);
					}
				}
			}
		};
	
		execute(runnable);
	}
	
	/**
	 * Same wrapping as the triggered overload, so a code triggered and then canceled through these
	 * overloads is saved through equivalent objects.
	 */
	public void onErrorCanceled(final CDError_v2 error) {
		onErrorCanceled(new CDErrorObject(error,null));
	}


	/**
	 * OAD progress reaches only mOADCallbacks, through their _v2 methods.
	 */
	public void onOADStateUpdate(final CDOADState state) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mOADCallbacks != null) {
					for (OADCallbacks c : mOADCallbacks) {
						c.onOADStateUpdate_v2(state);
					}
				}
			}
		};
		execute(runnable);

	}

	/**
	 * The percentage is forwarded as given, with no range check or clamping here.
	 */
	public void onOADPercentageUpdate(final int percentage) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mOADCallbacks != null) {
					for (OADCallbacks c : mOADCallbacks) {
						c.onOADPercentageUpdate_v2(percentage);
					}
				}
			}
		};
		execute(runnable);

	}
	/**
	 * The ringer state is sent only to the notification ringer listeners.
	 */
	public void onRingerStateChanged(final boolean state) {
		
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mOnNotificationRingerStatusChangeListener != null) {
					for (OnNotificationRingerStatusChanged c : mOnNotificationRingerStatusChangeListener) {
						c.onNotificationRingerStatusChanged(state);
					}
				}
			}
		};
		execute(runnable);

	}


	/**
	 * Every event method ends here, so all listener code runs on the main thread. On the main
	 * thread the Runnable finishes before the event method returns. From another thread the method
	 * returns at once and delivery happens later.
	 */
	private void execute(Runnable run) {
		// On a worker thread with no looper, myLooper() returns null. That never equals the main
		// looper, so the Runnable is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run.run();
		} else {
			// A new Handler on the main looper is made for each call. Runnables posted from one
			// thread still go into the main message queue in order, so their events arrive in the
			// order they were raised.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(run);
		}
	}
}
