/*
 * Runs firmware updates of a connected watch along two paths. One is a block transfer that streams
 * a single downloaded image in 16-byte blocks. The other is a Nordic DFU path that fetches a
 * release XML and compares each component's server version with the watch's reported revisions,
 * then downloads the needed zips and hands them to DfuBaseService one at a time, lowest priority
 * number first. Progress and error broadcasts return through updateDfuProgress, which starts the
 * next pending component after each completion. Run state lives in mState, in the static DFUTrack
 * and OADTrack singletons and in static counters. setBluetoothService has to run first, since most
 * paths use mBluetoothService without a null check.
 */
package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDDFUConstants;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.utilities.BuildConfig;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import com.prinolix.watch.api.utilities.ZipExtractor;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import no.nordicsemi.android.dfu.manifest.FileInfo;
import no.nordicsemi.android.dfu.manifest.Manifest;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.ZipInformation;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import no.nordicsemi.android.dfu.DfuBaseService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Main interface for OAD.
 * <p>
 * Handles downloading of latest firmware, checking if new firmware is available, check for OAD updates etc.
 * </p>
 * Manages firmware upgrades (OAD and Nordic DFU) of a connected watch.
 * Drives a firmware update over several software images in turn (bootloader, application, eeprom,
 * eepromflash). It reports state through updateState and progress through the service model's
 * percentage callback.
 * Drives the over-the-air firmware update: works out the device family from its name and checks
 * the update list. It then streams the image file to the watch in 16-byte bulks and tracks
 * per-device failures across connections.
 * Outer holder for the private DFUTrack tracker, which is reachable only from code inside this
 * class.
 */
public class DFUManager {
	/**
	 * Static, so every new DFUManager replaces it for all instances and for the nested classes,
	 * which log under it too; the constructor swaps in a value from Util.getRandomTag.
	 */
	private static String TAG = DFUManager.class.getSimpleName();

	/**
	 * Public result codes. The download tasks declare private constants with the same values and
	 * compare against those, so the tasks' onPostExecute methods never read these.
	 */
	public static final String ASYNC_TASK_DATA_NOT_FOUND = "3";

	public static final String ASYNC_TASK_FAIL = "2";

	public static final String ASYNC_TASK_SUCCESS = "1";

	/**
	 * Total size used by the block transfer. Progress is mBytesSent * 100 / BIN_FILE_SIZE, so
	 * after 73728 bytes the bar is at 50%. A disconnect counts as success only when mBytesSent
	 * equals it exactly. At 16 bytes per block that is 9216 blocks, well inside the two-byte block
	 * number sent with each block.
	 */
	private static final int BIN_FILE_SIZE = 147456;

	private static final String DEFAULT_PNP_ID = "";

	private static final String DFU = "E-STRAP";
	private static final String DFU_FIRMWARE_XML_URL = BuildConfig.FIRMWARE_BASE_URL + "firmware-android-release-v1.xml";
	/**
	 * Milliseconds before dfuInternetConnTimeoutRunnable fires. checkNordicXML arms it together
	 * with the 45-second general timer. On a stalled XML fetch this one fires first and stops the
	 * general timer, so handleNordicServerAccessError is the only reaction.
	 */
	private static final int DFU_INTERNET_TIMEOUT = 20000;
	private static final String DFU_ZIP_BASE_URL = BuildConfig.FIRMWARE_BASE_URL;

	public static final String EXTRA_OAD_PERCENTAGE = "com.connectedevice.extra.OAD_PERCENTAGE";

	public static final String EXTRA_OAD_STATUS = "com.connectedevice.extra.OAD_STATUS";

	private static final String FIRMWARE_BASE_URL = BuildConfig.FIRMWARE_BASE_URL;

	private static final String FIRMWARE_XML_URL = BuildConfig.FIRMWARE_BASE_URL + "firmware-android-release-v1.xml";

	/**
	 * Connection-state-change broadcasts are tolerated while the counter is below this value. With
	 * the counter at 0 and then 1, the first two events only raise it to 2; the third event finds
	 * 2 and ends the DFU with OAD_ERROR. startDfu, retryDfu and the failure handlers set the
	 * counter back to 0.
	 */
	private static final int MAX_CONNECTION_STATE_CHANGE_ALLOWED = 2;

	/**
	 * Battery percentage that startDfu and retryDfu require unless the watch already reports OAD
	 * mode: 39 yields BATTERY_LOW and 40 passes. The ignoring-battery entry points get past the
	 * check by writing 100 into DeviceInfo.
	 */
	private static final int MINUMIM_BATTERY_REQUIRED = 40;

	/**
	 * The same literal is substituted as the PnP ID when updateSoftwareUpdateStatusForNordic
	 * starts a DFU straight from OAD_UPDATE_REQUIRED_INTERNET and DeviceInfo holds no ID.
	 */
	private static final String Nordic_PNP_ID = "01970010000001";
	private static final String OAD = "oad";
	private static final String OAD_PREFERENCES_NAME = "com.prinolix.watch.api.OadPreferences";
	/**
	 * Passed to scanForSearch when a DFU target has to be found again. startBTScan arms the
	 * 30-second DFU timer first, so a scan that never reports an address ends as a DFU timeout.
	 */
	private static final int SCAN_SEARCH_TIMEOUT = 25000;
	/**
	 * Milliseconds for InternetConnTimeoutRunnable. It is armed for every XML, image and zip
	 * download and cancelled in each task's onPostExecute.
	 */
	private static final int START_INTERNET_CONN_TIMEOUT = 45000;
	/**
	 * Milliseconds for OADTimeoutRunnable. continueOadDownload re-arms it for every block it
	 * sends, so the watch must ask for its next block within 30 seconds or the transfer is failed
	 * through handleOADFailure.
	 */
	private static final int START_OAD_TIMEOUT = 30000;
	/**
	 * The code names this file with a literal of the same text rather than through the constant.
	 * DownloadBinTask writes it to app-private storage, the block transfer reads it, and
	 * resetOadManager and DownloadXMLTask delete it.
	 */
	private static final String TEMP_BIN_FILENAME = "oad_temp_bin_file";
	/**
	 * Component names. The tracker classes and the software-name comparisons in this class use the
	 * same strings as literals, so a rename has to change them all together.
	 */
	private static final String XML_TAG_APP = "application";
	private static final String XML_TAG_BOOTLOADER = "bootloader";

	private static final String XML_TAG_EPROM = "eeprom";
	private static final String XML_TAG_FONT_FLASH = "eepromflash";
	private static final String XML_TAG_SOFT_DEVICE = "softdevice";
	/**
	 * These are static, so they are shared by every instance. mPercentage holds the share already
	 * earned by finished images. noOfSoftwareForUpdate is the image count at the start of a run.
	 * dfuSecondTry allows one rescan retry after an error.
	 */
	// Current percentage in OAD mode
	private static int mPercentage = 0;
	private static int noOfSoftwareForUpdate = 0;
	private static boolean dfuSecondTry = false;

	/**
	 * Static map from Locale.toString() to an EEPROM language code, filled by the constructor with
	 * four locales mapped to 1 to 4. detectCurrentLanguageCode turns any other locale into -1. The
	 * same codes, as strings, are the only language keys readDFUUpdateXML keeps from the XML.
	 */
	static HashMap<String, Integer> languageMaping = new HashMap<String, Integer>();
	/**
	 * Manifest entry read by startDfuForNordicDevice. deleteNordicExtractedFiles deletes the bin
	 * and dat files it names, together with those of epromInfo.
	 */
	private FileInfo applicationInfo;
	private int currentLanguageCode;
	/**
	 * The XML product entry whose key matched "0x" plus the tracker's PnP ID, set by
	 * parseNordicXML. checkEpromVersionForUpdate walks its per-language EEPROM list and reports no
	 * update while this is still null.
	 */
	DFUUpdateXML dfuInfo;
	private FileInfo epromInfo;
	private BluetoothService mBluetoothService;
	private ServiceModel mServiceModel = null;
	/**
	 * Open stream over the temporary image during a block transfer. A request for block 0 reopens
	 * it, and mark and reset on it let a block be sent again.
	 */
	private BufferedInputStream mBuf = null;
	// Last OAD block number sent
	/** the number of last bulk that has been sent */
	private int mLastSentBulkNum = -1;
	/**
	 * Decided by doesNordicDeviceAddressWillChange whenever a run's component count is set, and
	 * passed to changeAddAfterDfu once every component has finished.
	 */
	private boolean NordicDeviceAddressWillChange = false;
	// Bytes sent so far in OAD mode
	private int mBytesSent = 0;

	// Indicates if OAD should be disabled
	private boolean mDisableOAD = false;
	/**
	 * OAD_MODE makes checkDownloadbin fetch the image without comparing versions and sends
	 * handleServerAccessError down its OAD-mode branch.
	 */
	private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
	/**
	 * PNP ID of the firmware that is used to store and retrieve last OAD activity information
	 * in the device specific shared preferences store.
	 */
	private String mPnpId = null;
	/**
	 * Firmware string found for "0x" plus mPnpId by parseXML, or null. It names the .bin file to
	 * download. DownloadXMLTask parses the text after its sixth character as the firmware number,
	 * so a value shaped like 01_02_0012 gives 12.
	 */
	private String mXMLFirmware = null;
	private String mApplicationVersion = null;
	private String mEPROMVersion = null;
	private String mBootloaderVersion = null;
	private String mSoftdeviceVersion = null;
	/**
	 * Created in the constructor, so every timer runnable runs on the looper of the thread that
	 * built this manager.
	 */
	private Handler mHandler = null;
	private Handler mICHandler = null;
	// true while an OAD server request is in progress
	private boolean mOADServiceRequestInProgress = false;
	/**
	 * Whether the next disconnect of the watch is expected.
	 */
	// FOTA variables
	private boolean mDisconnectExpected = false;
	/**
	 * Number of connection-state-change broadcasts in the current DFU, checked against
	 * MAX_CONNECTION_STATE_CHANGE_ALLOWED.
	 */
	private int connectionStateChangeError = 0;
	/**
	 * Shared by DownloadZipTaskForNordic and DownloadXMLTask, whose background work runs on a
	 * worker thread, and by closeDownloadStreams, which the general internet timeout calls on the
	 * handler thread.
	 */
	private InputStream inputStream = null;
	private FileOutputStream outputStream = null;
	/**
	 * Singleton that unpacks the update zips and reads their manifest.
	 */
	private ZipExtractor extractor = null;
	private Manifest manifest = null;
	private String manifestData = null;
	private boolean isEpromDFUInProgress = false;
	private boolean isApplicationDFUInProgress = false;
	private boolean epromSecondTry = false;
	private boolean appSecondTry = false;
	private boolean isNordicConnectionHandlingInProgress = false;
	/**
	 * Failed block transfers per watch address. addDeviceFailCount keeps only the latest connected
	 * address, updateDeviceFailCount adds one per failed transfer, and ackOADState stops
	 * reconnecting once the count is above 1.
	 */
	private HashMap<String, Integer> deviceFailCount;
	/**
	 * Component whose DFU last completed in this run. updateSoftwareWithDFULib checks it together
	 * with the next component to decide whether the target must be found again by scanning. It is
	 * cleared when the run ends or the tracker is reset.
	 */
	private DFUTrack.UpdateManager previousUpdatedSoftware = null;
	private DFUTrack.UpdateManager previousUpdatedBootloader = null;

	/**
	 * Fires when the 30-second OAD timer runs out. This ends either a block transfer whose watch
	 * stopped asking for blocks or a manifest-based DFU launch that stalled.
	 */
	final Runnable OADTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "OAD has timed out -> abort OAD");
			handleOADFailure();

		}
	};

	/**
	 * Fires after 30 seconds without a DFU lifecycle or progress broadcast, since each of those
	 * re-arms the timer. It stops the DFU service through abortDFU and moves to OAD_ERROR through
	 * handleDFUFailure.
	 */
	final Runnable DFUTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "DFU has timed out -> abort DFU");
			abortDFU();
			handleDFUFailure();
			if (dfuSecondTry) {
				mBluetoothService.printBondedDevices();
			}
		}
	};

	/**
	 * Fires when the Nordic XML fetch takes longer than DFU_INTERNET_TIMEOUT.
	 * handleNordicServerAccessError then falls back on zips already downloaded or reports that the
	 * network is needed.
	 */
	final Runnable dfuInternetConnTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "dfuInternetConnTimeoutRunnable has timed out");
			stopInternetConnTimer();
			handleNordicServerAccessError();

		}
	};


	/**
	 * Fires when a download outlives START_INTERNET_CONN_TIMEOUT. It cancels the shorter DFU
	 * internet timer so only one timeout reaction runs, reports the server error and closes the
	 * shared download streams.
	 */
	final Runnable InternetConnTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "Internet connection has timed out -> inform user");
			stopDFUInternetTimer();
			handleServerAccessError();
			closeDownloadStreams();
		}
	};

	/**
	 * Closes and drops the firmware download's network and file streams.
	 */
	private void closeDownloadStreams() {
		// Each stream is nulled after closing, so a second call does nothing. Any exception is
		// only logged.
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private Context mContext;
	/**
	 * Current update state. updateState changes it and notifies the ServiceModel. The places that
	 * assign it directly change it silently, which also keeps the next updateState with the same
	 * value from reporting anything.
	 */
	private CDEnums.CDOADState mState;

	/**
	 * Reference to the DFUTrack singleton. DFUTrack.reset only clears the static instance, so
	 * every reset in this class is followed by getInstance to pick up the fresh tracker.
	 */
	private DFUTrack mDfuTrack;

	private OADTrack mOadTrack;

	/**
	 * Registers the DFU progress receiver with the in-process broadcast manager and the locale
	 * receiver with the context. The GATT receiver waits for setBluetoothService, and
	 * stopOadManager undoes all three registrations.
	 */
	public DFUManager(Context context, ServiceModel serviceModel) {
		TAG = Util.getRandomTag(DFUManager.class.getSimpleName());
		Log.d(TAG, "DFUManager()");
		mContext = context;
		// languageMaping is static, so each construction puts the same four entries again and
		// leaves the map unchanged.
		languageMaping.put("zh_CN", 1);
		languageMaping.put("ja_JP", 2);
		languageMaping.put("zh_TW", 3);
		languageMaping.put("ko_KR", 4);
		mServiceModel = serviceModel;
		extractor = ZipExtractor.getInstance(mContext);
		mState = CDEnums.CDOADState.OAD_IDLE;
		mHandler = new Handler();
		mICHandler = new Handler();
		// Both trackers are process-wide singletons, so a new manager starts from whatever an
		// earlier one left in them, including downloaded-zip flags and PnP IDs.
		mDfuTrack = DFUTrack.getInstance();
		mOadTrack = OADTrack.getInstance();
		deviceFailCount = new HashMap<String, Integer>();
		/* OAD is disabled on older Samsung and Xiaomi devices */
		if (((DevInfo.isSamsung() == true) || (DevInfo.isXiaomi() == true))
				&& Build.VERSION.SDK_INT < 19) {
			mDisableOAD = true;
		} else {
			mDisableOAD = false;
		}
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(mContext);
		broadcastManager.registerReceiver(this.mDfuUpdateReceiver,
				this.makeDfuUpdateIntentFilter());
		configureLanguageChangeReceiver();

	}

	/**
	 * The locale broadcast is a system broadcast, so this receiver goes on the Context rather than
	 * on LocalBroadcastManager and must be removed with Context.unregisterReceiver.
	 */
	private void configureLanguageChangeReceiver(){
		IntentFilter lanChangeFilter = new IntentFilter();
		lanChangeFilter.addAction("android.intent.action.LOCALE_CHANGED");
		mContext.registerReceiver(mLanguageChangedReceiver, lanChangeFilter);
	}

	/**
	 * Only progress and error broadcasts from the DFU service reach mDfuUpdateReceiver.
	 */
	private IntentFilter makeDfuUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.prinolix.watch.dfu.broadcast.BROADCAST_PROGRESS");
		intentFilter.addAction("com.prinolix.watch.dfu.broadcast.BROADCAST_ERROR");
		return intentFilter;
	}

	// Handles various broadcast.
	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		// An error broadcast carries its code in the same data extra as progress and passes
		// error=true with part and total 0. It therefore lands in updateDfuProgress's default
		// branch unless the code equals one of the lifecycle constants.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Log.d("mDfuUpdateReceiver", "received : " + action);
			if ("com.prinolix.watch.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
				final int progress = intent.getIntExtra("com.prinolix.watch.dfu.extra.EXTRA_DATA",
						0);
				Log.d("mDfuUpdateReceiver", "progress : " + progress);
				final int currentPart = intent.getIntExtra(
						"com.prinolix.watch.dfu.extra.EXTRA_PART_CURRENT", 1);
				final int totalParts = intent.getIntExtra(
						"com.prinolix.watch.dfu.extra.EXTRA_PARTS_TOTAL", 1);

				// Part and total default to 1 when absent. updateDfuProgress only logs the part
				// and splits the bar by noOfSoftwareForUpdate instead.
				updateDfuProgress(progress, currentPart, totalParts, false);
			} else if ("com.prinolix.watch.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				final int error = intent.getIntExtra("com.prinolix.watch.dfu.extra.EXTRA_DATA", 0);
				updateDfuProgress(error, 0, 0, true);
			}
		}
	};

	private final BroadcastReceiver mLanguageChangedReceiver = new BroadcastReceiver() {
		// On a switch to a mapped language with the watch connected, it reruns
		// handleNordicConnected so the EEPROM language can be checked again; in normal mode that
		// only acts from OAD_IDLE or OAD_ERROR. On a switch to an unmapped language, a pending
		// OAD_UPDATE_AVAILABLE offer is withdrawn back to OAD_IDLE.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(TAG, "Language change receiver :");
			if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				String language = Locale.getDefault().toString();
				Log.d(TAG, "Language code: " + language);
				Log.d(TAG, "Language code value: "
						+ languageMaping.get(language));
				if (languageMaping.get(language) != null) {
					Log.d(TAG, "language changed, do language change action.");
					if (mBluetoothService != null && mBluetoothService.isConnected()){
						handleNordicConnected();
					}
				}else{
					if(mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE){
						updateState(CDEnums.CDOADState.OAD_IDLE);
					}
				}
			}
		}
	};

	// Handles various events fired by the Service.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		// Registered by setBluetoothService, so mBluetoothService is set by the time this runs.
		// Work is done only for Nordic state changes, possible-address reports and Bluetooth
		// turning off.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "mGattUpdateReceiver");
			Log.d(TAG, "Action received: " + action);
			// OAD and state events are only handled while the Nordic device is connected
			if (("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE".equals(action))
					&& (!mBluetoothService.isNordicDeviceConnected())) {
				return;
			}

			if (("com.connectedevice.action.CDP_OAD_DATA_REQ".equals(action))
					&& (!mBluetoothService.isNordicDeviceConnected())) {
				return;
			}
			if (("com.connectedevice.action.STATE_CHANGE".equals(action))
					&& (!mBluetoothService.isNordicDeviceConnected())) {
				return;
			}
			// Reached only with the Nordic device connected, because the check above returns
			// otherwise. A missing state extra reads as 0, which is
			// BluetoothProfile.STATE_DISCONNECTED.
			if (("com.connectedevice.action.STATE_CHANGE".equals(action))
					&& (mBluetoothService.isNordicDeviceConnected())) {
				Log.d(TAG, "Nordic state Change");
				int state = intent.getIntExtra("com.connectedevice.extra.STATE",
						0);
				handleNordicStateChange(state);
			} else if ("com.connectedevice.action.NOTIFY_QUEUE".equals(action)) {
				// Queue notifications are not handled here.
			}
			else if("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED".equals(action))
			{
				// Sent after a rescan finds the DFU target. handlePoosibleAddDfu relaunches the
				// pending component against the reported address and name.
				handlePoosibleAddDfu( intent.getStringExtra( "com.connectedevice.extra.POSSIBLE_ADDRESS") ,  intent.getStringExtra( "com.connectedevice.extra.POSSIBLE_NAME"));
			}
			 else if("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE".equals(action) )
			 {
				 // Bluetooth turned off: the DFU is torn down, but the tracker and its downloaded
				 // zips are kept so that a retry can resume. mState is set to OAD_ERROR directly,
				 // so no state update is sent from here.
				 if(intent.getIntExtra( "com.connectedevice.extra.BLUETOOTH_STATE",0) ==  BluetoothAdapter.STATE_OFF )
				 {
	 				stopDFUInternetTimer();
					resetDFUExceptFile();
					dfuSecondTry = false;
					connectionStateChangeError = 0;
					mState = CDEnums.CDOADState.OAD_ERROR;
					abortDFU() ;
					mBluetoothService.exitDfuMode();
				 }

			 }
		}
	};

	/// Is the watch in OAD_MODE or NORMAL_MODE?
	private enum WatchMode {
		OAD_MODE, NORMAL_MODE
	};

    // Negative progress values are DFU lifecycle events, other values are percentages or errors.
    private void updateDfuProgress(int progress, int part, int total, boolean error) {
        Log.d(TAG, "progress: " + progress + " part : " + part);
        Log.d(TAG, "Dfu update is progressing for Eprom value: " + isEpromDFUInProgress);
        Log.d(TAG, "Dfu update is progressing for Application value: " + isApplicationDFUInProgress);
        // Disconnecting, validating, enabling, starting and connecting events and every plain
        // progress value re-arm the 30-second DFU timer. The timer therefore fires only after 30
        // seconds of silence from the service.
        switch (progress) {
            // Counts connection-state changes. With a limit of 2, the first two events raise the
            // counter and the third ends the DFU with OAD_ERROR.
            case CDDFUConstants.ConnectionStates.PROGRESS_CONNECTION_STATE_CHANGE:
                Log.d(TAG, "Connection state change error comes.");
                if (connectionStateChangeError == MAX_CONNECTION_STATE_CHANGE_ALLOWED) {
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
            // An abort with nothing left pending follows a finished run and is only cleaned up. An
            // abort during an active update reports OAD_ERROR and asks BluetoothService to
            // reconnect. In OAD_IDLE or OAD_FINISHED it is ignored.
            case CDDFUConstants.ConnectionStates.PROGRESS_ABORTED:
                try {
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
            // One component is done. Its finished flag drops it from the pending list, and its
            // extracted files and tracker entry are cleared. It is kept as previousUpdatedSoftware
            // so the next launch can tell whether a rescan is needed.
            case CDDFUConstants.ConnectionStates.PROGRESS_COMPLETED:
                stopDFUTimer();
                Log.d(TAG, "DFU PROGRESS_COMPLETED: Progresss is :" + mPercentage);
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
                    // resetSoftware clears the version and all flags of the component. The
                    // bootloader's override keeps its version for later comparisons.
                    mDfuTrack.getRunningSoftwareUpdateInfo().resetSoftware();
                    mDfuTrack.setRunningSoftwareUpdateInfo(null);
                } else {
                    Log.d(TAG, "unable to get running software information");
                }
                // More components are pending, so mPercentage becomes the share already earned.
                // With 3 at the start and 1 still pending, (100/3)*(3-1) = 33*2 = 66. The next
                // component starts after a one-second sleep on the main thread, where
                // LocalBroadcastManager delivers. With no active peripheral nothing starts and the
                // DFU timer stays stopped.
                if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                    // Start the next pending software
                    mPercentage = (100/noOfSoftwareForUpdate)*(noOfSoftwareForUpdate - getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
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
                        startDfu(dfuUpdateDetails);
                    }
                    break;
                }
                // The last component is done. The code reports 100%, clears the run counters and
                // references and stops the DFU service. It then leaves DFU mode, tells
                // BluetoothService whether the watch address is expected to change and sends
                // OAD_FINISHED.
                noOfSoftwareForUpdate = 0;
                mServiceModel.onOADPercentageUpdate(100);
                mPercentage = 0;
                previousUpdatedSoftware = null;
                previousUpdatedBootloader = null;
                abortDFU();
                mBluetoothService.exitDfuMode();
                mBluetoothService.unsetErrorOnDfu();
                Log.d(TAG, "Nordic device address change flag value: " + NordicDeviceAddressWillChange);
                if (NordicDeviceAddressWillChange) {
                    mBluetoothService.changeAddAfterDfu(true);
                } else {
                    mBluetoothService.changeAddAfterDfu(false);
                }
                updateState(CDEnums.CDOADState.OAD_FINISHED);
                // Set directly after the OAD_FINISHED update, so listeners last hear OAD_FINISHED
                // while the manager is already back at OAD_IDLE and ready for another check.
                // resetDFUTrack then empties the tracker.
                mState = CDEnums.CDOADState.OAD_IDLE;
                Log.d(TAG, "Progress completed");
                resetDFUTrack();
                break;
            case CDDFUConstants.ConnectionStates.PROGRESS_DISCONNECTING:
                startDFUTimer();
                Log.d(TAG, "DFU Disconnection: Progresss is :" + mPercentage);
                break;
            // Validating, enabling DFU mode and starting all tell BluetoothService the watch is in
            // DFU mode and report OAD_DOWNLOAD_STARTING. updateState sends that only once while
            // the state stays the same.
            case CDDFUConstants.ConnectionStates.PROGRESS_VALIDATING:
                startDFUTimer();
                mBluetoothService.inDFUMode();
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            case CDDFUConstants.ConnectionStates.PROGRESS_ENABLING_DFU_MODE:
                startDFUTimer();
                mBluetoothService.inDFUMode();
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            case CDDFUConstants.ConnectionStates.PROGRESS_STARTING:
                startDFUTimer();
                Log.d(TAG, "DFU Starting: ");
                mBluetoothService.inDFUMode();
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            case CDDFUConstants.ConnectionStates.PROGRESS_CONNECTING:
                // A connecting event in OAD_FINISHED is ignored so it cannot pull the state back.
                // Otherwise mState is assigned before updateState is called, so that call finds no
                // change and sends nothing.
                if (mState == CDEnums.CDOADState.OAD_FINISHED) {
                    Log.d(TAG, "DFU connecting comes in OAD_FINISHED, return");
                    break;
                }
                startDFUTimer();
                mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                Log.d(TAG, "DFU CONNECTING: ");
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                break;
            // The Bluetooth-disabled error is ignored entirely.
            case CDDFUConstants.ConnectionStates.PROGRESS_ERROR_BLUETOOTH_DISABLED:
                break;
            default:
                // An error code during a running update gets one retry, and the next error ends
                // the run in OAD_ERROR. Errors arriving in OAD_IDLE or OAD_FINISHED are only
                // logged.
                if (error) {
                    if (mState != CDEnums.CDOADState.OAD_IDLE && mState != CDEnums.CDOADState.OAD_FINISHED) {
                        Log.d(TAG, "DFU Error comes");
                        // dfuSecondTry is static and is cleared again by the next plain progress
                        // report. A run thus gets one retry for each error that follows real
                        // progress.
                        if (!dfuSecondTry) {
                            // Retry the running software once by scanning for the device again
                            dfuSecondTry = true;
                            stopDFUTimer();
                            // The retry needs a running component. That component is marked not in
                            // progress, the link is dropped if still up, BluetoothService is
                            // flagged for a DFU error and a scan is started. The scan's address
                            // report reaches handlePoosibleAddDfu, which relaunches the same
                            // component. With no running component the error goes straight to
                            // OAD_ERROR.
                            if (mDfuTrack.getRunningSoftwareUpdateInfo() != null) {
                                Log.d(TAG, "Retrying software : " + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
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
                // A plain progress value from the running component's DFU.
                startDFUTimer();
                int noOfAvailableSoftware = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
                Log.d(TAG, "NoOfAvailableSoftware: " + noOfAvailableSoftware);
                // Maps per-component progress onto the whole run. With 2 components at the start
                // and both still pending, progress 50 shows 50/2 = 25. After the first finishes,
                // mPercentage is (100/2)*(2-1) = 50, so progress 40 shows 50 + 40/2 = 70. The
                // earned share is recomputed here only while mPercentage is still 0, as after a
                // restart.
                if (noOfAvailableSoftware != 0 && noOfSoftwareForUpdate != 0) {
                    int displayPercentage;
                    if (noOfAvailableSoftware == noOfSoftwareForUpdate) {
                        mPercentage = progress / noOfSoftwareForUpdate;
                        displayPercentage = mPercentage;
                        Log.d(TAG, "NoOfSoftwareForUpdate : " + noOfSoftwareForUpdate);
                        Log.d(TAG, "mPercentage: " + mPercentage);
                        Log.d(TAG, "Display Percentage 1: " + displayPercentage);
                    } else {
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
                    // Real progress clears the retry flag, so a later error is allowed another
                    // retry.
                    dfuSecondTry = false;
                    mServiceModel.onOADPercentageUpdate(displayPercentage);
                    break;
                }
                // Progress arrived with nothing pending or with no run count. In a mid-run state
                // the whole DFU is torn down to OAD_ERROR. In OAD_IDLE or OAD_FINISHED the service
                // is stopped and the tracker reset without a state report.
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

    /**
     * Arms the 30-second DFU timer before the 25-second scan, so a scan that finds nothing ends as
     * a DFU timeout. A found address comes back as a POSSIBLE_ADDRESS_RECEIVED broadcast.
     */
    private void startBTScan() {
        startDFUTimer();
        mBluetoothService.printBondedDevices();
        mBluetoothService.scanForSearch(SCAN_SEARCH_TIMEOUT);
    }

    /**
     * Relaunches DFU at the address the scan reported. With a running component, that one is
     * retried. Without one, as after a planned rescan between components, the highest-priority
     * pending component is taken, whose bin and dat names startDfu already set. With nothing
     * pending the launch method only logs.
     */
    private void handlePoosibleAddDfu(String address, String name) {
        Log.d(TAG, "handlePoosibleAddDfu()");
        if (mDfuTrack.getRunningSoftwareUpdateInfo() == null) {
            updateSoftwareWithDFULibWithDiffAdd(getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists())), address, name);
        } else {
            updateSoftwareWithDFULibWithDiffAdd(mDfuTrack.getRunningSoftwareUpdateInfo(), address, name);
        }
    }

    /**
     * Restarts the run from zips already downloaded. The run size is only ever raised: a run that
     * began with 3 and has 1 done keeps 3 with 2 pending, so the bar restarts at (100/3)*(3-2) =
     * 33. The division is safe because the size is at least the pending count here.
     */
    private void resumeDownload() {
        Log.d(TAG, "resumeDownload()");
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
                // mState was just set to OAD_IDLE, so this update counts as a change and is always
                // sent, even when the run was already at OAD_DOWNLOAD_STARTING.
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                startDfu(dfuUpdateDetails);
            } else {
                // With no active peripheral the run ends in OAD_ERROR. With nothing pending it
                // also ends in OAD_ERROR, unless the run had already finished.
                updateState(CDEnums.CDOADState.OAD_ERROR);
                abortDFU();
                mBluetoothService.exitDfuMode();
                stopOADTimer();
            }
        } else {
            Log.d(TAG, "No software available.");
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
        // A check starts only from OAD_IDLE with the watch connected; in any other state the call
        // is logged and dropped.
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
        // Clears the run's retry counters, then applies the battery rule. With network the XML is
        // fetched again and validateAndDownloadNordicZip decides what is still needed. Without
        // network the run resumes from the downloaded zips.
        connectionStateChangeError = 0;
        dfuSecondTry = false;
        Log.d(TAG, "retryDfu()");
        if (!mBluetoothService.isWatchInOADMode() && DeviceInfo.getInstance().getBatteryLevel() < MINUMIM_BATTERY_REQUIRED) {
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
     * Reports whether the pending components will leave the watch at another address after DFU.
     * Example: bootloader and application pending on a peripheral whose name lacks the checked
     * substring gives true, and application alone gives false.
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

    /**
     * Deletes from app-private storage the component's bin file, its dat file and the shared
     * manifest.json. The && chain stops at the first file that cannot be deleted and leaves the
     * rest, and the result is true only when all three were deleted.
     */
    private boolean deleteExtractedFilesOfSoftware(DFUTrack.UpdateManager software) {
        Log.d(TAG, "deleteExtractedFilesOfSoftware()");
        try {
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
     * Starts DFU from a zip that the caller supplies, by path or by URI. Only TYPE_AUTO is
     * accepted, and the manifest is read from the root of external storage. When the manifest
     * lists an EEPROM image that image is launched, otherwise the application image, and only one
     * image starts per call.
     */
    public void startDfuForNordicDevice(DfuUpdateDetails dfuUpdateDetails) {
        Log.d(TAG, "DFU Start for Nordic");
        final String mFilePath = dfuUpdateDetails.getFilePath();
        final Uri mFileStreamUri = dfuUpdateDetails.getFileURI();
        final String mFileName = dfuUpdateDetails.getFileName();

        epromSecondTry = false;
        appSecondTry = false;

        if (dfuUpdateDetails.getFileType() == CDDFUConstants.TYPE_AUTO) {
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
                            startDfu(dfuUpdateDetails, epromInfo, CDDFUConstants.TYPE_EPROM);
                        } else {
                            if (applicationInfo != null) {
                                Log.d(TAG, "Application information found");
                                Log.d(TAG, "Application bin filename: " + applicationInfo.getBinFileName());
                                Log.d(TAG, "Application dat filename: " + applicationInfo.getDatFileName());
                                startDfu(dfuUpdateDetails, applicationInfo, CDDFUConstants.TYPE_APPLICATION);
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
                            startDfu(dfuUpdateDetails, epromInfo, CDDFUConstants.TYPE_EPROM);
                        } else {
                            if (applicationInfo != null)  {
                                Log.d(TAG, "Application information found");
                                Log.d(TAG, "Application bin filename: " + applicationInfo.getBinFileName());
                                Log.d(TAG, "Application dat filename: " + applicationInfo.getDatFileName());
                                startDfu(dfuUpdateDetails, applicationInfo, CDDFUConstants.TYPE_APPLICATION);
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
    /**
     * Launches DfuBaseService for one manifest image stored at the root of external storage.
     * Unlike updateSoftwareWithDFULib it arms the OAD timer instead of the DFU timer, so a stalled
     * launch ends in handleOADFailure.
     */
    private void startDfu(DfuUpdateDetails dfuUpdateDetails, FileInfo fileInfo, int fileType) {
        Log.d(TAG, "startDfu(); fileType: " + fileType);
        mBluetoothService.disconnectForDFU();
        startOADTimer();
        final File datFile = new File(Environment.getExternalStorageDirectory(), fileInfo.getDatFileName());
        final String mInitFilePath = datFile.getPath();
        final Uri mInitFileUri = Uri.fromFile(datFile);

        final File binFile = new File(Environment.getExternalStorageDirectory(), fileInfo.getBinFileName());
        final String mFilePath = binFile.getPath();
        final Uri mFileUri = Uri.fromFile(binFile);

        // TYPE_EPROM: EEPROM and application, TYPE_APPLICATION: application only
        if (fileType == CDDFUConstants.TYPE_EPROM) {
            isEpromDFUInProgress = true;
            isApplicationDFUInProgress = false;
        } else if (fileType == CDDFUConstants.TYPE_APPLICATION) {
            isApplicationDFUInProgress = true;
            isEpromDFUInProgress = false;
        }

        dfuUpdateDetails.setFileType(fileType);
        dfuUpdateDetails.setFileMIMEType("application/octet-stream");
        dfuUpdateDetails.setFilePath(mFilePath);
        dfuUpdateDetails.setInitFilePath(mInitFilePath);
        dfuUpdateDetails.setFileURI(mFileUri);
        dfuUpdateDetails.setInitFileURI(mInitFileUri);
        // The extras carry the target address and name and the image and init-file paths and URIs.
        // Keeping the bond is always requested, and the EEPROM flag comes from the tracker's
        // product check.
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

        // The GATT receiver is registered only when OAD is allowed on this phone. stopOadManager
        // unregisters it under the same condition, so the two calls stay paired.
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
        Log.d(TAG, String.format("stopOadManager, state: %s", mState.toString()));
        // Cancels the OAD timer and both internet timers before the receivers go. Unregistering
        // the locale receiver a second time throws IllegalArgumentException, which is caught.
        stopOADTimer();
        stopInternetConnTimer();
        stopDFUInternetTimer();
        Log.d(TAG, "mDisableOAD? " + mDisableOAD);
        if (!mDisableOAD) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mGattUpdateReceiver);
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDfuUpdateReceiver);
        try {
            mContext.unregisterReceiver(mLanguageChangedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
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

        // Each state that accepts the call starts the matching step, and any other state only
        // logs. For OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT and OAD_ERROR, mState is set directly
        // because startOadDownload accepts no other state, so the first notification listeners get
        // is OAD_DOWNLOADING.
        switch (mState) {
            case OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT:

                Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                startOadDownload();
                break;
            // The user accepted the offer. The watch is asked to switch to OAD mode, and the
            // transfer is started from the OAD-mode connection handling afterwards.
            case OAD_UPDATE_AVAILABLE:

                Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                enterOadMode();
                break;

            // The caller supplies the PnP ID that the watch could not give. It fills DeviceInfo
            // only when DeviceInfo has no ID yet, is stored against the watch address and drives a
            // fresh XML check.
            case OAD_UPDATE_REQUIRED_WITH_USER_INPUT:
                if (pnpID == null) {
                    Log.e(TAG, "startOad called with pnpID set to null in state OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
                    return;
                }
                final DeviceInfo deviceInfo = DeviceInfo.getInstance();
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
        // mPercentage is static and shared with the DFU path, where it holds the share of finished
        // components rather than the displayed figure.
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
            // Reconnect after a failed update. A Nordic device gets the second connection timer.
            // Otherwise, with a disconnected active peripheral, a fail count above 1 hands over to
            // giveOadReconnectFail and resets the count to 0. A count of 0 or 1, or no entry, sets
            // the static oadReconnectFail flag and reconnects.
            if(mBluetoothService.isNordicDeviceConnected()){
                mBluetoothService.startSecondConnectionTimer();
            }else {
                if (PeripheralAccess.getInstance(mContext).getActivePeripheral() != null && mBluetoothService.isDisconnected()) {
                    String deviceAdd = PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress();
                    if (deviceFailCount.containsKey(deviceAdd)) {
                        Log.d(TAG, "contains " + deviceAdd);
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
            // The no-network prompt has been handled; mState goes back to OAD_IDLE directly,
            // without a notification.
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
        if (mState == CDEnums.CDOADState.OAD_ERROR || mState == CDEnums.CDOADState.OAD_DOWNLOADING || mState == CDEnums.CDOADState.OAD_DOWNLOADING) {
            Log.d(TAG, "changing state to... OAD_IDLE");
            // Unlike most reset paths, this one notifies OAD_IDLE before stopping the DFU service
            // and clearing the tracker. It then starts BluetoothService's second connection timer.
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

        // Only a BATTERY_LOW state is acknowledged back to OAD_IDLE; any other state just logs.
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
        // Differs from resetOadExceptFile only by deleting the temporary image. mPercentage is
        // static, so this also clears the DFU path's earned share.
        Log.d(TAG,"resetOadManager()");
        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;
        mBuf = null;
        mLastSentBulkNum = -1;
        mPercentage = 0;
        mBytesSent = 0;
        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;
        mContext.deleteFile("oad_temp_bin_file");
        stopOADTimer();
    }


    //for nordic DFU reset

    public void resetDFUTrack() {
        // Full reset of the DFU path: flags, counters and references are cleared, BluetoothService
        // leaves DFU mode, the tracker is replaced by an empty one and the DFU timer stops. mState
        // goes to OAD_IDLE without a notification, and the fresh tracker has no PnP ID until
        // setNordicPnpId sets one.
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
        mBluetoothService.exitDfuMode();
        mBluetoothService.unsetErrorOnDfu();
        noOfSoftwareForUpdate = 0;
        dfuSecondTry = false;
        if (mDfuTrack != null) {
            mDfuTrack.reset();
            mDfuTrack = null;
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

    private void resetDFUExceptFile() {
        // Keeps the tracker, the downloaded zips and the run counters so that a retry can resume.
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
        // STATE_DISCONNECTED cancels the no-network error and all DFU timers. The manager drops to OAD_IDLE
        // only from OAD_UPDATE_AVAILABLE or OAD_FINISHED, and only while DFU is not on.
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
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
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            Log.d(TAG, "canceling error : OAD_REQUIRED_NO_NETWORK");
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            Log.d(TAG, "Nordic configured");
            // The check starts two seconds after the connection. The handler is local, so nothing
            // can remove this post, and handleNordicConnected runs even if the watch drops again
            // in between.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleNordicConnected();

                }
            }, 2000);
        } else if (state == BluetoothProfile.STATE_CONNECTING) {
            Log.d(TAG, "Nordic connected");
        }
    }

    private void handleNordicConnected(){
        // Entry point for checking the Nordic watch. The flag set here is cleared at the end of
        // updateSoftwareUpdateStatusForNordic.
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
        // Remembers the watch's PnP ID in the OAD preferences, keyed by its Bluetooth address. The
        // first stored value wins and later calls never overwrite it. handleWatchFoundInOadMode
        // reads it back to learn the ID of a watch that shows up in OAD mode.
        if (mBluetoothService.getConnectedDeviceAddress() == null) {
            Log.d(TAG, "connected device is null; return");
            return;
        }

        final SharedPreferences spOad = mContext.getSharedPreferences("com.prinolix.watch.api.OadPreferences", Context.MODE_PRIVATE);
        final String pnpID = spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null);
        if (pnpID == null) {
            Log.d(TAG, "pnpID is null");
            SharedPreferences.Editor editor = spOad.edit();
            editor.putString(mBluetoothService.getConnectedDeviceAddress(), mDeviceInfo.getPnpId());
            editor.commit();
        }
    }

    private void handleConnected() {
        // Block-transfer counterpart of handleNordicConnected, chosen by whether the watch reports
        // OAD mode.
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
        // Recovery after a failed DFU: the XML is fetched again when online, otherwise the run
        // resumes from the downloaded zips.
        Log.d(TAG, "handleNordicConnectedInErrorMode()");
        if (isNetworkConnected()) {
            checkNordicXML();
        } else {
            resumeDownload();
        }
    }

    private void handleConnectedInNormalMode() {
        Log.d(TAG, "handleConnectedInNormalMode()");
        Log.d(TAG, String.format("mState is %s", mState));
        // Nordic watches go straight to OAD_UPDATE_AVAILABLE here; other watches check the XML,
        // but only from OAD_IDLE.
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
        // OAD_ERROR goes into recovery. OAD_IDLE with a non-empty PnP ID stores the ID, matches
        // the tracker to it and fetches the XML. A missing ID, or any other state, leaves
        // everything as it is.
        if (mState == CDEnums.CDOADState.OAD_ERROR) {
            handleNordicConnectedInErrorMode();
            return;
        }
        if (mState != CDEnums.CDOADState.OAD_IDLE) {
            Log.w(TAG, String.format("handleNordicConnectedInNormalMode() called in wrong state %s", mState.toString()));
            return;
        } else {
            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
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
        // A tracker that already holds this PnP ID is kept, so an image downloaded earlier can be
        // reused; any other tracker is dropped and a fresh one takes the new ID. A null ID leaves
        // the tracker as it is.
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
        // Same rule for the DFU tracker: the same PnP ID keeps the downloaded zips and finished
        // flags, and a different ID starts an empty tracker holding the new one.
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
        // There are four cases. A non-Nordic watch in OAD_IDLE is identified. A Nordic watch in
        // OAD_IDLE or OAD_UPDATE_REQUIRED_INTERNET has its PnP ID matched and the XML checked. A
        // Nordic watch in any other state, as after a failed DFU, fetches the XML again or
        // resumes. A non-Nordic watch in any other state starts the transfer.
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
        // Needs a connected address. The Nordic ID comes from DeviceInfo instead of the
        // preferences.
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
        setPnpId(spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null));
        Log.d(TAG, "mPnpId is null? " + mPnpId);
        if (mPnpId == null) {
            // Device not found in shared preferences so we cannot know its PNP ID -> ask user
            Log.d(TAG, "Device not found in shared preferences so we cannot know its PNP ID -> ask user");


            // Without a stored ID, a watch whose name contains "oad" gets its ID from the name,
            // and any other watch asks the user through OAD_UPDATE_REQUIRED_WITH_USER_INPUT.
            // Without network the server-error path runs instead.
            if (isNetworkConnected() ) {
                Log.d(TAG, "changing state to... OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
                if(  mBluetoothService.getConnectedDeviceName().toLowerCase().contains("oad")) {
                    mState = CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT;
                    identifyFirmware();
                }else{
                    updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT);
                }
            } else {
                Log.d(TAG, "No network connection");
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
        setNordicPnpId(mPnpId);
        checkNordicXML();
    }

    private void identifyFirmware() {
        Log.d(TAG, "identifyFirmware()");
        final String COOKOO = "cookoo";
        final String COOKOO2 = "cookoo 2";
        final String COGITO = "cogito";
        final String COGITO_TURK = "cog\u0131to";
        final String POP = "pop";
        final String FIT = "fit";
        final String FIT_TURK = "f\u0131t";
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
        if (deviceInfo.getPnpId().equals("")) {
            deviceInfo.setPnpId(pnpID);
        }
        storeDevice(deviceInfo);
        setPnpId(pnpID);
        checkXML();
    }

    private void enterOadMode() {

        Log.d(TAG, "enterOadMode()");
        // Arms the OAD timer and marks the coming disconnect as expected before asking the watch
        // to enter OAD mode.
        startOADTimer();
        mDisconnectExpected = true;
        mBluetoothService.enterOadModeReq();
    }

    /**
     * Opens the image, reads its 12-byte header and sends the identify request, then moves to
     * OAD_DOWNLOADING; the watch then asks for blocks, which continueOadDownload serves. A missing
     * file resets the transfer state and reports OAD_ERROR. Other failures are only logged.
     */
    private void startOadDownload() {
        Log.d(TAG, "startOadDownload");
        stopOADTimer();
        BufferedInputStream buf = null;
        byte bufCopy[];
        Log.d(TAG, "mState is " + mState);
        // Callers set OAD_DOWNLOAD_STARTING first; any other state is refused.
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

    /**
     * Serves one block request. Block 0 reopens the image and clears mDisconnectExpected. Each new
     * block is read after a mark, so a repeated request resets to that mark and reads the same 16
     * bytes again. The packet is 18 bytes, the block number low byte first and then the data:
     * block 300 gives 0x2C, 0x01. A short final read leaves the unused tail as zeros from the new
     * array.
     */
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
            // mark(128) allows far more read-ahead than the 16 bytes of one block, so a later
            // reset to this mark stays valid.
            mBuf.mark(128);
        }

        try {
            byte[] buffer = new byte[16];
            readBytes = mBuf.read(buffer);

            // End of file, or a read that returns 0, closes the stream without sending anything.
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
                // The first block reports 0%, and later blocks report only when the whole-number
                // percentage rises. At 1472 bytes, 1472*100/147456 = 0; at 1488 bytes it becomes
                // 1.
                if (mBytesSent == 0) {
                    mBytesSent += readBytes;
                    mPercentage = 0;
                    Log.d(TAG, String.format("OAD percentage %d", mPercentage));
                    mServiceModel.onOADPercentageUpdate(mPercentage);
                } else {
                    mBytesSent += readBytes;
                    if (mBytesSent * 100 / BIN_FILE_SIZE
                            > mPercentage) {
                        mPercentage = (mBytesSent * 100 / BIN_FILE_SIZE);
                        Log.d(TAG, String.format("OAD percentage %d", mPercentage));
                        mServiceModel.onOADPercentageUpdate(mPercentage);
                    }

                }

                // two bytes of bulk number (little endian) followed by the data
                byte[] newBuf = new byte[18];
                // The block number goes little-endian into the first two bytes.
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
        // Block-transfer reaction to a disconnect. An expected disconnect is ignored, and one
        // while idle, offered, finished or failed only resets the transfer state. Any other
        // disconnect is judged by mBytesSent. Exactly BIN_FILE_SIZE finishes the update, strips
        // the OAD marker from the peripheral name, clears the fail counts and deletes the image.
        // Anything less counts a failure and reports OAD_ERROR. Both outcomes leave OAD mode.
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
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
                boolean allSent = (mBytesSent == BIN_FILE_SIZE);
                Log.d(TAG, "All bytes sent? " + allSent);
                OADTrack mOADTrack = OADTrack.getInstance();
                if (mBytesSent == BIN_FILE_SIZE) {
                    Log.d(TAG, "Disconnection after all data sent");
                    Log.d(TAG, "OAD FW download is finished. Close file and " +
                            "notify UI");
                    try {
                        if (mBuf != null) {
                            mBuf.close();
                            mBuf = null;
                        }
                    } catch (IOException e) {
                        // Closing the stream failed, so the image is marked not downloaded and the
                        // method returns before any state update.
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
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            // On connect, the no-network error is withdrawn, the connection is handled and the
            // address is entered into the fail counts.
            Log.d(TAG, "canceling error : OAD_REQUIRED_NO_NETWORK");
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            handleConnected();
            addDeviceFailCount();
        }
    }

    private void addDeviceFailCount() {
        // Keeps at most one address: a new address clears the map and starts at 0, and a known
        // address keeps its count.
        String deviceAdd = mBluetoothService.getConnectedDeviceAddress();
        Log.d(TAG, "addDeviceFailCount() " + deviceAdd);
        if (deviceAdd != null) {
            if (!deviceFailCount.containsKey(deviceAdd)) {
                Log.d(TAG, "does not contain key");
                deviceFailCount.clear();
                deviceFailCount.put(deviceAdd, 0);

            }
        }
    }

    private void updateDeviceFailCount() {
        Log.d(TAG, "updateDeviceFailCount()");
        // Adds one failure for the active peripheral, but only when addDeviceFailCount has already
        // entered its address.
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        int count;
        if (p != null) {
            String deviceAdd = p.getAddress();
            if (deviceAdd != null) {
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
        // Returns 0 when there is no active peripheral or no entry for it.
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

    private void updatePeripheralName() {
        Log.d(TAG, "updatePeripheralName()");

        // Removes the " OAD" suffix from the stored peripheral name after a finished transfer, so
        // "Watch OAD" becomes "Watch", and saves the peripheral.
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if (p != null) {
            Log.d(TAG, "peri : " + p.getAddress() + " name : " + p.getName());
            if (p.getName() != null) {
                try {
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
        // In OAD_IDLE or OAD_UPDATE_REQUIRED_INTERNET, zips already downloaded still allow an
        // offer. With none and the watch in OAD mode, OAD_UPDATE_REQUIRED_INTERNET and a
        // no-network error are raised. Mid-update states resume from the downloaded zips.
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
        // Online, it arms both internet timers and fetches the release XML, which DownloadXMLTask
        // parses as Nordic data while the Nordic device is connected. Offline goes straight to the
        // server-access fallback.
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            handleNordicServerAccessError();
        } else {
            mOADServiceRequestInProgress = true;
            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            startDFUInternetTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute(BuildConfig.FIRMWARE_BASE_URL + "firmware-android-release-v1.xml");
        }
    }

    private void checkXML() {
        Log.d(TAG, "checkXML()");
        // Block-transfer XML check. Offline, an image downloaded earlier is used when the
        // tracker's PnP ID matches, a firmware number and the downloaded flag are recorded, an XML
        // value is known and the number is above the watch's subminor revision. The request flag
        // is set first because updateFromDownloadStatus acts only while it is true.
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            OADTrack mOADTrack = OADTrack.getInstance();
            Log.d(TAG, "pnp : " + mOADTrack.getPnpId() + " mpnp : " + mPnpId + " firmware : " +
                mOADTrack.getFirmware() + " dstate: " + mOADTrack.getDownloadStatus());
            if (checkPnpID(mOADTrack) && mOADTrack.getFirmware() != 0 && mOADTrack.getDownloadStatus()
                && mPnpId != null && mXMLFirmware != null) {
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                Log.d(TAG, "getFirm: " + mOADTrack.getFirmware() + " dev : " + deviceInfo
                    .getSoftwareRevisionSubminor());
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
            task.execute(BuildConfig.FIRMWARE_BASE_URL +
                    "firmware-android-release-v1.xml");
        }
    }

    private boolean checkPnpID(OADTrack mOADTrack) {
        Log.d(TAG, "mpnp : " + mPnpId + " mOadTrack : " + mOADTrack + " ppnp : " +
                mOADTrack.getPnpId());
        // False when mPnpId is null; otherwise the result is string equality with the tracker's
        // ID.
        if (mPnpId != null && mOADTrack != null) {
            if (mOADTrack.getPnpId().equals(mPnpId)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkNordicPnpId(DFUTrack dfuTrack) {
        Log.d(TAG, "checkNordicPnpId()");
        // Same test against the DFU tracker.
        if (mPnpId != null && dfuTrack != null) {
            if (dfuTrack.getPnpId().equals(mPnpId)) {
                return true;
            }
        }
        return false;
    }

    private void downloadBinary(String path) {
        Log.d(TAG, "downloadBinary()");
        // Online, it fetches the image in the background. Offline, it uses the same stored-image
        // fallback as checkXML.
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
        // Only asks whether the active network reports connected. A server that never answers is
        // handled by the internet timers.
        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        // Parses the first underscore-separated part as an int, so "03_123" gives 3. Parse errors
        // are not caught here.
        String[] splitedVersion = fullEpromVersion.split("_");
        return Integer.parseInt(splitedVersion[0]);
    }

    private String getFlashFontVersion(String fullFirmwareVersion) {
        Log.d(TAG, "getFlashFontVersion()");
        // Built from the text after the first five characters of the hardware revision. For the
        // shape GGGG_XX_HHH_III that text is XX_HHH_III. The flash-font version is then XX_HHH
        // and, in getEpromFlashVersion, the EEPROM version is XX_III, both in the six-character
        // form the trackers parse.
        return fullFirmwareVersion.split("_")[0] + "_" + fullFirmwareVersion.split("_")[1];
    }

    private String getEpromFlashVersion(String fullFirmwareVersion) {
        Log.d(TAG, "getEpromFlashVersion()");
        return fullFirmwareVersion.split("_")[0] + "_" + fullFirmwareVersion.split("_")[2];
    }

    private String getMajorHardwareVersion(String fullHardwareVersion) {
        Log.d(TAG, "getMajorHardwareVersion()");
        String majorHWVersion = null;
        if (isValidHardwareRevisionFormat(fullHardwareVersion)) {
            majorHWVersion = fullHardwareVersion.split("_")[0];
        }
        return majorHWVersion;
    }

    private boolean isValidFirmwareRevisionFormat(String fullFirmwareVersion) {
        Log.d(TAG, "isValidFirmwareRevisionFormat()");
        // Accepts exactly the shape AAAA_BB_CC_DDDD: 15 characters in four parts of 4, 2, 2 and 4.
        // The first part is read as the softdevice version and the remainder as the bootloader
        // version.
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
        // Accepts EE_XX_FFFF: 10 characters in parts of 2, 2 and 4, the same shape that
        // ApplicationUpdateInfo checks.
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
			// Needs 15 characters in parts of 4, 2, 3 and 3, matching GGGG_XX_HHH_III.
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
		// First part of the firmware revision, four characters once the format is valid.
		// SoftDeviceUpdateInfo parses it as hexadecimal.
		String softDeviceVersion = null;
		if(firmwareRevision == null || firmwareRevision.split("_")[0] == null) {
		} else {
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
		// Drops the first five characters, so AAAA_BB_CC_DDDD yields BB_CC_DDDD, the form compared
		// with the server bootloader version.
		String bootloaderVersion = null;
		if (firmwareRevision == null || firmwareRevision.substring(5) == null) {
		} else {
			Log.d(TAG, "Bootloader version : " + firmwareRevision.substring(5));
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
		// Drops the GGGG_ prefix. A string shorter than five characters gives null.
		String epromVersion = null;
		if (hardwareRevision == null || hardwareRevision.length() < 5 || hardwareRevision.substring(5) == null) {
		} else {
			Log.d(TAG, "Eprom version :" +hardwareRevision.substring(5));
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
		// The whole software revision is the application version; null passes through.
		String applicationVersion = null;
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
		
		mPnpId = pnpId;
		// mPnpId keeps the bare ID, while the local copy gets the "0x" prefix that names the
		// server folder. A path is therefore base URL + 0x<id> + "/" + file name + ".zip", where
		// the file name is the component's name prefix plus its version, such as
		// bootloader_<version>.
		pnpId="0x"+pnpId;
		
		
		// The EPROM entry is marked available further down only when this check has chosen its
		// version.
		if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct() &&
				mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() && mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
			String eprom = isValidHardwareRevisionFormat(DeviceInfo.getInstance().getHardwareRevision()) ? getEpromFlashVersion(getEpromVersion(DeviceInfo.getInstance().getHardwareRevision())) : null;
				if(eprom != null) {
					checkEpromVersionForUpdate(eprom);
				} 
		} 
		
		// The bootloader, application and flash font are marked whenever the product has them. The
		// EEPROM also needs a version chosen above, and the softdevice is never marked here.
		if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
			mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName()+".zip");
		} 
		if (mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
			mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName()+".zip");
		} 
		if (mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() && mDfuTrack.getEpromUpdateInfo().getVersion() != null) {
			mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName()+".zip");
		}
		if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
			mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
			mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName()+".zip");
		}
		if (mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
		}
	}
	
	private boolean isValidDeviceInfo() {
		// True only when the firmware, software and hardware revisions all have their expected
		// shapes. The zip download uses it to decide whether finished components become pending
		// again.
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

	private boolean isEpromAvailableInProduct() {
		// True when the matched XML entry named a bootloader, an application, at least one EEPROM
		// and a flash font. It selects the EEPROM branch in the version checks and is sent to the
		// DFU service with each launch.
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

	private boolean isAppAvailableInProduct() {
		// True when the entry named a bootloader, an application and a softdevice; this is the
		// second product branch.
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
			// The tracker's bare PnP ID names the download folders. A null DeviceInfo marks every
			// component of the product and downloads them all.
			mPnpId=mDfuTrack.getPnpId();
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
				
				// EEPROM product. The watch revisions must be well formed, or everything is
				// downloaded. The server versions must then be well formed, or nothing happens.
				if (isEpromAvailableInProduct()) {
					Log.d(TAG, "[NEW_DFU]" +isEpromAvailableInProduct());
					String flashFont = isValidHardwareRevisionFormat(hardwareRevision) ? getFlashFontVersion(getEpromVersion(hardwareRevision)) : null;
					String epromFlash = isValidHardwareRevisionFormat(hardwareRevision) ? getEpromFlashVersion(getEpromVersion(hardwareRevision)) : null;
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
						if(mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) && 
								mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()) &&
								mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
								mDfuTrack.getFlashFontUpdateInfo().isValidVersionFormat(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
							
							/*
							 * If major number of SD is not same in both server and device
							 * then we need to upgrade all the software
							 */
							
						if (mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)).longValue() !=
					    		mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion())) {
							// Softdevice versions are compared as whole hexadecimal numbers.
							// "0064" and "0065" are 100 and 101, so they differ and every
							// component is downloaded.
							Log.d(TAG,"Softdevice update is available.");
							 downloadAllSoftware(mPnpId);
							 downloadZipForNordic();
						} else { 
					 		// The bootloader is current when its version is at least the server's,
					 		// part after part (both are in the BB_CC_DDDD form): 02_00_0001 is newer
					 		// than 01_09_0005.
					 		if(getBootloaderVersion(firmwareRevision).compareTo(mDfuTrack.getBootloaderUpdateInfo().getVersion()) >= 0) {
					    		
								// Watch in OAD mode with a current bootloader: every component not
								// yet finished in this run is marked again, the bootloader
								// included, and downloaded, skipping the detailed checks below. In
								// normal mode nothing is marked here and the checks go on.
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
					    		// Older bootloader. In OAD mode all components are marked and
					    		// downloaded at once. In normal mode the bootloader and
					    		// application are marked and the checks go on.
					    		if (mBluetoothService.isWatchInOADMode()) {
									Log.d(TAG,"Bootloader update received while device is in DFU mode");
									setBootloaderUpdateAvailable(mPnpId);
									setApplicationUpdateAvailable(mPnpId);
									checkEpromVersionForUpdate(epromFlash);
									setFlashFontUpdateAvailable(mPnpId);
									downloadZipForNordic();
									return;
								} else {
									isUpdateAvailbale = true;
									setBootloaderUpdateAvailable(mPnpId);
									setApplicationUpdateAvailable(mPnpId);
								}
					    	}
							
							
							// Flash font counts as current only when its language code is at least
							// the server's and its major.minor version is too; otherwise it is
							// flagged.
							if(mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(flashFont) >=
						    		mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(mDfuTrack.getFlashFontUpdateInfo().getVersion()) &&
						    		(mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) < mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(flashFont) ||
						    		mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) == mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(flashFont) &&
						    		mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) <= mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(flashFont))) {
						    			Log.d(TAG,"EPROM flash update not found");
						    } else {
					    		Log.d(TAG,"Flash Font update is available...");
					    		setFlashFontUpdateAvailable(mPnpId);
					    		isUpdateAvailbale = true;
					    	}
							
							Log.d(TAG,"Eprom flash version :"+mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlash));
							
							// An EEPROM update also marks the application, through
							// checkEpromVersionForUpdate.
							if(checkEpromVersionForUpdate(epromFlash)) {
								isUpdateAvailbale = true;
							}
					    	
					    	// The application is older when its major number is lower, or the same
					    	// with a lower configuration number; the minor number is tied to the
					    	// EPROM version below instead.
					    	if (mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion())
					    			|| mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) == mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion())
					    			&& mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
					    		setApplicationUpdateAvailable(mPnpId);
					    		isUpdateAvailbale = true;
					    	}
					    	
							// The application minor number must equal the first part of the
							// watch's EEPROM version text. Application 05_03_0010 with EEPROM text
							// starting 02_ mismatches, 3 against 2. The application is then
							// marked, unless the bootloader is already marked, in which case the
							// bootloader path has marked it too.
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
							// Downloads when something is marked and this call found an update.
							// When components are marked but this call found nothing new, pending
							// zips lead to a reset to OAD_IDLE, with the address change flagged
							// first from OAD_ERROR. When nothing is marked at all, a run in
							// OAD_ERROR resumes.
							if(isUpdateFoundInSoftwares(mDfuTrack.getSoftwareLists())) {
								if(isUpdateAvailbale) {
									downloadZipForNordic();
								} else {
									/*
					    			 * Connected previously, DFU failed and Again connected.
					    			 * In this case state will not be idle and again initialization will not started.
					    			 */
					    			if(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0){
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
							Log.d(TAG, "Version format mis-match in server xml.");
						}
						} else {
							// Watch revisions are well formed but one of its component versions is
							// not, so every component is downloaded.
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
					// Same checks for the softdevice product, which has no EEPROM or flash font.
					// Well-formed watch versions with any malformed server version stop here with
					// only a log.
					if (isValidFirmwareRevisionFormat(firmwareRevision) && isValidSoftwareRevisionFormat(softwareRevision) 
						&& isValidHardwareRevisionFormat(hardwareRevision)) {
						if (mDfuTrack.getAppUpdateInfo().isValidVersionFormat(getApplicationVersion(softwareRevision)) && 
					    		mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(getBootloaderVersion(firmwareRevision)) && 
					    		mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(getSoftDeviceVersion(firmwareRevision)) &&
					   			(!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) || 
					   				!mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()) ||
								    !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()))) {
							Log.d(TAG, "Version format mis-match in server xml.");
						} else if(mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)).longValue() !=
								mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion())) {
							Log.d(TAG,"Softdevice update is available.");
							downloadAllSoftware(mPnpId);
							downloadZipForNordic();
						} else {
							if(getBootloaderVersion(firmwareRevision).compareTo(mDfuTrack.getBootloaderUpdateInfo().getVersion()) >= 0) {
								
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
							
							if(mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion())
									|| mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) == mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion())
									&& mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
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
					Log.d(TAG, "invalid xml parsed.");
				}
			}
	}

    /**
     * Check if an EPROM update is available for the EPROM language or the phone language
     */
    private boolean checkEpromVersionForUpdate(String epromFlashVersion){
        Log.d(TAG,"checkEpromVersionForUpdate()");
        boolean isUpdateAvail=false;

        // The watch's language is the first digit after the underscore, so "02_123" gives language
        // 1. When the phone language matches, only a newer entry for that language is taken: a
        // higher major, or the same major and a higher minor, so "02_125" beats "02_123" by minor
        // 5 over 3. When it differs, any entry for the phone language is taken whatever its
        // version. An unmapped phone language takes nothing.
        int languageCode=mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlashVersion);//this is the current eprom language
        if(detectCurrentLanguageCode()!=-1 && detectCurrentLanguageCode()==languageCode) {
            if (dfuInfo == null) {
                return isUpdateAvail;
            }
            for (EPROMInfo item : dfuInfo.getEpromInfo()) {
                if (Integer.parseInt(item.getLanguageCode()) == languageCode) {
                    Log.d(TAG,"Estrap language found....");
                    int majorXMLNo = mDfuTrack.getEpromUpdateInfo().getMajorNumber(item.getEpromVersion());
                    int minorXMLNo = mDfuTrack.getEpromUpdateInfo().getMinorNumber(item.getEpromVersion());
                    int majorDISno = mDfuTrack.getEpromUpdateInfo().getMajorNumber(epromFlashVersion);
                    int minorDISno = mDfuTrack.getEpromUpdateInfo().getMinorNumber(epromFlashVersion);
                    Log.d(TAG,"MajorXMLNo->"+majorXMLNo);
                    Log.d(TAG,"MinorXMLNo->"+minorXMLNo);
                    Log.d(TAG,"majorDISno->"+majorDISno);
                    Log.d(TAG,"minorDISno->"+minorDISno);
                    if (majorXMLNo > majorDISno || (majorXMLNo == majorDISno && minorXMLNo > minorDISno)) {
                        Log.d(TAG,"Eprom update is available.");
                        // The chosen version is stored before marking, so the download path names
                        // that language's file. The application is marked along with it.
                        mDfuTrack.getEpromUpdateInfo().setVersion(item.getEpromVersion());
                        isUpdateAvail=true;
                        setEpromUpdateAvailable(mPnpId);
                        setApplicationUpdateAvailable(mPnpId);
                    }
                }
            }
        }
        else if(detectCurrentLanguageCode()!=-1){
            Log.d(TAG,"Phone language and E-Stap language mismatch");
            //If no match found for eprom in default language, show the update for available eprom file for current language

            if (dfuInfo == null) {
                return isUpdateAvail;
            }
            for (EPROMInfo item : dfuInfo.getEpromInfo()) {
                Log.d(TAG,"Current language: "+detectCurrentLanguageCode());
                Log.d(TAG,"EPROM language: "+Integer.parseInt(item.getLanguageCode()));
                if (Integer.parseInt(item.getLanguageCode()) == detectCurrentLanguageCode()) {
                    Log.d(TAG,"Found language.");
                    mDfuTrack.getEpromUpdateInfo().setVersion(item.getEpromVersion());
                    isUpdateAvail=true;
                    setEpromUpdateAvailable(mPnpId);
                    setApplicationUpdateAvailable(mPnpId);
                }
            }
        }

        return isUpdateAvail;
    }



    /**
     * Marks the EEPROM for download and forces a fresh download by clearing its status; it does
     * nothing when the product has no EEPROM. The setters for the flash font, application,
     * bootloader and softdevice follow the same pattern.
     */
    private void setEpromUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Eprom update found");
            mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Eprom download path: " + BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
        }
    }
    private void setFlashFontUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Flash Font update found");
            mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Flash Font download path: " + BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
        }
    }

    private void setApplicationUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Application update found");
            mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Application download path: " + BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");

        }
    }

    private void setBootloaderUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Bootloader update found");
            mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getBootloaderUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Bootloader download path: " + BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");

        }
    }

    private void setSoftDeviceUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Softdevice update found");
            mDfuTrack.getSoftDeviceUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getSoftDeviceUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Softdevice download path: " + BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getSoftDeviceUpdateInfo().setSoftwareDownloadPath(BuildConfig.FIRMWARE_BASE_URL + path + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");

        }
    }

    private void deleteNordicExtractedFiles() {
        // Deletes from app-private storage the files named by the last manifest that
        // startDfuForNordicDevice read.
        Log.d(TAG,"deleteNordicExtractedFiles()");
        if (applicationInfo != null) {
            mContext.deleteFile(applicationInfo.getBinFileName());
            mContext.deleteFile(applicationInfo.getDatFileName());
        }
        if (epromInfo != null) {
            mContext.deleteFile(epromInfo.getBinFileName());
            mContext.deleteFile(epromInfo.getDatFileName());
        }
    }

    /**
     * Parse Nordic XML file
     */
    private boolean parseNordicXML(InputStream stream) {
        // Picks the entry whose key is "0x" plus the tracker's PnP ID, copies its versions into
        // the tracker and marks those components as part of the product. With several matching
        // entries the last one wins. It returns false when none matches, which DownloadXMLTask
        // reports as data not found.
        Log.d(TAG,"parseNordicXML()");
        boolean isPnpMatches=false;
        List<DFUUpdateXML> listDfuUpdateXML = readDFUUpdateXML(stream);
        for (DFUUpdateXML result : listDfuUpdateXML) {
            Log.d(TAG,"PNP ID for dfuTrack : "+mDfuTrack.getPnpId());
            Log.d(TAG,"XML READ PNP: "+result.getValue());
            if (result.getValue()!=null && result.getValue().equals("0x" + mDfuTrack.getPnpId())) {
                isPnpMatches = true;
                dfuInfo = result;
                // Product flags are only ever set to true here. A component absent from the entry
                // keeps its earlier flag until the tracker is replaced.
                if (result.getApplication() != null) {
                    mDfuTrack.getAppUpdateInfo().setVersion(result.getApplication());
                    mDfuTrack.getAppUpdateInfo().setSoftAvailableInProduct(true);
                }


                if (result.getEpromFlash() != null) {
                    mDfuTrack.getFlashFontUpdateInfo().setVersion(result.getEpromFlash());
                    mDfuTrack.getFlashFontUpdateInfo().setSoftAvailableInProduct(true);
                }

                if (result.getEpromInfo() != null) {
                    if (result.getEpromInfo().size() > 0) {
                        mDfuTrack.getEpromUpdateInfo().setSoftAvailableInProduct(true);
                    }
                }
                if (result.getBootloader() != null) {
                    mDfuTrack.getBootloaderUpdateInfo().setVersion(result.getBootloader());
                    mDfuTrack.getBootloaderUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (result.getSoftdevice() != null) {
                    mDfuTrack.getSoftDeviceUpdateInfo().setVersion(result.getSoftdevice());
                    mDfuTrack.getSoftDeviceUpdateInfo().setSoftAvailableInProduct(true);

                }
            }

        }

        if (!isPnpMatches) {
            Log.d(TAG, "pnp id doesn't match with device pnpid");
            return false;
        }
        return true;
    }
    /**
     * Parse Nordic XML file
     */
    private List<DFUUpdateXML> readDFUUpdateXML(InputStream stream){
        // Walks a plist-style XML. A <key> holding "0x..." names a product, whose following <dict>
        // has one key per component, each followed by a <string> value. All component versions
        // except the flash font are cleared first. An entry is stored when its dict closes with a
        // product key set. Parse errors are logged, and the entries read so far are returned.
        Log.d(TAG,"readDFUUpdateXML()");
        List<DFUUpdateXML> listDfuUpdateXML=new ArrayList<DFUUpdateXML>();
        DFUUpdateXML dfuUpdateXML=new DFUUpdateXML();
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        String pnpId = null;
        EPROMInfo tmpEprominfo;
        try {
            factory = XmlPullParserFactory.newInstance();

            xpp = factory.newPullParser();

            xpp.setInput(stream, null);

            int eventType = xpp.getEventType();
            mDfuTrack.getAppUpdateInfo().setVersion(null);
            mDfuTrack.getEpromUpdateInfo().setVersion(null);
            mDfuTrack.getBootloaderUpdateInfo().setVersion(null);
            mDfuTrack.getSoftDeviceUpdateInfo().setVersion(null);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (xpp.getName()!=null) {
                    Log.d(TAG, "[XMLPARSE]Name: " + xpp.getName());
                    if (xpp.getName().equals("dict")) {
                        Log.d(TAG, "DICTionary found");

                        if(eventType==XmlPullParser.TEXT){
                            Log.d(TAG, "DICTionary event type found");
                        }else {
                            Log.d(TAG, "DICTionary event type : " + eventType);
                        }

                    }
                    if (xpp.getText() != null) {
                        Log.d(TAG, "[XMLPARSE]Text: " + xpp.getText());

                    }
                }
                Log.d(TAG, "[XMLPARSE]eventType: " + eventType);
                Log.d(TAG, "[XMLPARSE]Depth: " + xpp.getDepth());
                // The outer dict is skipped because no product key is set yet; a product dict
                // takes the key seen just before it.
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("dict")) {
                    Log.d(TAG, "Dict found...");
                    if(pnpId!=null){
                        dfuUpdateXML.setValue(pnpId);
                    }

                } else if (eventType == XmlPullParser.END_TAG && xpp.getName()!=null && xpp.getName().equals("dict")) {
                    Log.d(TAG, "DICT END FOUND...");

                    if(dfuUpdateXML!=null && pnpId!=null){
                        listDfuUpdateXML.add(dfuUpdateXML);
                        Log.d(TAG, "DFU Update XML : "+dfuUpdateXML.toString());
                    }
                    pnpId=null;
                    dfuUpdateXML=new DFUUpdateXML();
                }  else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    xpp.next();
                    String key = xpp.getText();
                    // A key containing "0x" becomes the product key. Every key is then matched
                    // against the component names below, and a product key matches none of them.
                    if(key.contains("0x")) {
                        Log.d(TAG,"Key : "+key);
                        pnpId=key;
                    }
                    eventType = xpp.next();

                    if (key.equals("pnpId")){


                        while (eventType != XmlPullParser.END_DOCUMENT){
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                Log.d(TAG,"PnPid: "+xpp.getText());
                                dfuUpdateXML.setValue(xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    }else if(key.equals("application")){
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setApplication(xpp.getText());
                                Log.d(TAG,"application : "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    }else if(key.equals("eeprom")) {

                        // Skip ahead to the start of the nested eeprom dict
                        while (xpp.getName() == null || (eventType != XmlPullParser.START_TAG && !xpp.getName().equals("dict"))){
                            if(xpp.getName()!=null) {
                                Log.d(TAG," 1 eventType : " + eventType+" Name: "+xpp.getName());
                            }
                            eventType = xpp.next();
                            if(xpp.getName()!=null){
                                Log.d(TAG," 2 eventType : " + eventType+" Name: "+xpp.getName());
                            }

                        }

                        // Inside the nested EEPROM dict, each key "1" to "4" is a language code
                        // followed by a <string> version, and other keys are skipped. The walk
                        // stops at the nested dict's end tag. The outer loop then steps past that
                        // tag, so it is not taken as the product's end.
                        while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals("dict")) {
                            Log.d(TAG, "eprom should be available now");
                            List<EPROMInfo> epromInfoList=new ArrayList<EPROMInfo>();
                            tmpEprominfo=new EPROMInfo();

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")){
                                    eventType = xpp.next();
                                    String Language =  xpp.getText();

                                    if (Language.equals("1") || Language.equals("2") || Language.equals("3")|| Language.equals("4")) {
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                                xpp.next();
                                                tmpEprominfo=new EPROMInfo();
                                                tmpEprominfo.setEpromVersion(xpp.getText());
                                                tmpEprominfo.setLanguageCode(Language);
                                                epromInfoList.add(tmpEprominfo);
                                                dfuUpdateXML.setEpromInfo(epromInfoList);

                                                break;
                                            }
                                            else
                                                eventType = xpp.next();
                                        }
                                    }
                                }else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")){
                                    Log.d(TAG,"Eeprom parsing ends, exiting");
                                    break;
                                }
                                eventType = xpp.next();
                            }
                            if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")){
                                Log.d(TAG,"Eeprom parsing ends, exiting");
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if(key.equals("eepromflash")) {
                        while (eventType != XmlPullParser.END_DOCUMENT){
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setEpromFlash(xpp.getText());
                                Log.d(TAG,"eepromflash: "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    } else if(key.equals("bootloader")){
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setBootloader(xpp.getText());
                                Log.d(TAG,"bootloader : "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    }else if(key.equals("softdevice")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setSoftdevice(xpp.getText());
                                Log.d(TAG,"softdevice : "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }

                    }else {
                        Log.d(TAG, "invalid entry inside key tag found");
                    }
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            Log.d(TAG, "XmlPullParserException",e);

        } catch (IOException io) {
            Log.d(TAG, "IOException",io);

        }catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"DFU_UpdateXML size: "+listDfuUpdateXML.size());
        return listDfuUpdateXML;
    }
    /**
     * Parse the SB XML and find the latest firmware for the specific SB.
     *
     * @param stream The input stream from the XML.
     */
    private void parseXML(InputStream stream) {
        // Block-transfer XML: each <key> is paired with the next <string>, and the loop stops at
        // the first key equal to "0x" plus mPnpId. mXMLFirmware is cleared first, so a failed
        // parse leaves it null.
        Log.d(TAG,"parseXML()");
        XmlPullParserFactory factory;
        XmlPullParser xpp;

        try {
            factory = XmlPullParserFactory.newInstance();

            xpp = factory.newPullParser();

            xpp.setInput(stream, null);

            int eventType = xpp.getEventType();
            mXMLFirmware = null;

            while (mXMLFirmware == null && eventType != XmlPullParser.END_DOCUMENT) {
                //Start tag
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    xpp.next();
                    String key = xpp.getText();

                    eventType = xpp.next();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {

                            xpp.next();

                            if (key.equals("0x" + mPnpId)) {
                                mXMLFirmware = xpp.getText();
                                Log.d(TAG,"mXMLFirmware : "+mXMLFirmware);
                            }
                            break;
                        } else
                            eventType = xpp.next();
                    }
                }
                eventType = xpp.next();
            }
            if (mXMLFirmware == null) {
                Log.e(TAG, String.format("From XML file: For PNP ID: %s the SW is: null", mPnpId));
            } else {
                Log.d(TAG, String.format("From XML file: For PNP ID: %s the SW is: %s", mPnpId, mXMLFirmware));
            }


        } catch (XmlPullParserException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if it is necessary to download a new bin file for the SmartBracelet firmware.
     *
     * @param newFirmware The available new firmware.
     */
    private void checkDownloadbin(int newFirmware) {
        // Builds base URL + "0x" + PnP ID + "/" + mXMLFirmware + ".bin". In OAD mode the image is
        // fetched without a version check. Otherwise it is fetched only when newFirmware exceeds
        // the watch's subminor revision, so 12 against 11 downloads and 11 against 11 does not.
        Log.d(TAG,"checkDownloadbin(), firmware : "+newFirmware);
        DeviceInfo mDeviceInfo = DeviceInfo.getInstance();
        String path;

        if (mWatchMode == WatchMode.OAD_MODE) {
            Log.d(TAG,"Watch in OAD mode");
            path = mPnpId;

            downloadBinary(BuildConfig.FIRMWARE_BASE_URL + "0x" + path + "/" + mXMLFirmware + ".bin");
        } else if (newFirmware > mDeviceInfo.getSoftwareRevisionSubminor()) {
            // Download file if available SW version is newer than watch version
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> download bin",
                    mDeviceInfo.getSoftwareRevision(), mXMLFirmware));
            path = mPnpId;
            downloadBinary(BuildConfig.FIRMWARE_BASE_URL + "0x" + path + "/" + mXMLFirmware + ".bin");
        } else {
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> do not download bin",
                    mDeviceInfo.getSoftwareRevision(), mXMLFirmware));
        }
    }

    /**
     * Download Zip
     */
    private void downloadZipForNordic() {
        // Hands the five component entries to the zip task. The objects are shared with the
        // tracker, so the task's status changes land there.
        Log.d(TAG,"downloadZipForNordic()");
        if (!isNetworkConnected()) {
            Log.d(TAG,"No network connection");
            handleNordicServerAccessError();
        } else {
            startInternetConnTimer();
            DownloadZipTaskForNordic downloadTask = new DownloadZipTaskForNordic();
            downloadTask.execute(mDfuTrack.getSoftwareLists());
        }
    }

    private boolean isUpdateFoundInSoftwares(List<DFUTrack.UpdateManager> softwareLists) {
        // True when any component is marked, whether or not its zip is downloaded.
        boolean isUpdateFound=false;
        for(DFUTrack.UpdateManager item :softwareLists){
            if(item.isIsUpdateAvailable()){
                isUpdateFound=true;
            }
        }
        return isUpdateFound;
    }

    private void updateSoftwareUpdateStatusForNordic(List<DFUTrack.UpdateManager> softwares) {
        // Runs after the zip download, and mid-update states resume instead. Otherwise the marks
        // are checked against which zips arrived and against the application and EEPROM version
        // ties. A usable set becomes an offer, or starts DFU at once in
        // OAD_UPDATE_REQUIRED_INTERNET, and anything less returns to OAD_IDLE.
        Log.d(TAG, "updateSoftwareUpdateStatusForNordic()");
        boolean isBLZipAvail = false;
        boolean isSDZipAvail = false;
        boolean isAppZipAvail = false;
        boolean isEEPROMZipAvail = false;
        boolean isFONTFLASHZipAvail = false;

        for (DFUTrack.UpdateManager software : softwares) {
            // A zip counts only when its component is marked and downloaded.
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
                    // EEPROM tied to the application. With both marked and neither finished, the
                    // set is usable when both zips arrived or when a bootloader or softdevice zip
                    // did. A missing EEPROM zip unmarks the EEPROM.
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
                    // Same rule for the flash font paired with the application.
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
                // Runs when at least one of the two ties is absent. Each downloaded EEPROM,
                // flash-font or application zip is kept only when its version fits the version it
                // is paired with. Any kept zip, or any bootloader or softdevice zip, makes the set
                // usable.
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

                // An application marked without its zip cancels the whole offer and unmarks the
                // application.
                if (updateAvailState && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() &&
                        !isAppZipAvail) {

                    updateAvailState = false;
                    mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
                }


                Log.d(TAG, "mState on zip downloaded: " + mState);

                if (updateAvailState && (mState != CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET)) {
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                } else if (updateAvailState && mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
                    // The watch is in OAD mode waiting for network, so DFU starts at once instead
                    // of offering the update.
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
                    startDfu(dfuUpdateDetails);
                } else if (!updateAvailState) {
                    updateState(CDEnums.CDOADState.OAD_IDLE);
                    Log.d(TAG, "Zip files are not downloaded successfully.");
                }
                isNordicConnectionHandlingInProgress = false;
            } else if (isAppAvailableInProduct()) {
                // Softdevice product: the set is usable when a marked application or bootloader
                // zip arrived and that component is not finished. A marked one that lacks its zip
                // cancels the offer.
                updateAvailState = false;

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

    private boolean isAppOrEepromDependent(){
        // Tied when the first part of the server EEPROM version equals the server application
        // minor: EEPROM "03_123" and application "05_03_0010" give 3 and 3. Also tied when no
        // EEPROM version was chosen or the watch revisions are malformed.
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
        // Same tie test using the server flash-font version in place of the EEPROM version.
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

    private boolean shoulaEpromFlashDownload() {
        // The flash-font zip is kept when the watch's application minor equals the first part of
        // the server flash-font version; watch application 05_02_0010 and font 02_xxx both give 2.
        // Malformed watch revisions always keep it.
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

    private boolean shouldEepromDownload() {
        // Same rule for the server EEPROM version.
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

    private boolean shouldAppDownload() {
        // The application zip is kept when the server application minor equals the first part of
        // the server flash-font version. Malformed watch revisions always keep it.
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
        if (mOADServiceRequestInProgress) {
            Log.d(TAG, "Binary file successfully downloaded!");
            OADTrack mOadTrack = OADTrack.getInstance();
            mOADServiceRequestInProgress = false;
            mOadTrack.setDownloadStatus(true);
            Log.d(TAG, "mWatchMode is " + mWatchMode);
            Log.d(TAG, "mState is " + mState);
            // In OAD mode from OAD_IDLE the transfer starts at once, and after user input the
            // update is offered. Otherwise startOadDownload runs and only proceeds in
            // OAD_DOWNLOAD_STARTING. In normal mode, isLollipopOrAbove with a watch lacking
            // support forces OAD mode, and in every other case the update is offered.
            if (mWatchMode == WatchMode.OAD_MODE) {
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
        // Stopping first keeps a single pending timeout.
        stopOADTimer();
        Log.d(TAG, "startOADTimer()");
        mHandler.postDelayed(OADTimeoutRunnable, START_OAD_TIMEOUT);
    }

    private void stopOADTimer() {
        Log.d(TAG, "stopOADTimer()");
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
        mDisconnectExpected = true;
    }



    private void startDFUTimer(){
        Log.d(TAG, "startDFUTimer()");
        // Re-armed by every DFU lifecycle or progress broadcast; the literal 30000 is 30 seconds.
        stopDFUTimer();
        mHandler.postDelayed(DFUTimeoutRunnable, 30000L);
    }

    private void stopDFUTimer() {
        Log.d(TAG, "stopDFUTimer()");
        mHandler.removeCallbacks(DFUTimeoutRunnable);
    }

    private void startDFUInternetTimer() {
        Log.d(TAG, "startDFUInternetTimer()");
        // Stopping first keeps a single pending timeout for the Nordic XML fetch.
        stopDFUInternetTimer();
        mHandler.postDelayed(dfuInternetConnTimeoutRunnable, DFU_INTERNET_TIMEOUT);
    }

    private void stopDFUInternetTimer() {
        Log.d(TAG, "stopDFUInternetTimer()");
        mHandler.removeCallbacks(dfuInternetConnTimeoutRunnable);
    }

    private void startInternetConnTimer() {
        // Stopping first keeps a single pending timeout for the shared general download timer.
        stopInternetConnTimer();
        Log.d(TAG, "startInternetConnTimer()");
        mHandler.postDelayed(InternetConnTimeoutRunnable, START_INTERNET_CONN_TIMEOUT);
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
        // A Nordic device only leaves DFU mode. Any other watch is told to leave OAD mode and is
        // disconnected.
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
        // Shared failure end for the DFU timeout and network errors. It leaves DFU mode, clears
        // the connection counter, reports OAD_ERROR and keeps the tracker.
        Log.d(TAG, "handleDFUFailure()");
        mBluetoothService.exitDfuMode();
        connectionStateChangeError = 0;
        updateState(CDEnums.CDOADState.OAD_ERROR);
        resetDFUExceptFile();
    }

    private void abortDFU() {
        // Broadcasts, in process, the action intent with action value 2, after clearing
        // BluetoothService's DFU error flag.
        mBluetoothService.unsetErrorOnDfu();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        final Intent pauseAction = new Intent("com.prinolix.watch.dfu.broadcast.BROADCAST_ACTION");
        pauseAction.putExtra("com.prinolix.watch.dfu.extra.EXTRA_ACTION", 2);
        manager.sendBroadcast(pauseAction);
    }

    private void handleServerAccessError() {
        // In OAD mode before the user knew of an update, a non-Nordic watch is disconnected and
        // its address stored for later, a Nordic one moves to OAD_UPDATE_REQUIRED_INTERNET, and
        // the no-network error is raised with the peripheral's details. Once an update is under
        // way, the DFU or OAD session is failed instead. In normal mode only a started update is
        // failed. Transfer state is reset in every case.
        Log.d(TAG, "handleServerAccessError()");
        Log.d(TAG, "mWatchMode is " + mWatchMode);
        Log.d(TAG, "OAD state is " + mState);
        if (mWatchMode == WatchMode.OAD_MODE) {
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
        // Notifies only on a real change. OAD_ERROR is the exception and is sent every time, so
        // each failure reaches the listener.
        Log.d(TAG, "updateState()");
        if (state != mState) {
            Log.d(TAG, "updateState: " + state);
            mState = state;
            mServiceModel.onOADStateUpdate(state);
        } else {
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                Log.d(TAG, "oad error state trigerring again.");
                mServiceModel.onOADStateUpdate(state);
            }
            Log.d(TAG, "State - " + state + " has not been changed.");
        }
    }

    public void startDFUIgnoringBattery(DfuUpdateDetails dfuUpdateDetails) {
        // The written 100 stays in DeviceInfo, so the battery check inside startDfu passes.
        Log.d(TAG, "startDFUIgnoringBattery()");
        DeviceInfo.getInstance().setBatteryLevel(100);
        startDfu(dfuUpdateDetails);
    }

    public void startDfu(DfuUpdateDetails dfuUpdateDetails) {

        // Public DFU entry. After the battery and argument checks, the PnP ID must equal the
        // tracker's. The highest-priority pending zip is then unpacked and launched, and any
        // failed check reports OAD_ERROR.
        Log.d(TAG, "StartDFU(), called");

        connectionStateChangeError = 0;
        dfuSecondTry = false;

        if (!mBluetoothService.isWatchInOADMode() && DeviceInfo.getInstance().getBatteryLevel() < MINUMIM_BATTERY_REQUIRED) {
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


            if (mDfuTrack.getPnpId().equals(pnpId)) {

                // The run size is set on the first launch and only raised later, so the progress
                // split stays stable while components finish.
                if (noOfSoftwareForUpdate == 0 || noOfSoftwareForUpdate < getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()) {
                    noOfSoftwareForUpdate = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
                    NordicDeviceAddressWillChange = doesNordicDeviceAddressWillChange(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                }

                Log.d(TAG, "PNPId matches");

                if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {

                    DFUTrack.UpdateManager highestPrioritySoftware = getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                    // The zip was stored under the component's file name, such as
                    // application_<version>. The extracted bin and dat names are kept on the
                    // component for the launch and for deletion on completion.
                    ZipInformation zipInfo = extractor.unpackNordicZip(highestPrioritySoftware.getFileName(), highestPrioritySoftware.getSoftwareName());

                    Log.d(TAG, "ZipInfo : " + zipInfo);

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

        // Some steps need the target found again: eeprom followed by application, eepromflash
        // followed by eeprom or application, and bootloader followed by eepromflash or
        // application. A run of bootloader, eepromflash and application therefore rescans before
        // each later component, and the scan's address report relaunches through
        // handlePoosibleAddDfu.
        if (previousUpdatedSoftware != null && noOfSoftwareForUpdate > 0 && mDfuTrack.getSoftwareLists().size() > 0) {
            Log.d(TAG, "previous software updated was " + previousUpdatedSoftware.getSoftwareName());
            Log.d(TAG, "next software to be updated will be " + software.getSoftwareName());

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

            // Disconnect before launch: always for the first component of a run without a retry,
            // and when recovering from OAD_ERROR. Otherwise only if the watch is still connected.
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
            Log.d(TAG, "Device Address: " + p.getAddress());
            Log.d(TAG, "Device Name: " + p.getName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_ADDRESS", p.getAddress());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_NAME", p.getName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_MIME_TYPE", software.getFileMIMEType());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_TYPE", software.getFileType());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_FILE_PATH", appendPath + "/" + software.getBinFileName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_INIT_FILE_PATH", appendPath + "/" + software.getDatFileName());
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_KEEP_BOND", true);
            service.putExtra("com.prinolix.watch.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE", isEpromAvailableInProduct());

            DeviceInfo.getInstance();

            // The running component is recorded before the service starts, so the completion and
            // error handling know which component the broadcasts refer to.
            software.setIsUpdateCompleted(false);
            software.setIsUpdateProgressing(true);
            mDfuTrack.setRunningSoftwareUpdateInfo(software);

            Log.d(TAG, "StartService called...");

            mContext.startService(service);
            startDFUTimer();

        } else {
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                mState = CDEnums.CDOADState.OAD_IDLE;
            }
            abortDFU();
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
    }

    private void updateSoftwareWithDFULibWithDiffAdd(DFUTrack.UpdateManager software, String address, String deviceName) {
        // Same launch as updateSoftwareWithDFULib, but against the address and name that a scan
        // reported and with no rescan decision. A null software is only logged, and a null address
        // reports OAD_ERROR.
        Log.d(TAG, "updateSoftwareWithDFULibWithDiffAdd()");
        connectionStateChangeError = 0;

        if (software == null) {
            Log.d(TAG, "No software for update.");
        } else {
            String appendPath = mContext.getFilesDir().getAbsolutePath();
            Log.d(TAG, "Append Path: " + appendPath);

            Intent service;

            if (software == null || address == null) {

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

    private boolean isPnpValid(String pnpId) {
        // Null or empty IDs are rejected.
        return pnpId != null && !pnpId.isEmpty();
    }

    private List<DFUTrack.UpdateManager> getSoftwareWithZipAvailableList(List<DFUTrack.UpdateManager> softwareList) {
        // Pending components are those marked, downloaded and not finished in this run, in
        // getSoftwareLists order. The softdevice entry is never returned.
        Log.d(TAG, "getSoftwareWithZipAvailableList()");

        List<DFUTrack.UpdateManager> softwareWithUpdateAvailableList = new ArrayList<DFUTrack.UpdateManager>();

        for (DFUTrack.UpdateManager updateManager : softwareList) {
            if (updateManager.isIsUpdateAvailable() && updateManager.getDownloadStatus()) {
                Log.d(TAG, "Available software : " + updateManager.getSoftwareName());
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
        // The lowest priority number wins, starting from the application's 5 as the ceiling, and
        // ties go to the later entry. From flash font 3, application 5 and bootloader 2 it picks
        // the bootloader, so a run goes bootloader, flash font, EEPROM, application. An empty list
        // gives null.
        Log.d(TAG, "getHighestPrioritySoftware()");

        DFUTrack.UpdateManager highestPrioritySoftware = null;

        Log.d(TAG, "Software list size: " + softwareList.size());

        if (softwareList.size() > 0) {
            int maxPrio = mDfuTrack.getAppUpdateInfo().getSoftwareUpdatePriority();
            Log.d(TAG, "MaxPrio soft: " + maxPrio);
            for (DFUTrack.UpdateManager updateManager : softwareList) {
                Log.d(TAG, "Software name :" + updateManager.getSoftwareName());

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
     * Parses the first underscore part: "05_03_0010" gives 5 here, 3 from the minor getter and 10
     * from the configuration getter. A missing part or bad number gives 0, and the bootloader
     * getters below follow the same rule.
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
        // Maps the default locale's toString form: "ja_JP" gives 2 and "en_US" gives -1.
        Log.d(TAG, "detectCurrentLanguage()");

        String langCode = Locale.getDefault().toString();
        Log.d(TAG, "language code." + langCode);

        return DFUManager.languageMaping.get(langCode) == null ? -1 : DFUManager.languageMaping.get(langCode);
    }

    /**
     * Process-wide record of the block-transfer image: its PnP ID, its firmware number and whether
     * the file finished downloading. Nothing is saved across process restarts, and reset drops the
     * instance so the next getInstance starts empty.
     */
    private static class OADTrack {

        private String pnpID;
        private int firmware;
        private boolean binDownloaded;
        private static OADTrack oadTrack;

        /**
         * Created lazily with an empty PnP ID. A reset only clears the static field, so callers
         * fetch it again afterwards.
         */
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

	// Singleton that tracks the update state of every software component on the device
	private static class DFUTrack {
		/** Connected device details */
		private String pnpId=null;
        /**
         * These match each component's SOFTWARE_NAME, and the pending-list filter compares against
         * them.
         */
        private static final String APPLICATION = "application";
        private static final String BOOTLOADER = "bootloader";
        private static final String EEPEOM = "eeprom";
        private static final String EEPROM_FLASH = "eepromflash";
        private static final String SOFTDEVICE = "softdevice";
		private List<UpdateManager> softwareLists;
		private static DFUTrack dfuTrack = null;
		/**
		 * Component the DFU service is working on; it is null between components.
		 */
		private UpdateManager runningSoftwareUpdateInfo = null;
		private ApplicationUpdateInfo appUpdateInfo;
		private BootloaderUpdateInfo bootloaderUpdateInfo;
		private EpromUpdateInfo epromUpdateInfo;
		private SoftDeviceUpdateInfo softDeviceUpdateInfo;
		private FlashFontUpdateInfo flashFontUpdateInfo;
		/**
		 * Per-component completion flags. They start false and change only through their setters,
		 * or by dropping the whole instance with reset(). No flag is kept for the softdevice.
		 * A true flag removes that image type from the pending list.
		 */
		private boolean tempIsApplicationUpdateFinishesd = false;
		private boolean tempIsEpromUpdateFinished = false;
		private boolean tempIsBootloaderUpdateFinished = false;
		private boolean tempIsFlashFontUpdateFinished = false;

		/**
		 * Each component object lives as long as the tracker, and getSoftwareLists hands out these
		 * same objects.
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
		 * Flash-font component with version XX_AAA. The three digits after the underscore are
		 * language, major and minor, so "02_123" is language 1, major 2, minor 3. Priority 3,
		 * after the bootloader and before the EEPROM.
		 */
		class FlashFontUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "eepromflash";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 3;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
			private static final int FILE_TYPE = 32;
			private static final String FLASHFONT_VERSION_FORMAT = "XX_AAA";
			private static final String FLASHFONT_FILE_NAME_SUFFIX = "eeprom_flash";
			private static final String FLASHFONT_FILE_NAME_SEPRATOR = "_";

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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}
		}

		/**
		 * Softdevice component, priority 1. The pending filter never includes it, so it matters
		 * only for the softdevice version comparison and the product checks.
		 */
		class SoftDeviceUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "softdevice";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 1;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
			private static final int FILE_TYPE = 1;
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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

		}

		/**
		 * Bootloader component with version BB_CC_DDDD, priority 2; after a bootloader finishes,
		 * later components in the same run are launched only after a rescan.
		 */
		class BootloaderUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "bootloader";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 2;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
			private static final int FILE_TYPE = 2;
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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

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
				setVersion(this.getVersion());
				setDownloadStatus(false);
				setIsUpdateHasMeetError(false);
				setIsZipExtracted(false);
				setBinFileName(null);
				setDatFileName(null);
				setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
				setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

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
		 * EEPROM component, XX_AAA like the flash font, priority 4. Its version is chosen per
		 * language by checkEpromVersionForUpdate.
		 */
		class EpromUpdateInfo extends UpdateManager {
			static final String SOFTWARE_NAME = "eeprom";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 4;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
			private static final int FILE_TYPE = 16;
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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}
		}

		/**
		 * Application component with version EE_XX_FFFF, priority 5, so it goes last in a run.
		 */
		class ApplicationUpdateInfo extends UpdateManager {
			private static final String SOFTWARE_NAME = "application";
			private static final String FILE_MIME_TYPE = "application/octet-stream";
			private static final int SOFTWARE_UPDATE_PRIORITY = 5;
			private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
			private static final int FILE_TYPE = 4;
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
				setFileType(FILE_TYPE);
				setFileMIMEType(FILE_MIME_TYPE);
			}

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
				setFileType(FILE_TYPE);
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
		 * Builds a new list on every call, in a fixed order: flash font, application, bootloader,
		 * EEPROM, softdevice. The entries are the tracker's own objects, so changes made through
		 * the list change the tracker.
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
		 * Created lazily with an empty PnP ID. reset only clears this static field, so holders of
		 * an old reference keep the old tracker.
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

		public void reset(){
			// Only the static reference is dropped; the old object and its component entries stay
			// as they are.
			dfuTrack = null;
		}

        // UpdateManager Class to keep track of update information for each component
        class UpdateManager implements UpdateInformation {
            boolean isUpdateAvailable = false;
            String version = null;
            boolean isSoftAvailableInProduct = false;
            //Update Status flag
            boolean downloadStatus = false;
            boolean isUpdateHasMeetError=false;
            boolean isZipExtracted=false;
            String binName = null;
            String datName = null;
            String softWareName = null;
            int softwarePriority = 0;
            boolean shouldSendResetCommandAfterUpdate = false;
            int fileType = 0;
            String fileMIMEType = null;

            String softwareDownloadPath = null;

            boolean isUpdateProgressing = false;
            boolean isUpdateCompleted = false;

            /**
             * Caches the last result of a subclass format check, which the base
             * isValidVersionFormat returns.
             */
            boolean isValidVersionFormat = false;

            public boolean isIsUpdateAvailable() {
                return isUpdateAvailable;
            }

            public void setIsUpdateAvailable(boolean updateAvailbale) {
                this.isUpdateAvailable = updateAvailbale;
            }

            public String getVersion() {
                return version;
            }

            public void setVersion(String version) {
                this.version = version;
            }
            public boolean getDownloadStatus()
            {
                return downloadStatus;
            }
            public void setDownloadStatus(boolean downloadStatus) {
                this.downloadStatus = downloadStatus;
            }
            @Override
            public boolean getIsUpdateHasMeetError() {
                return isUpdateHasMeetError;
            }

            @Override
            public void setIsUpdateHasMeetError(boolean isUpdateHasMeetError) {
                this.isUpdateHasMeetError = isUpdateHasMeetError;
            }
            @Override
            public boolean isIsZipExtracted() {
                return isZipExtracted;
            }

            public void setIsZipExtracted(boolean isZipExtracted) {
                this.isZipExtracted = isZipExtracted;
            }
            @Override
            public String getFileName() {
                return null;
            }

            @Override
            public String getBinFileName() {
                return binName;
            }

            @Override
            public void setBinFileName(String binFileName) {
                this.binName = binFileName;
            }

            @Override
            public String getDatFileName() {
                return datName;
            }

            public void setDatFileName(String datFileName) {
                this.datName = datFileName;
            }

            @Override
            public String getSoftwareName() {
                return softWareName;
            }

            @Override
            public void setSoftwareName(String softwareUpdateName) {
                softWareName = softwareUpdateName;
            }

            @Override
            public int getSoftwareUpdatePriority() {
                return softwarePriority;
            }

            public void setSoftwareVersionPriority(int priority) {
                this.softwarePriority = priority;
            }

            @Override
            public boolean getShouldSendResetCommandAfterCompletion() {
                return shouldSendResetCommandAfterUpdate;
            }

            @Override
            public void setShouldSendResetCommandAfterCompletion(
                    boolean shouldSendResetCommandAfterCompletion) {
                shouldSendResetCommandAfterUpdate = shouldSendResetCommandAfterCompletion;
            }

            @Override
            public int getLanguageCode(String versionFormatString){
                return 0;
            }
            @Override
            public int getConfigurationNumber(String versionFormatString) {
                return 0;
            }
            @Override
            public void setFileType(int fileType) {
                this.fileType = fileType;
            }
            @Override
            public int getFileType() {
                return fileType;
            }
            @Override
            public void setFileMIMEType(String fileMIMEType){
                this.fileMIMEType = fileMIMEType;
            }
            @Override
            public String getFileMIMEType() {
                return fileMIMEType;
            }
            @Override
            public void setSoftwareDownloadPath(String softwareDownloadpath) {
                this.softwareDownloadPath = softwareDownloadpath;
            }

            @Override
            public String getSoftwareDownloadPath() {
                return softwareDownloadPath;
            }
            @Override
            public void resetSoftware() {

            }

            @Override
            public boolean getIsUpdateCompleted() {
                return isUpdateCompleted;
            }

            @Override
            public void setIsUpdateCompleted(boolean isUpdateCompleted) {
                this.isUpdateCompleted = isUpdateCompleted;
            }

            @Override
            public boolean getIsUpdateProgressing() {
                return isUpdateProgressing;
            }

            @Override
            public void setIsUpdateProgressing(boolean isUpdateProgressing) {
                this.isUpdateProgressing = isUpdateProgressing;
            }

            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                return isValidVersionFormat;
            }

            @Override
            public int getMajorNumber(String versionFormatString) {
                return 0;
            }

            @Override
            public Long getMajorNumberForSD(String versionFormatString) {
                return 0l;
            }

            @Override
            public int getMinorNumber(String versionFormatString) {
                return 0;
            }
            @Override
            public void setSoftAvailableInProduct(boolean isSoftAvailableInProduct) {
                this.isSoftAvailableInProduct = isSoftAvailableInProduct;
            }
            @Override
            public boolean isSoftAvailableInProduct() {
                return isSoftAvailableInProduct;
            }
        }

        interface UpdateInformation {

            public boolean isIsUpdateAvailable();

            public void setIsUpdateAvailable(boolean updateAvailbale);

            public String getVersion();

            public void setVersion(String version);

            public boolean getDownloadStatus();

            public void setDownloadStatus(boolean downloadStatus);

            public boolean getIsUpdateHasMeetError();

            public void setIsUpdateHasMeetError(boolean isUpdateHasMeetError);

            public void setIsZipExtracted(boolean isZipExtracted) ;

            public boolean isIsZipExtracted() ;

            public String getFileName();

            public String getBinFileName();

            public void setBinFileName(String binFileName);

            public String getDatFileName();

            public void setDatFileName(String datFileName);

            public String getSoftwareName();

            public void setSoftwareName(String softwareUpdateName);

            public int getSoftwareUpdatePriority();

            public void setSoftwareVersionPriority(int softwareUpdatePriority);

            public boolean getShouldSendResetCommandAfterCompletion();

            public void setShouldSendResetCommandAfterCompletion(
                    boolean shouldSendResetCommandAfterCompletion);

            public int getLanguageCode(String versionFormatString);
            public int getConfigurationNumber(String versionFormatString);
            public void setFileType(int fileType);
            public int getFileType();
            public void setFileMIMEType(String fileMIMEType);
            public String getFileMIMEType();
            public String getSoftwareDownloadPath();
            public void setSoftwareDownloadPath(String softwareDownloadPath);
            public void resetSoftware();
            public boolean getIsUpdateCompleted();
            public boolean getIsUpdateProgressing();
            public void setIsUpdateProgressing(boolean isUpdateProgressing);
            public void setIsUpdateCompleted(boolean isUpdateCompleted);
            public boolean isValidVersionFormat(String versionFormatString);
            public int getMajorNumber(String versionFormatString);
            public Long getMajorNumberForSD(String versionFormatString);
            public int getMinorNumber(String versionFormatString);
            public void setSoftAvailableInProduct(boolean isSoftAvailableInProduct);
            public boolean isSoftAvailableInProduct() ;
        }

	}

    /**
     * Downloads the block-transfer image into the app-private temp file in 4 KiB chunks, using its
     * own stream fields. A failure marks the image not downloaded and takes the server-error path,
     * and success goes to updateFromDownloadStatus. Results are ignored when a Nordic device is
     * connected by the time the task ends.
     */
    private class DownloadBinTask extends AsyncTask<String, Void, String> {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        private static final String ASYNC_TASK_SUCESSFULL = "1";
        private static final String ASYNC_TASK_FAIL = "2";
        @Override
        protected String doInBackground(String... urls) {
            Log.d(TAG, "DownloadBinTask doInBackground");
            String result = null;
            try {
                Log.d(TAG, "Download bin file");
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();

                inputStream  = urlConnection.getInputStream();
                outputStream = mContext.openFileOutput("oad_temp_bin_file", Context.MODE_PRIVATE);
                byte[] buffer = new byte[4 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                result = ASYNC_TASK_SUCESSFULL;
            } catch (Exception e) {
                result = ASYNC_TASK_FAIL;
                e.printStackTrace();
            }finally {
                Log.d(TAG, "DownloadBinTask finally");
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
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
            Log.d(TAG, "DownloadBinTask onPostExecute");
            stopInternetConnTimer();
            // Results are ignored while a Nordic device is already connected
            if(!mBluetoothService.isNordicDeviceConnected())
            {
                if((ASYNC_TASK_FAIL).equals(result))
                {
                    Log.d(TAG, "ASYNC_TASK_FAIL");
                    OADTrack.getInstance().setDownloadStatus(false);
                    handleServerAccessError();
                }else{
                    updateFromDownloadStatus();
                }
            }

        }
    }
    /**
     * One product from the release XML. value is the "0x..." key, or the pnpId string when the
     * entry has one.
     */
    private class DFUUpdateXML{
        private String value;

        private String bootloader;
        private String application;
        private String softdevice;
        private String epromFlash;
        private String eeprom;

        private List<EPROMInfo> epromInfo;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }



        public String getBootloader() {
            return bootloader;
        }

        public void setBootloader(String bootloader) {
            this.bootloader = bootloader;
        }

        public String getApplication() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public String getSoftdevice() {
            return softdevice;
        }

        public void setSoftdevice(String softdevice) {
            this.softdevice = softdevice;
        }

        public String getEpromFlash() {
            return epromFlash;
        }

        public void setEpromFlash(String epromFlash) {
            this.epromFlash = epromFlash;
        }

        public List<EPROMInfo> getEpromInfo() {
            return epromInfo;
        }

        public void setEpromInfo(List<EPROMInfo> epromInfo) {
            this.epromInfo = epromInfo;
        }

        public String getEeprom() {
            return eeprom;
        }

        public void setEeprom(String eeprom) {
            this.eeprom = eeprom;
        }

        @Override
        public String toString() {
            return "DFUUpdateXML{" +
                    "value='" + value + '\'' +
                    ", epromInfo=" + epromInfo +
                    ", eeprom='" + eeprom + '\'' +
                    ", epromFlash='" + epromFlash + '\'' +
                    ", bootloader='" + bootloader + '\'' +
                    ", application='" + application + '\'' +
                    ", softdevice='" + softdevice + '\'' +
                    '}';
        }
    }
    /**
     * One EEPROM choice: a language code string and its version.
     */
    private class EPROMInfo{
        public String getLanguageCode() {
            return languageCode;
        }

        public EPROMInfo(String languageCode, String epromVersion) {
            this.languageCode = languageCode;
            this.epromVersion = epromVersion;
        }

        public EPROMInfo() {

        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getEpromVersion() {
            return epromVersion;
        }

        public void setEpromVersion(String epromVersion) {
            this.epromVersion = epromVersion;
        }

        private String languageCode;
        private String epromVersion;

    }
    /**
     * Downloads every marked, not yet downloaded component into an app-private file named by its
     * getFileName, 4 KiB at a time, and marks it downloaded. With valid watch revisions the
     * component's finished flag is cleared so it counts as pending again. Any failure returns
     * null, and components downloaded before the failure keep their status.
     */
    private class DownloadZipTaskForNordic extends AsyncTask<List<DFUTrack.UpdateManager>, Void, List<DFUTrack.UpdateManager>> {

        @Override
        protected List<DFUTrack.UpdateManager> doInBackground(List<DFUTrack.UpdateManager>... updatemanagers) {
            Log.d(TAG, "DownloadZipTaskForNordic doInBackground");
            List<DFUTrack.UpdateManager> softwareList = updatemanagers[0];
            try {
                if(softwareList == null) return null;
                Iterator<DFUTrack.UpdateManager> iterator = softwareList.iterator();
                while(iterator.hasNext()) {
                    DFUTrack.UpdateManager currentSoftware = iterator.next();
                    if(currentSoftware.isIsUpdateAvailable() && !currentSoftware.getDownloadStatus()) {
                        Log.d(TAG, "Update available for software: " + currentSoftware.getSoftwareName());
                        URL url = new URL(currentSoftware.getSoftwareDownloadPath());
                        String tempZIPName = currentSoftware.getFileName();
                        Log.d(TAG, "TempFileName: " + tempZIPName);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();
                        inputStream = urlConnection.getInputStream();
                        outputStream = mContext.openFileOutput(tempZIPName, mContext.MODE_PRIVATE);
                        if(inputStream == null || outputStream == null)
                            return null;
                        byte[] buffer = new byte[4 * 1024];
                        int read;
                        while (inputStream != null && outputStream != null && ((read = inputStream.read(buffer)) != -1)) {
                            try {
                                outputStream.write(buffer, 0, read);
                            } catch (Exception e) {
                                return null;
                            }
                        }
                        currentSoftware.setDownloadStatus(true);
                        if(isValidDeviceInfo()) {
                            if(currentSoftware.getSoftwareName().equals("bootloader")) {
                                mDfuTrack.setTempIsBootloaderUpdateFinished(false);
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("softdevice")) {
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("application")) {
                                mDfuTrack.setTempIsApplicationUpdateFinishesd(false);
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("eeprom")) {
                                mDfuTrack.setTempIsEpromUpdateFinished(false);
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("eepromflash")) {
                                mDfuTrack.setTempIsFlashFontUpdateFinished(false);
                            }
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Log.d(TAG, "Update not available in DownloadTask :" + currentSoftware.getSoftwareName() );
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                Log.d(TAG, "DownloadZipTaskFor Nordic finally");
                closeDownloadStreams();
            }

            return softwareList;
        }

        @Override
        protected void onPostExecute(List<DFUTrack.UpdateManager> result) {
            Log.d(TAG, "DownloadBinTask onPostExecute");
            stopInternetConnTimer();
            stopDFUInternetTimer();
            // Null means a failed download. Offline with the watch in OAD mode, the no-network
            // error is raised; other failures are only logged and the state stays as it was.
            if(result == null) {
                Log.d(TAG, "Failed to download software.");
                if(!isNetworkConnected())
                {
                    if(mBluetoothService.isWatchInOADMode()) {
                        mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, null));
                    }
                } else {
                    Log.d(TAG, "Not a netwotk issue. Some other errors.");

                }
            }
            else {
                updateSoftwareUpdateStatusForNordic(result);

            }

        }
    }
	
	public enum WatchHWVersion
	{
		HW_NONE,
		HW_V1,
		HW_V2, 
		HW_V3
	}
	
	/**
	 * Fetches the release XML and parses it as Nordic or block-transfer data, chosen by the
	 * connection at download time. onPostExecute repeats that connection test.
	 */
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

			stopInternetConnTimer();
			stopDFUInternetTimer();
			// Nordic result. A failed fetch falls back on downloaded zips, no matching product
			// does nothing, and a parsed match runs the version check while a request is open.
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
				return;
			}

			OADTrack oadTrack = OADTrack.getInstance();
			
			// Block transfer without a firmware value: an image already downloaded for this PnP ID
			// is used, otherwise the server-error path runs.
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

					// Hardware major 1 needs software 01_02_0010 or later. Minor 1, or minor 2
					// with subminor 9, stops here with no state change, and minor 3 continues.
					if(st.getHardwareRevisionMajor() == 1){
						Log.d(TAG, "HW V1. If FW is older than 01_02_0010 we can not do OAD");
						// Minor below 2, or minor 2 with subminor below 10, stops the update.
						if(st.getSoftwareRevisionMinor() < 2 || (st.getSoftwareRevisionMinor() == 2 && st.getSoftwareRevisionSubminor() < 10)){
							Log.d(TAG, "software revision is " + st.getSoftwareRevisionMinor() + " return");
							return;
						}
					}

					// parse the firmware version
					int newFirmware = Integer.parseInt(mXMLFirmware.substring(6));
					// A different PnP ID or firmware number restarts tracking and deletes the old
					// files. The same number already downloaded is offered again when it is newer
					// than the watch; otherwise checkDownloadbin decides.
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
