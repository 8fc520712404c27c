package com.prinolix.watch.api.btdevice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import java.util.List;

/**
 * Main interface for OAD.
 * <p>
 * Handles downloading of latest firmware, checking if new firmware is available, check for OAD updates etc.
 * </p>
 *
 */
public class DFUManager {

    private static String TAG = DFUManager.class.getSimpleName();

    private CDEnums.CDOADState mState;
    private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
    private BluetoothService mBluetoothService;
    private Handler mHandler = null;

    private boolean mOADServiceRequestInProgress = false;
    private boolean mDisconnectExpected = false;


    private Context mContext;
    private int connectionStateChangeError = 0;
    private boolean isNordicConnectionHandlingInProgress = false;

    private OADTrack mOadTrack;
    private DFUTrack mDfuTrack;

    /**
     * Fires 30 s after startOADTimer unless stopOADTimer removes it first. It runs on mHandler's
     * thread.
     */
    final Runnable OADTimeoutRunnable = new Runnable (){
        @Override
        public void run() {
            Log.w(TAG, "OAD has timed out -> abort OAD");
            handleOADFailure();
        }
    };

    final Runnable dfuInternetConnTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "dfuInternetConnTimeoutRunnable has timed out");
            // The 45 s internet timer is removed first, so both timeouts do not report the same
            // failure.
            stopInternetConnTimer();
            handleNordicServerAccessError();
        }
    };

    private enum WatchMode {
        OAD_MODE,
        NORMAL_MODE
    }

    /**
     * Decides the outcome once firmware zips are downloaded: it publishes OAD_UPDATE_AVAILABLE,
     * starts DFU directly, or falls back to OAD_IDLE. A part counts only when it is both flagged
     * as an update and marked downloaded. Names must match exactly, and unknown names are ignored.
     * An empty list leaves every flag false, which ends in OAD_IDLE unless a download is being
     * resumed. If the product has neither eeprom nor app, nothing is published.
     */
    private void updateSoftwareUpdateStatusForNordic(List<DFUTrack.UpdateManager> softwares) {
        Log.d(TAG, "updateSoftwareUpdateStatusForNordic()");
        boolean isBLZipAvail = false;
        boolean isSDZipAvail = false;
        boolean isAppZipAvail = false;
        boolean isEEPROMZipAvail = false;
        boolean isFONTFLASHZipAvail = false;

        for (DFUTrack.UpdateManager software : softwares) {
            if (software.isIsUpdateAvailable() && software.getDownloadStatus()) {
                if (software.getSoftwareName().equals("bootloader")) {
                    isBLZipAvail = true;
                } else if (software.getSoftwareName().equals("softdevice")) {
                    isSDZipAvail = true;
                } else if (software.getSoftwareName().equals("application")) {
                    isAppZipAvail = true;
                } else if (software.getSoftwareName().equals("eeprom")) {
                    isEEPROMZipAvail = true;
                } else if (software.getSoftwareName().equals("eepromflash")) {
                    isFONTFLASHZipAvail = true;
                }
            }
        }

        Log.d(TAG, "isAppZipAvail? " + isAppZipAvail +
                " isEEPROMZipAvail? " + isEEPROMZipAvail +
                " isBLZipAvail? " + isBLZipAvail +
                " isSDZipAvail? " + isSDZipAvail + "" +
                "isFontFlashAvail? " + isFONTFLASHZipAvail);

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        Log.d(TAG, "soft: " + deviceInfo.getSoftwareRevision() + " hard: " + deviceInfo.getHardwareRevision());
        boolean updateAvailState = false;

        if (mState == CDEnums.CDOADState.OAD_ERROR || mState == CDEnums.CDOADState.OAD_DOWNLOADING ||
                mState == CDEnums.CDOADState.OAD_DOWNLOAD_STARTING) {
            // A download is already running or failed: resume it instead of re-evaluating

            resumeDownload();

        } else {
            // handle for Eeprom only when Eeprom is available
            if(isEpromAvailableInProduct()) {
                // Check for app and eeprom dependency first.
                if(isAppOrEepromDependent()) {
                    Log.d(TAG, "isAppOrEepromDependent()");
                    if (mDfuTrack.getEpromUpdateInfo().isIsUpdateAvailable() &&
                            mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() &&
                            !mDfuTrack.isTempIsEpromUpdateFinished()
                            && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {

                        // in case both are available
                        if (isAppZipAvail && isEEPROMZipAvail) {
                            updateAvailState = true;
                        } else if (isBLZipAvail || isSDZipAvail) {
                            // a downloaded bootloader or soft device is enough on its own
                            updateAvailState = true;
                        }

                        // If the eeprom zip did not arrive, its entry is cleared so that later
                        // checks and the DFU run do not wait for it.
                        if (!isEEPROMZipAvail) {
                            mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(false);
                            mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
                        }
                    } else if ((mDfuTrack.getEpromUpdateInfo().isIsUpdateAvailable() && isEEPROMZipAvail) ||
                            (mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail) ||
                            isBLZipAvail || isSDZipAvail) {
                        updateAvailState = true;
                    }
                }
                // app and eeprom flash dependency
                if (isAppOrEepromFlashDependent()) {
                    if (mDfuTrack.getFlashFontUpdateInfo().isIsUpdateAvailable() &&
                            mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() &&
                            !mDfuTrack.isTempIsFlashFontUpdateFinished()
                            && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {

                        // in case both are available
                        if (isAppZipAvail && isFONTFLASHZipAvail) {
                            updateAvailState = true;
                        } else if (isBLZipAvail || isSDZipAvail) {
                            // a downloaded bootloader or soft device is enough on its own
                            updateAvailState = true;
                        }

                        if (!isFONTFLASHZipAvail) {
                            Log.d(TAG, "1");
                            mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(false);
                            mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
                        }
                    } else if ((mDfuTrack.getFlashFontUpdateInfo().isIsUpdateAvailable() && isFONTFLASHZipAvail) ||
                            (mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail) ||
                            isBLZipAvail || isSDZipAvail) {
                        updateAvailState = true;
                    }
                }
                // This runs unless both dependency checks hold. It drops each downloaded part
                // whose version does not match the running app, and it can only raise
                // updateAvailState, never lower it.
                if (!isAppOrEepromFlashDependent() || !isAppOrEepromDependent()) {
                    if(isEEPROMZipAvail && !shouldEepromDownload()) {
                        mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(false);
                        mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
                    }
                    if (isFONTFLASHZipAvail && !shoulaEpromFlashDownload()) {
                        Log.d(TAG, "2");
                        mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(false);
                        mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
                    }
                    if(isAppZipAvail && !shouldAppDownload()) {
                        mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                        mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
                    }
                    if ((isEEPROMZipAvail && shouldEepromDownload())
                            || (isAppZipAvail && shouldAppDownload())
                            || (isFONTFLASHZipAvail && shoulaEpromFlashDownload())
                            || isBLZipAvail || isSDZipAvail) {
                        updateAvailState = true;
                    }
                }

                // A pending app update whose zip is missing cancels the whole update, even when
                // other parts are ready. The app entry is cleared so that the next evaluation does
                // not expect it.
                if (updateAvailState && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() &&
                        !isAppZipAvail) {

                    updateAvailState = false;
                    mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
                }


                Log.d(TAG, "mState on zip downloaded: " + mState);

                // When an update with internet is already required, the user is not asked again.
                // DFU is started straight away with the active watch's details.
                if (updateAvailState && (mState != CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET)) {
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                } else if (updateAvailState && mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
                    DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                    PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                    Peripheral p = pAccess.getActivePeripheral();
                    // Without an active peripheral there is no address to flash. The state goes to
                    // OAD_ERROR and the busy flag below is not cleared.
                    if (p == null) {
                        updateState(CDEnums.CDOADState.OAD_ERROR);
                        return;
                    }
                    dfuUpdateDetails.setDeviceAddress(p.getAddress());
                    dfuUpdateDetails.setDeviceName(p.getName());
                    // The null check comes first so that isEmpty() is never called on null. Both
                    // null and empty are replaced by the same fixed default, which is also written
                    // back into DeviceInfo.
                    if (deviceInfo.getPnpId() == null) {
                        deviceInfo.setPnpId("01970010000001");
                    } else if (deviceInfo.getPnpId().isEmpty()) {
                        deviceInfo.setPnpId("01970010000001");
                    }
                    dfuUpdateDetails.setPnpId(deviceInfo.getPnpId());
                    startDfu(dfuUpdateDetails);
                } else if (!updateAvailState) {
                    updateState(CDEnums.CDOADState.OAD_IDLE);
                    Log.d(TAG, "Zip files are not downloaded successfully.");
                }
                // Cleared only after the outcome has been published, so a new Nordic connection is
                // not handled while this one is still being decided.
                isNordicConnectionHandlingInProgress = false;
            } else if (isAppAvailableInProduct()) {
                updateAvailState = false;

                // An app or bootloader part counts only if it was not already flashed in this
                // session, according to the temp "finished" flags.
                if (mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
                    updateAvailState = true;
                }
                if (mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable() && isBLZipAvail && !mDfuTrack.isTempIsBootloaderUpdateFinished()) {
                    updateAvailState = true;
                }


                if (updateAvailState && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() &&
                        !isAppZipAvail) {
                    updateAvailState = false;
                    mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
                }

                if (updateAvailState && mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable() && !isBLZipAvail) {

                    updateAvailState = false;
                    mDfuTrack.getBootloaderUpdateInfo().setDownloadStatus(false);
                    mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(false);
                }

                if (updateAvailState && (mState != CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET)) {
                    Log.d(TAG, "[NEW_DFU] UPDATE AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                } else if (updateAvailState && mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
                    DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                    PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                    Peripheral p = pAccess.getActivePeripheral();
                    if (p == null) {
                        updateState(CDEnums.CDOADState.OAD_ERROR);
                        return;
                    }
                    dfuUpdateDetails.setDeviceAddress(p.getAddress());
                    dfuUpdateDetails.setDeviceName(p.getName());
                    if (deviceInfo.getPnpId() == null) {
                        deviceInfo.setPnpId("01970010000001");
                    } else if (deviceInfo.getPnpId().isEmpty()) {
                        deviceInfo.setPnpId("01970010000001");
                    }
                    dfuUpdateDetails.setPnpId(deviceInfo.getPnpId());
                    Log.d(TAG, "[NEW_DFU] START DFU FROM HERE");
                    startDfu(dfuUpdateDetails);
                } else if (!updateAvailState) {
                    updateState(CDEnums.CDOADState.OAD_IDLE);
                    Log.d(TAG, "Zip files are not downloaded successfully.");
                }
                isNordicConnectionHandlingInProgress = false;
            }
        }
    }

    /**
     * Treats the eeprom as dependent when either revision string is malformed. It is also
     * dependent when the major, minor or configuration number taken from the hardware revision
     * differs from the offered eeprom version.
     */
    private boolean isEepromDependent() {
        Log.d(TAG, "isEepromDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision) &&
                isValidHardwareRevisionFormat(hardwareRevision)) {
            if (mDfuTrack.getEpromUpdateInfo().getMajorNumber(getEpromVersion(hardwareRevision))
                    != mDfuTrack.getEpromUpdateInfo().getMajorNumber(mDfuTrack.getEpromUpdateInfo().getVersion()) ||
                    mDfuTrack.getEpromUpdateInfo().getMinorNumber(getEpromVersion(hardwareRevision))
                            != mDfuTrack.getEpromUpdateInfo().getMinorNumber(mDfuTrack.getEpromUpdateInfo().getVersion()) ||
                    mDfuTrack.getEpromUpdateInfo().getConfigurationNumber(getEpromVersion(hardwareRevision))
                            != mDfuTrack.getEpromUpdateInfo().getConfigurationNumber(mDfuTrack.getEpromUpdateInfo().getVersion())){

                isDependent = true;
            }
        } else {
            isDependent = true;
        }
        return isDependent;
    }

    /**
     * A malformed revision or an unknown eeprom version counts as dependent. Otherwise it is
     * dependent when the eeprom major version equals the app's minor number.
     */
    private boolean isAppOrEepromDependent(){
        Log.d(TAG, "isAppOrEepromDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision) &&
                isValidHardwareRevisionFormat(hardwareRevision)) {
            // no eeprom version known: treat as dependent
            if (mDfuTrack.getEpromUpdateInfo().getVersion() == null) {
                isDependent = true;
            }

            if (mDfuTrack.getEpromUpdateInfo().getVersion() != null &&
                    getMajorVersionFromEpromVersion(mDfuTrack.getEpromUpdateInfo().getVersion()) ==
                    mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
                isDependent = true;
            }
        } else {
            isDependent = true;
        }

        return isDependent;
    }

    private boolean isAppOrEepromFlashDependent() {
        Log.d(TAG, "isAppOrEepromFlashDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision) &&
                isValidHardwareRevisionFormat(hardwareRevision)) {
            if (getMajorVersionFromEpromVersion(mDfuTrack.getFlashFontUpdateInfo().getVersion()) ==
                    mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
                isDependent = true;
            }
        } else {
            isDependent = true;
        }
        return isDependent;
    }

    /**
     * Allows the flash download when the running app's minor number equals the flash version's
     * major version. It also allows it when either revision string is malformed, so an unreadable
     * revision never blocks the download.
     */
    private boolean shoulaEpromFlashDownload() {
        Log.d(TAG, "shoulaEpromFlashDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision) &&
                isValidHardwareRevisionFormat(hardwareRevision)) {
            if (mDfuTrack.getAppUpdateInfo().getMinorNumber(getApplicationVersion(softwareRevision)) ==
                    getMajorVersionFromEpromVersion(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
                download = true;
            }
        } else {
            download = true;
        }
        return download;
    }

    /**
     * Same rule as for the flash part, applied to the eeprom version. A malformed revision allows
     * the download.
     */
    private boolean shouldEepromDownload() {
        Log.d(TAG, "shouldEepromDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision) &&
                isValidHardwareRevisionFormat(hardwareRevision)) {
            if (mDfuTrack.getAppUpdateInfo().getMinorNumber(getApplicationVersion(softwareRevision)) ==
                    getMajorVersionFromEpromVersion(mDfuTrack.getEpromUpdateInfo().getVersion())) {
                download = true;
            }
        } else {
            download = true;
        }
        return download;
    }

    /**
     * A malformed revision allows the download. Otherwise the offered app's minor number must
     * equal the flash version's major version.
     */
    private boolean shouldAppDownload() {
        Log.d(TAG, "shouldAppDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision) &&
                isValidHardwareRevisionFormat(hardwareRevision)) {
            Log.d(TAG, "1: " + mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion()) +
                    " 2: " + mDfuTrack.getEpromUpdateInfo().getMajorNumber(getEpromVersion(hardwareRevision)));
            if(mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion()) ==
                    getMajorVersionFromEpromVersion(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
                download = true;
            }
        } else {
            download = true;
        }

        return download;
    }

    /**
     * Called when the OAD binary download has finished.
     */
    private void updateFromDownloadStatus() {
        Log.d(TAG, "updateFromDownloadStatus()");
        // This acts only while a request is in progress. The flag is cleared before any state
        // change, so a repeated completion callback does nothing.
        if (mOADServiceRequestInProgress) {
            Log.d(TAG, "Binary file successfully downloaded!");
            OADTrack mOadTrack = OADTrack.getInstance();
            mOADServiceRequestInProgress = false;
            mOadTrack.setDownloadStatus(true);
            Log.d(TAG, "mWatchMode is " + mWatchMode);
            Log.d(TAG, "mState is " + mState);
            if (mWatchMode == WatchMode.OAD_MODE) {
                // From idle, the state is set directly to OAD_DOWNLOAD_STARTING before the
                // transfer starts. In every other state except the user-input one, the transfer
                // starts without a state change.
                if (mState == CDEnums.CDOADState.OAD_IDLE) {
                    Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                    mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                    startOadDownload();
                }else if( mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT ) {
                    Log.d(TAG, "state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                }else{
                   Log.d(TAG, "starting download");
                    startOadDownload();
                }
            } else {
                // On Lollipop and above, with a watch that does not support it, the user is not
                // offered the update. OAD mode is entered and the download is started at once.
                if (DevInfo.isLollipopOrAbove() && !Util.isWatchSupportingLollipop()) {
                    Log.d(TAG, "We are running Lollipop against a watch not supporting it. Force start OAD.");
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

    private void startOADTimer(){
        // Clearing first keeps at most one timeout pending. Each call restarts the full 30 s
        // window.
        stopOADTimer();
        Log.d(TAG, "startOADTimer()");
        mHandler.postDelayed(OADTimeoutRunnable, 30000L);
    }

    private void stopOADTimer() {
        Log.d(TAG, "stopOADTimer()");
        // mHandler starts out null. The catch keeps a stop before the handler is set from
        // throwing; the other stop methods have no such guard.
        try {
            mHandler.removeCallbacks(OADTimeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NORDIC DFU
     */

    /**
     * <p>
     * We have started NORDIC service for dfu and expect disconnect to happen any time.
     * </p>
     */
    private void enterDFUMode() {
        Log.d(TAG, "enterDFUMode()");
        // A disconnect is expected from now on, so a dropped link is part of the DFU switch-over.
        mDisconnectExpected = true;
    }



    private void startDFUTimer(){
        Log.d(TAG, "startDFUTimer()");
        stopDFUTimer();
        mHandler.postDelayed(DFUTimeoutRunnable, 30000L);
    }

    private void stopDFUTimer() {
        Log.d(TAG, "stopDFUTimer()");
        mHandler.removeCallbacks(DFUTimeoutRunnable);
    }

    private void startDFUInternetTimer() {
        Log.d(TAG, "startDFUInternetTimer()");
        stopDFUInternetTimer();
        // Waits 20 s for internet access during DFU, which is shorter than the 45 s general
        // internet timer below.
        mHandler.postDelayed(dfuInternetConnTimeoutRunnable, 20000L);
    }

    private void stopDFUInternetTimer() {
        Log.d(TAG, "stopDFUInternetTimer()");
        mHandler.removeCallbacks(dfuInternetConnTimeoutRunnable);
    }

    private void startInternetConnTimer() {
        stopInternetConnTimer();
        Log.d(TAG, "startInternetConnTimer()");
        mHandler.postDelayed(InternetConnTimeoutRunnable, 45000L);
    }

    private void stopInternetConnTimer() {
        Log.d(TAG, "stopInternetConnTimer()");
        mHandler.removeCallbacks(InternetConnTimeoutRunnable);
    }

    /**
     * <h2>Called if OAD fails.</h2>
     * <p>
     * Leaves OAD/DFU mode, sets the error state and resets the OAD data.
     * </p>
     *
     */
    private void handleOADFailure(){
        Log.d(TAG, "handleOADFailure()");
        // A Nordic device only leaves DFU mode and keeps its link. Any other watch leaves OAD mode
        // and is disconnected before the error is published.
        if (mBluetoothService.isNordicDeviceConnected()) {
            resetOadExceptFile();
            mBluetoothService.exitDfuMode();
            updateState(CDEnums.CDOADState.OAD_ERROR);
        } else {
            //Exit OAD:
            mBluetoothService.exitOadMode();
            mBluetoothService.disconnect();

            updateState(CDEnums.CDOADState.OAD_ERROR);
            resetOadExceptFile();
        }
    }

    private void handleDFUFailure() {
        Log.d(TAG, "handleDFUFailure()");
        mBluetoothService.exitDfuMode();
        // The counter is reset so that a later DFU attempt starts counting connection errors from
        // zero.
        connectionStateChangeError = 0;
        updateState(CDEnums.CDOADState.OAD_ERROR);
        resetDFUExceptFile();
    }

    private void abortDFU() {
        // The error mark is cleared before the broadcast, so the resulting stop is not reported as
        // a new DFU error.
        mBluetoothService.unsetErrorOnDfu();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        // Sent through LocalBroadcastManager, so only receivers in this process get the action.
        final Intent pauseAction = new Intent("com.prinolix.watch.dfu.broadcast.BROADCAST_ACTION");
        pauseAction.putExtra("com.prinolix.watch.dfu.extra.EXTRA_ACTION", 2);
        manager.sendBroadcast(pauseAction);
    }
}
