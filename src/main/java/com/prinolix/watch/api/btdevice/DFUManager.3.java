package com.prinolix.watch.api.btdevice;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.PeripheralAccess;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.manifest.FileInfo;

/**
 * Manages firmware upgrades (OAD and Nordic DFU) of a connected watch.
 */
public class DFUManager {



    private static String TAG = DFUManager.class.getSimpleName();

    /**
     * Static, so shared by all instances. resetDFUTrack clears it.
     */
    private static boolean dfuSecondTry = false;

    /**
     * Static and cleared by resetDFUTrack.
     */
    private static int noOfSoftwareForUpdate =0;


    private BluetoothService mBluetoothService;

    private ServiceModel mServiceModel = null;
    private Context mContext;



    private BufferedInputStream mBuf = null;

    private CDEnums.CDOADState mState;



    // Last OAD block number sent
    private int mLastSentBulkNum = -1;

    // Current percentage in OAD mode
    private static int mPercentage = 0;

    // Bytes sent so far in OAD mode
    private int mBytesSent = 0;

    // Indicates if OAD should be disabled
    private boolean mDisableOAD = false;

    private enum WatchMode{
        OAD_MODE,
        NORMAL_MODE
    }

    private WatchMode mWatchMode = WatchMode.NORMAL_MODE;


    private boolean mOADServiceRequestInProgress = false;

    /**
     * Whether the next disconnect of the watch is expected.
     */
    private boolean mDisconnectExpected = false;
    /**
     * Cleared by resetDFUTrack.
     */
    private int connectionStateChangeError=0;

    /**
     * Failure counts keyed by device address. A count above 1 triggers recovery in ackOADState.
     */
    private HashMap<String, Integer> deviceFailCount;

    /**
     * PNP ID of the firmware that is used to store and retrieve last OAD activity information
     * in the device specific shared preferences store.
     */
    private String mPnpId = null;

    private DFUTrack mDfuTrack;
    /**
     * Set by startDfu. At most one of these two flags is true after a call with type 16 or 4.
     */
    private boolean isEpromDFUInProgress = false;
    private boolean isApplicationDFUInProgress = false;
    private boolean isNordicConnectionHandlingInProgress = false;
    private DFUTrack.UpdateManager previousUpdatedSoftware = null;
    private DFUTrack.UpdateManager previousUpdatedBootloader = null;
    /**
     * Starts the Nordic DFU service with the .dat init file and .bin image named by fileInfo. Both
     * are resolved against external storage.
     */
    private void startDfu(DfuUpdateDetails dfuUpdateDetails, FileInfo fileInfo, int fileType) {
        Log.d(TAG, "startDfu(); fileType: " + fileType);
        // The watch is disconnected before the DFU service is started, and the OAD timer runs
        // during the transfer.
        mBluetoothService.disconnectForDFU();
        startOADTimer();
        final File datFile = new File(Environment.getExternalStorageDirectory(), fileInfo.getDatFileName());
        final String mInitFilePath = datFile.getPath();
        final Uri mInitFileUri = Uri.fromFile(datFile);

        final File binFile = new File(Environment.getExternalStorageDirectory(), fileInfo.getBinFileName());
        final String mFilePath = binFile.getPath();
        final Uri mFileUri = Uri.fromFile(binFile);

        // 16: EEPROM and application, 4: application only
        if (fileType == 16) {
            isEpromDFUInProgress = true;
            isApplicationDFUInProgress = false;
        } else if (fileType == 4) {
            isApplicationDFUInProgress = true;
            isEpromDFUInProgress = false;
        }

        dfuUpdateDetails.setFileType(fileType);
        dfuUpdateDetails.setFileMIMEType("application/octet-stream");
        dfuUpdateDetails.setFilePath(mFilePath);
        dfuUpdateDetails.setInitFilePath(mInitFilePath);
        dfuUpdateDetails.setFileURI(mFileUri);
        dfuUpdateDetails.setInitFileURI(mInitFileUri);
        // The extras below read back the values just set on dfuUpdateDetails, so those setters
        // must run first.
        final Intent service = new Intent(mContext, DfuBaseService.class);

        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_ADDRESS", dfuUpdateDetails.getDeviceAddress());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_NAME", dfuUpdateDetails.getDeviceName());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_MIME_TYPE", dfuUpdateDetails.getFileMIMEType());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_TYPE", dfuUpdateDetails.getFileType());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_PATH", dfuUpdateDetails.getFilePath());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_URI", dfuUpdateDetails.getFileURI());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_INIT_FILE_PATH", dfuUpdateDetails.getInitFilePath());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_INIT_FILE_URI", dfuUpdateDetails.getInitFileURI());
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_KEEP_BOND", true);
        service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE",isEpromAvailableInProduct());
        mContext.startService(service);
    }

    /**
     * Sets the BluetoothService that is then used for doing OAD.
     * @param bluetoothService BluetoothService used for the OAD
     */
    public void setBluetoothService(BluetoothService bluetoothService) {
        Log.d(TAG, "setBluetoothService()");
        mBluetoothService = bluetoothService;

        // The receiver is registered only when OAD is enabled and a service is given.
        // stopOadManager unregisters under the same mDisableOAD check.
        if (!mDisableOAD && mBluetoothService != null) {
            // Register to receive OAD broadcasts
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.connectedevice.action.STATE_CHANGE");
            intentFilter.addAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
            intentFilter.addAction("com.connectedevice.action.CDP_OAD_DATA_REQ");
            intentFilter.addAction("com.connectedevice.action.NOTIFY_QUEUE");
            intentFilter.addAction("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED");
            intentFilter.addAction("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mGattUpdateReceiver, intentFilter);
        }
    }



    /**
     * Should be called when application exits or the manager is no longer needed  (unregisters self from listening Intents)
     */
    public void stopOadManager() {
        // Requires mState to be set, since toString is called on it.
        Log.d(TAG, String.format("stopOadManager, state: %s", mState.toString()));
        stopOADTimer();
        Log.d(TAG, "mDisableOAD? " + mDisableOAD);
        if (!mDisableOAD) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mGattUpdateReceiver);
        }
    }

    /**
     * Start OAD procedure according to the current state.
     */
    public void startOad(String pnpID) {
        Log.d(TAG, String.format("startOad, state: %s", mState.toString()));

        if (mDisableOAD) {
            Log.w(TAG, "OAD is not supported");
            return;
        }

        switch (mState) {
            case OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT:

                Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                // This case and OAD_ERROR assign mState directly instead of calling updateState.
                mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                startOadDownload();
                break;
            case OAD_UPDATE_AVAILABLE:

                Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                enterOadMode();
                break;

            case OAD_UPDATE_REQUIRED_WITH_USER_INPUT:
                // A null pnpID returns without changing state.
                if (pnpID == null) {
                    Log.e(TAG, "startOad called with pnpID set to null in state OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
                    return;
                }
                final DeviceInfo deviceInfo = DeviceInfo.getInstance();
                // An existing PNP ID on DeviceInfo is kept. The given pnpID is still used for
                // tracking below.
                if (deviceInfo.getPnpId().equals(""))
                    deviceInfo.setPnpId(pnpID);
                storeDevice(deviceInfo);
                setPnpId(pnpID);

                Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                checkXML();

                break;
            case OAD_ERROR:

                Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                setPnpId(pnpID);
                mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                startOadDownload();

                break;

            default:
                Log.e(TAG, String.format("startOad() called in state %s", mState.toString()));
        }
    }

    /**
     * Get the current state of the OAD; OAD_FINISHED is to be processed
     * by the activities.
     */
    public CDEnums.CDOADState getOADState() {
        Log.d(TAG, "getOADState()? " + mState);
        return mState;
    }

    /**
     * Get current OAD percentage if we are currently downloading.
     * @return current percentage value, -1 if not started
     */
    public int getOADPercentage() {
        Log.d(TAG, "getOADPercentage()");
        // Returns -1 in every state except OAD_DOWNLOADING, including after a finished download.
        return mState == CDEnums.CDOADState.OAD_DOWNLOADING ? mPercentage : -1;
    }

    /**
     * This method should be called after client has processed OAD_FINISHED.
     *
     * If current state is OAD_ERROR a reconnection to the watch is attempted.
     */
    public void ackOADState() {
        Log.d(TAG, "ackOADState()");
        Log.d(TAG, String.format("mState is %s",mState));

        if (mState == CDEnums.CDOADState.OAD_FINISHED) {
            Log.d(TAG, "changing state to... OAD_IDLE");
            updateState(CDEnums.CDOADState.OAD_IDLE);
        } else if (mState == CDEnums.CDOADState.OAD_ERROR) {
            if(mBluetoothService.isNordicDeviceConnected()){
                mBluetoothService.startSecondConnectionTimer();
            }else {
                // Nothing happens in OAD_ERROR unless there is an active peripheral and the
                // service is disconnected.
                if (PeripheralAccess.getInstance(mContext).getActivePeripheral() != null && mBluetoothService.isDisconnected()) {
                    String deviceAdd = PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress();
                    if (deviceFailCount.containsKey(deviceAdd)) {
                        Log.d(TAG, "contains " + deviceAdd);
                        // Once an address has more than one recorded failure, recovery is handed
                        // to the service and the count restarts at 0. Otherwise another reconnect
                        // is attempted.
                        if (deviceFailCount.get(deviceAdd) > 1) {
                            Log.d(TAG, "recovery time");
                            mBluetoothService.giveOadReconnectFail();
                            deviceFailCount.put(deviceAdd, 0);

                        } else {
                            Log.d(TAG, "connect with " + deviceAdd);
                            BluetoothService.oadReconnectFail = true;
                            mBluetoothService.startOADReconnectionAttempt();
                            mBluetoothService.connect(PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress());

                        }
                    } else {

                        Log.d(TAG, "connect with " + deviceAdd);
                        BluetoothService.oadReconnectFail = true;
                        mBluetoothService.startOADReconnectionAttempt();
                        mBluetoothService.connect(PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress());

                    }
                }
            }
        }else if(mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET){
            // Assigned directly, not through updateState.
            mState=CDEnums.CDOADState.OAD_IDLE;
        }
    }

    /**
     * Stops current OAD process with appropriate clean ups.
     *
     * Please use this with caution!
     */
    public void ackErrorMode() {
        Log.d(TAG, "ackErrorMode()");
        // Accepts OAD_ERROR or OAD_DOWNLOADING. The state is set to OAD_IDLE before abortDFU and
        // resetDFUTrack run.
        if (mState == CDEnums.CDOADState.OAD_ERROR || mState == CDEnums.CDOADState.OAD_DOWNLOADING || mState == CDEnums.CDOADState.OAD_DOWNLOADING) {
            Log.d(TAG, "changing state to... OAD_IDLE");
            updateState(CDEnums.CDOADState.OAD_IDLE);
            mState = CDEnums.CDOADState.OAD_IDLE;
            abortDFU();
            resetDFUTrack();
            mBluetoothService.startSecondConnectionTimer();
        } else {
            Log.d(TAG, "ackErrorMode in wrong state!");
        }
    }
    /**
     * Acknowledges the low battery state and returns to OAD_IDLE.
     */
    public void ackBatteryLow() {
        Log.d(TAG, "ackBatteryLow()");

        if (mState == CDEnums.CDOADState.BATTERY_LOW) {
            Log.d(TAG, "Changing state to... OAD_IDLE");
            updateState(CDEnums.CDOADState.OAD_IDLE);
        } else {
            Log.d(TAG, "ackBatteryLow() called with wrong OAD state.");
            return;
        }
    }

    /**
     * Reset all the variables to their base values. Not state though. CAREFUL!
     */
    private void resetOadManager() {
        Log.d(TAG,"resetOadManager()");
        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;
        mBuf = null;
        mLastSentBulkNum = -1;
        mPercentage = 0;
        mBytesSent = 0;
        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;
        // Deletes the downloaded image. resetOadExceptFile is the same reset without this step, so
        // a download can be resumed.
        mContext.deleteFile("oad_temp_bin_file");
        stopOADTimer();
    }


    //for nordic DFU reset

    public void resetDFUTrack() {
        Log.d(TAG, "resetDFUTrack()");
        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;
        previousUpdatedSoftware = null;
        previousUpdatedBootloader = null;
        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;
        mState = CDEnums.CDOADState.OAD_IDLE;
        mPercentage = 0;
        dfuSecondTry = false;
        connectionStateChangeError = 0;
        // These calls require mBluetoothService to be set.
        mBluetoothService.exitDfuMode();
        mBluetoothService.unsetErrorOnDfu();
        noOfSoftwareForUpdate = 0;
        dfuSecondTry = false;
        if (mDfuTrack != null) {
            mDfuTrack.reset();
            mDfuTrack = null;
            // Re-fetched after reset so the field holds the instance getInstance returns from now
            // on. The field stays null if it was null.
            mDfuTrack = DFUTrack.getInstance();
        } else {
            Log.d(TAG, "Not able to get dfu track instance");
        }
        stopDFUTimer();
    }

    /**
     * Reset all variables except firmware files (CAREFUL!)
     */
    private void resetOadExceptFile() {
        Log.d(TAG,"resetOadExceptFile()");
        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;
        mBuf = null;
        mLastSentBulkNum = -1;
        mPercentage = 0;
        mBytesSent = 0;
        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;
        stopOADTimer();
    }

    /**
     * Unlike resetDFUTrack, this keeps the DFU track, the previous-update markers and mState.
     */
    private void resetDFUExceptFile() {
        Log.d(TAG, "resetDFUExceptFile()");
        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;
        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;
        stopDFUTimer();
    }


    /**
     * Handles connection state changes of a Nordic device.
     * @param state BluetoothService state
     */
    private void handleNordicStateChange(final int state) {
        Log.d(TAG, "handleNordicStateChange()");
        Log.d(TAG, "handleStateChange for Nordic device " + state );
        // State 0 cancels the no-network error and all DFU timers. The manager drops to OAD_IDLE
        // only from OAD_UPDATE_AVAILABLE or OAD_FINISHED, and only while DFU is not on.
        if (state == 0) {
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            stopDFUTimer();
            stopDFUInternetTimer();
            stopInternetConnTimer();
            if(mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE || mState == CDEnums.CDOADState.OAD_FINISHED){
                Log.d(TAG,"OAD is idle. Ignore disconnection, return from here");
                if(!mBluetoothService.ismDfuOn()){
                    updateState(CDEnums.CDOADState.OAD_IDLE);
                }
            }
        } else if (state == 2) {
            Log.d(TAG, "canceling error : OAD_REQUIRED_NO_NETWORK");
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            Log.d(TAG, "Nordic configured");
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. handleNordicConnected runs 2000 ms later on that thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleNordicConnected();

                }
            }, 2000);
        } else if (state == 1) {
            Log.d(TAG, "Nordic connected");
        }
    }

    /**
     * Chooses OAD or normal handling from the watch's reported mode and records that mode.
     */
    private void handleNordicConnected(){
        isNordicConnectionHandlingInProgress = true;
        Log.d(TAG, "handleNordicConnected()");
        if (mBluetoothService.isWatchInOADMode()) {
            mWatchMode = WatchMode.OAD_MODE;
            Log.d(TAG, "mWatchMode is now " + mWatchMode);
            handleConnectedInOadMode();
        } else {
            mWatchMode = WatchMode.NORMAL_MODE;

            Log.d(TAG, "mWatchMode is now " + mWatchMode);
            handleNordicConnectedInNormalMode();
        }
    }

    private void storeDevice(DeviceInfo mDeviceInfo){
        Log.d(TAG, "storeDevice()");
        if (mBluetoothService.getConnectedDeviceAddress() == null) {
            Log.d(TAG, "connected device is null; return");
            return;
        }

        final SharedPreferences spOad = mContext.getSharedPreferences("com.prinolix.watch.api.OadPreferences", Context.MODE_PRIVATE);
        // Maps device address to PNP ID. An existing entry is never overwritten, so the first
        // stored PNP ID wins. commit writes synchronously.
        final String pnpID = spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null);
        if (pnpID == null) {
            Log.d(TAG, "pnpID is null");
            SharedPreferences.Editor editor = spOad.edit();
            editor.putString(mBluetoothService.getConnectedDeviceAddress(), mDeviceInfo.getPnpId());
            editor.commit();
        }
    }

    /**
     * Same mode split as handleNordicConnected, but it takes the OAD path for non-Nordic watches.
     */
    private void handleConnected() {
        Log.d(TAG, "handleConnected()");
        if (mBluetoothService.isWatchInOADMode()) {
            mWatchMode = WatchMode.OAD_MODE;
            Log.d(TAG, "mWatchMode is now " + mWatchMode);
            handleConnectedInOadMode();
        } else {
            mWatchMode = WatchMode.NORMAL_MODE;

            Log.d(TAG, "mWatchMode is now " + mWatchMode);
            handleConnectedInNormalMode();
        }
    }

    private void handleNordicConnectedInErrorMode(){
        Log.d(TAG, "handleNordicConnectedInErrorMode()");
        // In the error state, being online rechecks the firmware XML. Being offline resumes the
        // existing download.
        if (isNetworkConnected()) {
            checkNordicXML();
        } else {
            resumeDownload();
        }
    }

    private void handleConnectedInNormalMode() {
        Log.d(TAG, "handleConnectedInNormalMode()");
        Log.d(TAG, String.format("mState is %s", mState));
        // A connected Nordic watch moves to OAD_UPDATE_AVAILABLE whatever the current state.
        if (mBluetoothService.isNordicDeviceConnected()) {
            Log.d(TAG, "Handle Normal Mode state update MB device");
            updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
        } else if (mState != CDEnums.CDOADState.OAD_IDLE) {
            Log.w(TAG, String.format("handleConnected() called in wrong state %s", mState.toString()));
            return;
        } else {
            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
            storeDevice(deviceInfo);
            setPnpId(deviceInfo.getPnpId());
            checkXML();
        }
    }

    private void handleNordicConnectedInNormalMode() {
        Log.d(TAG, "handleNordicConnectedInNormalMode()");
        Log.d(TAG, String.format("mState is %s", mState));
        if (mState == CDEnums.CDOADState.OAD_ERROR) {
            handleNordicConnectedInErrorMode();
            return;
        }
        if (mState != CDEnums.CDOADState.OAD_IDLE) {
            Log.w(TAG, String.format("handleNordicConnectedInNormalMode() called in wrong state %s", mState.toString()));
            return;
        } else {
            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
            // An invalid PNP ID leaves the state and track untouched, so no update check happens.
            if (isPnpValid(deviceInfo.getPnpId())) {
                mPnpId = deviceInfo.getPnpId();
                Log.d(TAG, "DevInfoPnpId: " + deviceInfo.getPnpId());
                storeDevice(deviceInfo);
                setNordicPnpId(deviceInfo.getPnpId());
                checkNordicXML();
            }
        }
    }

    /**
     * Sets PNP id and updates / creates OADTrack accordingly.
     * @param pnpId PNP id of firmware that should be compatible with the hardware
     */
    private void setPnpId(final String pnpId) {
        mPnpId = pnpId;
        OADTrack mOadTrack = OADTrack.getInstance();
        // The track is reset only for a non-null PNP ID that does not match it. A null ID leaves
        // the old track in place.
        if (mPnpId != null && !checkPnpID(mOadTrack)) {
            mOadTrack.reset();
            mOadTrack = OADTrack.getInstance();
            mOadTrack.setPnpId(mPnpId);
        }
    }

    private void setNordicPnpId(final String pnpId) {
        Log.d(TAG, "setNordicPnpId()");
        mPnpId = pnpId;
        mDfuTrack = DFUTrack.getInstance();
        // Same rule as setPnpId, applied to DFUTrack.
        if (mPnpId != null && !checkNordicPnpId(mDfuTrack)) {
            Log.d(TAG, "Dfutrack reset.");
            mDfuTrack.reset();
            mDfuTrack = DFUTrack.getInstance();
            mDfuTrack.setPnpId(pnpId);
        }
    }

    private void handleConnectedInOadMode() {
        Log.d(TAG, "handleConnectedInOadMode()");
        Log.d(TAG, String.format("mState is %s", mState));
        // Non-Nordic watches in OAD_IDLE look up their stored PNP ID. Nordic watches in OAD_IDLE
        // or OAD_UPDATE_REQUIRED_INTERNET start identification. Nordic watches in any other state
        // recheck the XML when online and otherwise resume. The branch order matters.
        if (mState == CDEnums.CDOADState.OAD_IDLE && !mBluetoothService.isNordicDeviceConnected()) {
            handleWatchFoundInOadMode();
        } else if (((mState == CDEnums.CDOADState.OAD_IDLE) || (mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET)) && mBluetoothService.isNordicDeviceConnected()) {
            Log.d(TAG, "Watch in dfu mode connected, giving update available prompt");
            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
            storeDevice(deviceInfo);
            setNordicPnpId(deviceInfo.getPnpId());
            handleWatchFoundInOadModeForNordic();
        } else if (mBluetoothService.isNordicDeviceConnected()) {
            Log.d(TAG, "Watch with dfu failed found, giving again update prompt");
            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
            storeDevice(deviceInfo);
            setNordicPnpId(deviceInfo.getPnpId());
            if (isNetworkConnected()) {
                checkNordicXML();
            } else {
                resumeDownload();
            }
        } else if (!mBluetoothService.isNordicDeviceConnected()) {
            mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
            startOadDownload();
        }

    }

    private void handleWatchFoundInOadModeForNordic() {
        Log.d(TAG, "handleWatchFoundInOadModeForNordic()");
        if (mBluetoothService.getConnectedDeviceAddress() == null) {
            Log.e(TAG, "Not connected");
            return;
        }
        identifyNordicFirmware();

    }

    /**
     * Looks up the stored PNP ID of the connected watch. If it is unknown, the user is asked
     * for it; otherwise the firmware XML is checked.
     */
    private void handleWatchFoundInOadMode() {
        Log.d(TAG,"handleUnexpectedOad()");

        if (mBluetoothService.getConnectedDeviceAddress() == null) {
            Log.e(TAG, "Not connected");
            return;
        }

        final SharedPreferences spOad = mContext.getSharedPreferences("com.prinolix.watch.api.OadPreferences", Context.MODE_PRIVATE);
        // getString returns null for an address never stored, which leaves mPnpId null below.
        setPnpId(spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null));
        Log.d(TAG, "mPnpId is null? " + mPnpId);
        if (mPnpId == null) {
            // Device not found in shared preferences so we cannot know its PNP ID -> ask user
            Log.d(TAG, "Device not found in shared preferences so we cannot know its PNP ID -> ask user");


            if (isNetworkConnected() ) {
                Log.d(TAG, "changing state to... OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
                // A name containing "oad" in any case skips the user prompt: the state is set
                // directly and the firmware is identified. Any other name moves to the user-input
                // state through updateState.
                if(  mBluetoothService.getConnectedDeviceName().toLowerCase().contains("oad")) {
                    mState = CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT;
                    identifyFirmware();
                }else{
                    updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT);
                }
            } else {
                Log.d(TAG, "No network connection");
                // Without a network the state is not changed here.
                handleServerAccessError();
                return;
            }


        } else {
            checkXML();
        }
    }

    private void identifyNordicFirmware() {
        Log.d(TAG, "identifyNordicFirmware()");
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        mPnpId = deviceInfo.getPnpId();
        // mPnpId is taken from DeviceInfo without a null check. A null value leaves the DFU track
        // as it is.
        setNordicPnpId(mPnpId);
        checkNordicXML();
    }
}
