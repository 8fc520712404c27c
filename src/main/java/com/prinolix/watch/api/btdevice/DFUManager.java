package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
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

public class DFUManager {
	private static String TAG = DFUManager.class.getSimpleName();

	public static final String ASYNC_TASK_DATA_NOT_FOUND = "3";

	public static final String ASYNC_TASK_FAIL = "2";

	public static final String ASYNC_TASK_SUCCESS = "1";

	private static final int BIN_FILE_SIZE = 147456;

	private static final String DEFAULT_PNP_ID = "";

	private static final String DFU = "E-STRAP";
	private static final String DFU_FIRMWARE_XML_URL = "http://www.vendor.example/firmware/firmware-android-release-v1.xml";
	private static final int DFU_INTERNET_TIMEOUT = 20000;
	private static final String DFU_ZIP_BASE_URL = "http://www.vendor.example/firmware/";

	public static final String EXTRA_OAD_PERCENTAGE = "com.connectedevice.extra.OAD_PERCENTAGE";

	public static final String EXTRA_OAD_STATUS = "com.connectedevice.extra.OAD_STATUS";

	private static final String FIRMWARE_BASE_URL = "http://www.vendor.example/firmware/";

	private static final String FIRMWARE_XML_URL = "http://www.vendor.example/firmware/firmware-android-release-v1.xml";

	private static final int MAX_CONNECTION_STATE_CHANGE_ALLOWED = 2;

	private static final int MINUMIM_BATTERY_REQUIRED = 40;

	private static final String Nordic_PNP_ID = "01970010000001";
	private static final String OAD = "oad";
	private static final String OAD_PREFERENCES_NAME = "com.prinolix.watch.api.OadPreferences";
	private static final int SCAN_SEARCH_TIMEOUT = 25000;
	private static final int START_INTERNET_CONN_TIMEOUT = 45000;
	private static final int START_OAD_TIMEOUT = 30000;
	private static final String TEMP_BIN_FILENAME = "oad_temp_bin_file";
	private static final String XML_TAG_APP = "application";
	private static final String XML_TAG_BOOTLOADER = "bootloader";

	private static final String XML_TAG_EPROM = "eeprom";
	private static final String XML_TAG_FONT_FLASH = "eepromflash";
	private static final String XML_TAG_SOFT_DEVICE = "softdevice";
	private static int mPercentage = 0;
	private static int noOfSoftwareForUpdate = 0;
	private static boolean dfuSecondTry = false;

	static HashMap<String, Integer> languageMaping = new HashMap<String, Integer>();
	private FileInfo applicationInfo;
	private int currentLanguageCode;
	DFUUpdateXML dfuInfo;
	private FileInfo epromInfo;
	private BluetoothService mBluetoothService;
	private ServiceModel mServiceModel = null;
	private BufferedInputStream mBuf = null;
	private int mLastSentBulkNum = -1;
	private boolean NordicDeviceAddressWillChange = false;
	private int mBytesSent = 0;

	private boolean mDisableOAD = false;
	private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
	private String mPnpId = null;
	private String mXMLFirmware = null;
	private String mApplicationVersion = null;
	private String mEPROMVersion = null;
	private String mBootloaderVersion = null;
	private String mSoftdeviceVersion = null;
	private Handler mHandler = null;
	private Handler mICHandler = null;
	private boolean mOADServiceRequestInProgress = false;
	private boolean mDisconnectExpected = false;
	private int connectionStateChangeError = 0;
	private InputStream inputStream = null;
	private FileOutputStream outputStream = null;
	private ZipExtractor extractor = null;
	private Manifest manifest = null;
	private String manifestData = null;
	private boolean isEpromDFUInProgress = false;
	private boolean isApplicationDFUInProgress = false;
	private boolean epromSecondTry = false;
	private boolean appSecondTry = false;
	private boolean isNordicConnectionHandlingInProgress = false;
	private HashMap<String, Integer> deviceFailCount;
	private DFUTrack.UpdateManager previousUpdatedSoftware = null;
	private DFUTrack.UpdateManager previousUpdatedBootloader = null;

	final Runnable OADTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "OAD has timed out -> abort OAD");
			handleOADFailure();

		}
	};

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

	final Runnable dfuInternetConnTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "dfuInternetConnTimeoutRunnable has timed out");
			stopInternetConnTimer();
			handleNordicServerAccessError();

		}
	};


	final Runnable InternetConnTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "Internet connection has timed out -> inform user");
			stopDFUInternetTimer();
			handleServerAccessError();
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
	};


	private Context mContext;
	private CDEnums.CDOADState mState;

	private DFUTrack mDfuTrack;

	private OADTrack mOadTrack;

	public DFUManager(Context context, ServiceModel serviceModel) {
		TAG = Util.getRandomTag(DFUManager.class.getSimpleName());
		Log.d(TAG, "DFUManager()");
		mContext = context;
		languageMaping.put("zh_CN", 1);
		languageMaping.put("ja_JP", 2);
		languageMaping.put("zh_TW", 3);
		languageMaping.put("ko_KR", 4);
		mServiceModel = serviceModel;
		extractor = ZipExtractor.getInstance(mContext);
		mState = CDEnums.CDOADState.OAD_IDLE;
		mHandler = new Handler();
		mICHandler = new Handler();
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

	private void configureLanguageChangeReceiver(){
		IntentFilter lanChangeFilter = new IntentFilter();
		lanChangeFilter.addAction("android.intent.action.LOCALE_CHANGED");
		mContext.registerReceiver(mLanguageChangedReceiver, lanChangeFilter);
	}

	private IntentFilter makeDfuUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.prinolix.watch.dfu.broadcast.BROADCAST_PROGRESS");
		intentFilter.addAction("com.prinolix.watch.dfu.broadcast.BROADCAST_ERROR");
		return intentFilter;
	}

	// Handles various broadcast.
	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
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

				updateDfuProgress(progress, currentPart, totalParts, false);
			} else if ("com.prinolix.watch.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				final int error = intent.getIntExtra("com.prinolix.watch.dfu.extra.EXTRA_DATA", 0);
				updateDfuProgress(error, 0, 0, true);
			}
		}
	};

	private final BroadcastReceiver mLanguageChangedReceiver = new BroadcastReceiver() {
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
				handlePoosibleAddDfu( intent.getStringExtra( "com.connectedevice.extra.POSSIBLE_ADDRESS") ,  intent.getStringExtra( "com.connectedevice.extra.POSSIBLE_NAME"));
			}
			 else if("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE".equals(action) )
			 {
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

	private enum WatchMode {
		OAD_MODE, NORMAL_MODE
	};

}
