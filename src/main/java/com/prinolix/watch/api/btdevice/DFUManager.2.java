package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.ZipExtractor;
import java.io.File;
import java.util.List;
import no.nordicsemi.android.dfu.manifest.FileInfo;

/**
 * Drives a firmware update over several software images in turn (bootloader, application, eeprom,
 * eepromflash). It reports state through updateState and progress through the service model's
 * percentage callback.
 */
public class DFUManager {

    private static String TAG = DFUManager.class.getSimpleName();
    /**
     * These are static, so they are shared by every instance. mPercentage holds the share already
     * earned by finished images. noOfSoftwareForUpdate is the image count at the start of a run.
     * dfuSecondTry allows one rescan retry after an error.
     */
    private static int mPercentage = 0;
    private static int noOfSoftwareForUpdate = 0;
    private static boolean dfuSecondTry = false;

    private FileInfo applicationInfo;
    private FileInfo epromInfo;
    private Context mContext;
    private CDEnums.CDOADState mState;
    private BluetoothService mBluetoothService;
    private DFUTrack mDfuTrack;
    private ServiceModel mServiceModel = null;
    private boolean NordicDeviceAddressWillChange = false;
    private int connectionStateChangeError = 0;

    private ZipExtractor extractor = null;
    private String manifestData = null;

    private boolean isEpromDFUInProgress = false;
    private boolean isApplicationDFUInProgress = false;
    private boolean epromSecondTry = false;
    private boolean appSecondTry = false;
    private DFUTrack.UpdateManager previousUpdatedSoftware = null;
    private DFUTrack.UpdateManager previousUpdatedBootloader = null;

    // Negative progress values are DFU lifecycle events, other values are percentages or errors.
    private void updateDfuProgress(int progress, int part, int total, boolean error) {
        Log.d(TAG, "progress: " + progress + " part : " + part);
        Log.d(TAG, "Dfu update is progressing for Eprom value: " + isEpromDFUInProgress);
        Log.d(TAG, "Dfu update is progressing for Application value: " + isApplicationDFUInProgress);
        switch (progress) {
            case -10:
                Log.d(TAG, "Connection state change error comes.");
                // The counter starts at 0 and goes up on each event, so two connection state
                // change errors are tolerated and the third aborts. This path does not reset the
                // counter; retryDfu does.
                if (connectionStateChangeError == 2) {
                    Log.d(TAG, "Maximum connection state change attempt reached.");
                    stopDFUTimer();
                    dfuSecondTry = false;
                    mBluetoothService.unsetErrorOnDfu();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    abortDFU();
                    break;
                }
                connectionStateChangeError++;
                break;
            case -7:
                try {
                    // When nothing with a zip is left pending, the abort arrives after the last
                    // image finished and only the timer and error flag are cleared. If the lookup
                    // throws, the exception is swallowed and the normal error handling below runs.
                    if (mDfuTrack == null || mDfuTrack != null
                            && getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() == 0) {
                        Log.d(TAG, "Progress abort received after update finished.");
                        stopDFUTimer();
                        mBluetoothService.unsetErrorOnDfu();
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mState != CDEnums.CDOADState.OAD_IDLE && mState != CDEnums.CDOADState.OAD_FINISHED) {
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    mBluetoothService.unsetErrorOnDfu();
                    mBluetoothService.connectAfterDfu();
                    stopDFUTimer();
                }
                break;
            case -6:
                stopDFUTimer();
                Log.d(TAG, "DFU PROGRESS_COMPLETED: Progresss is :" + mPercentage);
                // The finished flag is set by software name. A name other than the four listed
                // still has its files deleted and its entry reset, but no flag is set.
                if (mDfuTrack.getRunningSoftwareUpdateInfo() != null) {
                    previousUpdatedSoftware = mDfuTrack.getRunningSoftwareUpdateInfo();
                    Log.d(TAG, "Running software for update is : " + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
                    if (mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals("bootloader")) {
                        previousUpdatedBootloader = mDfuTrack.getRunningSoftwareUpdateInfo();
                        mDfuTrack.setTempIsBootloaderUpdateFinished(true);
                    } else if (mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals("application")) {
                        mDfuTrack.setTempIsApplicationUpdateFinishesd(true);
                    } else if (mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals("eeprom")) {
                        mDfuTrack.setTempIsEpromUpdateFinished(true);
                    } else if (mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals("eepromflash")) {
                        mDfuTrack.setTempIsFlashFontUpdateFinished(true);
                    }
                    if (!deleteExtractedFilesOfSoftware(mDfuTrack.getRunningSoftwareUpdateInfo())) {
                        Log.d(TAG, "Extracted files are not deleted");
                    }
                    mDfuTrack.getRunningSoftwareUpdateInfo().resetSoftware();
                    mDfuTrack.setRunningSoftwareUpdateInfo(null);
                } else {
                    Log.d(TAG, "unable to get running software information");
                }
                if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                    // Start the next pending software
                    mPercentage = (100/noOfSoftwareForUpdate)*(noOfSoftwareForUpdate - getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
                    Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
                    if (p != null) {
                        try {
                            // Waits one second before starting the next image. An interrupt is
                            // ignored and the start goes ahead.
                            Thread.sleep(1000);
                        } catch (Exception e){}
                        Log.d(TAG, "Starting new software update");
                        DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                        dfuUpdateDetails.setDeviceAddress(p.getAddress());
                        dfuUpdateDetails.setDeviceName(p.getName());
                        dfuUpdateDetails.setPnpId(mDfuTrack.getPnpId());
                        startDfu(dfuUpdateDetails);
                    }
                    break;
                }
                // This point is reached only when no image is pending. Integer shares never add up
                // to 100, so 100 is sent explicitly here.
                noOfSoftwareForUpdate = 0;
                mServiceModel.onOADPercentageUpdate(100);
                mPercentage = 0;
                previousUpdatedSoftware = null;
                previousUpdatedBootloader = null;
                abortDFU();
                mBluetoothService.exitDfuMode();
                mBluetoothService.unsetErrorOnDfu();
                Log.d(TAG, "Nordic device address change flag value: " + NordicDeviceAddressWillChange);
                // Tells the service whether the device will come back under a different address.
                // The flag is computed in resumeDownload from the images that were pending.
                if (NordicDeviceAddressWillChange) {
                    mBluetoothService.changeAddAfterDfu(true);
                } else {
                    mBluetoothService.changeAddAfterDfu(false);
                }
                updateState(CDEnums.CDOADState.OAD_FINISHED);
                // Listeners are told OAD_FINISHED, but the stored state goes back to OAD_IDLE so
                // that checkForUpdate can run again.
                mState = CDEnums.CDOADState.OAD_IDLE;
                Log.d(TAG, "Progress completed");
                resetDFUTrack();
                break;
            case -5:
                startDFUTimer();
                Log.d(TAG, "DFU Disconnection: Progresss is :" + mPercentage);
                break;
            case -4:
                startDFUTimer();
                mBluetoothService.inDFUMode();
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            case -3:
                startDFUTimer();
                mBluetoothService.inDFUMode();
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            case -2:
                startDFUTimer();
                Log.d(TAG, "DFU Starting: ");
                mBluetoothService.inDFUMode();
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            case -1:
                // A connecting event that arrives after completion is ignored, so a finished run
                // does not restart its timer.
                if (mState == CDEnums.CDOADState.OAD_FINISHED) {
                    Log.d(TAG, "DFU connecting comes in OAD_FINISHED, return");
                    break;
                }
                startDFUTimer();
                mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                Log.d(TAG, "DFU CONNECTING: ");
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            // Progress value 4106 is ignored entirely.
            case 4106:
                break;
            default:
                if (error) {
                    if (mState != CDEnums.CDOADState.OAD_IDLE && mState != CDEnums.CDOADState.OAD_FINISHED) {
                        Log.d(TAG, "DFU Error comes");
                        if (!dfuSecondTry) {
                            // Retry the running software once by scanning for the device again
                            dfuSecondTry = true;
                            stopDFUTimer();
                            if (mDfuTrack.getRunningSoftwareUpdateInfo() != null) {
                                Log.d(TAG, "Retrying software : " + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
                                // The running image is marked as not progressing so it can be
                                // started again once the scan finds the device.
                                mDfuTrack.getRunningSoftwareUpdateInfo().setIsUpdateProgressing(false);
                                if (!mBluetoothService.isDisconnected()) {
                                    Log.d(TAG, "Reproduced");
                                    mBluetoothService.disconnectForDFU();
                                }
                                mBluetoothService.setErrorOnDfu();
                                startBTScan();
                                break;
                            }
                        }
                        // This is reached on a second consecutive error, or when there is no
                        // running image. The flag is cleared so the next retryDfu starts fresh.
                        stopDFUTimer();
                        dfuSecondTry = false;
                        updateState(CDEnums.CDOADState.OAD_ERROR);
                        abortDFU();
                        mBluetoothService.exitDfuMode();
                        break;
                    }
                    Log.d(TAG, "DFU error come in state of OAD_IDLE or OAD_FINISHED");
                    break;
                }
                startDFUTimer();
                int noOfAvailableSoftware = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
                Log.d(TAG, "NoOfAvailableSoftware: " + noOfAvailableSoftware);
                // A percentage needs both a pending count and a total, or there is nothing to
                // divide by. Example, first of 2 images at 50: 50/2 = 25. Second of 2 at 50: base
                // (100/2)*(2-1) = 50, plus 50/2, gives 75.
                if (noOfAvailableSoftware != 0 && noOfSoftwareForUpdate != 0) {
                    int displayPercentage;
                    if (noOfAvailableSoftware == noOfSoftwareForUpdate) {
                        mPercentage = progress / noOfSoftwareForUpdate;
                        displayPercentage = mPercentage;
                        Log.d(TAG, "NoOfSoftwareForUpdate : " + noOfSoftwareForUpdate);
                        Log.d(TAG, "mPercentage: " + mPercentage);
                        Log.d(TAG, "Display Percentage 1: " + displayPercentage);
                    } else {
                        // The base is recomputed only when it was cleared. Otherwise the value set
                        // when the image started is kept.
                        if (mPercentage == 0) {
                            Log.d(TAG, "Calculating percentage again.");
                            mPercentage = (100/noOfSoftwareForUpdate)*(noOfSoftwareForUpdate - noOfAvailableSoftware);
                        }
                        displayPercentage = mPercentage + progress / noOfSoftwareForUpdate;
                        Log.d(TAG, "NoOfSoftwareForUpdate : " + noOfSoftwareForUpdate);
                        Log.d(TAG, "mPercentage: " + mPercentage);
                        Log.d(TAG, "Display Percentage 2: " + displayPercentage);
                    }
                    updateState(CDEnums.CDOADState.OAD_DOWNLOADING);
                    try {
                        Log.d(TAG, "No of software for update: " + noOfSoftwareForUpdate);
                        Log.d(TAG, "Downloading software : " + (noOfSoftwareForUpdate - noOfAvailableSoftware) + "1");
                        Log.d(TAG, "Downloading software name :" + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
                    } catch (Exception e) {
                        Log.d(TAG, "No information for running software", e);
                    }
                    // Any real progress re-arms the single retry, so each later stall gets its own
                    // retry.
                    dfuSecondTry = false;
                    mServiceModel.onOADPercentageUpdate(displayPercentage);
                    break;
                }
                // Progress with no pending image, or with a zero total, is treated as stray.
                // During an active update it ends the run with an error. Otherwise the track is
                // simply reset.
                Log.d(TAG, "Progress received in wrong state. Discarding...");
                if (mState != CDEnums.CDOADState.OAD_FINISHED && mState != CDEnums.CDOADState.OAD_IDLE) {
                    stopDFUTimer();
                    dfuSecondTry = false;
                    abortDFU();
                    stopDFUInternetTimer();
                    resetDFUExceptFile();
                    dfuSecondTry = false;
                    connectionStateChangeError = 0;
                    mBluetoothService.exitDfuMode();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    break;
                }
                abortDFU();
                resetDFUTrack();
                break;
        }
    }

    private void startBTScan() {
        startDFUTimer();
        mBluetoothService.printBondedDevices();
        mBluetoothService.scanForSearch(25000);
    }

    /**
     * Used when the device shows up under another address. It resumes the running image, or if
     * none is running, the highest-priority pending image.
     */
    private void handlePoosibleAddDfu(String address, String name) {
        Log.d(TAG, "handlePoosibleAddDfu()");
        if (mDfuTrack.getRunningSoftwareUpdateInfo() == null) {
            updateSoftwareWithDFULibWithDiffAdd(getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists())), address, name);
        } else {
            updateSoftwareWithDFULibWithDiffAdd(mDfuTrack.getRunningSoftwareUpdateInfo(), address, name);
        }
    }

    private void resumeDownload() {
        Log.d(TAG, "resumeDownload()");
        // The total is refreshed only when it is unset or smaller than the pending count. This way
        // images finished before a retry still count toward the base percentage.
        if (noOfSoftwareForUpdate == 0 || noOfSoftwareForUpdate < getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()) {
            noOfSoftwareForUpdate = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
            NordicDeviceAddressWillChange = doesNordicDeviceAddressWillChange(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
        }

        final int noOfAvailableSoftware = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();

        if(noOfAvailableSoftware > 0) {
            mPercentage = (100/noOfSoftwareForUpdate)*( noOfSoftwareForUpdate - getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
            Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
            if (p != null) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e){}
                Log.d(TAG, "Starting new software update");
                DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                dfuUpdateDetails.setDeviceAddress(p.getAddress());
                dfuUpdateDetails.setDeviceName(p.getName());
                dfuUpdateDetails.setPnpId(mDfuTrack.getPnpId());
                // Reset the progress state here manually
                mState = CDEnums.CDOADState.OAD_IDLE;
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                startDfu(dfuUpdateDetails);
            } else {
                updateState(CDEnums.CDOADState.OAD_ERROR);
                abortDFU();
                mBluetoothService.exitDfuMode();
                stopOADTimer();
            }
        } else {
            Log.d(TAG, "No software available.");
            // An empty pending list after completion is expected and is not reported as an error.
            if (!(mState == CDEnums.CDOADState.OAD_FINISHED)) {
                updateState(CDEnums.CDOADState.OAD_ERROR);
                abortDFU();
                mBluetoothService.exitDfuMode();
                stopOADTimer();
            }
        }
    }

    public void checkForUpdate() {
        Log.d(TAG, "checkForUpdate()");
        // Starts only from OAD_IDLE with a live connection. Any other state is just logged.
        if (mState == CDEnums.CDOADState.OAD_IDLE && mBluetoothService.isConnected()) {
            handleNordicConnected();
        } else {
           Log.d(TAG, "Check for update called in wrong oad state.");
        }
    }

    public void retryDFUIgnoringBattery() {
        Log.d(TAG, "retryDFUIgnoringBattery()");
        // Set battery level to 100 so the battery check passes on retry.
        DeviceInfo.getInstance().setBatteryLevel(100);
        retryDfu();
    }

    public void retryDfu() {
        connectionStateChangeError = 0;
        dfuSecondTry = false;
        Log.d(TAG, "retryDfu()");
        // The battery check is skipped when the watch is already in OAD mode. With a network
        // connection the version information is fetched again. Without one, the already-extracted
        // files are resumed.
        if (!mBluetoothService.isWatchInOADMode() && DeviceInfo.getInstance().getBatteryLevel() < 40) {
            updateState(CDEnums.CDOADState.BATTERY_LOW_ON_RETRY);
        } else if (isNetworkConnected()) {
            Log.d(TAG, "Network is available, download latest versions.");
            checkNordicXML();
        } else {
            resumeDownload();
        }
    }

    public void resetAndretryUpdate() {
        Log.d(TAG, "resetAndretryUpdate()");
        // reset dfutrack object and
        // check for updates again.
        noOfSoftwareForUpdate = 0;
        // When there is no track, none is fetched, but handleNordicConnected is still called.
        if (mDfuTrack != null) {
            mDfuTrack.reset();
            mDfuTrack = null;
            // Get the update information again
            mDfuTrack = DFUTrack.getInstance();
        } else {
            Log.d(TAG, "Not able to get dfu track instance");
        }

        handleNordicConnected();
    }

    /**
     * Decides whether the device address is expected to change after the update. The name match on
     * "e-strap" ignores case. For that device, eeprom, eepromflash or application alone is enough.
     * Otherwise both bootloader and application must be present.
     */
    private boolean doesNordicDeviceAddressWillChange(final List<DFUTrack.UpdateManager> listOfAvailableSoftware) {
        Log.d(TAG, "doesNordicDeviceAddressWillChange()");

        boolean isBootLoaderAvailable = false;
        boolean isApplicationAvailbale = false;
        boolean isEpromAvailable = false;
        boolean isEpromFlashAvailable = false;

        for (DFUTrack.UpdateManager software : listOfAvailableSoftware) {
            if (software.getSoftwareName().equals("bootloader")) {
                isBootLoaderAvailable = true;
                Log.d(TAG, "Bootloader is available for update");
            }
            if (software.getSoftwareName().equals("application")) {
                isApplicationAvailbale = true;
                Log.d(TAG, "Application is available for update");
            }
            if (software.getSoftwareName().equals("eeprom")) {
                isEpromAvailable = true;
            }
            if (software.getSoftwareName().equals("eepromflash")) {
                isEpromFlashAvailable = true;
            }
        }
        // in case of e-strap if eprom, eprom flash or application is available then address changes.
        // in case of nordic if both bootloader and application is available then address changes.
        boolean isNordicDeviceChanges = false;
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if (p != null && p.getName().toLowerCase().contains("e-strap") && (isEpromAvailable || isEpromFlashAvailable || isApplicationAvailbale)) {
           isNordicDeviceChanges = true;
        } else if (isBootLoaderAvailable && isApplicationAvailbale) {
           isNordicDeviceChanges = true;
        }
        return isNordicDeviceChanges;
    }

    private boolean deleteExtractedFilesOfSoftware(DFUTrack.UpdateManager software) {
        Log.d(TAG, "deleteExtractedFilesOfSoftware()");
        try {
            // The && stops at the first failure, so if the bin file cannot be deleted, the dat and
            // manifest files are left in place. Any failed delete gives false.
            if (mContext.deleteFile(software.getBinFileName()) && mContext.deleteFile(software.getDatFileName()) && mContext.deleteFile("manifest.json")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Not deleted.
        return false;
    }

    /**
     * Only file type 0 is handled. A file path takes priority over a stream URI. In both cases the
     * manifest is read from the external storage root, and eeprom takes priority over application.
     * If there is no manifest, no usable entry, or the type is wrong, nothing is started and the
     * only trace is a log line.
     */
    public void startDfuForNordicDevice(DfuUpdateDetails dfuUpdateDetails) {
        Log.d(TAG, "DFU Start for Nordic");
        final String mFilePath = dfuUpdateDetails.getFilePath();
        dfuUpdateDetails.getInitFilePath();
        final Uri mFileStreamUri = dfuUpdateDetails.getFileURI();
        dfuUpdateDetails.getInitFileURI();
        final String mFileName = dfuUpdateDetails.getFileName();

        // Per-image second-try flags start over with every new start.
        epromSecondTry = false;
        appSecondTry = false;

        if (dfuUpdateDetails.getFileType() == 0) {
            Log.d(TAG, "File path is : " + dfuUpdateDetails.getFilePath());
            if (mFilePath != null) {
                File file = new File(mFilePath);
                String dirPath = file.getAbsoluteFile().getParentFile().getAbsolutePath();
                Log.d(TAG, "Directory path: " + dirPath);
                extractor.unpackZip(mFilePath, mFileName);
                Log.d(TAG, "Is manifest file present: " + extractor.isManifestFilePresent());
                if (extractor.isManifestFilePresent()) {
                    manifestData = extractor.readManifestFile(Environment.getExternalStorageDirectory() + "/" + extractor.getManifestFileName());
                    if (manifestData != null) {
                        // get application information
                        applicationInfo = extractor.getApplicationInfo(manifestData);
                        // get EPROM information
                        epromInfo = extractor.getEpromInfo(manifestData);
                        if (epromInfo != null) {
                            Log.d(TAG, "eprom information found");
                            Log.d(TAG, "eprom bin filename: " + epromInfo.getBinFileName());
                            Log.d(TAG, "eprom dat filename: " + epromInfo.getDatFileName());
                            startDfu(dfuUpdateDetails, epromInfo, 16);
                        } else {
                            if (applicationInfo != null) {
                                Log.d(TAG, "Application information found");
                                Log.d(TAG, "Application bin filename: " + applicationInfo.getBinFileName());
                                Log.d(TAG, "Application dat filename: " + applicationInfo.getDatFileName());
                                startDfu(dfuUpdateDetails, applicationInfo, 4);
                            } else {
                                Log.d(TAG, "manifest data does not have application or eprom information.");
                            }
                        }
                    } else {
                        Log.d(TAG, "manifest data is null");
                    }
                }
            } else if (mFileStreamUri != null) {
                Log.d(TAG, "File Stream uri");
                extractor.unpackZip(mFileStreamUri);
                if (extractor.isManifestFilePresent()) {
                    manifestData = extractor.readManifestFile(Environment.getExternalStorageDirectory() + "/" + extractor.getManifestFileName());
                    if (manifestData != null) {
                        // get application information
                        applicationInfo = extractor.getApplicationInfo(manifestData);
                        // get EPROM information
                        epromInfo = extractor.getEpromInfo(manifestData);
                        if (epromInfo != null) {
                            Log.d(TAG, "eprom information found");
                            Log.d(TAG, "eprom bin filename: " + epromInfo.getBinFileName());
                            Log.d(TAG, "eprom dat filename: " + epromInfo.getDatFileName());
                            startDfu(dfuUpdateDetails, epromInfo, 16);
                        } else {
                            if (applicationInfo != null)  {
                                Log.d(TAG, "Application information found");
                                Log.d(TAG, "Application bin filename: " + applicationInfo.getBinFileName());
                                Log.d(TAG, "Application dat filename: " + applicationInfo.getDatFileName());
                                startDfu(dfuUpdateDetails, applicationInfo, 4);
                            } else {
                                Log.d(TAG, "manifest data does not have application or eprom information.");
                            }
                        }
                    } else {
                        Log.d(TAG, "manifest data is null");
                    }
                }
            }
        } else {
            Log.d(TAG, "Invalid file type: " + dfuUpdateDetails.getFileMIMEType());
        }
    }
}
