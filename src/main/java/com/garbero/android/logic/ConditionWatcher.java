/*
 * Keeps at most one broadcast receiver per filter on the client's context. hook adds one and
 * unhookAll unregisters and forgets all of them, both under the object's lock so the map stays
 * consistent.
 */
package com.garbero.android.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.garbero.android.common.ConditionFilters;
import com.garbero.android.device.conditions.Condition;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the device's condition broadcasts of each hooked filter to the client; a network that
 * comes back also makes the client send what it stored.
 */
public class ConditionWatcher {

	private final Client client;
	private final Map<ConditionFilters.Filter, BroadcastReceiver> receivers = new HashMap<ConditionFilters.Filter, BroadcastReceiver>();

	public ConditionWatcher(Client client) {
		this.client = client;
	}

	public synchronized void hook(final ConditionFilters.Filter filter) {
		String[] actions = Condition.actions(filter);
		// A filter that is already hooked, or one with no actions such as Custom, registers
		// nothing, so repeated hook calls are harmless.
		if (receivers.containsKey(filter) || actions.length == 0) {
			return;
		}
		IntentFilter intentFilter = new IntentFilter();
		for (String action : actions) {
			intentFilter.addAction(action);
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				client.reportConditionChange(Condition.fromIntent(filter, intent), filter);
				// A network broadcast without the no-connectivity flag counts as a connection; the
				// flag defaults to false, so a missing extra also triggers sending.
				if (filter == ConditionFilters.Filter.Network
						&& !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					client.onNetworkConnection();
				}
			}
		};
		client.getContext().registerReceiver(receiver, intentFilter);
		// Recorded only after registration returns, so unhookAll unregisters only receivers that
		// were registered.
		receivers.put(filter, receiver);
	}

	public synchronized void unhookAll() {
		for (BroadcastReceiver receiver : receivers.values()) {
			com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), receiver);
		}
		receivers.clear();
	}
}
