/*
 * Runs GATT reads and writes strictly one at a time. add queues an action and posts mRunNext to
 * the main looper; mRunNext starts the head action only when none is current and a connection is
 * set. The action ends when onFinished (fed from broadcasts) or mTimeout after five seconds calls
 * finish. finish clears the current action, cancels the timeout, sends the action's success
 * broadcast if it has one, and posts mRunNext again. All shared state is guarded by the queue's
 * own monitor.
 */
package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.LinkedList;

/**
 * Runs GATT actions one at a time on the main thread. An action is finished by the NOTIFY_QUEUE
 * broadcast that BTGattCallback sends for it; a write on the data channel only by the watch's
 * confirm or error. An action that gets no answer is dropped after a timeout.
 */
public class BluetoothQueue
{
	private static final String TAG = BluetoothQueue.class.getSimpleName();
	private static final int ACTION_TIMEOUT = 5 * 1000;

	public enum BleFinishedType
	{
		GATT_READ_FINISHED,
		GATT_WRITE_FINISHED,
		CDP_CONFIRM,
		CDP_ERROR
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<BleAction> mActions = new LinkedList<BleAction>();
	private BluetoothGatt mGatt;
	private BleAction mCurrent;

	public BluetoothQueue(Context context)
	{
		mContext = context;
	}

	/**
	 * Sets the connection the actions run on; null drops all actions.
	 */
	public synchronized void setGatt(BluetoothGatt gatt)
	{
		mGatt = gatt;
		if (gatt == null)
		{
			// Removing the pending timeout keeps it from failing an action started on a later
			// connection.
			mActions.clear();
			mCurrent = null;
			mHandler.removeCallbacks(mTimeout);
		}
	}

	public synchronized void add(BleAction action)
	{
		mActions.add(action);
		mHandler.post(mRunNext);
	}

	/**
	 * Called with the extras of NOTIFY_QUEUE.
	 */
	public synchronized void onFinished(BleFinishedType type, boolean status)
	{
		if (mCurrent == null)
		{
			return;
		}
		// Data-channel writes ignore plain GATT finish events and wait for the watch's confirm or
		// error, while other actions ignore those two, so a stray event cannot end the wrong
		// action.
		boolean dataChannel = BTServiceAttributes.CDP_DATA_CHANNEL_CHARACTERISTIC_UUID.equals(mCurrent.getCharacteristic().getUuid());
		switch (type)
		{
			case CDP_CONFIRM:
			case CDP_ERROR:
				if (!dataChannel)
					return;
				// The status flag is ignored here: a confirm counts as success and an error as
				// failure.
				finish(type == BleFinishedType.CDP_CONFIRM);
				break;
			default:
				if (dataChannel)
					return;
				finish(status);
				break;
		}
	}

	private void finish(boolean success)
	{
		mHandler.removeCallbacks(mTimeout);
		BleAction action = mCurrent;
		mCurrent = null;
		Log.d(TAG, String.format("%s finished, success: %b", action.getUuid(), success));
		if (success && action.getSuccessBroadcast() != null)
		{
			Intent intent = new Intent(action.getSuccessBroadcast());
			intent.putExtra("com.connectedevice.extra.DATA", action.getValue());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		// Posting rather than calling lets the monitor be released first, and a start that fails
		// in mRunNext does not recurse.
		mHandler.post(mRunNext);
	}

	private final Runnable mRunNext = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (BluetoothQueue.this)
			{
				// A post from add while an action is running does nothing; the next finish posts
				// mRunNext again.
				if (mCurrent != null || mActions.isEmpty() || mGatt == null)
					return;
				mCurrent = mActions.removeFirst();
				BluetoothGattCharacteristic characteristic = mCurrent.getCharacteristic();
				boolean started;
				if (mCurrent.getGattActionCode() == BleAction.GattActionCode.GATT_READ)
				{
					started = mGatt.readCharacteristic(characteristic);
				}
				else
				{
					characteristic.setWriteType(mCurrent.getGattActionCode() == BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE
							? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					characteristic.setValue(mCurrent.getValue());
					started = mGatt.writeCharacteristic(characteristic);
				}
				// If the platform refuses to start the operation, the action fails at once instead
				// of waiting out the timeout.
				if (started)
					mHandler.postDelayed(mTimeout, ACTION_TIMEOUT);
				else
					finish(false);
			}
		}
	};

	private final Runnable mTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (BluetoothQueue.this)
			{
				// A null current action means finish already ran for it.
				if (mCurrent != null)
				{
					Log.w(TAG, "No answer: " + mCurrent);
					finish(false);
				}
			}
		}
	};
}
