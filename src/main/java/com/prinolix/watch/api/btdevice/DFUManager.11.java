package com.prinolix.watch.api.btdevice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DFUManager {
	private static String TAG = DFUManager.class.getSimpleName();
	
	private Context mContext;
	private InputStream inputStream = null;
	private String mPnpId = null;
	private String mXMLFirmware = null;
	private boolean mOADServiceRequestInProgress = false;
	private BluetoothService mBluetoothService;
	private OADTrack mOadTrack;
	
	public enum WatchHWVersion
	{
		HW_NONE,
		HW_V1,
		HW_V2, 
		HW_V3
	}
	
	/// Is the watch in OAD_MODE or NORMAL_MODE?
	private enum WatchMode 						{OAD_MODE, 				NORMAL_MODE};
	
	private class DownloadXMLTask extends AsyncTask<String, Void, String> {
	   
		// Result codes passed from doInBackground to onPostExecute
		private final String ASYNC_TASK_DONE = "1";
		private final String ASYNC_TASK_FAIL = "2";
		private final String ASYNC_TASK_DATA_NOT_FOUND = "3";
		
		@Override
		protected String doInBackground(String... params) {
			
			Log.d(TAG, "DownloadXMLTask doInBackground");
			
			String result;
			try {
				Log.d(TAG, "Download XML file: " + params[0]);

				URL url = new URL(params[0]);
				URLConnection ucon = url.openConnection();
				ucon.connect();

				// The stream is held in a field so the finally block can close it and reset it to
				// null on every path, including the early returns.
				inputStream = ucon.getInputStream();

				if(!mBluetoothService.isNordicDeviceConnected()){
					parseXML(inputStream);
				} else {
					if(inputStream == null){
						return ASYNC_TASK_FAIL;
					}
					if(!parseNordicXML(inputStream)){
						return ASYNC_TASK_DATA_NOT_FOUND;
					}
				}

				return ASYNC_TASK_DONE;

			} catch (FileNotFoundException fnfe) {
				Log.w(TAG, "XML file not found");
				result = ASYNC_TASK_FAIL;
			} catch (Exception e) {
				e.printStackTrace();
				result = ASYNC_TASK_FAIL;
			} finally {
				Log.d(TAG, "DownloadXMLTask finally");
				try {
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "DownloadXMLTask onPostExecute");

			// Both timers are stopped before any branching, so every result, including failure,
			// ends them.
			stopInternetConnTimer();
			stopDFUInternetTimer();
			if(mBluetoothService.isNordicDeviceConnected()){
				if(ASYNC_TASK_FAIL.equals(result)){
					handleNordicServerAccessError();
				} else if (ASYNC_TASK_DATA_NOT_FOUND.equals(result)){
					Log.d(TAG, "Data not found, do nothing");
				} else {
					if(mOADServiceRequestInProgress){
						validateAndDownloadNordicZip(DeviceInfo.getInstance());
					}
				}
				// Nordic devices return here and never reach the OADTrack handling below.
				return;
			}

			OADTrack oadTrack = OADTrack.getInstance();
			
			// On failure or when no firmware version was parsed, an earlier complete download is
			// still used if the stored PnP ID matches.
			if (ASYNC_TASK_FAIL.equals(result) || mXMLFirmware == null) {
				boolean task = ASYNC_TASK_FAIL.equals(result);
				boolean nofirmware = mXMLFirmware == null;
				Log.d(TAG, "ASYNC_TASK_FAIL? " + task + " mXMLFirmware == null? " + nofirmware);

				if(checkPnpID(oadTrack) && oadTrack.getDownloadStatus()){
					updateFromDownloadStatus();
				} else
				{
					oadTrack.setDownloadStatus(false);
					handleServerAccessError();
				}
				return;
			} else {

				Log.d(TAG, "mOADServiceRequestInProgress is " + mOADServiceRequestInProgress);
				if (mOADServiceRequestInProgress) {
					DeviceInfo st = DeviceInfo.getInstance();

					if(st.getHardwareRevisionMajor() == 1){
						Log.d(TAG, "HW V1. If FW is older than 01_02_0010 we can not do OAD");
						// Minor below 2 and subminor below 10 are tested separately, and either
						// one stops the update.
						if(st.getSoftwareRevisionMinor() < 2 || st.getSoftwareRevisionSubminor() < 10){
							Log.d(TAG, "software revision is " + st.getSoftwareRevisionMinor() + " return");
							return;
						}
					}

					// parse the firmware version
					int newFirmware = Integer.parseInt(mXMLFirmware.substring(6));
					// The new firmware number is the integer after the first six characters of
					// mXMLFirmware, so "ABCDEF15" gives 15. A changed PnP ID or firmware clears
					// the download status and deletes the cached files, forcing a fresh download.
					if(!checkPnpID(oadTrack) || oadTrack.getFirmware() != newFirmware ){
						Log.d(TAG, "pnp OR firmware doesn't match");
						oadTrack.setPnpId(mPnpId);
						oadTrack.setFirmware(newFirmware);
						oadTrack.setDownloadStatus(false);

						if(mBluetoothService.isNordicDeviceConnected()){
							deleteNordicExtractedFiles();						
						} else {
							mContext.deleteFile("oad_temp_bin_file");
						}
					}

					// This is reached with status true only when the stored track already matched.
					if(oadTrack.getFirmware() == newFirmware && oadTrack.getDownloadStatus()){
						Log.d(TAG, "firmware same, already downloaded");
						if(newFirmware > st.getSoftwareRevisionSubminor()){
							updateFromDownloadStatus();
						}
						return;
					}

					checkDownloadbin(newFirmware);
				}

			}

		}

	}
}
