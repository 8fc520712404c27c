package com.prinolix.watch.api.btdevice;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;

public class DFUManager {

	private static String TAG = DFUManager.class.getSimpleName();
	private DFUTrack mDfuTrack;
	private BluetoothService mBluetoothService;
	private String mPnpId = null;
	private CDEnums.CDOADState mState;
	
	/**
	 * To validate the hardwareRevision
	 * @param hardwareRevision
	 * @return
	 */
	private boolean isValidHardwareRevisionFormat(String hardwareRevision) {
		Log.d(TAG, "isValidHardwareRevisionFormat()");
		boolean isValid = false;
		if(hardwareRevision == null) {
			Log.d(TAG, "hardwareRevisionFormat is null");
		} else {
			// The revision must be exactly 15 characters and split into four underscore-separated
			// groups of 4, 2, 3 and 3 characters (12 plus three separators), e.g.
			// "ABCD_12_345_678". An extra or missing separator changes a group length or the group
			// count and fails.
			if ("GGGG_XX_HHH_III".length() == hardwareRevision.length()) {
				String[] version = hardwareRevision.split("_");
				if (version!= null && version.length == 4 && version[0].length() == 4 &&
					version[1].length() == 2 && version[2].length() == 3 && version[3].length() == 3) {
					isValid = true;
				}
			}
		}
		return isValid;
	}
	
	/**
	 * To get the SoftDevice version
	 * @param firmwareRevision
	 * @return
	 */
	private String getSoftDeviceVersion(String firmwareRevision) {
		Log.d(TAG, "getSoftDeviceVersion()");
		String softDeviceVersion = null;
		if(firmwareRevision == null || firmwareRevision.split("_")[0] == null) {
		} else {
			// Returns everything before the first underscore; with no underscore the whole string
			// is returned.
			softDeviceVersion = firmwareRevision.split("_")[0];
		}
		return softDeviceVersion;
	}

	/**
	 * To get the bootloader version
	 * @param firmwareRevision
	 * @return
	 */
	private String getBootloaderVersion(String firmwareRevision) {
		Log.d(TAG, "getBootloaderVersion()");
		String bootloaderVersion = null;
		if (firmwareRevision == null || firmwareRevision.substring(5) == null) {
		} else {
			Log.d(TAG, "Bootloader version : " + firmwareRevision.substring(5));
			// Drops the first five characters, a four-character prefix and its separator:
			// "AAAA_1.2.3" gives "1.2.3".
			bootloaderVersion = firmwareRevision.substring(5);
		}
		return bootloaderVersion;
	}

	/**
	 * To get Eprom version 
	 * @param hardwareRevision
	 * @return
	 */
	private String getEpromVersion(String hardwareRevision) {
		Log.d(TAG, "getEpromVersion()");
		String epromVersion = null;
		if (hardwareRevision == null || hardwareRevision.length() < 5 || hardwareRevision.substring(5) == null) {
		} else {
			Log.d(TAG, "Eprom version :" +hardwareRevision.substring(5));
			// Drops the first five characters: "ABCD_12_345_678" gives "12_345_678". A revision of
			// exactly five characters yields an empty string, not null.
			epromVersion = hardwareRevision.substring(5);
		}
		return epromVersion;
	}
	
	/**
	 * To get application version
	 * @param softwareRevision
	 * @return
	 */
	private String getApplicationVersion(String softwareRevision) {
		Log.d(TAG, "getApplicationVersion() " +softwareRevision);
		String applicationVersion = null;
		// null passes through as null; any other value is returned unchanged.
		if(softwareRevision==null) {
		} else {
			applicationVersion = softwareRevision;
		}
		return applicationVersion;
	}
	
	
	/**
	 * Marks all the software available in the product for update and sets their download paths
	 * @param pnpId
	 */
	private void downloadAllSoftware(String pnpId) {
		
		// mPnpId keeps the bare id and only the download paths use the "0x" form, so an id "1234"
		// with file name "app" ends in "/0x1234/app.zip".
		mPnpId = pnpId;
		pnpId="0x"+pnpId;
		
		
		// The EPROM entry is marked available further down whenever it is in the product, whatever
		// this check decides.
		if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct() &&
				mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() && mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
			String eprom = getEpromFlashVersion(DeviceInfo.getInstance().getHardwareRevision());
				if(eprom != null) {
					checkEpromVersionForUpdate(eprom);
				} 
		} 
		
		if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
			mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath("https://www.updates.example/firmware/" + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName()+".zip");
		} 
		if (mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
			mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath("https://www.updates.example/firmware/" + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName()+".zip");
		} 
		if (mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct()) {
			mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath("https://www.updates.example/firmware/" + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName()+".zip");
		}
		if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
			mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath("https://www.updates.example/firmware/" + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName()+".zip");
		}
		if (mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
		}
	}
	
	/**
	 * True only when a DeviceInfo instance exists and all three revisions pass their format
	 * checks.
	 */
	private boolean isValidDeviceInfo() {
		boolean isValidDeviceInfoVersion = false;
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		if(deviceInfo != null) {
			String firmwareRevision = deviceInfo.getFirmwareRevision();
			String softwareRevision = deviceInfo.getSoftwareRevision();
			String hardwareRevision = deviceInfo.getHardwareRevision();
			if(isValidFirmwareRevisionFormat(firmwareRevision) && isValidSoftwareRevisionFormat(softwareRevision) 
					&& isValidHardwareRevisionFormat(hardwareRevision)) {
				isValidDeviceInfoVersion = true;
			}
		}
		return isValidDeviceInfoVersion;
	}

	/**
	 * True only when bootloader, application, EPROM and flash font are all in the product. This
	 * track is tested before the three-part one.
	 */
	private boolean isEpromAvailableInProduct() {
		boolean isEpromAvailableInProduct = false;
		Log.d(TAG, "Is Bootloader available: " + mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct());
		Log.d(TAG, "Is Application available: " + mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct());
		Log.d(TAG, "Is Eprom available: " + mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct());
		Log.d(TAG, "Is Flash Font update available: " + mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct());
		if(mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct() && mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct() && 
				mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() && mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
			isEpromAvailableInProduct = true;
		}
		return isEpromAvailableInProduct;
	}

	/**
	 * True when bootloader, application and SoftDevice are all in the product.
	 */
	private boolean isAppAvailableInProduct() {
		boolean isAppAvailableinProduct = false;
		if(mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct() && mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct() && 
				mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
			isAppAvailableinProduct = true;
		}
		return isAppAvailableinProduct;
	}
	/**
	 * To validate DFU track software version with DIS version and commands for downloading software
	 * @param deviceInfo
	 */
	private void validateAndDownloadNordicZip(DeviceInfo deviceInfo) {
		Log.d(TAG, "validateAndDownloadNordicZip()");
			boolean isUpdateAvailbale = false;
			// Refreshed from the track before any download path is built.
			mPnpId=mDfuTrack.getPnpId();
			// Without DeviceInfo there is nothing to compare, so every part in the product is
			// flagged.
			if(deviceInfo == null) {
				Log.d(TAG, "Device Info not found. Downloading all the latest software versions.");
				downloadAllSoftware(mPnpId);
				downloadZipForNordic();
			} else {
				String firmwareRevision = deviceInfo.getFirmwareRevision();
				String softwareRevision = deviceInfo.getSoftwareRevision();
				String hardwareRevision = deviceInfo.getHardwareRevision();
				Log.d(TAG, "FirmwareRevision :" +firmwareRevision);
				Log.d(TAG, "SoftwareRevision :" +softwareRevision);
				Log.d(TAG, "HardwareRevision :" +hardwareRevision);
				
				if (isEpromAvailableInProduct()) {
					Log.d(TAG, "[NEW_DFU]" +isEpromAvailableInProduct());
					String flashFont = getFlashFontVersion(getEpromVersion(hardwareRevision));
					String epromFlash = getEpromFlashVersion(getEpromVersion(hardwareRevision));
					Log.d(TAG, "FlashFontVersion  :" +flashFont);
					Log.d(TAG, "epromFlashVersion :" +epromFlash);
					Log.d(TAG, "Bootloader XML version : " +mDfuTrack.getBootloaderUpdateInfo().getVersion());
					if (isValidFirmwareRevisionFormat(firmwareRevision) && isValidSoftwareRevisionFormat(softwareRevision) 
							&& isValidHardwareRevisionFormat(hardwareRevision)) {
					if (mDfuTrack.getAppUpdateInfo().isValidVersionFormat(getApplicationVersion(softwareRevision)) && 
					   		mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(getBootloaderVersion(firmwareRevision)) && 
					   		mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(getSoftDeviceVersion(firmwareRevision)) && 
					   		mDfuTrack.getEpromUpdateInfo().isValidVersionFormat(epromFlash) &&
					   		mDfuTrack.getFlashFontUpdateInfo().isValidVersionFormat(flashFont)) {
						// The EPROM server version is not format-checked here; only the device
						// value is checked at the step above.
						if(mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) && 
								mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()) &&
								mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
								mDfuTrack.getFlashFontUpdateInfo().isValidVersionFormat(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
							
							/*
							 * If major number of SD is not same in both server and device
							 * then we need to upgrade all the software
							 */
							
						if (mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)) !=
					    		mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion())) {
							// Only the SoftDevice major number matters, and a change there
							// re-flags every part.
							Log.d(TAG,"Softdevice update is available.");
							 downloadAllSoftware(mPnpId);
							 downloadZipForNordic();
						} else { 
					 		// Each part is compared on its own, and all three must be at least the
					 		// server's. A device bootloader with major 2, minor 0 against server
					 		// major 1, minor 9 fails the minor test and is treated as needing the
					 		// update.
					 		if(mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(getBootloaderVersion(firmwareRevision)) >= mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) && 
					    			mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(getBootloaderVersion(firmwareRevision)) >= mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
					    			mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber((getBootloaderVersion(firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion())) {
					    		
								// In OAD mode with the bootloader up to date, only parts whose
								// temporary finished flag is still clear are flagged again. The
								// download then starts and the method returns without the
								// comparisons below. Outside OAD mode, control falls through to
								// them.
								if (mBluetoothService.isWatchInOADMode()) {
									Log.d(TAG,"Device is in bootloader mode and bootlaoder update is not available. Downloading App and Eprom");

									if (!mDfuTrack.isTempIsBootloaderUpdateFinished()) {
										setBootloaderUpdateAvailable(mPnpId);
									}
									
									if(!mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
										setApplicationUpdateAvailable(mPnpId);
									}
									
									if (!mDfuTrack.isTempIsFlashFontUpdateFinished()) {
										setFlashFontUpdateAvailable(mPnpId);
									}
									
									if (!mDfuTrack.isTempIsEpromUpdateFinished()) {
										checkEpromVersionForUpdate(epromFlash);
									}
									downloadZipForNordic();
									return;
								}
								
					    	} else {
					    		// In OAD mode an older bootloader flags all four parts regardless
					    		// of their finished flags and returns at once.
					    		if (mBluetoothService.isWatchInOADMode()) {
									Log.d(TAG,"Bootloader update received while device is in DFU mode");
									setBootloaderUpdateAvailable(mPnpId);
									setApplicationUpdateAvailable(mPnpId);
									checkEpromVersionForUpdate(epromFlash);
									setFlashFontUpdateAvailable(mPnpId);
									downloadZipForNordic();
									return;
								} else {
									// Outside OAD mode the bootloader and application are always
									// flagged together, and the remaining checks still run.
									isUpdateAvailbale = true;
									setBootloaderUpdateAvailable(mPnpId);
									setApplicationUpdateAvailable(mPnpId);
								}
					    	}
							
							
							// Flash font counts as current only when its language code, major and
							// minor numbers are each at least the server's; otherwise it is
							// flagged.
							if(mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(flashFont) >=
						    		mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(mDfuTrack.getFlashFontUpdateInfo().getVersion()) &&
						    		mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) <= mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(flashFont) &&
						    		mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) <= mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(flashFont)) {
						    			Log.d(TAG,"EPROM flash update not found");
						    } else {
					    		Log.d(TAG,"Flash Font update is available...");
					    		setFlashFontUpdateAvailable(mPnpId);
					    		isUpdateAvailbale = true;
					    	}
							
							Log.d(TAG,"Eprom flash version :"+mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlash));
							
							// Only here does the result of the EPROM check count toward
							// isUpdateAvailbale; the OAD-mode calls above ignore it.
							if(checkEpromVersionForUpdate(epromFlash)) {
								isUpdateAvailbale = true;
							}
					    	
					    	// Only major and configuration numbers are compared here; the minor
					    	// number is tied to the EPROM version below instead.
					    	if (mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion())
					    			|| mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
					    		setApplicationUpdateAvailable(mPnpId);
					    		isUpdateAvailbale = true;
					    	}
					    	
							// The application minor number must equal the major number taken from
							// the EPROM part of the hardware revision, and any mismatch marks an
							// update. The application is flagged here only when the bootloader is
							// not already flagged, since flagging the bootloader above also flags
							// the application.
							if (mDfuTrack.getAppUpdateInfo().getMinorNumber(getApplicationVersion(softwareRevision)) !=
									getMajorVersionFromEpromVersion(getEpromVersion(hardwareRevision))) {
								Log.d(TAG, "Application minor number and eprom major number mismatch.");
								
								/*
								 * If Bootloader version is low as compared to the server, then the Application update has to be sent along with bootloader update.
								 * Otherwise Application minor number has to match to Eprom major version.
								 */
								if(mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable()) {
									isUpdateAvailbale = true;
								} else {
									isUpdateAvailbale = true;
									setApplicationUpdateAvailable(mPnpId);
								}
							}
							
							/*
							 * At this point of time all the version of device are within valid format.
							 */
							Log.d(TAG, "Valid format of all software.");
							if(isUpdateFoundInSoftwares(mDfuTrack.getSoftwareLists())) {
								if(isUpdateAvailbale) {
									downloadZipForNordic();
								} else {
									/*
					    			 * Connected previously, DFU failed and Again connected.
					    			 * In this case state will not be idle and again initialization will not started.
					    			 */
					    			if(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0){
					    				// Entries still holding downloaded zips while nothing new
					    				// was flagged in this pass mean an earlier DFU did not
					    				// finish, so the track is reset and the state forced to
					    				// idle so initialization can start again.
					    				Log.d(TAG,"Connected after DFU failed in Recovery mode. Reset DfuTrack");
										// Must run before updateState below, because it reads the
										// previous state that updateState is about to replace with
										// OAD_IDLE.
										if(mState == CDEnums.CDOADState.OAD_ERROR){
											mBluetoothService.changeAddAfterDfu(true);
										}
										updateState(CDEnums.CDOADState.OAD_IDLE);
										resetDFUTrack();
									} else {
										Log.d(TAG,"No updates remaining.");
									}
									Log.d(TAG, "DIS version and XML version matching. No need to update.");
								}
							} else {
								Log.d(TAG,"No update available in software...");
								// Nothing is left to update but the last attempt ended in
								// OAD_ERROR, so the interrupted download is resumed.
								if(mState == CDEnums.CDOADState.OAD_ERROR){
									Log.d(TAG,"But previous state was OAD_ERROR");
									resumeDownload();
								}
							}
							
					 		}
						} else {
							// A bad server version only logs; nothing is flagged or downloaded.
							Log.d(TAG, "Version format mis-match in server xml.");
						}
						} else {
							// Device revisions that fail their format checks are treated as
							// unknown, and everything is downloaded.
							downloadAllSoftware(mPnpId);
							downloadZipForNordic();
							Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
						}
					} else {
						downloadAllSoftware(mPnpId);
						downloadZipForNordic();
						Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
					}
				} else if(isAppAvailableInProduct()){
					Log.d(TAG, "[NEW_DFU]isAppAvailableInProduct()");
					if (isValidFirmwareRevisionFormat(firmwareRevision) && isValidSoftwareRevisionFormat(softwareRevision) 
						&& isValidHardwareRevisionFormat(hardwareRevision)) {
						// Logs and stops only when the device versions are valid and some server
						// version is not; any other outcome goes on to the SoftDevice comparison.
						if (mDfuTrack.getAppUpdateInfo().isValidVersionFormat(getApplicationVersion(softwareRevision)) && 
					    		mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(getBootloaderVersion(firmwareRevision)) && 
					    		mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(getSoftDeviceVersion(firmwareRevision)) &&
					   			(!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) || 
					   				!mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()) ||
								    !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()))) {
							Log.d(TAG, "Version format mis-match in server xml.");
						} else if(mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)) !=
								mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion())) {
							Log.d(TAG,"Softdevice update is available.");
							downloadAllSoftware(mPnpId);
							downloadZipForNordic();
						} else {
							if(mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(getBootloaderVersion(firmwareRevision)) >= mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) && 
									mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(getBootloaderVersion(firmwareRevision)) >= mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
									mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber((getBootloaderVersion(firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion())) {
								
								if (mBluetoothService.isWatchInOADMode()) {
									Log.d(TAG,"Device is in bootloader mode and bootlaoder update is not available. Downloading App");
									if(!mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
										setApplicationUpdateAvailable(mPnpId);
									}
									if(!mDfuTrack.isTempIsBootloaderUpdateFinished()) {
										setBootloaderUpdateAvailable(mPnpId);
									}
									downloadZipForNordic();
									return;
								}
								
							} else {
								if(mBluetoothService.isWatchInOADMode()) {
									Log.d(TAG,"Bootloader update received while device is in DFU mode");
									setBootloaderUpdateAvailable(mPnpId);
									setApplicationUpdateAvailable(mPnpId);
									downloadZipForNordic();
									return;
								} else {
									isUpdateAvailbale = true;
									setBootloaderUpdateAvailable(mPnpId);
									setApplicationUpdateAvailable(mPnpId);
								}
							}
							
							// Same rule as the full track; this track has no EPROM or flash font
							// parts to check.
							if(mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion())
									|| mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
								setApplicationUpdateAvailable(mPnpId);
								isUpdateAvailbale = true;
							}
							
							Log.d(TAG, "Valid versions for all software...");
							if(isUpdateFoundInSoftwares(mDfuTrack.getSoftwareLists())) {
								if(isUpdateAvailbale) {
									downloadZipForNordic();
								} else {
									/*
									 * Connected previously, DFU failed and Again connected.
									 * In this case state will not be idle and again initialization will not started.
									 */
									if(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
										Log.d(TAG,"Connected after DFU failed in Recovery mode. Reset DfuTrack");
										if(mState == CDEnums.CDOADState.OAD_ERROR){
											mBluetoothService.changeAddAfterDfu(true);
										}
										updateState(CDEnums.CDOADState.OAD_IDLE);
										resetDFUTrack();
									} else {
										Log.d(TAG,"No updates remaining.");
									}
									Log.d(TAG, "DIS version and XML version matching. No need to update.");
								}
							} else {
								Log.d(TAG,"No update available in software...");
								if(mState == CDEnums.CDOADState.OAD_ERROR){
									Log.d(TAG,"But previous state was OAD_ERROR");
									resumeDownload();
								}
							}
						}
					} else {
						downloadAllSoftware(mPnpId);
						downloadZipForNordic();
						Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
					}
				} else { 
					// Neither the four-part nor the three-part set is complete, so nothing is
					// flagged.
					Log.d(TAG, "invalid xml parsed.");
				}
			}
	}
}
