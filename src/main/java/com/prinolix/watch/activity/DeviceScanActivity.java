/*
 * Binds the library through its base class; once bound and started, it registers a receiver for
 * scan results and starts a scan of SCAN_TIMEOUT_MS, and stopping the screen stops the scan and
 * removes the receiver. Each result becomes a row of the list, and a tap connects the matching
 * peripheral and closes the screen.
 */
package com.prinolix.watch.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prinolix.watch.R;
import com.prinolix.watch.api.CDPeripheral;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairing: scans for watches, lists each one that the scan reports and connects to the one tapped.
 */
public class DeviceScanActivity extends BaseActivityCDLibUsers implements AdapterView.OnItemClickListener {

    public static final String ACTION_SCAN_CALLBACK_EVENT = "com.prinolix.watch.activity.DeviceScanActivity.SCANT_CALLBACK_EVENT";
    private static final int SCAN_TIMEOUT_MS = 10000;

    /**
     * The shown instance, finished from outside when Bluetooth is switched off.
     */
    public static Activity activity = null;
    /**
     * Kept index-aligned with mAdapter: row i of the list shows mPeripherals.get(i), which
     * onItemClick relies on.
     */
    private final List<CDPeripheral> mPeripherals = new ArrayList<CDPeripheral>();
    private ArrayAdapter<String> mAdapter;

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CDPeripheral peripheral = new CDPeripheral(intent.getStringExtra("name"), intent.getStringExtra("address"),
                    intent.getBooleanExtra("bonded", false), intent.getBooleanExtra("connected", false),
                    intent.getBooleanExtra("associated", false));
            String label = peripheral.getName() + "\n" + peripheral.getAddress()
                    + (peripheral.isConnected() ? "\n" + getString(R.string.scan_connected) : "");
            // Deduplicates by address: if A, B, then A again arrive, the list stays A, B and A's
            // row is replaced at the same index, for example to add the connected line.
            for (int i = 0; i < mPeripherals.size(); i++) {
                if (mPeripherals.get(i).getAddress().equals(peripheral.getAddress())) {
                    mPeripherals.set(i, peripheral);
                    mAdapter.remove(mAdapter.getItem(i));
                    mAdapter.insert(label, i);
                    return;
                }
            }
            mPeripherals.add(peripheral);
            mAdapter.add(label);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_scan_activity);
        activity = this;
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setEmptyView(findViewById(R.id.device_list_empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have taken the static field; clearing it only when it still
        // holds this one keeps the newer one reachable.
        if (activity == this) {
            activity = null;
        }
    }

    @Override
    public void registerCallbacks() {
        IntentFilter filter = new IntentFilter(ACTION_SCAN_CALLBACK_EVENT);
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mScanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mScanReceiver, filter);
        }
        // Runs after onCreate has set up mAdapter, since the base class calls registerCallbacks
        // only once the screen has started.
        mCDLib.startScan(SCAN_TIMEOUT_MS);
    }

    @Override
    public void unregisterCallbacks() {
        mCDLib.stopScan();
        unregisterReceiver(mScanReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCDLib.connectPeripheral(mPeripherals.get(position));
        finish();
    }
}
