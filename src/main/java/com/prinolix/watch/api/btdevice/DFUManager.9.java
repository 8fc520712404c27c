package com.prinolix.watch.api.btdevice;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Outer holder for the private DFUTrack tracker, which is reachable only from code inside this
 * class.
 */
public class DFUManager {

	private static String TAG = DFUManager.class.getSimpleName();

	// Singleton that tracks the update state of every software component on the device
	private static class DFUTrack {
		/** Connected device details */
		private String pnpId=null;
		private List<UpdateManager> softwareLists;
		private static DFUTrack dfuTrack = null;
		private UpdateManager runningSoftwareUpdateInfo = null;
		private ApplicationUpdateInfo appUpdateInfo;
		private BootloaderUpdateInfo bootloaderUpdateInfo;
		private EpromUpdateInfo epromUpdateInfo;
		private SoftDeviceUpdateInfo softDeviceUpdateInfo;
		private FlashFontUpdateInfo flashFontUpdateInfo;
		/**
		 * Per-component completion flags. They start false and change only through their setters,
		 * or by dropping the whole instance with reset(). No flag is kept for the softdevice.
		 */
		private boolean tempIsApplicationUpdateFinishesd = false;
		private boolean tempIsEpromUpdateFinished = false;
		private boolean tempIsBootloaderUpdateFinished = false;
		private boolean tempIsFlashFontUpdateFinished = false;

		/**
		 * getInstance() passes an empty pnpId here; a real value can only arrive later through
		 * setPnpId().
		 */
		private DFUTrack(String pnpId) {
			this.pnpId = pnpId;
			this.appUpdateInfo = new ApplicationUpdateInfo();
			this.epromUpdateInfo = new EpromUpdateInfo();
			this.bootloaderUpdateInfo = new BootloaderUpdateInfo();
			this.softDeviceUpdateInfo = new SoftDeviceUpdateInfo();
			this.flashFontUpdateInfo = new FlashFontUpdateInfo();
		}
		/**
		 * Flash font component: priority 3, file type 32, no reset command after the update. Being
		 * an inner class, each instance is tied to the DFUTrack that created it.
		 */
		class FlashFontUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "eepromflash";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 3;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
			/**
			 * The file types of the five components are 1, 2, 4, 16 and 32, each a distinct single
			 * bit.
			 */
			private static final int MIME_TYPE = 32;
			private static final String FLASHFONT_VERSION_FORMAT = "XX_AAA";
			private static final String FLASHFONT_FILE_NAME_SUFFIX = "eeprom_flash";
			private static final String FLASHFONT_FILE_NAME_SEPRATOR = "_";

			/**
			 * resetSoftware() repeats every one of these settings to return the object to this
			 * state; keep the two in step.
			 */
			FlashFontUpdateInfo(){
				super();
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

			/**
			 * Version layout "XX_AAA": the three characters after the underscore are one digit
			 * each for language, major and minor. For example, "01_234" gives language 2, major 3,
			 * minor 4. A null input, a length other than 6, a missing underscore or a non-digit
			 * character gives -1.
			 */
			@Override
			public int getLanguageCode(String format) {

				int languageCode = -1;
				if (format != null
					&& format.length() == FlashFontUpdateInfo.FLASHFONT_VERSION_FORMAT.length()) {
					try {
						languageCode = Integer.parseInt(Character
								.toString(format.split(FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(0)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return languageCode;
			}

			/**
			 * Second character after the underscore, e.g. "01_234" gives 3; -1 on bad input as in
			 * getLanguageCode.
			 */
			@Override
			public int getMajorNumber(String format) {
				int major = -1;
				if (format != null
					&& format.length() == FlashFontUpdateInfo.FLASHFONT_VERSION_FORMAT.length()) {
					try {
						major = Integer.parseInt(Character
								.toString(format.split(FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(1)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return major;
			}

			/**
			 * Third character after the underscore, e.g. "01_234" gives 4; -1 on bad input.
			 */
			@Override
			public int getMinorNumber(String format) {
				int minor = -1;
				if (format != null
					&& format.length() == FlashFontUpdateInfo.FLASHFONT_VERSION_FORMAT.length()) {
					try {
						minor = Integer
								.parseInt(Character.toString(format
										.split(FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(2)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return minor;
			}

			/**
			 * A null string returns false without updating isValidVersionFormat; every other
			 * outcome stores its result there. Valid means two characters, an underscore, then
			 * three characters; the characters are not checked for digits.
			 */
			@Override
			public boolean isValidVersionFormat(String versionFormatString) {

				Log.d(DFUManager.TAG, "isValidVersionFormat()");
				if (versionFormatString == null) {
					return false;
				} else if (FlashFontUpdateInfo.FLASHFONT_VERSION_FORMAT
						.length() != versionFormatString.length()) {
					isValidVersionFormat = false;
				} else {
					Log.d(DFUManager.TAG, "versionFormatString length matches.");
					if (versionFormatString
							.split(FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SEPRATOR).length == 2
						&& versionFormatString
								.split(FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SEPRATOR)[0]
									.length() == 2
						&& versionFormatString
								.split(FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SEPRATOR)[1]
									.length() == 3) {
						isValidVersionFormat = true;
						return true;
					} else {
						isValidVersionFormat = false;
						return false;
					}
				}

				return false;
			}

			/**
			 * For example, version "01_234" gives "eeprom_flash_01_234". While the version is
			 * null, string concatenation yields "eeprom_flash_null".
			 */
			@Override
			public String getFileName() {
				return FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SUFFIX
						+ FlashFontUpdateInfo.FLASHFONT_FILE_NAME_SEPRATOR
						+ this.getVersion();
			}

			@Override
			public void resetSoftware() {
				Log.d(DFUManager.TAG,"Reset Softdevice software info");
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}
		}

		/**
		 * Softdevice component: priority 1, the lowest value of the five, file type 1, no reset
		 * command after the update.
		 */
		class SoftDeviceUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "softdevice";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 1;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
			private static final int MIME_TYPE = 1;
			private static final String SOFTDEVICE_VERSION_FORMAT = "AAAA";
			private static final String SOFTDEVICE_FILE_NAME_SUFFIX = "softdevice";
			private static final String SOFTDEVICE_FILE_NAME_SEPRATOR = "_";

			SoftDeviceUpdateInfo(){
				super();
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

			/**
			 * Parses the whole version as hexadecimal, e.g. "00A5" gives 165. Null or non-hex
			 * input gives 0, which cannot be told apart from a real zero version.
			 */
			@Override
			public Long getMajorNumberForSD(String format) {

				Long major = 0l;

				try {
					major = Long.parseLong(format, 16);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return major;
			}

			/**
			 * Checks only that the string has four characters, not what they are. A null argument
			 * throws NullPointerException, since length() is called on it directly.
			 */
			@Override
			public boolean isValidVersionFormat(String versionFormatString) {
				Log.d(DFUManager.TAG, "isValidVersionFormat()");
				if (SoftDeviceUpdateInfo.SOFTDEVICE_VERSION_FORMAT
						.length() != versionFormatString.length()) {
					isValidVersionFormat = false;
					return false;
				} else {
					Log.d(DFUManager.TAG, "versionFormatString length matches.");
					isValidVersionFormat = true;
					return true;
				}
			}

			@Override
			public String getFileName() {
				return SoftDeviceUpdateInfo.SOFTDEVICE_FILE_NAME_SUFFIX
						+ SoftDeviceUpdateInfo.SOFTDEVICE_FILE_NAME_SEPRATOR
						+ this.getVersion();
			}

			@Override
			public void resetSoftware() {
				Log.d(DFUManager.TAG,"Reset Softdevice software info");
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

		}

		/**
		 * Bootloader component: priority 2, file type 2. Like the application, it asks for a reset
		 * command once its update completes.
		 */
		class BootloaderUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "bootloader";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 2;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
			private static final int MIME_TYPE = 2;
			private static final String BOOTLAODER_VERSION_FORMAT = "BB_CC_DDDD";
			private static final String BOOTLOADER_FILE_NAME_SUFFIX = "bootloader";
			private static final String BOOTLOADER_FILE_NAME_SEPRATOR = "_";

			BootloaderUpdateInfo() {
				super();
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

			/**
			 * Version layout "BB_CC_DDDD": "01_02_0003" gives major 1, minor 2, configuration 3,
			 * with leading zeros dropped by parseInt. Failures give 0 here, not -1 as in the
			 * eeprom and flash font parsers.
			 */
			@Override
			public int getMajorNumber(String format) {
				int major = 0;
				try {
					major = Integer.parseInt(format
							.split(BootloaderUpdateInfo.BOOTLOADER_FILE_NAME_SEPRATOR)[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return major;
			}

			@Override
			public int getMinorNumber(String format) {
				int minor = 0;
				try {
					minor = Integer.parseInt(format
							.split(BootloaderUpdateInfo.BOOTLOADER_FILE_NAME_SEPRATOR)[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return minor;
			}

			@Override
			public int getConfigurationNumber(String format) {
				int config = 0;
				try {
					config = Integer.parseInt(format.split(BootloaderUpdateInfo.BOOTLOADER_FILE_NAME_SEPRATOR)[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return config;
			}

			@Override
			public String getFileName() {
				return BOOTLOADER_FILE_NAME_SUFFIX
						+ BOOTLOADER_FILE_NAME_SEPRATOR
						+ this.getVersion();
			}

			@Override
			public void resetSoftware() {
				Log.d(DFUManager.TAG,"Reset Bootloader software info");
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				// Unlike the other four components, a reset keeps the bootloader's current
				// version, so getFileName() still yields the same name afterwards.
				setVersion(this.getVersion());
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

			/**
			 * Valid means three underscore-separated parts of 2, 2 and 4 characters, ten in all.
			 * Digits are not checked, so a string that passes can still parse to 0 in the number
			 * getters. A null argument throws NullPointerException.
			 */
			@Override
			public boolean isValidVersionFormat(String versionFormatString) {
				Log.d(DFUManager.TAG,"isValidVersionFormat()");
				if(BootloaderUpdateInfo.BOOTLAODER_VERSION_FORMAT.length() != versionFormatString.length()){
					isValidVersionFormat = false;
					return false;
				}
				else {
					Log.d(DFUManager.TAG,"versionFormatString length matches.");;
					String [] splitedVersion = versionFormatString.split(BOOTLOADER_FILE_NAME_SEPRATOR);
					if( splitedVersion == null || splitedVersion.length != 3){
						isValidVersionFormat = false;
						return false;
					}
					else{
						Log.d(DFUManager.TAG,"versionFormatString having proper underscores.");
						if( splitedVersion[0].length() != 2 || splitedVersion[1].length() != 2 || splitedVersion[2].length() != 4){
							isValidVersionFormat = false;
							return false;
						}
						else{
							Log.d(DFUManager.TAG,"versionFormatString having proper version format.");
							isValidVersionFormat = true;
							return true;
						}
					}
				}
			}
		}

		/**
		 * Eeprom component: priority 4, file type 16, no reset command after the update.
		 */
		class EpromUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "eeprom";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 4;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
			private static final int MIME_TYPE = 16;
			private static final String EPROM_VERSION_FORMAT = "XX_AAA";
			private static final String EPROM_FILE_NAME_SUFFIX = "eeprom";
			private static final String EPROM_FILE_NAME_SEPRATOR = "_";

			EpromUpdateInfo() {
				super();
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

			/**
			 * Same "XX_AAA" layout as the flash font parser: "01_234" gives language 2; -1 on
			 * null, wrong length or non-digit input.
			 */
			@Override
			public int getLanguageCode(String format) {

				int languageCode = -1;
				if (format != null
					&& format.length() == EpromUpdateInfo.EPROM_VERSION_FORMAT.length()) {
					try {
						languageCode = Integer.parseInt(
								Character.toString(format.split(EpromUpdateInfo.EPROM_FILE_NAME_SEPRATOR)[1].charAt(0)));
						Log.d(DFUManager.TAG, "Eprom language code: " + languageCode);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return languageCode;
			}

			@Override
			public int getMajorNumber(String format) {
				int major = -1;
				if (format != null
					&& format.length() == EpromUpdateInfo.EPROM_VERSION_FORMAT.length()) {
					try {
						major = Integer.parseInt(Character
								.toString(format.split(EpromUpdateInfo.EPROM_FILE_NAME_SEPRATOR)[1].charAt(1)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return major;
			}

			@Override
			public int getMinorNumber(String format) {
				int minor = -1;
				if (format != null
					&& format.length() == EpromUpdateInfo.EPROM_VERSION_FORMAT.length()) {
					try {
						minor = Integer.parseInt(Character
								.toString(format.split(EpromUpdateInfo.EPROM_FILE_NAME_SEPRATOR)[1].charAt(2)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return minor;
			}

			/**
			 * Same rule as the flash font check (2 characters, underscore, 3 characters), but a
			 * null argument throws NullPointerException instead of returning false.
			 */
			@Override
			public boolean isValidVersionFormat(String versionFormatString) {

				Log.d(DFUManager.TAG, "isValidVersionFormat()");
				if (EpromUpdateInfo.EPROM_VERSION_FORMAT.length() != versionFormatString
						.length()) {
					isValidVersionFormat = false;
					return false;
				} else {

					Log.d(DFUManager.TAG, "versionFormatString length matches.");
					if (versionFormatString
							.split(EpromUpdateInfo.EPROM_FILE_NAME_SEPRATOR).length == 2
						&& versionFormatString
								.split(EpromUpdateInfo.EPROM_FILE_NAME_SEPRATOR)[0].length() == 2
						&& versionFormatString
								.split(EpromUpdateInfo.EPROM_FILE_NAME_SEPRATOR)[1].length() == 3) {
						isValidVersionFormat = true;
						return true;
					} else {
						isValidVersionFormat = false;
						return false;
					}
				}
			}

			@Override
			public String getFileName() {
				return EpromUpdateInfo.EPROM_FILE_NAME_SUFFIX
						+ EpromUpdateInfo.EPROM_FILE_NAME_SEPRATOR
						+ this.getVersion();
			}

			@Override
			public void resetSoftware() {
				Log.d(DFUManager.TAG,"Reset Eprom software info");
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}
		}

		/**
		 * Application component: priority 5, the highest value of the five, file type 4, reset
		 * command after the update. Its SOFTWARE_NAME is private, unlike the other four.
		 */
		class ApplicationUpdateInfo extends UpdateManager {
			private static final String SOFTWARE_NAME = "application";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 5;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
			private static final int MIME_TYPE = 4;
			private static final String APPLICATION_VERSION_FORMAT = "EE_XX_FFFF";
			private static final String APPLICATION_FILE_NAME_SUFFIX = "application";
			private static final String APPLICATION_FILE_NAME_SEPRATOR = "_";

			ApplicationUpdateInfo() {
				super();
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

			/**
			 * Layout "EE_XX_FFFF": first part, e.g. "05_00_0012" gives 5; 0 on null or unparsable
			 * input.
			 */
			@Override
			public int getMajorNumber(String format) {
				int major = 0;
				try{
					major = Integer.parseInt(format.split(ApplicationUpdateInfo.APPLICATION_FILE_NAME_SEPRATOR)[0]);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return major;
			}

			@Override
			public int getMinorNumber(String format) {
				int minor = 0;
				try{
					minor = Integer.parseInt(format.split(ApplicationUpdateInfo.APPLICATION_FILE_NAME_SEPRATOR)[1]);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return minor;
			}

			/**
			 * Third part, e.g. "05_00_0012" gives 12. Failure also gives 0, so a missing part and
			 * configuration 0 look the same.
			 */
			@Override
			public int getConfigurationNumber(String format) {
				int config = 0;
				try{
					config = Integer.parseInt(format.split(ApplicationUpdateInfo.APPLICATION_FILE_NAME_SEPRATOR)[2]);
					Log.d(DFUManager.TAG, "Application configuration number : " + config);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return config;
			}

			@Override
			public String getFileName() {
				return APPLICATION_FILE_NAME_SUFFIX
						+ APPLICATION_FILE_NAME_SEPRATOR
						+ this.getVersion();
			}

			/**
			 * Same 2/2/4 rule as the bootloader check. A null argument reaches length() after the
			 * log line and throws NullPointerException.
			 */
			@Override
			public boolean isValidVersionFormat(String versionFormatString) {
				Log.d(DFUManager.TAG,"isValidVersionFormat() - application: " + versionFormatString);
				if(APPLICATION_VERSION_FORMAT.length() != versionFormatString.length()){
					isValidVersionFormat = false;
					return false;
				}
				else {
					Log.d(DFUManager.TAG,"versionFormatString length matches.");;
					String [] splitedVersion = versionFormatString.split(APPLICATION_FILE_NAME_SEPRATOR);
					if( splitedVersion == null || splitedVersion.length != 3){
						isValidVersionFormat = false;
						return false;
					}
					else{
						Log.d(DFUManager.TAG,"versionFormatString having proper underscores.");
						if( splitedVersion[0].length() != 2 || splitedVersion[1].length() != 2 || splitedVersion[2].length() != 4){
							isValidVersionFormat = false;
							return false;
						}
						else{
							Log.d(DFUManager.TAG,"versionFormatString having proper version format.");
							isValidVersionFormat = true;
							return true;
						}
					}
				}
			}

			@Override
			public void resetSoftware() {
				Log.d(DFUManager.TAG,"Reset Application software info");
				setSoftwareName(SOFTWARE_NAME);
				setIsUpdateAvailable(false);
				setVersion(null);
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(MIME_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}
		}

		public FlashFontUpdateInfo getFlashFontUpdateInfo() {
			return flashFontUpdateInfo;
		}

		public void setFlashFontUpdateInfo(FlashFontUpdateInfo flashFontUpdateInfo) {
			this.flashFontUpdateInfo = flashFontUpdateInfo;
		}

		public boolean isTempIsFlashFontUpdateFinished() {
			return tempIsFlashFontUpdateFinished;
		}

		public void setTempIsFlashFontUpdateFinished(
				boolean tempIsFlashFontUpdateFinished) {
			this.tempIsFlashFontUpdateFinished = tempIsFlashFontUpdateFinished;
		}

		public boolean isTempIsApplicationUpdateFinishesd() {
			return tempIsApplicationUpdateFinishesd;
		}

		public void setTempIsApplicationUpdateFinishesd(
				boolean tempIsApplicationUpdateFinishesd) {
			this.tempIsApplicationUpdateFinishesd = tempIsApplicationUpdateFinishesd;
		}

		public boolean isTempIsEpromUpdateFinished() {
			return tempIsEpromUpdateFinished;
		}

		public void setTempIsEpromUpdateFinished(boolean tempIsEpromUpdateFinished) {
			this.tempIsEpromUpdateFinished = tempIsEpromUpdateFinished;
		}

		public boolean isTempIsBootloaderUpdateFinished() {
			return tempIsBootloaderUpdateFinished;
		}

		public void setTempIsBootloaderUpdateFinished(
				boolean tempIsBootloaderUpdateFinished) {
			this.tempIsBootloaderUpdateFinished = tempIsBootloaderUpdateFinished;
		}

		/**
		 * Builds a new list on every call, in the order flash font, application, bootloader,
		 * eeprom, softdevice. That is not the order of their priorities (3, 5, 2, 4, 1). The list
		 * holds the tracked objects themselves, so changes made through it change this tracker's
		 * state.
		 */
		public List<UpdateManager> getSoftwareLists() {

			List<UpdateManager> softwareLists = new ArrayList<UpdateManager>();

			/** Add Flash Font Update type */
			softwareLists.add(this.getFlashFontUpdateInfo());
			Log.d(TAG, "Getting softwarelist of: " + this.getFlashFontUpdateInfo().getSoftwareName());
			/** Add Application Update type */
			softwareLists.add(this.getAppUpdateInfo());
			Log.d(TAG, "Getting softwarelist of: " + this.getAppUpdateInfo().getSoftwareName());
			/** Add Bootloader Update type */
			softwareLists.add(this.getBootloaderUpdateInfo());
			Log.d(TAG, "Getting softwarelist of: " + this.getBootloaderUpdateInfo().getSoftwareName());
			/** Add Eprom Update type */
			softwareLists.add(this.getEpromUpdateInfo());
			Log.d(TAG, "Getting softwarelist of: " + this.getEpromUpdateInfo().getSoftwareName());
			/** Add Softdevice Update type */
			softwareLists.add(this.getSoftDeviceUpdateInfo());
			Log.d(TAG, "Getting softwarelist of: " + this.getSoftDeviceUpdateInfo().getSoftwareName());

			return softwareLists;
		}
		public UpdateManager getRunningSoftwareUpdateInfo() {
			return runningSoftwareUpdateInfo;
		}
		public void setRunningSoftwareUpdateInfo(UpdateManager runningSoftwareUpdateInfo) {
			this.runningSoftwareUpdateInfo = null;
			this.runningSoftwareUpdateInfo = runningSoftwareUpdateInfo;
		}
		/**
		 * Double-checked creation of the one tracker. A new instance starts with an empty pnpId
		 * and fresh info objects for all five components. After reset(), the next call builds a
		 * different instance, so nothing set on the old one carries over.
		 */
		public static DFUTrack getInstance(){
			if(dfuTrack==null){
				synchronized (DFUTrack.class){
					if (dfuTrack == null){
						Log.d(TAG,"returning new dfu track instance");
						dfuTrack = new DFUTrack("");
					}
				}
			}
			Log.d(TAG,"returning existing dfu track instance");
			return dfuTrack;
		}

		public String getPnpId() {
			return pnpId;
		}

		public void setPnpId(String pnpId) {
			this.pnpId = pnpId;
		}

		public ApplicationUpdateInfo getAppUpdateInfo() {
			return appUpdateInfo;
		}

		public void setAppUpdateInfo(ApplicationUpdateInfo appUpdateInfo) {
			this.appUpdateInfo = appUpdateInfo;
		}

		public EpromUpdateInfo getEpromUpdateInfo() {
			return epromUpdateInfo;
		}

		public void setEpromUpdateInfo(EpromUpdateInfo epromUpdateInfo) {
			this.epromUpdateInfo = epromUpdateInfo;
		}

		public BootloaderUpdateInfo getBootloaderUpdateInfo() {
			return bootloaderUpdateInfo;
		}

		public void setBootloaderUpdateInfo(BootloaderUpdateInfo bootloaderUpdateInfo) {
			this.bootloaderUpdateInfo = bootloaderUpdateInfo;
		}

		public SoftDeviceUpdateInfo getSoftDeviceUpdateInfo() {
			return softDeviceUpdateInfo;
		}

		public void setSoftDeviceUpdateInfo(SoftDeviceUpdateInfo softDeviceUpdateInfo) {
			this.softDeviceUpdateInfo = softDeviceUpdateInfo;
		}

		/**
		 * Only drops the static reference. Code still holding the old DFUTrack or its info objects
		 * keeps using them, while the next getInstance() returns a new object.
		 */
		public void reset(){
			dfuTrack = null;
		}
	}


}
