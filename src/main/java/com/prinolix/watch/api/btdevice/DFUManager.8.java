package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.ZipExtractor;
import com.prinolix.watch.api.utilities.ZipInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DFUManager {

    static HashMap<String, Integer> languageMaping = new HashMap<>();

    private static String TAG = DFUManager.class.getSimpleName();

    private BluetoothService mBluetoothService;

    /**
     * These are static, so the count and the retry flag are shared across every DFUManager
     * instance.
     */
    private static int noOfSoftwareForUpdate = 0;
    private static boolean dfuSecondTry = false;

    private enum WatchMode {
        OAD_MODE,
        NORMAL_MODE
    }

    private Context mContext = null;
    private CDEnums.CDOADState mState;
    private ServiceModel mServiceModel = null;
    private boolean NordicDeviceAddressWillChange = false;
    private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
    private int connectionStateChangeError = 0;

    private ZipExtractor extractor = null;
    private DFUTrack.UpdateManager previousUpdatedSoftware = null;
    private DFUTrack mDfuTrack;

    /**
     * The reaction to a network error depends on whether the watch is in OAD mode and whether the
     * user has already been told about the update. resetOadExceptFile always runs at the end.
     */
    private void handleServerAccessError() {
        Log.d(TAG, "handleServerAccessError()");
        Log.d(TAG, "mWatchMode is " + mWatchMode);
        Log.d(TAG, "OAD state is " + mState);
        if (mWatchMode == WatchMode.OAD_MODE) {
            // The user has not been told yet. If the DFU device is not connected, the watch is
            // dropped and its address is saved for later. Otherwise the state asks for internet.
            // The error is raised in both cases, but only when there is an active peripheral.
            if (mState == CDEnums.CDOADState.OAD_IDLE || mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT) {
                Log.d(TAG, "Watch is in OAD mode and user has not been notified of OAD and now we received network error. Inform user.");
                Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
                if (p != null) {
                    if (!mBluetoothService.isNordicDeviceConnected()) {
                        mBluetoothService.disconnect();
                        CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.OAD_REQUIRED_NO_NETWORK_ADDRESS, p.getAddress());
                    } else {
                        updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET);
                    }
                    Log.d(TAG, "triggering error... OAD_REQUIRED_NO_NETWORK");
                    mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, new CDPeripheral(p.getName(), p.getAddress(), (p.getBondState() == Peripheral.BondState.BONDED), false, (p.getBondState() == Peripheral.BondState.ASSOCIATED))));
                }
            } else {
                Log.d(TAG, "Watch is in OAD mode and use has been notified of OAD and now we received network error. Inform user.");
                // If DFU mode no need to exit oad mode
                if (mBluetoothService.isNordicDeviceConnected()) {
                    abortDFU();
                    handleDFUFailure();
                } else {
                    mBluetoothService.exitOadMode();
                    mBluetoothService.disconnect();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                }
            }
        } else {
            // Outside OAD mode, an idle state needs no action beyond the final reset.
            if (mState != CDEnums.CDOADState.OAD_IDLE) {
                Log.d(TAG, "Watch is not in OAD mode, but the OAD process has been initiated and now we received network error. Inform user.");
                if (mBluetoothService.isNordicDeviceConnected()) {
                    abortDFU();
                    handleDFUFailure();
                } else {
                    mBluetoothService.exitOadMode();
                    mBluetoothService.disconnect();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                }
            }
        }
        resetOadExceptFile();
    }

    private void updateState(CDEnums.CDOADState state) {
        Log.d(TAG, "updateState()");
        if (state != mState) {
            Log.d(TAG, "updateState: " + state);
            mState = state;
            mServiceModel.onOADStateUpdate(state);
        } else {
            // A repeated OAD_ERROR is still reported to the listener so every failure is seen. Any
            // other repeated state is not reported.
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                Log.d(TAG, "oad error state trigerring again.");
                mServiceModel.onOADStateUpdate(state);
            }
            Log.d(TAG, "State - " + state + " has not been changed.");
        }
    }

    public void startDFUIgnoringBattery(DfuUpdateDetails dfuUpdateDetails) {
        Log.d(TAG, "startDFUIgnoringBattery()");
        // This overwrites the shared battery level so the 40 threshold in startDfu always passes.
        DeviceInfo.getInstance().setBatteryLevel(100);
        startDfu(dfuUpdateDetails);
    }

    public void startDfu(DfuUpdateDetails dfuUpdateDetails) {

        Log.d(TAG, "StartDFU(), called");

        // Each new start clears the retry state left over from any earlier attempt.
        connectionStateChangeError = 0;
        dfuSecondTry = false;

        // The battery check is skipped when the watch is already in OAD mode. A level of 39 stops
        // here and 40 passes. This check runs before the details are validated, so null details
        // with a low battery report BATTERY_LOW.
        if (!mBluetoothService.isWatchInOADMode() && DeviceInfo.getInstance().getBatteryLevel() < 40) {
            Log.d(TAG, "Battry Low state.");
            updateState(CDEnums.CDOADState.BATTERY_LOW);
        } else if (dfuUpdateDetails == null || dfuUpdateDetails.getPnpId() == null || dfuUpdateDetails.getDeviceAddress() == null || dfuUpdateDetails.getDeviceName() == null) {
            Log.d(TAG, "Received update details are not valid or PnpId does not set");
            updateState(CDEnums.CDOADState.OAD_ERROR);
        } else {
            Log.d(TAG, "PNP id : " + dfuUpdateDetails.getPnpId());
            Log.d(TAG, "Address : " + dfuUpdateDetails.getDeviceAddress());
            Log.d(TAG, "Name : " + dfuUpdateDetails.getDeviceName());

            String pnpId = dfuUpdateDetails.getPnpId();

            Log.d(TAG, "StartDFU with pnpId: " + dfuUpdateDetails.getPnpId());


            // The requested PnP id must equal the tracked one exactly, otherwise the result is
            // OAD_ERROR.
            if (mDfuTrack.getPnpId().equals(pnpId)) {

                // The total is recorded at the start of a sequence and is only ever raised. As
                // images finish, the pending list shrinks below it, which is how later calls tell
                // the first image from the rest.
                if (noOfSoftwareForUpdate == 0 || noOfSoftwareForUpdate < getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()) {
                    noOfSoftwareForUpdate = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
                    NordicDeviceAddressWillChange = doesNordicDeviceAddressWillChange(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                }

                Log.d(TAG, "PNPId matches");

                if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {

                    DFUTrack.UpdateManager highestPrioritySoftware = getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                    ZipInformation zipInfo = extractor.unpackNordicZip(highestPrioritySoftware.getFileName(), highestPrioritySoftware.getSoftwareName());

                    Log.d(TAG, "ZipInfo : " + zipInfo);

                    // The manifest, bin and dat names are all required. If any is missing, nothing
                    // is started.
                    if (zipInfo == null || zipInfo.getManifestFileName() == null || zipInfo.getBinFileName() == null || zipInfo.getDatFileName() == null) {
                        updateState(CDEnums.CDOADState.OAD_ERROR);
                    } else {

                        // Set unpacked zip file info
                        highestPrioritySoftware.setIsZipExtracted(true);
                        highestPrioritySoftware.setBinFileName(zipInfo.getBinFileName());
                        highestPrioritySoftware.setDatFileName(zipInfo.getDatFileName());

                        // start the DFU process
                        updateSoftwareWithDFULib(highestPrioritySoftware);

                        Log.d(TAG, "Highest priority software is: " + highestPrioritySoftware.getSoftwareName());
                    }
                } else {
                    Log.d(TAG, "No software available to download.");
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                }
            } else {
                Log.d(TAG, "PnpId mismatch");
                updateState(CDEnums.CDOADState.OAD_ERROR);
            }
        }
    }

    private void updateSoftwareWithDFULib(DFUTrack.UpdateManager software) {
        Log.d(TAG, "updateSoftwareWithDFULib()");
        connectionStateChangeError = 0;

        // The transition check only runs once an image has already gone through DFU in this
        // sequence and a total count has been recorded.
        if (previousUpdatedSoftware != null && noOfSoftwareForUpdate > 0 && mDfuTrack.getSoftwareLists().size() > 0) {
            Log.d(TAG, "previous software updated was " + previousUpdatedSoftware.getSoftwareName());
            Log.d(TAG, "next software to be updated will be " + software.getSoftwareName());

            // After these image pairs, the watch is disconnected and a new scan is started instead
            // of launching the DFU service here. The method returns early, so no intent is sent
            // for this image on this call.
            if ((previousUpdatedSoftware.getSoftwareName().equals("eeprom") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("eepromflash") && software.getSoftwareName().equals("eeprom")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("eepromflash") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("eepromflash")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("application"))) {

                if (!mBluetoothService.isDisconnected()) {
                    mBluetoothService.disconnectForDFU();
                }

                mBluetoothService.setErrorOnDfu();
                mBluetoothService.setmDfuOn(true);

                startBTScan();
                return;
            }
        }

        String appendPath = mContext.getFilesDir().getAbsolutePath();
        Log.d(TAG, "Append Path: " + appendPath);

        Intent service;
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();

        if (p != null) {

            Log.d(TAG, "OAD state : " + mState);

            Log.d(TAG, "Size  : " + getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
            Log.d(TAG, "DfuSecondTry :" + dfuSecondTry);

            // The pending count equals the recorded total only for the first image of a sequence.
            // That image, or a retry after OAD_ERROR, always disconnects. Any other image
            // disconnects only if the link is still up.
            if ((noOfSoftwareForUpdate == getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()) && !dfuSecondTry) {
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 1");
            } else if (mState == CDEnums.CDOADState.OAD_ERROR && !dfuSecondTry && getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 2");
            } else {
                if (mBluetoothService.isConnected()) {
                    mBluetoothService.disconnectForDFU();
                } else {
                    Log.d(TAG, "Not disconnecting for dfu");
                }
            }

            // The DFU error flag is cleared before the service starts.
            mBluetoothService.unsetErrorOnDfu();

            service = new Intent(mContext, DfuBaseService.class);
            Log.d(TAG, "Device Address: " + p.getAddress());
            Log.d(TAG, "Device Name: " + p.getName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_ADDRESS", p.getAddress());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_NAME", p.getName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_MIME_TYPE", software.getFileMIMEType());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_TYPE", software.getFileType());
            // The paths are inside the app files directory, for example "/x/files" plus "a.bin"
            // gives "/x/files/a.bin".
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_PATH", appendPath + "/" + software.getBinFileName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_INIT_FILE_PATH", appendPath + "/" + software.getDatFileName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_KEEP_BOND", true);
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE", isEpromAvailableInProduct());

            DeviceInfo.getInstance();

            // The image is marked as running and stored as the current update before the service
            // is started.
            software.setIsUpdateCompleted(false);
            software.setIsUpdateProgressing(true);
            mDfuTrack.setRunningSoftwareUpdateInfo(software);

            Log.d(TAG, "StartService called...");

            mContext.startService(service);
            startDFUTimer();

        } else {
            // Dropping to OAD_IDLE first makes the following OAD_ERROR a real state change.
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                mState = CDEnums.CDOADState.OAD_IDLE;
            }
            // There is no active peripheral to send the image to, so the DFU is aborted and
            // reported as an error.
            abortDFU();
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
    }

    /**
     * This targets an explicit address and name instead of the active peripheral. It does no
     * image-transition check. A null software only logs, and a null address reports OAD_ERROR.
     */
    private void updateSoftwareWithDFULibWithDiffAdd(DFUTrack.UpdateManager software, String address, String deviceName) {
        Log.d(TAG, "updateSoftwareWithDFULibWithDiffAdd()");
        connectionStateChangeError = 0;

        if (software == null) {
            Log.d(TAG, "No software for update.");
        } else {
            String appendPath = mContext.getFilesDir().getAbsolutePath();
            Log.d(TAG, "Append Path: " + appendPath);

            Intent service;

            if (software == null || address == null) {

                // Dropping to OAD_IDLE first makes the following OAD_ERROR a real state change.
                if (mState == CDEnums.CDOADState.OAD_ERROR) {
                    mState = CDEnums.CDOADState.OAD_IDLE;
                }
                updateState(CDEnums.CDOADState.OAD_ERROR);
            } else {

                Log.d(TAG, "OAD state : " + mState);

                Log.d(TAG, "Size  : " + getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
                Log.d(TAG, "DfuSecondTry :" + dfuSecondTry);

                if ((noOfSoftwareForUpdate == getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()) && !dfuSecondTry) {
                    mBluetoothService.disconnectForDFU();
                    Log.d(TAG, "Disconnecting for dfu 1");
                } else if (mState == CDEnums.CDOADState.OAD_ERROR && !dfuSecondTry && getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                    mBluetoothService.disconnectForDFU();
                    Log.d(TAG, "Disconnecting for dfu 2");
                } else {
                    if (mBluetoothService.isConnected()) {
                        mBluetoothService.disconnectForDFU();
                    } else {
                        Log.d(TAG, "Not disconnecting for dfu");
                    }
                }

                mBluetoothService.unsetErrorOnDfu();

                service = new Intent(mContext, DfuBaseService.class);
                Log.d(TAG, "Device Address: " + address);
                Log.d(TAG, "Device Name: " + deviceName);
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_ADDRESS", address);
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_NAME", deviceName);
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_MIME_TYPE", software.getFileMIMEType());
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_TYPE", software.getFileType());
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_PATH", appendPath + "/" + software.getBinFileName());
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_INIT_FILE_PATH", appendPath + "/" + software.getDatFileName());
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_KEEP_BOND", true);
                service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE", isEpromAvailableInProduct());

                software.setIsUpdateCompleted(false);
                software.setIsUpdateProgressing(true);
                mDfuTrack.setRunningSoftwareUpdateInfo(software);
                mContext.startService(service);
                startDFUTimer();
            }
        }
    }

    /**
     * Both null and empty ids count as invalid.
     */
    private boolean isPnpValid(String pnpId) {
        return pnpId != null && !pnpId.isEmpty();
    }

    private List<DFUTrack.UpdateManager> getSoftwareWithZipAvailableList(List<DFUTrack.UpdateManager> softwareList) {
        Log.d(TAG, "getSoftwareWithZipAvailableList()");

        List<DFUTrack.UpdateManager> softwareWithUpdateAvailableList = new ArrayList<DFUTrack.UpdateManager>();

        for (DFUTrack.UpdateManager updateManager : softwareList) {
            if (updateManager.isIsUpdateAvailable() && updateManager.getDownloadStatus()) {
                Log.d(TAG, "Available software : " + updateManager.getSoftwareName());
                // An image is pending only if it is downloaded, has an update available, and its
                // per-type finished flag is still false. Names other than these four, such as
                // softdevice, are never included. Input order is kept, and the result is empty
                // when nothing qualifies.
                if (updateManager.getSoftwareName().equals(DFUTrack.BOOTLOADER) && mDfuTrack.isTempIsBootloaderUpdateFinished() == false) {
                    softwareWithUpdateAvailableList.add(updateManager);
                }
                if (updateManager.getSoftwareName().equals(DFUTrack.APPLICATION) && mDfuTrack.isTempIsApplicationUpdateFinishesd() == false) {
                    softwareWithUpdateAvailableList.add(updateManager);
                }

                if (updateManager.getSoftwareName().equals(DFUTrack.EEPEOM) && (mDfuTrack.isTempIsEpromUpdateFinished() == false)) {
                    softwareWithUpdateAvailableList.add(updateManager);
                }

                if (updateManager.getSoftwareName().equals(DFUTrack.EEPROM_FLASH) && (mDfuTrack.isTempIsFlashFontUpdateFinished() == false)) {
                    softwareWithUpdateAvailableList.add(updateManager);
                }

            }
        }

        Log.d(TAG, "Available software list count: " + softwareWithUpdateAvailableList.size());
        return softwareWithUpdateAvailableList;
    }

    private DFUTrack.UpdateManager getHighestPrioritySoftware(List<DFUTrack.UpdateManager> softwareList) {
        Log.d(TAG, "getHighestPrioritySoftware()");

        DFUTrack.UpdateManager highestPrioritySoftware = null;

        Log.d(TAG, "Software list size: " + softwareList.size());

        if (softwareList.size() > 0) {
            int maxPrio = mDfuTrack.getAppUpdateInfo().getSoftwareUpdatePriority();
            Log.d(TAG, "MaxPrio soft: " + maxPrio);
            for (DFUTrack.UpdateManager updateManager : softwareList) {
                Log.d(TAG, "Software name :" + updateManager.getSoftwareName());

                // Lower numbers win. The application's priority is the starting bound, so only
                // entries at or below it qualify. With "<=" a tie goes to the later entry: with
                // the application at 3 and [bootloader 1, eeprom 2, application 3], bootloader is
                // chosen, but with [eeprom 2, eepromflash 2], eepromflash is chosen.
                if (updateManager.getSoftwareUpdatePriority() <= maxPrio) {
                    highestPrioritySoftware = updateManager;
                    maxPrio = updateManager.getSoftwareUpdatePriority();
                    Log.d(TAG, "Current highest priority software : " + updateManager.getSoftwareName());
                }
                Log.d(TAG, "MaxPrio: " + maxPrio);
            }
            Log.d(TAG, "Finally, highest priority software name: " + highestPrioritySoftware.getSoftwareName());
        }

        return highestPrioritySoftware;
    }

    /**
     * The version format is "major_minor_config". For example, "2_15_3" gives 2, 15 and 3. A
     * missing part, a non-numeric part or a null version yields 0.
     */
    public int getAppMajorNumber(String version) {

        int appMajorNumber = 0;

        try {

            appMajorNumber = Integer.parseInt(version.split("_")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appMajorNumber;
    }

    public int getAppMinorNumber(String version) {

        int appMinorNumber = 0;

        try {

            appMinorNumber = Integer.parseInt(version.split("_")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appMinorNumber;
    }

    public int getAppConfigurationNumber(String version) {

        int appConfigurationNumber = 0;

        try {

            appConfigurationNumber = Integer.parseInt(version.split("_")[2]);
            Log.d(TAG, "Application configuration number : " + appConfigurationNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appConfigurationNumber;
    }

    /**
     * This uses the same "major_minor_config" split as the application version. For example,
     * "1_4_0" gives 1.
     */
    public int getBLMajorNumber(String version) {

        int blMajorNumber = 0;

        try {

            blMajorNumber = Integer.parseInt(version.split("_")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return blMajorNumber;
    }

    public int getBLMinorNumber(String version) {

        int appMinorNumber = 0;

        try {

            appMinorNumber = Integer.parseInt(version.split("_")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appMinorNumber;
    }

    public int getBLConfigurationNumber(String version) {

        int appConfigurationNumber = 0;

        try {

            appConfigurationNumber = Integer.parseInt(version.split("_")[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appConfigurationNumber;
    }

    public int detectCurrentLanguageCode() {
        Log.d(TAG, "detectCurrentLanguage()");

        // The lookup key is the default locale's string form, such as "en_US". A key with no
        // mapping returns -1.
        String langCode = Locale.getDefault().toString();
        Log.d(TAG, "language code." + langCode);

        return DFUManager.languageMaping.get(langCode) == null ? -1 : DFUManager.languageMaping.get(langCode);
    }

    private static class OADTrack {

        private String pnpID;
        private int firmware;
        private boolean binDownloaded;
        private static OADTrack oadTrack;

        public static OADTrack getInstance() {
            if (oadTrack == null) {
                synchronized (OADTrack.class) {
                    if (oadTrack == null) {
                        Log.d(TAG, "returning new oad track instance");
                        oadTrack = new OADTrack("");
                    }
                }
            }

            Log.d(TAG, "returning existing oad track instance");
            return oadTrack;
        }


        /**
         * This clears the shared instance, so the next getInstance builds a fresh one with an
         * empty PnP id.
         */
        public void reset() {
            oadTrack = null;
        }

        public OADTrack(String pnpId) {
            this.pnpID = pnpId;
            this.firmware = 0;
            this.binDownloaded = false;
        }

        public boolean getDownloadStatus() {
            return this.binDownloaded;
        }

        public String getPnpId() {
            return this.pnpID;
        }

        public int getFirmware() {
            return firmware;
        }

        public void setDownloadStatus(boolean downloadStatus) {
            this.binDownloaded = downloadStatus;
        }

        public void setPnpId(String pnpId) {
            this.pnpID = pnpId;
        }

        public void setFirmware(int firmware) {
            this.firmware = firmware;
        }

    }

    private static class DFUTrack {


        private static DFUTrack dfuTrack;
        private String pnpId = null;

        /**
         * These strings are compared against each image's software name to pick its finished flag
         * and transition rules.
         */
        private static final String APPLICATION = "application";
        private static final String BOOTLOADER = "bootloader";
        private static final String EEPEOM = "eeprom";
        private static final String EEPROM_FLASH = "eepromflash";
        private static final String SOFTDEVICE = "softdevice";

        private List<UpdateManager> softwareLists;
        private UpdateManager runningSoftwareUpdateInfo = null;

        /**
         * A true flag removes that image type from the pending list.
         */
        private boolean tempIsApplicationUpdateFinishesd = false;
        private boolean tempIsEpromUpdateFinished = false;
        private boolean tempIsBootloaderUpdateFinished = false;
        private boolean tempIsFlashFontUpdateFinished = false;

        private ApplicationUpdateInfo appUpdateInfo;
        private EpromUpdateInfo epromUpdateInfo;
        private BootloaderUpdateInfo bootloaderUpdateInfo;
        private SoftDeviceUpdateInfo softDeviceUpdateInfo;
        private FlashFontUpdateInfo flashFontUpdateInfo;

    }
}
