package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Drives the over-the-air firmware update: works out the device family from its name and checks
 * the update list. It then streams the image file to the watch in 16-byte bulks and tracks
 * per-device failures across connections.
 */
public class DFUManager {
    private static String TAG = DFUManager.class.getSimpleName();
    private Context mContext;
    private BluetoothService mBluetoothService = null;
    /**
     * Static, so the last reported progress is shared by every instance.
     */
    private static int mPercentage = 0;
    private String mPnpId = null;
    private String mXMLFirmware = null;

    // true while an OAD server request is in progress
    private boolean mOADServiceRequestInProgress = false;

    private ServiceModel mServiceModel = null;

    // FOTA variables
    private boolean mDisconnectExpected = false;
    private BufferedInputStream mBuf = null;
    private InputStream inputStream = null;
    private DFUTrack mDfuTrack;
    private OADTrack mOadTrack;
    private CDEnums.CDOADState mState;
    /** the number of last bulk that has been sent */
    private int mLastSentBulkNum = -1;
    private int mBytesSent = 0;
    private HashMap<String, Integer> deviceFailCount;

    private void identifyFirmware() {
        Log.d(TAG, "identifyFirmware()");
        final String COOKOO = "cookoo";
        final String COOKOO2 = "cookoo 2";
        final String COGITO = "cogito";
        final String COGITO_TURK = "cog\u0131to";
        final String POP = "pop";
        final String FIT = "fit";
        final String FIT_TURK = "f\u0131t";
        // A name matching none of the families leaves the PnP id empty.
        String pnpID = "";
        String bledeviceName = mBluetoothService.getConnectedDeviceName();
        bledeviceName = bledeviceName.toLowerCase();
        // "cookoo 2" also contains "cookoo", so it is checked first
        if (bledeviceName.contains(COOKOO2)) {
            pnpID = "01970002000002";
        } else if (bledeviceName.contains(COOKOO)) {
            pnpID = "01970002000001";
        } else if (bledeviceName.contains(POP)) {
            pnpID = "01970008000001";
        } else if (bledeviceName.contains(FIT) ||
                bledeviceName.contains(FIT_TURK)) {
            pnpID = "01970009000001";
        } else if (bledeviceName.contains(COGITO) ||
                bledeviceName.contains(COGITO_TURK)) {
            pnpID = "01970007000001";
        }
        Log.d(TAG, "device name : " + bledeviceName + " applicable ppnp id : " + pnpID);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // A PnP id already stored on the device info is kept, but this manager always uses the id
        // derived from the name.
        if (deviceInfo.getPnpId().equals("")) {
            deviceInfo.setPnpId(pnpID);
        }
        storeDevice(deviceInfo);
        setPnpId(pnpID);
        checkXML();
    }

    private void enterOadMode() {

        Log.d(TAG, "enterOadMode()");
        startOADTimer();
        // Set before the request, so the disconnect the watch makes when it enters OAD mode is
        // treated as expected in handleStateChange.
        mDisconnectExpected = true;
        mBluetoothService.enterOadModeReq();
    }

    private void startOadDownload() {
        Log.d(TAG, "startOadDownload");
        // The timer is stopped on each response and restarted just before each request, so it only
        // runs while a reply from the watch is awaited.
        stopOADTimer();
        BufferedInputStream buf = null;
        byte bufCopy[];
        Log.d(TAG, "mState is " + mState);
        // Must only run in OAD_DOWNLOAD_STARTING. On success it moves the state to
        // OAD_DOWNLOADING, which continueOadDownload requires.
        if (mState != CDEnums.CDOADState.OAD_DOWNLOAD_STARTING) {
            Log.e(TAG, String.format("startOadDownload() called in " +
                    "wrong state %s", mState.toString()));
            return;
        }

        try {
            InputStream inputStream;
            inputStream = mContext.openFileInput("oad_temp_bin_file");

            if (inputStream != null) {
                buf = new BufferedInputStream(inputStream);
                // image header; bytes 4..11 identify the image
                bufCopy = new byte[12];
                buf.read(bufCopy);
                byte[] newBuf = Arrays.copyOfRange(bufCopy, 4,
                        12);
                startOADTimer();
                mBluetoothService.sendOadImgIdentifyReq(newBuf);

                Log.d(TAG, "changing state to... OAD_DOWNLOADING");
                updateState(CDEnums.CDOADState.OAD_DOWNLOADING);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Binary file not found", e);
            OADTrack.getInstance().setDownloadStatus(false);
            resetOadManager();
            Log.d(TAG, "changing state too... OAD_ERROR");
            updateState(CDEnums.CDOADState.OAD_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "startOADDownload finally");
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private void continueOadDownload(int bulkNum) {

        Log.d(TAG, "continueOadDownload()");
        stopOADTimer();
        Log.d(TAG, "expected bulkNum is " + bulkNum);
        Log.d(TAG, "mState is " + mState);


        if (mState != CDEnums.CDOADState.OAD_DOWNLOADING) {
            Log.e(TAG, String.format("continueOadDownload() called in " +
                    "wrong state %s", mState.toString()));
            return;
        }

        if (bulkNum < 0) {
            Log.e(TAG,
                    String.format("Invalid bulk number requested: %d", bulkNum));
            return;
        }

        int readBytes;
        if (bulkNum == 0) {
            Log.d(TAG, "bulkNum == 0");
            // Bulk 0 starts the transfer: the binary is reopened from the start. Any further
            // disconnect is no longer expected and is judged by the byte count.
            mDisconnectExpected = false;
            try {
                InputStream inputStream;
                inputStream = mContext.openFileInput("oad_temp_bin_file");

                if (inputStream != null) {
                    mBuf = new BufferedInputStream(inputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A request for a bulk number at or below the last one sent is treated as a
        // retransmission. This relies on mLastSentBulkNum counting up by one per sent bulk from
        // -1, so bulk n is the (n+1)th bulk sent.
        if (bulkNum <= mLastSentBulkNum) {
            Log.d(TAG, "Retransmission of a previously sent bulk requested");
            try {
                mBuf.reset();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Previously sent bulk acked");
            // Marks the start of the bulk about to be read so a repeated request can rewind to it.
            // The 128-byte read limit is larger than the 16 bytes read per bulk, so the mark holds
            // until the next bulk is acked, and only the most recent bulk can be resent.
            mBuf.mark(128);
        }

        try {
            byte[] buffer = new byte[16];
            readBytes = mBuf.read(buffer);

            // At end of file the stream is closed and nothing more is sent.
            if (readBytes == -1) {
                Log.d(TAG, "OAD FW download is finished. Close file");
                mBuf.close();
                mBuf = null;
            } else if (readBytes > 16) {
                Log.e(TAG, "Too many bytes read from buffer");
                mBuf.close();
                mBuf = null;
            } else if (readBytes == 0) {
                Log.e(TAG, "OAD read returned 0");
                mBuf.close();
                mBuf = null;
            } else {
                Log.d(TAG, String.format("Sending bulk %d", bulkNum));
                // The first bulk always reports 0 percent, whatever its size.
                if (mBytesSent == 0) {
                    mBytesSent += readBytes;
                    mPercentage = 0;
                    Log.d(TAG, String.format("OAD percentage %d", mPercentage));
                    mServiceModel.onOADPercentageUpdate(mPercentage);
                } else {
                    mBytesSent += readBytes;
                    // Progress assumes a 147456-byte image and only ever increases. For example,
                    // 73728 bytes sent gives 73728 * 100 / 147456 = 50. The product stays below
                    // 14,745,600, well inside int range.
                    if (mBytesSent * 100 / 147456
                            > mPercentage) {
                        mPercentage = (mBytesSent * 100 / 147456);
                        Log.d(TAG, String.format("OAD percentage %d", mPercentage));
                        mServiceModel.onOADPercentageUpdate(mPercentage);
                    }

                }

                // two bytes of bulk number (little endian) followed by the data
                byte[] newBuf = new byte[18];
                // Only the low 16 bits of the bulk number are sent. For example, bulk 300 (0x012C)
                // goes out as 0x2C, 0x01. A final bulk shorter than 16 bytes leaves the trailing
                // packet bytes as zero.
                newBuf[0] = (byte) (bulkNum & 0xFF);
                newBuf[1] = (byte) ((bulkNum >> 8) & 0xFF);
                System.arraycopy(buffer, 0, newBuf, 2, readBytes);

                startOADTimer();

                mBluetoothService.sendOadImgBlockReq(newBuf);

                mLastSentBulkNum++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleStateChange(int state) {
        Log.d(TAG, "handleStateChange for state " + state);
        // 0: disconnected
        if (state == 0) {
            Log.d(TAG, String.format("OadManager received disconnected " +
                    "in state %s", mState.toString()));
            Log.d(TAG, "mDisconnectExpected? " + mDisconnectExpected);
            if (mDisconnectExpected) {
                Log.d(TAG, "OAD has been initiated. Disconnection is " +
                        "expected");
                // this is the expected response.
            } else if (mState == CDEnums.CDOADState.OAD_IDLE ||
                    mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE ||
                    mState == CDEnums.CDOADState.OAD_FINISHED ||
                    mState == CDEnums.CDOADState.OAD_ERROR) {
                Log.d(TAG, "OAD is idle. Ignore disconnection, retrn from here");
                resetOadExceptFile();
                if (mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE) {
                    updateState(CDEnums.CDOADState.OAD_IDLE);
                }
            } else {
                // The download counts as complete only if exactly 147456 bytes were sent before
                // the disconnect. Any other count is recorded as a failure for this device and
                // leaves the stored file in place.
                boolean allSent = (mBytesSent == 147456);
                Log.d(TAG, "All bytes sent? " + allSent);
                OADTrack mOADTrack = OADTrack.getInstance();
                if (mBytesSent == 147456) {
                    Log.d(TAG, "Disconnection after all data sent");
                    Log.d(TAG, "OAD FW download is finished. Close file and " +
                            "notify UI");
                    try {
                        if (mBuf != null) {
                            mBuf.close();
                            mBuf = null;
                        }
                    } catch (IOException e) {
                        mOADTrack.setDownloadStatus(false);
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "changing state... OAD_FINISHED");
                    updateState(CDEnums.CDOADState.OAD_FINISHED);
                    updatePeripheralName();

                    clearDeviceFailCount();

                    mOADTrack.setDownloadStatus(false);


                    resetOadManager();
                } else {
                    Log.d(TAG, "All bytes not sent");
                    Log.d(TAG, "changing state... OAD_ERROR");
                    updateDeviceFailCount();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    resetOadExceptFile();
                }

                mBluetoothService.exitOadMode();
            }
        } else if (state == 2) {
            // 2: connected
            Log.d(TAG, "canceling error : OAD_REQUIRED_NO_NETWORK");
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            handleConnected();
            addDeviceFailCount();
        }
    }

    private void addDeviceFailCount() {
        String deviceAdd = mBluetoothService.getConnectedDeviceAddress();
        Log.d(TAG, "addDeviceFailCount() " + deviceAdd);
        if (deviceAdd != null) {
            if (!deviceFailCount.containsKey(deviceAdd)) {
                Log.d(TAG, "does not contain key");
                // The map only ever holds one device. Connecting to a different address drops the
                // previous count and starts the new one at 0, while reconnecting to the same
                // address keeps its count.
                deviceFailCount.clear();
                deviceFailCount.put(deviceAdd, 0);

            }
        }
    }

    private void updateDeviceFailCount() {
        Log.d(TAG, "updateDeviceFailCount()");
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        int count;
        if (p != null) {
            String deviceAdd = p.getAddress();
            if (deviceAdd != null) {
                // Counts are only incremented for an address already added on connect. Failures
                // for any other device are not recorded.
                if (deviceFailCount.containsKey(deviceAdd)) {
                    count = deviceFailCount.get(deviceAdd);
                    count++;
                    Log.d(TAG, "contains : " + deviceAdd + " count: " + count);
                    deviceFailCount.put(deviceAdd, count);
                }
            }
        }
    }

    private void clearDeviceFailCount() {
        Log.d(TAG, "clearDeviceFailCount()");
        deviceFailCount.clear();
    }

    public int getDeviceFailCount() {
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
        // An unknown or absent device reads as zero failures.
        return 0;
    }

    private void updatePeripheralName() {
        Log.d(TAG, "updatePeripheralName()");

        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if (p != null) {
            Log.d(TAG, "peri : " + p.getAddress() + " name : " + p.getName());
            if (p.getName() != null) {
                try {
                    // The check ignores case, but only the exact uppercase " OAD" is removed. For
                    // example, "Cogito OAD" becomes "Cogito".
                    if (p.getName().toLowerCase().contains("oad")) {
                        p.setName(p.getName().replace(" " + "oad".toUpperCase(), ""));
                        pAccess.updatePeripheral(p);
                    }
                    Log.d(TAG, "in try, peri : " + p.getAddress() + " name : " + p.getName());
                } catch (Exception e) {
                    Log.e(TAG, "exception in updating name of peripheral");
                }
            }
        }
    }

    private void handleNordicServerAccessError() {
        Log.d(TAG, "handleNordicServerAccessError()");
        // With no server access, updates already downloaded can still be offered from idle. A
        // watch stuck in OAD mode with nothing to offer raises the no-network error, and a
        // transfer already under way is resumed.
        if (mState == CDEnums.CDOADState.OAD_IDLE || mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
            if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
            } else if (mBluetoothService.isWatchInOADMode()) {
                Log.d(TAG, "Watch in OAD, internet connection unstable.");
                updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET);
                mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, null));
            }
        } else if (mState == CDEnums.CDOADState.OAD_ERROR ||
                mState == CDEnums.CDOADState.OAD_DOWNLOAD_STARTING ||
                mState == CDEnums.CDOADState.OAD_DOWNLOADING) {
            resumeDownload();
        }
    }

    private void checkNordicXML() {
        Log.d(TAG, "checkNordicXML()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            handleNordicServerAccessError();
        } else {
            mOADServiceRequestInProgress = true;
            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            startDFUInternetTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute("https://updates.example/firmware/firmware-android-release-v1.xml");
        }
    }

    private void checkXML() {
        Log.d(TAG, "checkXML()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            OADTrack mOADTrack = OADTrack.getInstance();
            Log.d(TAG, "pnp : " + mOADTrack.getPnpId() + " mpnp : " + mPnpId + " firmware : " +
                mOADTrack.getFirmware() + " dstate: " + mOADTrack.getDownloadStatus());
            // Offline, a previous download is resumed only if it was for this device's PnP id, has
            // a nonzero firmware number and is still marked as in progress.
            if (checkPnpID(mOADTrack) && mOADTrack.getFirmware() != 0 && mOADTrack.getDownloadStatus()
                && mPnpId != null && mXMLFirmware != null) {
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                Log.d(TAG, "getFirm: " + mOADTrack.getFirmware() + " dev : " + deviceInfo
                    .getSoftwareRevisionSubminor());
                // Only resumed when the stored firmware is newer than the firmware on the device.
                if (mOADTrack.getFirmware() >
                    deviceInfo.getSoftwareRevisionSubminor()) {

                    mOADServiceRequestInProgress = true;

                    updateFromDownloadStatus();
                } else {
                    // firmware(previous download information) version is same or old as that of device
                    handleServerAccessError();
                }
            } else {
                // no usable download information
                handleServerAccessError();
            }
        } else {
            mOADServiceRequestInProgress = true;

            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute("https://updates.example" +
                    "/firmware/firmware-android-release-v1.xml");
        }
    }

    private boolean checkPnpID(OADTrack mOADTrack) {
        Log.d(TAG, "mpnp : " + mPnpId + " mOadTrack : " + mOADTrack + " ppnp : " +
                mOADTrack.getPnpId());
        // Returns false when this manager has no PnP id yet.
        if (mPnpId != null && mOADTrack != null) {
            if (mOADTrack.getPnpId().equals(mPnpId)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkNordicPnpId(DFUTrack dfuTrack) {
        Log.d(TAG, "checkNordicPnpId()");
        if (mPnpId != null && dfuTrack != null) {
            if (dfuTrack.getPnpId().equals(mPnpId)) {
                return true;
            }
        }
        return false;
    }

    private void downloadBinary(String path) {
        Log.d(TAG, "downloadBinary()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            OADTrack mOADTrack = OADTrack.getInstance();
            if (checkPnpID(mOADTrack) && mOADTrack.getFirmware() != 0 &&
                    mOADTrack.getDownloadStatus()) {
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                if (mOADTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
                    // resume the previous download
                    updateFromDownloadStatus();
                } else {
                    handleServerAccessError();
                }
            } else {
                handleServerAccessError();
            }
        } else {
            Log.d(TAG, "downloading path : " + path);
            startInternetConnTimer();
            DownloadBinTask downloadbinary = new DownloadBinTask();
            downloadbinary.execute(path);
        }
    }

    /**
     * checking for internet connection
     *
     * @return true if network connected or else false
     */
    private boolean isNetworkConnected() {
        Log.d(TAG, "isNetworkConnected()");
        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info when no network is up, which counts as offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            Log.d(TAG, "network available");
            isAvailable = true;
        } else {
            Log.d(TAG, "network not available");
            isAvailable = false;
        }
        return isAvailable;
    }

    private int getMajorVersionFromEpromVersion(String fullEpromVersion) {
        Log.d(TAG, "getMajorVersionFromEpromVersion()");
        // For example, "12_34" gives 12. A non-numeric first part throws NumberFormatException.
        String[] splitedVersion = fullEpromVersion.split("_");
        return Integer.parseInt(splitedVersion[0]);
    }

    private String getFlashFontVersion(String fullFirmwareVersion) {
        Log.d(TAG, "getFlashFontVersion()");
        // For "AAAA_BB_CC_DDDD" this gives "AAAA_BB". An input with fewer than two parts throws
        // ArrayIndexOutOfBoundsException.
        return fullFirmwareVersion.split("_")[0] + "_" + fullFirmwareVersion.split("_")[1];
    }

    private String getEpromFlashVersion(String fullFirmwareVersion) {
        Log.d(TAG, "getEpromFlashVersion()");
        // For "AAAA_BB_CC_DDDD" this gives "AAAA_CC". An input with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        return fullFirmwareVersion.split("_")[0] + "_" + fullFirmwareVersion.split("_")[2];
    }

    private String getMajorHardwareVersion(String fullHardwareVersion) {
        Log.d(TAG, "getMajorHardwareVersion()");
        String majorHWVersion = null;
        // Returns null when the format is not valid, so callers must check the result.
        if (isValidHardwareRevisionFormat(fullHardwareVersion)) {
            majorHWVersion = fullHardwareVersion.split("_")[0];
        }
        return majorHWVersion;
    }

    private boolean isValidFirmwareRevisionFormat(String fullFirmwareVersion) {
        Log.d(TAG, "isValidFirmwareRevisionFormat()");
        boolean isValid = false;
        if (fullFirmwareVersion == null) {
            Log.d(TAG, "firmwareRevisionFormat is null");
        } else if ("AAAA_BB_CC_DDDD".length() == fullFirmwareVersion.length()) {
            String[] splitedVersion = fullFirmwareVersion.split("_");
            if (splitedVersion != null && splitedVersion.length == 4
                    && splitedVersion[0].length() == 4
                    && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 2
                    && splitedVersion[3].length() == 4) {
                isValid = true;
            }
        }
        return isValid;
    }

    private boolean isValidSoftwareRevisionFormat(String softwareVersion) {
        Log.d(TAG, "isValidSoftwareRevisionFormat()");
        boolean isValid = false;
        if (softwareVersion == null) {
            Log.d(TAG, "softwareRevisionFormat is null");
        } else if ("EE_XX_FFFF".length() == softwareVersion.length()) {
            String[] splitedVersion = softwareVersion.split("_");
            if (splitedVersion != null && splitedVersion.length == 3
                    && splitedVersion[0].length() == 2
                    && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 4) {
                isValid = true;
            }
        }
        return isValid;
    }
}
