package com.prinolix.watch.api.bt_service;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

/**
 * The scan callback of Lollipop and later; results take the same path as the old LeScanCallback.
 */
public class ScanCallbackL
{
	private static final String TAG = ScanCallbackL.class.getSimpleName();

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

			@Override
			public void onBatchScanResults(List<ScanResult> results)
			{
				for (ScanResult result : results)
					btService.onDeviceFound(result.getDevice());
			}

			@Override
			public void onScanFailed(int errorCode)
			{
				Log.e(TAG, String.format("Scan failed, error: %d", errorCode));
			}
		};
	}
}
