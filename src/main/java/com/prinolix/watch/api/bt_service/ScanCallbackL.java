package com.prinolix.watch.api.bt_service;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * The scan callback of Lollipop and later; results take the same path as the old LeScanCallback.
 */
public class ScanCallbackL
{
	public final ScanCallback mNewLeScanCallback;

	public ScanCallbackL(final BluetoothService btService)
	{
		mNewLeScanCallback = new ScanCallback()
		{
			@Override
			public void onScanResult(int callbackType, ScanResult result)
			{
				btService.onDeviceFound(result.getDevice());
			}
		};
	}
}
