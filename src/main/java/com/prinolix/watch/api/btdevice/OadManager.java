/*
 * Downloads a firmware image for a connected watch and streams it to the watch over Bluetooth,
 * driving a CDOADState machine whose changes are reported to the ServiceModel. On connect it finds
 * the watch's pnp id from DeviceInfo, from shared preferences keyed by Bluetooth address, or from
 * the advertised name. It then fetches the release XML on an AsyncTask to learn the firmware
 * version for that id and, if newer, downloads the .bin into a private temp file. The watch is
 * switched to OAD mode; once it reconnects, the image header is sent and each data-request
 * broadcast is answered with one 16-byte bulk. Success or failure is decided at the following
 * disconnect by comparing bytes sent with the fixed image size, while two Handler timeouts abort a
 * stalled transfer or download. The OADTrack singleton records which pnp id and version the temp
 * file holds, so the file can be reused without network.
 */
package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class ensures the download and the storage of the OTA bin file is completed.
 * Does the OAD status check (internet connectivity)
 * Default timeout period during OAD 1 min
 * Maintains a Hashmap for num of device tries while OAD
 */
public class OadManager {

    /**
     * Static, so every instance and OADTrack share it; each constructor replaces it with a
     * randomised tag built from the class name.
     */
    private static String TAG = OadManager.class.getSimpleName();

    /**
     * Default pnp id. OADTrack starts with it, identifyFirmware keeps it when no name rule
     * matches, and DeviceInfo's id is only overwritten while it still equals this value.
     */
    private static final String DEFAULT_PNP_ID = "";    // format: 01970007000001

    public static final String EXTRA_OAD_STATUS = "com.connectedevice.extra.OAD_STATUS";
    /**
     * Result strings returned by both download tasks' doInBackground and compared in their
     * onPostExecute.
     */
    public static final String ASYNC_TASK_FAIL = "2";
    public static final String ASYNC_TASK_SUCCESS = "1";
    public static final String EXTRA_OAD_PERCENTAGE = "com.connectedevice.extra.OAD_PERCENTAGE";

    /**
     * OAD_MODE is set when the service reports the watch in OAD mode on connect, or when an OAD
     * descriptor write is broadcast. It makes checkDownloadbin download whatever the version, and
     * changes how updateFromDownloadStatus and handleServerAccessError react.
     */
    private enum WatchMode {
        OAD_MODE,
        NORMAL_MODE
    }

    public enum WatchHWVersion {
        HW_NONE,
        HW_V1,
        HW_V2,
        HW_V3
    }

    /**
     * Milliseconds: 60 s with no progress during an OAD step, 45 s for an XML or bin download to
     * finish.
     */
    private static final int START_OAD_TIMEOUT = 60000;
    private static final int START_INTERNET_CONN_TIMEOUT = 45000;
    /**
     * Exact image length the transfer is measured against. 147456 bytes is 9216 bulks of 16 bytes,
     * so only after bulk 9215 is sent does mBytesSent reach 9215 * 16 + 16 = 147456, and only then
     * is a disconnect counted as success.
     */
    private static final int BIN_FILE_SIZE = 147456; // 144kb

    /**
     * Always change this through updateState so the ServiceModel is told; the few direct
     * assignments deliberately skip that callback.
     */
    private CDEnums.CDOADState mState;


    private ServiceModel mServiceModel = null;
    private BluetoothService mBluetoothService;
    /**
     * The BufferedInputStream to hold the content of the binary file in a cache
     */
    private BufferedInputStream mBuf = null;
    /**
     * -1 before any bulk has gone out; a requested bulk at or below this number is handled as a
     * retransmission.
     */
    private int mLastSentBulkNum = -1;
    private int mPercentage = 0;
    /**
     * Byte offset just past the last bulk sent (bulkNum * 16 + bytes read), not a running total,
     * so a resent bulk does not inflate it.
     */
    private int mBytesSent = 0;
    /**
     * Fixed in the constructor; when true no broadcast receiver is registered and startOad only
     * logs a warning.
     */
    private boolean mDisableOAD = false;
    private Context mContext;
    private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
    /**
     * The pnp id of the watch being connected, concatenation of all the vendor and product information bytes
     */
    private String mPnpId = null;
    private String mXMLFirmware = null;
    private Handler mHandler = null;
    private Handler mICHandler = null;
    /**
     * Set by checkXML and cleared by updateFromDownloadStatus or any reset; a finished XML or bin
     * download only moves the state machine forward while it is set.
     */
    private boolean mOADServiceRequestInProgress = false;
    /**
     * Set by enterOadMode so the disconnect caused by the watch rebooting into OAD mode is not
     * treated as a failure; cleared when the watch asks for bulk 0 or on reset.
     */
    private boolean mDisconnectExpected = false;

    /**
     * The OAD files should be in the following format:
     *      FIRMWARE_BASE_URL + firmware-android-release-v1.xml
     *      FIRMWARE_BASE_URL + 0x<PNP_ID>/<SW_VERSION>.bin
     * taken from the setting when the manager is made, at each start of the library
     */
    private final String FIRMWARE_BASE_URL = com.prinolix.watch.api.utilities.BuildConfig.FIRMWARE_BASE_URL;
    /**
     * Built once per instance from the base URL, so the base URL setting is read when the manager
     * is constructed.
     */
    private final String FIRMWARE_XML_URL =
            FIRMWARE_BASE_URL + "firmware-android-release-v1.xml";

    /**
     * Name of the downloaded image in the app's private file storage; kept across failed transfers
     * and deleted only by resetOadManager or when a different firmware is selected.
     */
    private static final String TEMP_BIN_FILENAME = "oad_temp_bin_file";

    /**
     * The android package name com.prinolix.watch.api appended with OadPreferences
     */
    private static final String OAD_PREFERENCES_NAME = "com.prinolix.watch.api.OadPreferences";
    /**
     * OADTrack is a process-wide singleton, and this field is not reread after setPnpId replaces
     * the instance, so the methods below fetch it again through getInstance.
     */
    private OADTrack mOadTrack;
    /**
     * Failed transfer count per Bluetooth address. addDeviceFailCount clears the map whenever a
     * new address connects, so at most one address is tracked at a time.
     */
    private HashMap<String, Integer> deviceFailCount;
    private static final String OAD = "oad";

    /**
     * Starts in OAD_IDLE. Both Handlers bind to the looper of the constructing thread, which is
     * where the timeout runnables later run.
     */
    public OadManager(Context pContext, ServiceModel model) {
        TAG = Util.getRandomTag(OadManager.class.getSimpleName());

        Log.d(TAG, "OadManager()");
        mContext = pContext;
        mServiceModel = model;
        mState = CDEnums.CDOADState.OAD_IDLE;
        mHandler = new Handler();
        mICHandler = new Handler();

        mOadTrack = OADTrack.getInstance();
        deviceFailCount = new HashMap<String, Integer>();

        // OAD is switched off for phones from two makers reported by DevInfo when running below
        // API level 19.
        if ((DevInfo.isSamsung() || DevInfo.isXiaomi()) && Build.VERSION.SDK_INT < 19) {
            mDisableOAD = true;
        } else {
            mDisableOAD = false;
        }
    }

    /**
     * Must be called before any connection events matter; without a service no receiver is
     * registered and OAD broadcasts are never seen.
     */
    public void setBluetoothService(BluetoothService pService) {
        Log.d(TAG, "setBluetoothService()");
        mBluetoothService = pService;

        if (!mDisableOAD && mBluetoothService != null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.connectedevice.action.STATE_CHANGE");
            intentFilter.addAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
            intentFilter.addAction("com.connectedevice.action.CDP_OAD_DATA_REQ");

            // Registered but ignored by the receiver.
            intentFilter.addAction("com.connectedevice.action.NOTIFY_QUEUE");

            LocalBroadcastManager.getInstance(mContext).registerReceiver(mGattUpdateReceiver,
                    intentFilter);
        }
    }

    /**
     * Cancels both pending timeouts before unregistering, so no timeout runnable fires after the
     * manager is stopped.
     */
    public void stopOadManager() {
        Log.d(TAG, String.format("stopOadManager, state: %s", mState.toString()));

        stopOADTimer();
        stopInternetConnTimer();
        Log.d(TAG, "mDisableOAD? " + mDisableOAD);
        if (!mDisableOAD) {
            // Unregister the service listener
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mGattUpdateReceiver);
        }
    }


    /**
     * Entry point for the UI to start an update. The state decides what happens: UPDATE_AVAILABLE
     * asks the watch to reboot into OAD mode; WITHOUT_USER_INPUT and ERROR start the transfer at
     * once from the stored file; WITH_USER_INPUT needs the pnp id chosen by the user and goes
     * through the XML check first. Calls in any other state only log.
     */
    public void startOad(String pnpID) {
        Log.d(TAG, String.format("startOad, state: %s", mState.toString()));

        if (mDisableOAD) {
            Log.w(TAG, "OAD is not supported");
        } else {
            switch (mState) {
                case OAD_UPDATE_AVAILABLE: {
                    Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                    updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                    // The transfer itself starts later, when the watch reconnects in OAD mode and
                    // handleConnectedInOadMode moves on to startOadDownload.
                    enterOadMode();
                    break;
                }

                case OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT: {
                    Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                    // Assigned directly without notifying the listener; startOadDownload requires
                    // exactly this state and then reports DOWNLOADING, or ERROR if the file cannot
                    // be read.
                    mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                    startOadDownload();
                    break;
                }

                case OAD_UPDATE_REQUIRED_WITH_USER_INPUT: {
                    // In this state the watch's id is unknown, so the caller must supply it; on
                    // null the state is left unchanged.
                    if (pnpID == null) {
                        Log.e(
                                TAG,
                                "startOad called with pnpID set to null in state OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
                    } else {
                        final DeviceInfo deviceInfo = DeviceInfo.getInstance();

                        // Store PNP ID in device info
                        if (deviceInfo.getPnpId().equals(DEFAULT_PNP_ID)) {
                            // Only fills in DeviceInfo when it still holds the default id, so an
                            // id read from the watch is never overwritten.
                            deviceInfo.setPnpId(pnpID);
                        }

                        // Saves the id against the connected address, so a later connection in OAD
                        // mode can find it without asking the user again.
                        storeDevice(deviceInfo);

                        setPnpId(pnpID);

                        Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                        updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                        // checkXML downloads the XML and, through updateFromDownloadStatus, moves
                        // this state on once the binary is ready.
                        checkXML();
                    }
                    break;
                }

                case OAD_ERROR: {
                    Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                    setPnpId(pnpID);
                    // Retrying after an error reuses the temp file, which resetOadExceptFile kept;
                    // if it is gone, startOadDownload falls back to OAD_ERROR.
                    mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                    startOadDownload();
                    break;
                }

                default: {
                    Log.e(TAG, String.format("startOad() called in state %s", mState.toString()));
                    break;
                }
            }
        }
    }

    public CDEnums.CDOADState getOADState() {
        Log.d(TAG, "getOADState()? " + mState);
        return mState;
    }

    public int getOADPercentage() {
        Log.d(TAG, "getOADPercentage()");
        // Returns -1 in every state except OAD_DOWNLOADING.
        return (mState == CDEnums.CDOADState.OAD_DOWNLOADING ? mPercentage : -1);
    }

    /**
     * Lets the UI acknowledge a final state, moving FINISHED or ERROR back to OAD_IDLE. After an
     * error with the active peripheral disconnected, it also starts reconnecting, or hands over to
     * the service's reconnect-failure path once the address has failed more than once.
     */
    public void ackOADState() {
        Log.d(TAG, "ackOADState()");
        Log.d(TAG, "mState is " + mState);

        if (mState == CDEnums.CDOADState.OAD_FINISHED) {
            Log.d(TAG, "changing state to... OAD_IDLE");
            updateState(CDEnums.CDOADState.OAD_IDLE);
        } else if (mState == CDEnums.CDOADState.OAD_ERROR) {
            Log.d(TAG, "changing state to... OAD_IDLE");
            updateState(CDEnums.CDOADState.OAD_IDLE);
            // Recovery only runs when there is an active peripheral and the link is already down.
            if (PeripheralAccess.getInstance(mContext).getActivePeripheral() != null && mBluetoothService
                    .isDisconnected()) {
                String deviceAdd = PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress();

                if (deviceFailCount.containsKey(deviceAdd)) {
                    Log.d(TAG, "contains " + deviceAdd);
                    // Example: two incomplete transfers leave the count at 2, which is greater
                    // than 1, so the service is told reconnection failed and the count starts
                    // again at 0.
                    if (deviceFailCount.get(deviceAdd) > 1) {
                        Log.d(TAG, "recovery time");
                        mBluetoothService.giveOadReconnectFail();
                        deviceFailCount.put(deviceAdd, 0);
                    } else {
                        Log.d(TAG, "connect with " + deviceAdd);
                        // The static flag on BluetoothService is set before the reconnection
                        // attempt starts.
                        BluetoothService.oadReconnectFail = true;
                        mBluetoothService.startOADReconnectionAttempt();
                        mBluetoothService.connect(PeripheralAccess.getInstance(mContext)
                                .getActivePeripheral().getAddress());
                    }
                } else {
                    // An address with no entry yet is treated like a count of 0 or 1 and simply
                    // reconnected.
                    Log.d(TAG, "connect with " + deviceAdd);
                    BluetoothService.oadReconnectFail = true;
                    mBluetoothService.startOADReconnectionAttempt();
                    mBluetoothService.connect(PeripheralAccess.getInstance(mContext).getActivePeripheral()
                            .getAddress());
                }
            }
        }
    }

    /**
     * Unlike ackOADState, only leaves OAD_ERROR and never starts a reconnection.
     */
    public void ackErrorMode() {
        if (mState == CDEnums.CDOADState.OAD_ERROR) {
            Log.d(TAG, "changing state to... OAD_IDLE");
            updateState(CDEnums.CDOADState.OAD_IDLE);
        }
    }

    /**
     * Full reset after a finished transfer or an unreadable file: clears transfer progress, watch
     * mode, pnp id and the OAD timer, and deletes the temp image so it must be downloaded again.
     */
    private void resetOadManager() {
        Log.d(TAG, "resetOadManager()");
        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;

        // Close binary file stream and drop reference
        closeOadStream();

        // Reset transmission variables
        mLastSentBulkNum = -1;
        mPercentage = 0;
        mBytesSent = 0;

        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;

        // deleteFile just returns false when the file does not exist, so this is harmless when
        // nothing was downloaded.
        mContext.deleteFile(TEMP_BIN_FILENAME);

        stopOADTimer();
    }

    /**
     * Same as resetOadManager but keeps the temp image, so a retry or later connection can reuse
     * it while OADTrack still marks it downloaded.
     */
    private void resetOadExceptFile() {
        Log.d(TAG, "resetOadExceptFile()");
        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;

        // Close binary file stream and drop reference
        closeOadStream();

        // Reset transmission variables
        mLastSentBulkNum = -1;
        mPercentage = 0;
        mBytesSent = 0;

        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;

        stopOADTimer();
    }

    /**
     * Shared by both resets and by continueOadDownload before reopening, so the stream is never
     * left open when replaced.
     */
    private void closeOadStream() {
        if (mBuf != null) {
            try {
                mBuf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBuf = null;
        }
    }

    /**
     * Records the pnp id from DeviceInfo in shared preferences under the connected Bluetooth
     * address. An existing entry is never overwritten, so the first id seen for an address is
     * kept; with no connected address nothing is stored.
     */
    private void storeDevice(DeviceInfo deviceInfo) {
        Log.d(TAG, "storeDevice()");

        if (mBluetoothService.getConnectedDeviceAddress() == null) {
            Log.d(TAG, "connected device is null; return");
            return;
        }

        // If we have not seen this watch before add it to the shared preferences
        SharedPreferences spOad =
                mContext.getSharedPreferences(OAD_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String pnpID = spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null);

        if (pnpID == null) {
            Log.d(TAG, "pnpID is null");

            SharedPreferences.Editor editor = spOad.edit();
            editor.putString(
                    mBluetoothService.getConnectedDeviceAddress(),
                    deviceInfo.getPnpId());
            // commit writes synchronously, so the entry is in place before
            // handleWatchFoundInOadMode might read it on a later connection.
            editor.commit();
        }
    }

    /**
     * The mode recorded here decides later whether a downloaded image is sent straight away or
     * first offered to the user.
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

    private void handleConnectedInNormalMode() {
        Log.d(TAG, "handleConnectedInNormalMode()");
        Log.d(TAG, "mState is " + mState);
        // In normal mode an update check only begins from OAD_IDLE; a connection during any other
        // state is ignored.
        if (mState != CDEnums.CDOADState.OAD_IDLE) {
            Log.w(
                    TAG,
                    String.format("handleConnected() called in wrong state %s", mState.toString()));
            return;
        }

        final DeviceInfo deviceInfo = DeviceInfo.getInstance();
        storeDevice(deviceInfo);

        Log.d(TAG, String.format("OAD: SW version: %s", deviceInfo.getSoftwareRevision()));
        Log.d(TAG, String.format("OAD: HW version: %s", deviceInfo.getHardwareRevision()));
        Log.d(TAG, String.format("OAD: PNP ID: %s", deviceInfo.getPnpId()));

        // for hardware v1, if FW is older than 1.2.10 we can't do ota, so don't start if older
        // than that
        if(deviceInfo.getHardwareRevisionMajor() == 1) {
            Log.d(TAG, "HW V1. If FW is older than 01_02_0010 we can not do OAD");
            // Example: software 1.2.9 has minor 2 and subminor 9 below 10, so no update check is
            // made; 1.3.0 passes because the subminor is only compared when the minor is exactly
            // 2.
            if (deviceInfo.getSoftwareRevisionMinor() < 2
                    || (deviceInfo.getSoftwareRevisionMinor() == 2 && deviceInfo.getSoftwareRevisionSubminor() < 10)) {
                Log.d(TAG, "software revision is " + deviceInfo.getSoftwareRevisionMinor() + " .return.");
                return;
            }
        }

        // Must run before checkXML, because parseXML looks up the firmware for "0x" + mPnpId.
        setPnpId(deviceInfo.getPnpId());

        checkXML();
    }

    /**
     * Stores the id for this session and, when it differs from the one OADTrack holds, replaces
     * OADTrack with a fresh instance for the new id, dropping any record of a downloaded image. A
     * null id leaves OADTrack alone.
     */
    private void setPnpId(String pnpId){
        mPnpId = pnpId;
        OADTrack mOadTrack = OADTrack.getInstance();

        if (mPnpId != null) {
            // reset only clears the static reference, so getInstance must be called again to get
            // the new object.
            if(!checkPnpID(mOadTrack)){
                mOadTrack.reset();
                mOadTrack = OADTrack.getInstance();
                mOadTrack.setPnpId(mPnpId);
            }
        }
    }

    /**
     * From OAD_IDLE the watch was found in OAD mode without this manager having asked for it;
     * otherwise the reboot was requested and the transfer starts at once.
     */
    private void handleConnectedInOadMode() {
        Log.d(TAG, "handleConnectedInOadMode()");
        Log.d(TAG, "mState is " + mState);
        if (mState == CDEnums.CDOADState.OAD_IDLE) {
            handleWatchFoundInOadMode();
        } else {
            mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
            startOadDownload();
        }
    }

    /**
     * Handles a watch already in OAD mode when no update was started here. Its pnp id comes from
     * shared preferences; if missing, the id is guessed from the device name when that contains
     * "oad", otherwise the user is asked. Without network the server-access error path runs.
     */
    private void handleWatchFoundInOadMode() {
        Log.d(TAG, "handleUnexpectedOad()");

        if (mBluetoothService.getConnectedDeviceAddress() == null) {
            Log.e(TAG, "Not connected");
            return;
        }

        SharedPreferences spOad =
                mContext.getSharedPreferences(OAD_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A null result means this address was never stored by storeDevice.
        setPnpId(spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null));
        Log.d(TAG, "mPnpId is null? " + mPnpId);

        // if this is null that means this watch has not been seen before
        if (mPnpId == null) {
            Log.d(
                    TAG,
                    "Device not found in shared preferences so we cannot know its PNP ID -> ask user");

            if (isNetworkConnected()) {
                Log.d(TAG, "changing state to... OAD_UPDATE_REQUIRED_WITH_USER_INPUT");

                // Assigned without notifying the listener, because identifyFirmware supplies the
                // id itself; updateFromDownloadStatus later turns this state into
                // UPDATE_AVAILABLE.
                if (mBluetoothService.getConnectedDeviceName().toLowerCase().contains(OAD)) {
                    mState = CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT;
                    identifyFirmware();
                } else {
                    updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT);
                }
            } else {
                Log.d(TAG, "No network connection");
                handleServerAccessError();
            }
        } else {
            checkXML();
        }
    }

    /**
     * Picks a pnp id from the lower-cased Bluetooth device name by substring, first match winning,
     * then stores it and continues with the XML check as if the id had been read from the watch.
     */
    private void identifyFirmware() {
        Log.d(TAG, "identifyFirmware()");

        final String COOKOO = "cookoo";
        final String COOKOO2 = "cookoo 2";

        final String COGITO = "cogito";
        final String COGITO_TURK = "cog\u0131to";

        final String POP = "pop";

        final String FIT = "fit";
        final String FIT_TURK = "f\u0131t";

        final String VIVONT = "vivont";
        final String VIVONT_TURK = "v\u0131vont";

        final String OPTUS = "optus";

        final String WATX = "watx";
        final String XXL = "xxl";
        final String M = "m";

        // Lower-cased with the default locale, which is why the dotless-i spellings are also
        // tested.
        String bledeviceName = mBluetoothService.getConnectedDeviceName().toLowerCase();
        String pnpID = DEFAULT_PNP_ID;

        // "cookoo 2" also contains "cookoo", so it has to be checked first
        if (bledeviceName.contains(COOKOO2)) {
            pnpID = "01970002000002";
        } else if (bledeviceName.contains(COOKOO)) {
            pnpID = "01970002000001";
        } else if (bledeviceName.contains(POP)) {
            pnpID = "01970008000001";
        } else if (bledeviceName.contains(FIT) || bledeviceName.contains(FIT_TURK)) {
            pnpID = "01970009000001";
        } else if (bledeviceName.contains(COGITO) || bledeviceName.contains(COGITO_TURK)) {
            pnpID = "01970007000001";
        } else if (bledeviceName.contains(VIVONT) || bledeviceName.contains(VIVONT_TURK)) {
            pnpID = "0197000B000001";
        } else if (bledeviceName.contains(OPTUS)) {
            pnpID = "0197000C000001";
        } else if (bledeviceName.contains(WATX) && bledeviceName.contains(XXL)) {
            // The pair with the xxl text is tested before the pair with the single letter, since a
            // name matching the first would also match the second.
            pnpID = "0197000D000001";
        } else if (bledeviceName.contains(WATX) && bledeviceName.contains(M)) {
            pnpID = "0197000E000001";
        }else if(bledeviceName.contains("imate") || bledeviceName.contains("\u0131mate")){
            pnpID = "01970007000001";
        }

        // If no rule matched, pnpID is still the default id and is passed on unchanged.
        Log.d(TAG, "device name : " + bledeviceName + " applicable ppnp id : " + pnpID);
        final DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // Store PNP ID in device info
        if (deviceInfo.getPnpId().equals(DEFAULT_PNP_ID)) {
            deviceInfo.setPnpId(pnpID);
        }

        storeDevice(deviceInfo);
        setPnpId(pnpID);
        checkXML();
    }

    /**
     * Starts the OAD timer first, so the manager falls back to OAD_ERROR through handleOADFailure
     * if the watch never comes back within 60 s.
     */
    private void enterOadMode() {
        Log.d(TAG, "enterOadMode()");
        startOADTimer();
        mDisconnectExpected = true;
        mBluetoothService.enterOadModeReq();
    }

    /**
     * Process-wide record of which pnp id and firmware subminor the temp image belongs to, and
     * whether it finished downloading. Offline checks and the XML result compare against it to
     * decide whether the file on disk can be used.
     */
    private static class OADTrack {
        private static OADTrack oadTrack = null;

        private String pnpID;
        private int firmware;
        private boolean binDownloaded;

        /**
         * Double-checked creation; a new instance starts with the default id, firmware 0 and no
         * download.
         */
        public static OADTrack getInstance() {
            if (oadTrack == null) {
                synchronized (OADTrack.class) {
                    if (oadTrack == null) {
                        Log.d(OadManager.TAG, "returning new oad track instance");
                        oadTrack = new OADTrack(DEFAULT_PNP_ID);
                    }
                }
            }
            Log.d(OadManager.TAG, "returning existing oad track instance");
            return oadTrack;
        }
        /**
         * Clears the shared static instance instead of this object's fields, so callers must fetch
         * the replacement through getInstance.
         */
        public void reset() {
            oadTrack = null;
        }
        public OADTrack(String pnpId) {
            pnpID = pnpId;
            firmware = 0;
            binDownloaded = false;
        }
        public boolean getDownloadStatus(){
            return binDownloaded;
        }
        public String getPnpId(){
            return pnpID;
        }
        public int getFirmware(){
            return firmware;
        }

        public void setDownloadStatus(boolean status){
            binDownloaded = status;
        }
        public void setPnpId(String pnpId){
            pnpID = pnpId;
        }
        public void setFirmware(int firmware){
            this.firmware = firmware;
        }
    }

    /**
     * Starts a transfer from the stored image: reads its 12-byte header, sends the identify
     * request and moves to OAD_DOWNLOADING. The stream is closed at the end; continueOadDownload
     * reopens the file when the watch asks for bulk 0.
     */
    private void startOadDownload() {
        Log.d(TAG, "startOadDownload");
        stopOADTimer();

        Log.d(TAG, "mState is " + mState);
        if (mState != CDEnums.CDOADState.OAD_DOWNLOAD_STARTING) {
            Log.e(
                    TAG,
                    String.format(
                            "startOadDownload() called in wrong state %s", mState.toString()));
            return;
        }

        BufferedInputStream buf = null;
        try {
            final InputStream inputStream = mContext.openFileInput(TEMP_BIN_FILENAME);
            if (inputStream != null) {
                buf = new BufferedInputStream(inputStream);

                // A short read is not checked; the copy below always takes exactly 8 bytes.
                byte[] imgHeader = new byte[12];
                buf.read(imgHeader);

                // Bytes 4 through 11 of the header, 8 bytes in all, form the payload of the
                // identify request.
                final byte[] newBuf = Arrays.copyOfRange(imgHeader, 4, 12);

                // Started before the request, so a watch that never asks for bulk 0 ends in
                // handleOADFailure after 60 s.
                startOADTimer();

                mBluetoothService.sendOadImgIdentifyReq(newBuf);

                Log.d(TAG, "changing state to... OAD_DOWNLOADING");
                updateState(CDEnums.CDOADState.OAD_DOWNLOADING);
            }
        } catch (FileNotFoundException e) {
            // resetOadManager also deletes the file name and clears the download flag, so the next
            // attempt must download the image again.
            Log.e(TAG, "Binary file not found", e);
            OADTrack.getInstance().setDownloadStatus(false);
            resetOadManager();
            Log.d(TAG, "changing state too... OAD_ERROR");
            updateState(CDEnums.CDOADState.OAD_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            OADTrack.getInstance().setDownloadStatus(false);
            resetOadManager();
            Log.d(TAG, "changing state too... OAD_ERROR");
            updateState(CDEnums.CDOADState.OAD_ERROR);
        } finally {
            Log.d(TAG, "startOADDownload finally");
            // Closed in every path, including after a successful identify request.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Answers one data request from the watch with the requested 16-byte bulk. Each call stops the
     * OAD timer and restarts it after sending, so the 60 s limit applies per bulk. Progress is
     * reported to the ServiceModel when the whole percentage grows.
     */
    private void continueOadDownload(int bulkNum) {
        Log.d(TAG, "continueOadDownload()");
        stopOADTimer();

        Log.d(TAG, "expected bulkNum is " + bulkNum);
        Log.d(TAG, "mState is " + mState);
        if (mState != CDEnums.CDOADState.OAD_DOWNLOADING) {
            Log.e(TAG, String.format("continueOadDownload() called in wrong state %s",
                    mState.toString()));
            return;
        }

        // -1 is the receiver's default when the intent has no bulk number.
        if (bulkNum < 0) {
            Log.e(TAG, String.format("Invalid bulk number requested: %d", bulkNum));
            return;
        }

        if (bulkNum == 0) { // This is the case on first transmission and on retransmission
            Log.d(TAG, "bulkNum == 0");

            // From here a disconnect is no longer expected; it now means the transfer either
            // finished or failed.
            mDisconnectExpected = false;

            // Open  the binary file with the firmware
            try {
                final InputStream inputStream = mContext.openFileInput(TEMP_BIN_FILENAME);
                if (inputStream != null) {
                    // Bulk 0 always reopens the file, so the first bulk and any restart from 0
                    // read from the beginning.
                    closeOadStream();
                    mBuf = new BufferedInputStream(inputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // reset returns to the mark placed before the last bulk was read, so repeating the most
        // recent bulk resends the same bytes.
        if (bulkNum <= mLastSentBulkNum) { // This is the case on retransmission
            Log.d(TAG, "Retransmission of a previously sent bulk requested");
            try {
                mBuf.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else { // This case is on xmit
            Log.d(TAG, "Previously sent bulk acked");
            // The limit of 128 bytes covers the 16 bytes read next, keeping the mark valid until
            // the following request.
            mBuf.mark(128);
        }

        try {
            byte[] buffer = new byte[16];
            final int numRead = mBuf.read(buffer);

            // End of file closes the stream without sending anything; completion is decided at the
            // following disconnect from mBytesSent.
            if (numRead == -1) {
                Log.d(TAG, "OAD FW download is finished. Close file");
                mBuf.close();
                mBuf = null;
            } else if (numRead > 16) {
                Log.e(TAG, "Too many bytes read from buffer");
                mBuf.close();
                mBuf = null;
            } else if (numRead == 0) {
                Log.e(TAG, "OAD read returned 0");
                mBuf.close();
                mBuf = null;
            } else {
                Log.d(TAG, String.format("Sending bulk %d", bulkNum));

                if (mBytesSent == 0) {
                    // The first bulk sent reports 0 percent so the UI starts from zero.
                    mBytesSent = bulkNum * 16 + numRead;

                    mPercentage = 0;
                    Log.d(TAG, String.format("OAD percentage %d", mPercentage));
                    mServiceModel.onOADPercentageUpdate(mPercentage);
                } else {
                    mBytesSent = bulkNum * 16 + numRead;

                    // Integer division. Example: bulk 100 with 16 bytes gives 1616 bytes, 1616 *
                    // 100 / 147456 = 1, so 1 percent is reported once and not again until the
                    // value reaches 2.
                    if (((mBytesSent * 100) / BIN_FILE_SIZE) > mPercentage) {
                        mPercentage = ((mBytesSent * 100) / BIN_FILE_SIZE);
                        Log.d(TAG, String.format("OAD percentage %d", mPercentage));
                        mServiceModel.onOADPercentageUpdate(mPercentage);
                    }
                }

                byte[] newBuf = new byte[18]; // 2-byte bulk number followed by up to 16 data bytes
                // Bulk number in little-endian order: bulk 300 (0x012C) becomes 0x2C then 0x01.
                // Numbers above 65535 would lose their upper bits.
                newBuf[0] = (byte) (bulkNum & 0xFF);
                newBuf[1] = (byte) ((bulkNum >> 8) & 0xFF);

                // Only numRead bytes are copied; for a short last bulk the rest of the 18-byte
                // packet stays zero.
                System.arraycopy(buffer, 0, newBuf, 2, numRead);

                startOADTimer();

                mBluetoothService.sendOadImgBlockReq(newBuf);

                // Recorded only after the send call, so a bulk that could not be read is never
                // treated as sent.
                mLastSentBulkNum = bulkNum;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to connection changes. A connect cancels the no-network error, runs the connect logic
     * and starts tracking the address's fail count. An unexpected disconnect during an update ends
     * it as FINISHED when all 147456 bytes were sent, otherwise as OAD_ERROR with the fail count
     * raised, and then leaves OAD mode.
     */
    private void handleStateChange(int state) {
        Log.d(TAG, "handleStateChange for state " + state);
        if (state == BluetoothProfile.STATE_DISCONNECTED) { // disconnected
            Log.d(
                    TAG,
                    String.format(
                            "OadManager received disconnected in state %s", mState.toString()));
            Log.d(TAG, "mDisconnectExpected? " + mDisconnectExpected);

            // The disconnect caused by enterOadMode is only logged; nothing is reset, so the
            // reconnection can continue the update.
            if (mDisconnectExpected) {
                Log.d(TAG, "OAD has been initiated. Disconnection is expected");
            } else {
                // We ignore disconnections if the OadManager is idle
                if (mState == CDEnums.CDOADState.OAD_IDLE
                        || mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE
                        || mState == CDEnums.CDOADState.OAD_FINISHED
                        || mState == CDEnums.CDOADState.OAD_ERROR) {
                    Log.d(TAG, "OAD is idle. Ignore disconnection, retrn from here");
                    // Keeps the image; an update that was only offered falls back to OAD_IDLE
                    // because the watch has gone.
                    resetOadExceptFile();
                    if (mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE) {
                        updateState(CDEnums.CDOADState.OAD_IDLE);
                    }
                    return;
                } else {
                    Log.d(TAG, "All bytes sent? " + (mBytesSent == BIN_FILE_SIZE ? true : false));
                    final OADTrack mOadTrack = OADTrack.getInstance();
                    // Uses mBytesSent, the offset after the last bulk sent, so only a transfer
                    // that reached the end of a full-sized image counts as finished.
                    if (mBytesSent == BIN_FILE_SIZE) {
                        Log.d(TAG, "Disconnection after all data sent");

                        Log.d(TAG, "OAD FW download is finished. Close file and notify UI");
                        try {
                            if (mBuf != null) {
                                mBuf.close();
                                mBuf = null;
                            }
                        } catch (IOException e) {
                            mOadTrack.setDownloadStatus(false);
                            e.printStackTrace();
                            return;
                        }

                        Log.d(TAG, "changing state... OAD_FINISHED");
                        updateState(CDEnums.CDOADState.OAD_FINISHED);

                        // Change peripheral name to reflect new SW
                        updatePeripheralName();
                        // A successful update clears every address's fail count.
                        clearDeviceFailCount();
                        mOadTrack.setDownloadStatus(false);

                        // The full reset deletes the image once it has been delivered.
                        resetOadManager();
                    } else {
                        Log.d(TAG, "All bytes not sent");

                        Log.d(TAG, "changing state... OAD_ERROR");
                        // Raises the count that ackOADState later uses to choose between
                        // reconnecting and the service's reconnect-failure path.
                        updateDeviceFailCount();
                        updateState(CDEnums.CDOADState.OAD_ERROR);
                        resetOadExceptFile();
                    }
                }
                // Reached for both the finished and the failed outcome; the idle states return
                // earlier.
                mBluetoothService.exitOadMode();
            }
        } else if (state == BluetoothProfile.STATE_CONNECTED) { // connected
            Log.d(TAG, "canceling error : OAD_REQUIRED_NO_NETWORK");
            // A new connection withdraws any no-network error raised while the watch was in OAD
            // mode.
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            handleConnected();

            // Runs after handleConnected, so a new address starts at 0 and an existing count is
            // kept across reconnections.
            addDeviceFailCount();
        }
    }

    /**
     * This method adds the devices as keys in a hashmap.
     * Number of times user tries to download the firmware for this key is stored
     * to inform the device to go into OTA recovery mode
     */
    private void addDeviceFailCount() {
        // The connected address can be null, in which case nothing is tracked.
        String deviceAdd = mBluetoothService.getConnectedDeviceAddress();
        Log.d(TAG, "addDeviceFailCount() " + deviceAdd);

        if (deviceAdd != null) {
            if (!deviceFailCount.containsKey(deviceAdd)) {
                Log.d(TAG, "does not contain key");
                // Clearing before adding means switching to another watch drops the previous
                // watch's count.
                deviceFailCount.clear();
                deviceFailCount.put(deviceAdd, 0);
            }
        }
    }

    /**
     * This method increments the number of tries in OTA.
     */
    private void updateDeviceFailCount() {
        Log.d(TAG, "updateDeviceFailCount()");
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if (p != null) {
            String deviceAdd = p.getAddress();
            if (deviceAdd != null) {
                // Addresses never added on connect are not counted.
                if (deviceFailCount.containsKey(deviceAdd)) {
                    int count = deviceFailCount.get(deviceAdd);
                    count++;
                    Log.d(TAG, "Fail count for device " + deviceAdd + " is " + count);
                    deviceFailCount.put(deviceAdd, count);
                }
            }
        }
    }
    /**
     * This method clears the number of tries in OTA.
     */
    private void clearDeviceFailCount() {
        Log.d(TAG, "clearDeviceFailCount()");
        deviceFailCount.clear();
    }

    /**
     * This method returns the number of tries in OTA.
     */
    public int getDeviceFailCount() {
        // Returns 0 when there is no active peripheral, no address or no count for it.
        Log.d(TAG, "getDeviceFailCount()");
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if (p != null) {
            String deviceAdd = p.getAddress();
            if (deviceAdd != null) {
                if (deviceFailCount.containsKey(deviceAdd)) {
                    return deviceFailCount.get(deviceAdd);
                }
            }
        }
        return 0;
    }

    /**
     * After a successful update, removes the " OAD" suffix from the active peripheral's stored
     * name and saves it. Example: "Watch OAD" becomes "Watch". The check is case-insensitive but
     * the removal only matches a space followed by upper-case "OAD".
     */
    private void updatePeripheralName() {
        Log.d(TAG, "updatePeripheralName()");
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();

        if (p != null) {
            Log.d(TAG, "Device is " + p.getAddress() + " " + p.getName());
        }

        // Only do this if the peripheral is in the device list
        if (p == null || p.getName() == null) {
            // Do nothing
        } else {
            try {
                // Only overwrite names if they contain the " OAD" string
                if (p.getName().toLowerCase().contains(OAD)) {
                    // Errors from renaming or saving are logged and otherwise ignored.
                    p.setName(p.getName().replace(" " + OAD.toUpperCase(), ""));
                    pAccess.updatePeripheral(p);
                }
                Log.d(TAG, "Updating device name of " + p.getAddress()
                        + " name : " + p.getName());
            } catch (Exception e) {
                Log.e(TAG, "exception in updating name of peripheral");
            }
        }
    }

    /**
     * Starts the version check. With network it downloads the release XML in a DownloadXMLTask and
     * waits at most 45 s. Without network it can still go on, but only if OADTrack holds a
     * finished image for the current pnp id with a version above the watch's and an XML version
     * was remembered from earlier; otherwise the server-access error path runs.
     */
    private void checkXML() {
        Log.d(TAG, "checkXML()");
        // if no network. see if we can proceed and continue
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");

            final OADTrack mOadTrack = OADTrack.getInstance();
            Log.d(TAG, "pnp : " + mOadTrack.getPnpId() + " mpnp : " + mPnpId + " firmware : " +
                    mOadTrack.getFirmware() + " dstate: " + mOadTrack.getDownloadStatus());
            // Each condition must hold: same pnp id, a known firmware subminor, a finished
            // download, a current pnp id and a version already read from XML.
            if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0
                    && mOadTrack.getDownloadStatus() && mPnpId != null
                    && mXMLFirmware != null) {
                final DeviceInfo deviceInfo = DeviceInfo.getInstance();
                Log.d(TAG, "getFirm: " + mOadTrack.getFirmware() + " dev : " + deviceInfo
                        .getSoftwareRevisionSubminor());
                // Only the subminor is compared, so an image is treated as newer when its subminor
                // is greater than the watch's.
                if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
                    mOADServiceRequestInProgress = true;
                    updateFromDownloadStatus();
                    // no issues
                    return;
                }
            }
            handleServerAccessError();
        } else {
            // Set before the task starts so its completion is acted on in
            // updateFromDownloadStatus.
            mOADServiceRequestInProgress = true;
            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute(FIRMWARE_XML_URL);
        }
    }

    /**
     * True only when both ids are present and equal; null or a different id means the tracked
     * image is not for this watch.
     */
    private boolean checkPnpID(OADTrack mOadTrack) {
        Log.d(TAG, "mpnp : "+mPnpId+" mOadTrack : "+mOadTrack+" ppnp : "+mOadTrack.getPnpId());
        return mPnpId != null && mOadTrack != null && mOadTrack.getPnpId().equals(mPnpId);
    }

    /**
     * Downloads the image from pFullPath into the temp file, or without network reuses a finished
     * image for this pnp id whose version is above the watch's.
     */
    private void downloadBinary(String pFullPath) {
        Log.d(TAG, "downloadBinary()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            final OADTrack mOadTrack = OADTrack.getInstance();
            // Unlike checkXML this offline path does not require an XML version, since the URL has
            // already been built.
            if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0
                    && mOadTrack.getDownloadStatus()) {
                final DeviceInfo deviceInfo = DeviceInfo.getInstance();
                if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
                    updateFromDownloadStatus();
                    // no issues
                    return;
                }
            }
            handleServerAccessError();
        } else {
            Log.d(TAG, "downloading path : "+pFullPath);
            startInternetConnTimer();
            DownloadBinTask task = new DownloadBinTask();
            task.execute(pFullPath);
        }
    }

    /**
     * Asks ConnectivityManager for the active network; a null network counts as not connected.
     */
    private boolean isNetworkConnected() {
        Log.d(TAG, "isNetworkConnected()");
        boolean networkAvailable = false;
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            Log.d(TAG, "network available");
            networkAvailable = true;
        } else {
            Log.d(TAG, "network not available");
        }

        return networkAvailable;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, where the XML
     * result is turned into a state change.
     */
    private class DownloadXMLTask extends AsyncTask<String, Void, String> {

        InputStream inputStream = null;

        @Override
        protected String doInBackground(String... f_url) {
            Log.d(TAG, "DownloadXMLTask doInBackground");

            String result = ASYNC_TASK_SUCCESS;

            try {
                Log.d(TAG, "Download XML file");

                // Always uses FIRMWARE_XML_URL; the URL passed to execute is not read.
                URL url = new URL(FIRMWARE_XML_URL);
                URLConnection ucon = url.openConnection();
                ucon.connect();

                inputStream = ucon.getInputStream();
                // parseXML sets mXMLFirmware from this background thread, and onPostExecute reads
                // it afterwards.
                parseXML(inputStream);
            } catch (FileNotFoundException e) {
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
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result){
            // Exists only to build the log message below.
            boolean trueValue = true;
            Log.d(TAG, "DownloadXMLTask onPostExecute");
            // The answer arrived, so the 45 s network timeout is cancelled before it can raise an
            // error.
            stopInternetConnTimer();
            final OADTrack mOadTrack = OADTrack.getInstance();

            if(ASYNC_TASK_FAIL.equals(result) || mXMLFirmware == null){
                Log.d(TAG, "ASYNC_TASK_FAIL? "+ASYNC_TASK_FAIL.equals(result)+" mXMLFirmware == "
                        +"null? "+(mXMLFirmware == null ? trueValue : false));

                // With no XML result, an image already downloaded for this watch can still be
                // used; otherwise the download flag is cleared and the server-access error path
                // runs.
                if (checkPnpID(mOadTrack) && mOadTrack.getDownloadStatus()) {
                    updateFromDownloadStatus();
                //fail, no network connection
                } else {
                    // downloading binary file is useless
                    mOadTrack.setDownloadStatus(false);
                    handleServerAccessError();
                }
            } else {
                Log.d(TAG, "mOADServiceRequestInProgress is "
                        + mOADServiceRequestInProgress);
                // If a reset cleared the flag while the task ran, the result is dropped.
                if(mOADServiceRequestInProgress){
                    final DeviceInfo deviceInfo = DeviceInfo.getInstance();

                    // for hardware v1, if FW is older than 1.2.10 we can't do ota,
                    // so don't start if older than that
                    if(deviceInfo.getHardwareRevisionMajor() == 1) {
                        Log.d(TAG, "HW V1. If FW is older than 01_02_0010 we can not do OAD");
                        if (deviceInfo.getSoftwareRevisionMinor() < 2 || (deviceInfo.getSoftwareRevisionMinor() == 2
                                && deviceInfo.getSoftwareRevisionSubminor() < 10)) {
                            Log.d(TAG, "software revision is " + deviceInfo
                                    .getSoftwareRevisionMinor() + " return");
                            return;
                        }
                    }
                    // Takes the text from index 6 onward as the subminor. For a value shaped like
                    // the 01_02_0010 in the log text, that is "0010", parsed as 10. A shorter or
                    // non-numeric value throws here.
                    final int XMLFirmwareSubminor =
                            Integer.parseInt(mXMLFirmware.substring(6));

                    //diff binary file
                    if(!checkPnpID(mOadTrack)
                            || mOadTrack.getFirmware() != XMLFirmwareSubminor){
                        // OADTrack now describes the version on the server, and the old image is
                        // deleted because it belongs to another watch or version.
                        Log.d(TAG, "pnp OR firmware doesn't match");
                        mOadTrack.setPnpId(mPnpId);
                        mOadTrack.setFirmware(XMLFirmwareSubminor);
                        mOadTrack.setDownloadStatus(false);
                        mContext.deleteFile(TEMP_BIN_FILENAME);
                    }
                    //same file already downloaded
                    if(mOadTrack.getFirmware() == XMLFirmwareSubminor &&  mOadTrack
                            .getDownloadStatus()){
                        Log.d(TAG, "firmware same, already downloaded");
                        // Nothing happens when the watch already runs this subminor or a newer
                        // one.
                        if(XMLFirmwareSubminor > deviceInfo.getSoftwareRevisionSubminor()){
                            updateFromDownloadStatus();
                        }
                    } else {
                        // Reached when no finished image exists for this version; checkDownloadbin
                        // decides whether to fetch it.
                        checkDownloadbin(XMLFirmwareSubminor);
                    }
                }
            }
        }


        /**
         * Scans the plist-like XML for the first key equal to "0x" + mPnpId and stores the text of
         * the string element after it in mXMLFirmware. Parse and read errors are only printed,
         * leaving whatever was found so far.
         */
        private void parseXML(InputStream inputStream) {

            Log.d(TAG, "parseXML()");
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(inputStream, null);

                int eventType = xpp.getEventType();

                // Cleared first, so a file with no matching key leaves null and onPostExecute
                // takes the failure path.
                mXMLFirmware = null;

                // eventType = current parser item
                // 0 = start of document
                // 1 = end of document
                // 2 = start tag
                // 3 = end tag
                // 4 = text
                while ((mXMLFirmware == null) && (eventType != 1)) {
                    // We still need to check this field
                    if(eventType == 2 && xpp.getName().equals("key")) { // KEY tag
                        // Assumes the key's text comes right after its start tag; other content
                        // there would give a different key.
                        xpp.next(); // TEXT
                        String key = xpp.getText();

                        // Look for first sub text: <string>
                        while (true) {
                            eventType = xpp.next();
                            if (eventType == 1) { // If end of document, get out of here
                                break;
                            }
                            if (eventType == 2 && xpp.getName().equals("string")) {
                                xpp.next(); // TEXT
                                // Example: for pnp id X the key must read "0xX"; a string after
                                // any other key is skipped and scanning goes on.
                                if (key.equals("0x" + mPnpId)) {
                                    mXMLFirmware = xpp.getText();
                                    Log.d(TAG, "Firmware read from xml : " + mXMLFirmware);
                                }

                                // Stops at the first string after each key, so each key is paired
                                // with exactly one value.
                                break;
                            }
                        }
                    }

                    // Runs after a match too, but the loop condition then ends the scan.
                    eventType = xpp.next();
                }

                if (mXMLFirmware == null) {
                    Log.e(TAG, String.format(
                            "From XML file: For PNP ID: %s the SW is: null", mPnpId));
                } else {
                    Log.d(TAG, String.format(
                            "From XML file: For PNP ID: %s the SW is: %s", mPnpId, mXMLFirmware));
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the binary URL as base + "0x" + pnp id + "/" + XML version + ".bin". In OAD mode the
     * image is always fetched; otherwise only when the XML subminor is above the watch's.
     */
    private void checkDownloadbin(int pXMLFirmwareSubMinor) {
        Log.d(TAG, "checkDownloadbin(), firmware : "+pXMLFirmwareSubMinor);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        //force download
        if (mWatchMode == WatchMode.OAD_MODE) {
            // A watch already in OAD mode needs an image whatever version it reports.
            Log.d(TAG, "Watch in OAD mode");
            downloadBinary(FIRMWARE_BASE_URL + "0x" + mPnpId + "/" + mXMLFirmware + ".bin");
        } else if (pXMLFirmwareSubMinor > deviceInfo.getSoftwareRevisionSubminor()) {
            Log.d(TAG, String.format(
                            "Watch version: %s, available version: %s -> download bin",
                            deviceInfo.getSoftwareRevision(),
                            mXMLFirmware));
            downloadBinary(FIRMWARE_BASE_URL + "0x" + mPnpId + "/" + mXMLFirmware + ".bin");
        } else {
            Log.d(TAG, String.format(
                            "Watch version: %s, available version: %s -> do not download bin",
                            deviceInfo.getSoftwareRevision(),
                            mXMLFirmware));
        }
    }

    /**
     * Streams the image in 4096-byte chunks into the private temp file, replacing any earlier one.
     * Any failure returns ASYNC_TASK_FAIL.
     */
    private class DownloadBinTask extends AsyncTask<String, Void, String> {

        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        @Override
        protected String doInBackground(String... f_url) {
            Log.d(TAG, "DownloadBinTask doInBackground");

            String result = ASYNC_TASK_SUCCESS;

            try {
                Log.d(TAG, "Download bin file");

                URL url = new URL(f_url[0]);
                URLConnection ucon = url.openConnection();
                ucon.connect();

                inputStream = ucon.getInputStream();
                // MODE_PRIVATE overwrites an existing file, so a partly written file may remain
                // after a failure; the download flag stays false in that case.
                outputStream = mContext.openFileOutput(TEMP_BIN_FILENAME, Context.MODE_PRIVATE);

                byte data[] = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = ASYNC_TASK_FAIL;
            } finally {
                Log.d(TAG, "DownloadBinTask finally");
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "DownloadBinTask onPostExecute");
            stopInternetConnTimer();

            // On failure the download flag is cleared so no offline path later uses the partial
            // file.
            if (ASYNC_TASK_FAIL.equals(result)) {
                Log.d(TAG, "ASYNC_TASK_FAIL");
                OADTrack.getInstance().setDownloadStatus(false);
                handleServerAccessError();
            } else {
                updateFromDownloadStatus();
            }
        }
    }

    /**
     * Called once an image is on disk, downloaded now or earlier. It marks it downloaded and, only
     * while a request is in progress, chooses the next state: in OAD mode start or offer the
     * transfer, in normal mode offer it or force OAD mode.
     */
    private void updateFromDownloadStatus() {
        Log.d(TAG, "updateFromDownloadStatus()");
        if (mOADServiceRequestInProgress) {
            Log.d(TAG, "Binary file successfully downloaded!");
            final OADTrack mOadTrack = OADTrack.getInstance();
            // Cleared first, so a second completion for the same request does nothing.
            mOADServiceRequestInProgress = false;
            mOadTrack.setDownloadStatus(true);

            Log.d(TAG, "mWatchMode is " + mWatchMode);
            Log.d(TAG, "mState is " + mState);
            if (mWatchMode == WatchMode.OAD_MODE) {
                if (mState == CDEnums.CDOADState.OAD_IDLE) {
                    Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                    // Assigned directly so startOadDownload's state check passes; the listener
                    // then hears OAD_DOWNLOADING.
                    mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                    startOadDownload();
                } else if (mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT) {
                    Log.d(TAG, "state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                } else {
                    Log.d(TAG, "starting download");
                    // startOadDownload only proceeds in OAD_DOWNLOAD_STARTING; in any other state
                    // it logs and returns.
                    startOadDownload();
                }
            } else { // The watch is in normal connected mode
                // On Lollipop or above with a watch that Util reports as unsupported, the update
                // starts without offering it to the user.
                if (DevInfo.isLollipopOrAbove() && !Util.isWatchSupportingLollipop()) {
                    // Lollipop phone against a watch not supporting it: OAD is started right away
                    Log.d(TAG, "We are running Lollipop against a watch not supporting it. Force start OAD.");

                    // Force OAD mode
                    enterOadMode();

                    Log.d(TAG, "state changing to... OAD_DOWNLOAD_STARTING");
                    updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                } else {
                    Log.d(TAG, "state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                }
            }
        }
    }

    /**
     * Posted by startOADTimer; firing means one OAD step took over 60 s.
     */
    final Runnable OADTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "OAD has timed out -> abort OAD");
            handleOADFailure();
        }
    };

    final Runnable InternetConnTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Internet connection has timed out -> inform user");
            handleServerAccessError();
        }
    };

    /**
     * Each start cancels any pending run first, so only one timeout is ever queued and each call
     * restarts the full 60 s.
     */
    private void startOADTimer() {
        stopOADTimer();

        Log.d(TAG, "startOADTimer()");
        mHandler.postDelayed(OADTimeoutRunnable, START_OAD_TIMEOUT);
    }

    private void stopOADTimer() {
        Log.d(TAG, "stopOADTimer()");
        mHandler.removeCallbacks(OADTimeoutRunnable);
    }

    private void startInternetConnTimer() {
        stopInternetConnTimer();

        Log.d(TAG, "startInternetConnTimer()");
        mHandler.postDelayed(InternetConnTimeoutRunnable, START_INTERNET_CONN_TIMEOUT);
    }

    private void stopInternetConnTimer() {
        Log.d(TAG, "stopInternetConnTimer()");
        mHandler.removeCallbacks(InternetConnTimeoutRunnable);
    }

    /**
     * Ends a stalled update: leaves OAD mode, disconnects and reports OAD_ERROR while keeping the
     * image. The resulting disconnect is then ignored because the state is OAD_ERROR.
     */
    private void handleOADFailure() {
        Log.d(TAG, "handleOADFailure()");

        mBluetoothService.exitOadMode();
        mBluetoothService.disconnect();

        updateState(CDEnums.CDOADState.OAD_ERROR);
        resetOadExceptFile();
    }

    /**
     * Handles no network, a failed download or the 45 s timeout. In OAD mode before the user was
     * told, it disconnects, stores the address and raises OAD_REQUIRED_NO_NETWORK; once the user
     * knows, or in normal mode with an update under way, it aborts to OAD_ERROR. Every path ends
     * in resetOadExceptFile.
     */
    private void handleServerAccessError() {
        Log.d(TAG, "handleServerAccessError()");
        Log.d(TAG, "mWatchMode is " + mWatchMode);
        Log.d(TAG, "OAD state is " + mState);

        // The watch in OAD mode cannot go back to normal on its own, so the user must be told even
        // if they never saw an update prompt.
        if (mWatchMode == WatchMode.OAD_MODE) {
            // Check if the user should be notified or not
            if (mState == CDEnums.CDOADState.OAD_IDLE ||
                    mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT) {
                Log.d(
                        TAG,
                        "Watch is in OAD mode and user has not been notified of OAD and now we "
                                + "received network error. Inform user.");

                Peripheral p =
                        PeripheralAccess.getInstance(mContext).getActivePeripheral();

                if (p != null) {
                    // Trigger error to inform user
                    mBluetoothService.disconnect();
                    // The address is saved so the no-network error can be tied to this watch
                    // later.
                    CDServicePreferences.getInstance(mContext).putString(
                            CDServicePreferences.PrefKey.OAD_REQUIRED_NO_NETWORK_ADDRESS, p.getAddress());
                    Log.d(TAG, "triggering error... OAD_REQUIRED_NO_NETWORK");
                    mServiceModel.onErrorTriggered(
                            new CDErrorObject(
                                    CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK,
                                    new CDPeripheral(p.getName(),
                                            p.getAddress(),
                                            p.getBondState() == Peripheral.BondState.BONDED,
                                            false,
                                            p.getBondState() == Peripheral.BondState.ASSOCIATED)));
                }
            } else {
                // The UI has already been informed of OAD: abort and go to OAD_ERROR
                Log.d(
                        TAG,
                        "Watch is in OAD mode and use has been notified of OAD and now we "
                                + "received network error. Inform user.");

                mBluetoothService.exitOadMode();
                mBluetoothService.disconnect();

                updateState(CDEnums.CDOADState.OAD_ERROR);
            }
        } else {
            // In normal mode before any update started there is nothing to abort.
            if (mState == CDEnums.CDOADState.OAD_IDLE) {
                // Here we do nothing
            } else {
                // An update attempt is in progress, so abort it and go to OAD_ERROR
                Log.d(
                        TAG,
                        "Watch is not in OAD mode, but the OAD process has been initiated and now "
                                + "we received network error. Inform user.");

                mBluetoothService.exitOadMode();
                mBluetoothService.disconnect();

                updateState(CDEnums.CDOADState.OAD_ERROR);
            }
        }

        // Also clears mOADServiceRequestInProgress and mPnpId, so a late task result is ignored.
        resetOadExceptFile();
    }

    /**
     * Only a real change updates mState and calls onOADStateUpdate, so repeated states are not
     * reported twice.
     */
    private void updateState(CDEnums.CDOADState pOADState) {
        Log.d(TAG,"updateState()");
        if (pOADState == mState) {
            Log.d(TAG, "State - " + pOADState + " has not been changed.");
            return;
        }

        Log.d(TAG, "updateState: " + pOADState);
        mState = pOADState;
        mServiceModel.onOADStateUpdate(pOADState);
    }

    /**
     * Routes local broadcasts from the Bluetooth service into the state machine. Each action is
     * handled only while isNordicDeviceConnected returns false.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            final String action = pIntent.getAction();
            Log.d(TAG, "mGattUpdateReceiver");
            Log.d(TAG, "Action received: " + action);

            if ("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE".equals(action)) {
                if (!mBluetoothService.isNordicDeviceConnected()) {
                    // A write to the OAD descriptor shows the watch is in OAD mode even without a
                    // fresh connection.
                    mWatchMode = WatchMode.OAD_MODE;
                }
            } else if ("com.connectedevice.action.CDP_OAD_DATA_REQ".equals(action)) {
                if (!mBluetoothService.isNordicDeviceConnected()) {
                    // A missing bulk number arrives as -1 and is rejected in continueOadDownload.
                    continueOadDownload(pIntent.getIntExtra("com.connectedevice.extra.OAD_BULK_NUM", -1));
                }
            } else if ("com.connectedevice.action.STATE_CHANGE".equals(action)) {
                if (!mBluetoothService.isNordicDeviceConnected()) {
                    // A missing state extra defaults to 0, the value of
                    // BluetoothProfile.STATE_DISCONNECTED, so it is handled as a disconnect.
                    handleStateChange(pIntent.getIntExtra("com.connectedevice.extra.STATE", 0));
                }
            } else if ("com.connectedevice.action.NOTIFY_QUEUE".equals(action)) {
                // Queue notifications are not acted upon
            }
        }
    };
}
