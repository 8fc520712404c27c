package com.prinolix.watch.api;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums.CDAlertType;
import com.prinolix.watch.api.CDEnums.CDConnectionState;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OADCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnAcknowledgeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnActivityDataCallback;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnActivityDataChangedListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBluetoothResponseListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnConnectionStateChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnErrorChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnOORAlertChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnUserRegisteredCallback;
import com.prinolix.watch.api.ICDServiceCallbacks_v4.OnNotificationRingerStatusChanged;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.bt_service.ScanCallbackL;
import com.prinolix.watch.api.btdevice.DFUManager;
import com.prinolix.watch.api.btdevice.OadManager;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.receivers.ActivityUpdateReceiver;
import com.prinolix.watch.api.receivers.GattUpdateReceiver;
import com.prinolix.watch.api.receivers.RegManagerReceiver;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.registration.RegHelper;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.registration.RegManagerMock;
import com.prinolix.watch.api.registration.RegManagerRelease;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityDBHelper;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.user_activity.UserActivityManagerMock;
import com.prinolix.watch.api.user_activity.UserActivityManagerRelease;
import com.prinolix.watch.api.utilities.DevInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * ICDServiceImpl implements the CDService interface and acts as a central point
 * of interaction between the client&SDK and the BLE device
 */
public class ICDServiceImpl implements ICDService {

  /**
   * Logging message tag
   */
  private static final String TAG = ICDServiceImpl.class
      .getSimpleName();

  /**
   * Singleton instance of this class
   */
  private static ICDService instance;

  /**
   * Indicates whether the preferences have been set
   */
  public static boolean isPreferencesSet = false;

  /**
   * Bluetooth scan period of 5 seconds
   */
  private static int SCAN_PERIOD = 5000;

  /**
   * Boolean scanFail value, reset to true each time a bluetooth scan is started
   */
  public static boolean scanFail = true;

  /**
   * Boolean startFail value set to true only when bluetooth scan start failed
   */
  private static boolean startFail = false;

  /**
   * Application context
   */
  private static Context context;

  /**
   * Callback handler
   */
  private static ICDServiceCallbacks icdServiceCallbacks;

  /**
   * OnAcknowledgeListeners
   */
  private ArrayList<OnAcknowledgeListener> mOnAcknowledgeListeners;

  /**
   * These listener lists belong to the singleton and outlive start/stop. Listeners added before
   * startCDService are handed to the model when it is created. Add allows duplicates, and remove
   * drops only the first matching entry.
   */
  private ArrayList<OnConnectionStateChangeListener> mOnConnectionStateChangeListener;

  private ArrayList<OnActivityDataChangedListener> mOnActivityDataChangedListener;

  private ArrayList<OnErrorChangeListener> mOnErrorChangeListener;

  private ArrayList<OnBluetoothResponseListener> mOnBluetoothResponseListener;

  private ArrayList<OnNotificationRingerStatusChanged>
      mOnNotificationRingerStatusChangeListener;

  private ArrayList<OADCallbacks> mOADCallbacks;

  private ArrayList<OnOORAlertChangeListener> mOnOORAlertChangeListener;

  /**
   * Reference to the LocationService
   */
  private static LocationService mLocationService;

  /**
   * Reference to the BluetoothService.
   */
  private static BluetoothService mBluetoothLeService;

  /**
   * Reference to the RegManager
   */
  private RegManager mRegManager;

  /**
   * Reference to the OadManager
   */
  private static OadManager mOadManager;

  /**
   * Reference to the DfuManager
   */
  private static DFUManager mDfuManager;

  /**
   * Reference to the UserActivityManager
   */
  private UserActivityManager mUserActivityManager;

  /**
   * Reference to the UserActivityDBHelper
   */
  private UserActivityDBHelper mUserActivityDBHelper;

  /**
   * ServiceModel instance
   */
  private ServiceModel mServiceModel;

  /**
   * Indication whether the service has been started
   */
  private boolean mStarted;

  /**
   * Indication that the app start has been reported before the service was started
   */
  private boolean mReportAppStart;

  /**
   * Indication that data retrieval is currently active
   */
  private boolean mAsyncActivityGetActive;

  /**
   * RegManagerReceiver
   */
  private RegManagerReceiver mRegManagerReceiver;

  /**
   * GattUpdateReceiver
   */
  private GattUpdateReceiver mGattUpdateReceiver;

  /**
   * ActivityUpdateReceiver
   */
  private ActivityUpdateReceiver mActivityUpdateReceiver;

  /**
   * ScanCallbackL
   */
  private ScanCallbackL mScanCallbackL;

  /**
   * ICDServiceImpl Private constructor
   */
  private ICDServiceImpl() {
    // The lists are created here rather than at start, so register/unregister calls work before
    // startCDService and across restarts.
    mStarted = false;
    mReportAppStart = false;
    mAsyncActivityGetActive = false;
    mServiceModel = null;
    mOnActivityDataChangedListener = new ArrayList
        <OnActivityDataChangedListener>();
    mOnAcknowledgeListeners = new ArrayList<OnAcknowledgeListener>();
    mOnConnectionStateChangeListener = new ArrayList
        <OnConnectionStateChangeListener>();
    mOnErrorChangeListener = new ArrayList<OnErrorChangeListener>();
    mOADCallbacks = new ArrayList<OADCallbacks>();
    mOnOORAlertChangeListener = new ArrayList<OnOORAlertChangeListener>();
    mOnBluetoothResponseListener = new ArrayList
        <OnBluetoothResponseListener>();
    mOnNotificationRingerStatusChangeListener =
        new ArrayList<OnNotificationRingerStatusChanged>();
  }

  /**
   * Returns singleton instance of this class
   *
   * @return ICDService interface
   */
  public static ICDService getInstance() {
    // The second null check inside the lock keeps two threads that both saw null from each
    // creating an instance.
    if (instance == null) {
      synchronized (ICDService.class) {
        if (instance == null) {
          instance = new ICDServiceImpl();
        }
      }
    }
    return instance;
  }

  /**
   * Registers a callback interface which is used by Service to return events
   *
   * @param callbacks interface which has all notifications from the Service
   */
  @Override
  public void registerCallback(ICDServiceCallbacks callbacks) {
    // The callback is kept in a static field so it can be registered before start. startCDService
    // hands it to the model and to BluetoothService; a running model and BluetoothService are
    // updated directly here.
    icdServiceCallbacks = callbacks;
    if (mServiceModel != null) {
      mServiceModel.setCallBack(icdServiceCallbacks);
      mBluetoothLeService.setIcdServiceCallback(icdServiceCallbacks);
    }
  }

  /**
   * Starts the Connected Device service. The call is ignored if already started. When the service
   * is
   * started it initializes all underlying service components using the given context; registers
   * bluetooth service; initializes all abstraction models and becomes operational. All work
   * related
   * to this service is to be executed on the thread used for this call.
   *
   * @param context used to initialize all service components
   */
  @Override
  public void startCDService(Context context) {
    // mStarted is set before any initialisation, so a repeated start is ignored even if this one
    // has not finished.
    if (mStarted) {
      Log.w(TAG, "ICDServiceImpl already started");
      return;
    }
    mStarted = true;
    // context is static, so every instance method, including those used before start, reads the
    // last context passed in.
    this.context = context;
    // Initialize service model
    mServiceModel = new ServiceModel(this.context);
    // Set the Callback handler
    mServiceModel.setCallBack(icdServiceCallbacks);
    // Set the OnAcknowledgeListeners
    mServiceModel.setOnAcknowledgeListeners(mOnAcknowledgeListeners);
    // Set the OnConnectionStateListeners
    mServiceModel.setOnConnectionStateChangeListeners(
        mOnConnectionStateChangeListener);
    // Set the OnActivityDataChangedListeners
    mServiceModel.setOnActivityDataChangedListeners(
        mOnActivityDataChangedListener);
    mServiceModel.setOnErrorChangeListeners(mOnErrorChangeListener);
    mServiceModel.setOADCallbacks(mOADCallbacks);
    mServiceModel.setOnOORAlertChangeListener(mOnOORAlertChangeListener);
    mServiceModel.setOnBluetoothResponseListener(mOnBluetoothResponseListener);
    mServiceModel.setmOnNotificationRingerStatusChangeListener(
        mOnNotificationRingerStatusChangeListener);
    // create an instance of bluetooth service
    mBluetoothLeService = new BluetoothService(this.context, mServiceModel);
    if (DevInfo.isLollipopOrAbove()) {
      mScanCallbackL = new ScanCallbackL(mBluetoothLeService);
    }

    // Only RELEASE and MOCK create a registration manager. The calls on mRegManager further down
    // need one of them to have matched.
    switch (com.prinolix.watch.api.utilities.BuildConfig.REGISTRATION_MODE) {
      case RELEASE:
        mRegManager = new RegManagerRelease(this.context);
        break;
      case MOCK:
        mRegManager = new RegManagerMock(this.context);
        // In MOCK mode the registration database is deleted on every start, so each mock session
        // begins without stored registration data.
        this.context.deleteDatabase("com.prinolix.watch.api.RegDBHelper");
        break;
      default:
        break;
    }
    // Initialize the OAD Flash state
    mOadManager = new OadManager(this.context, mServiceModel);

    mDfuManager = new DFUManager(this.context, mServiceModel);

    mUserActivityDBHelper = new UserActivityDBHelper(
        this.context);

    // As with registration, only RELEASE and MOCK create mUserActivityManager, and the wiring
    // below calls it unconditionally.
    switch(com.prinolix.watch.api.utilities.BuildConfig.USER_ACTIVITY_MODE){
      case RELEASE:
        mUserActivityManager = new UserActivityManagerRelease(
          this.context,
          mServiceModel,
          mUserActivityDBHelper);
        break;
      case MOCK:
        mUserActivityManager = new UserActivityManagerMock(
          this.context,
          mServiceModel,
          mUserActivityDBHelper);
        break;
      default:
        break;
    }
    //Start Location Service
    mLocationService = new LocationService(this.context);
    // set the model with the service providers
    mServiceModel.setBluetoothService(mBluetoothLeService);
    mServiceModel.setRegManager(mRegManager);
    mServiceModel.setUserActivityManager(mUserActivityManager);

    // The receivers are created and registered only after the model has its service providers set,
    // so broadcasts arriving immediately see a populated model.
    mActivityUpdateReceiver = new ActivityUpdateReceiver(mServiceModel);
    mRegManagerReceiver = new RegManagerReceiver(mServiceModel);
    mGattUpdateReceiver = new GattUpdateReceiver(mServiceModel);
    // register the local broadcast receivers
    LocalBroadcastManager.getInstance(this.context)
        .registerReceiver(mActivityUpdateReceiver,
            UserActivityManager.getIntentFilter());
    LocalBroadcastManager.getInstance(this.context)
        .registerReceiver(mRegManagerReceiver,
            RegManager.getIntentFilter());
    LocalBroadcastManager.getInstance(this.context)
        .registerReceiver(mGattUpdateReceiver,
            BluetoothService.getGattUpdateIntentFilter());

    // Set the Managers in service impl
    mRegManager.setBluetoothService(mBluetoothLeService);
    mOadManager.setBluetoothService(mBluetoothLeService);
    mDfuManager.setBluetoothService(mBluetoothLeService);
    mUserActivityManager.setBluetoothService(mBluetoothLeService);
    mUserActivityManager.setLocationService(mLocationService);
    mBluetoothLeService.setRegManager(mRegManager);
    mBluetoothLeService.setUserActivityManager(mUserActivityManager);
    mBluetoothLeService.setIcdServiceCallback(icdServiceCallbacks);

    // register the phone if the app start was reported before the service started
    if(mReportAppStart) {
      mReportAppStart = false;
      mRegManager.registerPhone();
    }


    // registerCallback must have been called before startCDService, because this line dereferences
    // the stored callback without a null check.
    icdServiceCallbacks.onCDServiceConnected();

    Log.d(TAG, "service started ..");
  }

  /**
   * Stops the Connected Device service. If the service is already stopped, the call is ignored.
   * When
   * the service is stopped it stops all underlying service components; unregisters bluetooth
   * service; clears all abstraction models and reverts to non-operational state. After the service
   * is stopped it must be started again for its normal functioning.
   */
  @Override
  public void stopCDService() {
    if (!mStarted) {
      Log.w(TAG, "ICDServiceImpl not started");
      return;
    }
    Log.d(TAG, "stopping service ..");
    mStarted = false;

    // Each unregister has its own try so that a failure on one receiver does not skip the others.
    try {
      LocalBroadcastManager.getInstance(this.context)
          .unregisterReceiver(mRegManagerReceiver);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      Log.w(TAG, "failed to unregister mRegManagerReceiver");
    }

    try {
      LocalBroadcastManager.getInstance(this.context)
          .unregisterReceiver(mGattUpdateReceiver);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      Log.w(TAG, "failed to unregister mGattUpdateReceiver");
    }

    try {
      LocalBroadcastManager.getInstance(this.context)
          .unregisterReceiver(mActivityUpdateReceiver);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      Log.w(TAG, "failed to unregister mActivityUpdateReceiver");
    }

    // The Bluetooth, location, OAD and DFU references are static and stay assigned after stop.
    // Only the user activity manager, registration manager and model are cleared below.
    if (mBluetoothLeService != null) {
      mBluetoothLeService.stop();
    }
    if(mLocationService != null) {
      mLocationService.stop();
    }

    // The active peripheral is reported as DISCONNECTED through the model. This must happen before
    // mServiceModel is set to null below. The connected flag is read from mBluetoothLeService
    // after stop() has been called on it.
    PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
    com.prinolix.watch.api.peripheral.Peripheral p
        = pAccess.getActivePeripheral();
    if (p != null) {
      CDPeripheral activePeripheral =
          new CDPeripheral(p.getName(), p.getAddress(),
              (p.getBondState() == Peripheral.BondState.BONDED),
              (mBluetoothLeService.getConnectionState(p) ==
                  BluetoothProfile.STATE_CONNECTED),
              (p.getBondState() == Peripheral.BondState.ASSOCIATED));
      mServiceModel.updateConnectionState(activePeripheral,
          CDEnums.CDConnectionState.DISCONNECTED);
    }

    if (mOadManager != null) {
      mOadManager.stopOadManager();
    }

    if (mDfuManager != null) {
      mDfuManager.stopOadManager();
    }

    // The activity manager is stopped before its reference is dropped. startCDService creates a
    // new one.
    if (mUserActivityManager != null) {
      mUserActivityManager.stop();
      mUserActivityManager = null;
    }

    mRegManager = null;
    mServiceModel = null;

  }

  /**
   * Registers the user entity. Once the registration is successful the user information is stored
   * locally and user can use the registration information.
   *
   * @param user CDUser with user details to be stored
   */
  @Override
  public void registerUser(CDUser user) {
    mRegManager.registerUser(user, icdServiceCallbacks);
  }

  @Override
  public void registerUser(CDUser user, OnUserRegisteredCallback callback) {
    mRegManager.registerUser(user, callback);
  }

  /**
   * Updates User details. Any of the pre-registered user details can be changed.
   * User is identified as the user with whom the connected device is registered
   *
   * @param user CDUser with user details to be updated
   */
  @Override
  public void updateUser(CDUser user, OnUserRegisteredCallback callback) {
    mRegManager.updateUser(user, callback);
  }

  /**
   * Returns the logged in user.
   *
   * @return the logged in user. null if none logged in
   */
  @Override
  public CDUser getLoggedInUser() {
    return CDServicePreferences.getInstance(context).getUser();
  }

  @Override
  public void setEncryptionLevel(CDEnums.CDEncryptionLevel encryptionLevel) {
    // The preference is written before the level byte is sent. Levels other than NONE and
    // PAIR_BOND are logged and change nothing.
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    switch (encryptionLevel) {
      case NONE:
        CDServicePreferences.getInstance(context).putBoolean(
            CDServicePreferences.PrefKey.ENCRYPTION_ENABLED,
            false);
        mBluetoothLeService.writeEncryptionLevel((byte) 0);
        break;
      case PAIR_BOND:
        CDServicePreferences.getInstance(context).putBoolean(
            CDServicePreferences.PrefKey.ENCRYPTION_ENABLED, true);
        mBluetoothLeService.writeEncryptionLevel((byte) 6);
        break;
      default:
        Log.e(TAG, String.format("Unsupported encryption level: %s",
            encryptionLevel));
    }
  }

  /**
   * Starts Bluetooth scan for peripherals which has the primary service with the same UUID as the
   * one issuing the call to this method. <p/> This API asynchronously block while scanning is in
   * progress and it returns peripherals found two or more times up until the point where the
   * service
   * decides that scanning is complete. Scan period interval can be between 5 seconds and 60
   * seconds. The default value is set to 5 seconds.
   *
   * @param scanPeriod scan period to see whether the devices are in vicinity
   */
  @Override
  public void startScan(int scanPeriod) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    scanFail = true;
    startFail = false;
    //  Handler to set the BLE disconnected error when bluetooth scan
    // does not responding.
    if (scanPeriod <= 60000 && scanPeriod >= 5000) {
      SCAN_PERIOD = scanPeriod;
    }
    // new Handler() binds to the Looper of the calling thread, so startScan must run on a thread
    // that has one, and the stop Runnable runs on that same thread.
    Handler mHandler = new Handler();
    // The stop is posted before the scan starts, so the timeout runs even when starting fails.
    // Each call posts its own stop; a timer from an earlier call still fires and calls the stop
    // methods.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (DevInfo.isLollipopOrAbove()) {
          mBluetoothLeService.stopLeScanL(mScanCallbackL.mNewLeScanCallback);
        } else {
          mBluetoothLeService.stopLeScan(mBluetoothLeService.mOldLeScanCallback);
        }
        // The timeout error needs both flags: scanFail, set true at the start of this call, and
        // startFail, which only the pre-Lollipop branch below sets, and only when startLeScan
        // returns false. On Lollipop and above startFail stays false, so this error is not raised
        // from here.
        if (scanFail && startFail) {
          mServiceModel.giveBleUnresponsiveError(CDEnums.CDConnectionTrouble
              .BLUETOOTH_SCAN_NOT_RESPONDING);
        }
      }
    }, SCAN_PERIOD);

    // mScanCallbackL is created in startCDService under the same isLollipopOrAbove check, so this
    // branch only runs when it exists.
    if (DevInfo.isLollipopOrAbove()) {
      mBluetoothLeService.startLeScanL(mScanCallbackL.mNewLeScanCallback);
    } else {
      if (!(mBluetoothLeService.startLeScan(mBluetoothLeService.mOldLeScanCallback))) {
        Log.e(TAG, "Starting scan failed, ignoring");
        startFail = true;
      }
    }
  }

  /**
   * Stops Bluetooth scan for peripherals. Scanning is also automatically stopped by the service
   * when
   * the predefined timeout is reached.
   */
  @Override
  public void stopScan() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    Log.d(TAG, "stopLeScan");
    if (DevInfo.isLollipopOrAbove()) {
      mBluetoothLeService.stopLeScanL(mScanCallbackL.mNewLeScanCallback);
    } else {
      mBluetoothLeService.stopLeScan(mBluetoothLeService.mOldLeScanCallback);
    }
  }

  /**
   * Gets list of already bonded peripherals. These are the peripherals which are discovered through
   * the explicit Bluetooth pairing procedure between the phone and the peripheral and were for some
   * reason removed from the peripheral list maintained by Service.
   *
   * @return list of bonded peripherals if any
   * @see CDPeripheral
   */
  @Override
  public List<CDPeripheral> getBondedPeripherals() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return null;
    }
    ArrayList<Peripheral> peripherals
        = PeripheralAccess.getInstance(context)
        .getAllBondedAndAssociatedPeripherals();
    List<CDPeripheral> pList = new ArrayList<>();
    CDPeripheral p;

    for (Peripheral peripheral : peripherals) {
      boolean isConnected = false;
      // The connected address is null-checked before equals. A peripheral counts as connected only
      // when the service reports a connection and the addresses match exactly.
      if (mBluetoothLeService.isConnected() &&
          mBluetoothLeService.getConnectedDeviceAddress()
              != null
          && mBluetoothLeService.getConnectedDeviceAddress()
          .equals(peripheral.getAddress())) {
        isConnected = true;
      }
      p = new CDPeripheral(peripheral.getName(),
          peripheral.getAddress(),
          (peripheral.getBondState() == Peripheral.BondState.BONDED),
          isConnected,
          (peripheral.getBondState() == Peripheral.BondState.ASSOCIATED));
      pList.add(p);
    }
    return pList;
  }

  /**
   * This helper uses the per-peripheral connection state, unlike getBondedPeripherals which
   * compares against the single connected address.
   */
  private boolean isConnected(Peripheral peripheral) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return false;
    }
    return (mBluetoothLeService.getConnectionState(peripheral) == BluetoothProfile.STATE_CONNECTED);
  }

  /**
   * Connects to a remote Bluetooth peripheral with a Connected Device service
   *
   * @param peripheral CDPeripheral to be connected to
   */
  @Override
  public void connectPeripheral(CDPeripheral peripheral) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    mBluetoothLeService.connect(peripheral.getAddress());
  }

  /**
   * Disconnects from a remote Bluetooth peripheral with a Connected Device service
   *
   * @param peripheral CDPeripheral to be disconnected from
   */
  @Override
  public void disconnectPeripheral(CDPeripheral peripheral) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    mBluetoothLeService.disconnect();
  }

  /**
   * Forgets a remote Bluetooth peripheral with a Connected Device service
   *
   * @param peripheral CDPeripheral to be forgotten
   */
  @Override
  public void forgetPeripheral(CDPeripheral peripheral) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    Peripheral p = PeripheralAccess.getInstance(context)
        .getPeripheral(peripheral.getAddress());
    // Peripherals are looked up by address in the local store. An unknown address is logged and
    // nothing is sent.
    if (p == null) { //not found in DB
      Log.e(TAG,
          String.format(
              "forgetPeripheral: Peripheral with address %s "
                  + "does not exist in DB", peripheral.getAddress()));
      return;
    }
    // Only BONDED peripherals are unpaired. Every other bond state, including ASSOCIATED, is
    // unassociated.
    switch (p.getBondState()) {
      case BONDED:
        mBluetoothLeService.unpairDevice(p);
        break;
      default:
        mBluetoothLeService.unassociateDevice(p);
    }
  }

  /**
   * Initiates quiet firmware updates for a Connected Device peripheral
   *
   * @param pnp_id PnP Id of the peripheral on which we want to start OAD
   */
  @Override
  public void startOAD(String pnp_id) {
    Log.d(TAG, "startOAD(); ppnp_id : " + pnp_id);
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    // Only the empty string is rejected here.
    if ("".equals(pnp_id)) {
      Log.e(TAG, "Empty pnp_id string provided");
      return;
    }

    // A connected Nordic device is updated through DFU. That needs an active peripheral for its
    // address and name, while other devices go to OadManager with the raw pnp_id.
    if (mBluetoothLeService.isNordicDeviceConnected()) {
      DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();

      PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
      com.prinolix.watch.api.peripheral.Peripheral p
          = pAccess.getActivePeripheral();
      CDPeripheral connectedDevice = null;

      if (p != null) {
        connectedDevice =
            new CDPeripheral(p.getName(), p.getAddress(),
                (p.getBondState() == Peripheral.BondState.BONDED),
                (mBluetoothLeService.getConnectionState(p) ==
                    BluetoothProfile.STATE_CONNECTED),
                (p.getBondState() == Peripheral.BondState.ASSOCIATED));
      }

      if (connectedDevice == null) {
        Log.e(TAG, "No connected device to start DFU");
        return;
      }

      //setting pnpId
      DeviceInfo.getInstance().setPnpId(pnp_id);

      Log.d(TAG, "DevInfo PnPId: " + DeviceInfo.getInstance().getPnpId());

      dfuUpdateDetails.setDeviceAddress(connectedDevice.getAddress());
      dfuUpdateDetails.setDeviceName(connectedDevice.getName());
      dfuUpdateDetails.setPnpId(DeviceInfo.getInstance().getPnpId());

      mDfuManager.startDfu(dfuUpdateDetails);
    } else {
      mOadManager.startOad(pnp_id);
    }
  }

  @Override
  public void writeNameOnPeripheral(String name) {
  }

  /**
   * Sends an alert to the peripheral
   *
   * @param type     of alert, out of the supported types
   * @param text     string to be displayed
   * @param count    count shown on the watch for this alert type
   * @param title    title of the alert
   * @param time     time of the alert
   * @param subtitle subtitle of the alert
   */
  @Override
  public void sendAlertToPeripheral(CDAlertType type, String text,
                                    int count, String title,
                                    String time, String subtitle) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    // Each alert type maps to a fixed category byte passed first to sendAlert. Negative literals
    // are the high-bit byte values, for example (byte) -16 is 0xF0. Types without a case, such as
    // BATTERY_ALERT, send nothing.
    switch (type) {
      case OTHER_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) -16,
            text, count, title, time, subtitle);
        break;
      case CURRENT_TIME:
        mBluetoothLeService.sendAlert(
            (byte) 16,
            text, count, title, time, subtitle);
        break;
      case SIMPLE_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 0,
            text, count, title, time, subtitle);
        break;
      case ENTERTAINMENT_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 11,
            text, count, title, time, subtitle);
        break;
      case EMAIL_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 1,
            text, count, title, time, subtitle);
        break;
      case NEWS_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 2,
            text, count, title, time, subtitle);
        break;
      case INCOMING_CALL_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 3,
            text, count, title, time, subtitle);
        break;
      case MISSED_CALL_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 4,
            text, count, title, time, subtitle);
        break;
      case VOICEMAIL_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 6,
            text, count, title, time, subtitle);
        break;
      case SOCIAL_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 9,
            text, count, title, time, subtitle);
        break;
      case SCHEDULE_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 7,
            text, count, title, time, subtitle);
        break;
      case HIGH_PRIORITY_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 8,
            text, count, title, time, subtitle);
        break;
      case PRIVATE_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) 5,
            text, count, title, time, subtitle);
        break;
      case HEALTH_AND_FITNESS_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) -8,
            text, count, title, time, subtitle);
        break;
      case ALARM_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) -4,
            text, count, title, time, subtitle);
        break;
      case BUSINESS_AND_FINANCE_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) -7,
            text, count, title, time, subtitle);
        break;
      case LOCATION_ALERT:
        mBluetoothLeService.sendAlert(
            (byte) -59,
            text, count, title, time, subtitle);
        break;
      default:
    }
  }

  /**
   * Sends an alert to the peripheral with Immediate Alert level
   *
   * @param level value from {IMMEDIATE_ALERT_NO_ALERT to IMMEDIATE_ALERT_HIGH_ALERT}
   */
  @Override
  public void sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel level) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    //This is to keep a check on the recent level set, so as
    // to reset to no alert if out of range.
    mGattUpdateReceiver.setImmediateAlertLevel(level);
    switch (level) {
      case IMMEDIATE_ALERT_NO_ALERT:
        mBluetoothLeService.cancelImmediateAlert();
        break;
      case IMMEDIATE_ALERT_MILD_ALERT:
        mBluetoothLeService.triggerImmediateAlertOther();
        break;
      case IMMEDIATE_ALERT_HIGH_ALERT:
        mBluetoothLeService.triggerImmediateAlertFindMe();
        break;
      default:
    }
  }

  @Override
  public CDEnums.CDImmediateAlertLevel getImmediateAlertLevel() {
    // mGattUpdateReceiver is only created in startCDService, so this needs the service to have
    // been started once.
    return mGattUpdateReceiver.getImmediateAlertLevel();
  }

  /**
   * Set the Link Loss timeout for the peripheral.
   *
   * @param linkLoss value is in the range of -1 to 6553
   */
  @Override
  public void setLinkLossTimeoutForPeripheral(int linkLoss) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    // Make sure linkLoss is in the legal range
    if (linkLoss < -1 || linkLoss > 6553) {
      Log.e(TAG, String.format("Illegal Link Loss value: %d", linkLoss));
      return;
    }
    CDServicePreferences.getInstance(context).putInt(
        CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT,
        linkLoss);
    if (mBluetoothLeService.isConnected()) {
      mBluetoothLeService.writeLinkLossConfigurationTime(linkLoss);
    }
  }

  /**
   * Sends a power command to the peripheral
   */
  @Override
  public void sendPowerCommandToPeripheral() {

  }

  /**
   * Set alert configuration
   *
   * @param type   of alert, out of the supported types
   * @param status whether the alert change is enabled or not
   */
  @Override
  public void setAlertConfig(CDEnums.CDAlertType type, boolean status) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    switch (type) {
      case EMAIL_ALERT:
        if (status) {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_EMAIL,
              true);
        } else {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_EMAIL,
              false);
        }
        // The preference is written before the mask on the device is updated. The codes used in
        // this switch match those sendAlertToPeripheral uses for the same alert types.
        mBluetoothLeService.updateAlertSourceMask(new Byte[]{
                (byte) 1},
            new boolean[]{status});
        break;
      case PRIVATE_ALERT:
        if (status) {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_PRIVATE,
              true);
        } else {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_PRIVATE,
              false);
        }
        mBluetoothLeService.updateAlertSourceMask(new Byte[]{
            (byte) 5
        }, new boolean[]{status});
        break;
      case SOCIAL_ALERT:
        if (status) {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_SOCIAL,
              true);
        } else {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_SOCIAL,
              false);
        }
        mBluetoothLeService.updateAlertSourceMask(new Byte[]{
                (byte) 9},
            new boolean[]{status});
        break;
      case ALARM_ALERT:
        if (status) {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_ALARM,
              true);
        } else {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_ALARM,
              false);
        }
        mBluetoothLeService.updateAlertSourceMask(new Byte[]{
                (byte) -4},
            new boolean[]{status});
        break;
      case INCOMING_CALL_ALERT:
      // Incoming and missed calls share one preference, ENABLE_CALL, and both source codes 3 and 4
      // are toggled together. Changing either type changes both.
      case MISSED_CALL_ALERT:
        if (status) {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_CALL,
              true);
        } else {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_CALL,
              false);
        }
        mBluetoothLeService.updateAlertSourceMask(
            new Byte[]{
                (byte) 3,
                (byte) 4},
            new boolean[]{status, status});
        break;
      case SCHEDULE_ALERT:
        if (status) {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_CALENDAR,
              true);
        } else {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_CALENDAR,
              false);
        }
        mBluetoothLeService.updateAlertSourceMask(
            new Byte[]{
                (byte) 7},
            new boolean[]{status});
        break;
      case BATTERY_ALERT:
        if (status) {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_BATTERY,
              true);
        } else {
          CDServicePreferences.getInstance(context).putBoolean(
              CDServicePreferences.PrefKey.ENABLE_BATTERY,
              false);
        }
        mBluetoothLeService.updateAlertSourceMask(new Byte[]{
                (byte) 32},
            new boolean[]{status});
        break;
      default:
    }
  }

  /**
   * Sends device battery percentage to the peripheral
   *
   * @param percentage device's battery percentage
   */
  @Override
  public void sendBatteryPercentageToPeripheral(int percentage) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    // The cast keeps the low 8 bits. 0–100 pass unchanged, while for example 200 arrives as -56.
    mBluetoothLeService.sendBatteryAlert((byte) percentage);
  }

  /**
   * Checks whether bluetooth is enabled
   */
  @Override
  public boolean isBluetoothEnabled() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return false;
    }
    return mBluetoothLeService.isBluetoothEnabled();
  }

  /**
   * Gets the currently connected peripheral
   *
   * @return CDPeripheral connected to the Service
   * @see CDPeripheral
   */
  @Override
  public CDPeripheral getConnectedPeripheral() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return null;
    }
    // This returns null both when not connected and when no active peripheral is stored, even
    // while connected.
    if (!mBluetoothLeService.isConnected()) {
      Log.e(TAG, "getConnectedPeripheral called when not connected");
      return null;
    }
    PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
    com.prinolix.watch.api.peripheral.Peripheral p =
        pAccess.getActivePeripheral();
    CDPeripheral peripheral = null;
    if (p != null) {
      peripheral
          = new CDPeripheral(p.getName(), p.getAddress(),
          (p.getBondState() == Peripheral.BondState.BONDED),
          (mBluetoothLeService.getConnectionState(p) ==
              BluetoothProfile.STATE_CONNECTED),
          (p.getBondState() == Peripheral.BondState.ASSOCIATED));
    }
    return peripheral;
  }

  /**
   * Gets the version for the currently connected peripheral
   *
   * @return Version for currently connected peripheral
   */
  @Override
  public CDPeripheralVersion getVersionForConnectedPeripheral() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return null;
    }
    if (!mBluetoothLeService.isConnected()) {
      Log.e(TAG, "getVersionForConnectedPeripheral called when not "
          + "connected");
      return null;
    }
    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    return new CDPeripheralVersion(
        deviceInfo.getDeviceManufacturer(),
        deviceInfo.getSoftwareRevision(),
        deviceInfo.getFirmwareRevision(),
        deviceInfo.getHardwareRevision(),
        deviceInfo.getPnpId());
  }

  /**
   * Gets the settings for the currently connected peripheral
   *
   * @return Settings for currently connected peripheral
   */
  @Override
  public CDPeripheralSettings getSettingsForConnectedPeripheral() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return null;
    }
    if (!mBluetoothLeService.isConnected()) {
      Log.e(TAG, "getSettingsForConnectedPeripheral called when not connected");
      return null;
    }
    CDServicePreferences preferences = CDServicePreferences.getInstance(context);
    // Settings are stored per device address, so they follow whichever peripheral is connected at
    // the time of the call.
    CDPeripheralSettings settings = preferences.getPeripheralSettings(mBluetoothLeService
        .getConnectedDeviceAddress());
    return settings;
  }

  /**
   * Set the time format
   *
   * @param timeFormat can be CDTimeFormat12H (for 12 hour) or CDTimeFormat24H (for 24 hour)
   */
  @Override
  public void setTimeFormat(CDEnums.CDTimeFormat timeFormat) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    if (!mBluetoothLeService.isConnected()) {
      Log.e(TAG, "Trying to set time format when not connected");
      return;
    }
    CDServicePreferences preferences = CDServicePreferences.getInstance(context);
    String deviceAddress = mBluetoothLeService.getConnectedDeviceAddress();
    // The stored settings are read, changed and written back before the device is refreshed.
    // Changes made while disconnected are rejected above, not queued.
    CDPeripheralSettings settings = preferences.getPeripheralSettings(deviceAddress);
    settings.setTimeFormat(timeFormat);
    preferences.setPeripheralSettings(deviceAddress, settings);
    mBluetoothLeService.refreshTimeFormat();
  }

  /**
   * Sets flag that app has been started and will send app related user information
   */
  @Override
  public void reportAppStart() {
    String currentAppVersion = RegHelper.getAppVersion(context);
    CDServicePreferences preferences = CDServicePreferences.getInstance(context);
    // The version check runs even before the service starts. On a first run the stored version is
    // absent, equals(null) is false, so APP_VERSION_UPDATED is set and the current version is
    // saved.
    if (!currentAppVersion.equals(
        preferences.getString(CDServicePreferences.PrefKey.APP_VERSION))) {
      preferences.putBoolean(CDServicePreferences.PrefKey.APP_VERSION_UPDATED, true);
      preferences.putString(CDServicePreferences.PrefKey.APP_VERSION, currentAppVersion);
    }
    // Without a started service the registration is deferred to startCDService through
    // mReportAppStart. The version bookkeeping above has already been done either way.
    if (mBluetoothLeService == null || mRegManager == null) {
      mReportAppStart = true;
      Log.d(TAG, "service has not been started, ignore");
      return;
    }
    mReportAppStart = false;
    mRegManager.registerPhone();
  }

  /**
   * Set the time source
   *
   * @param timeSource one of the CDTimeSource enums
   * @param timezone   id of the selected timezone
   */
  @Override
  public void setTimeSource(CDEnums.CDTimeSource timeSource, String timezone) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    if (!mBluetoothLeService.isConnected()) {
      Log.e(TAG, "Trying to set time source when not connected");
      return;
    }
    CDServicePreferences preferences = CDServicePreferences.getInstance(context);
    String deviceAddress = mBluetoothLeService.getConnectedDeviceAddress();
    CDPeripheralSettings settings = preferences.getPeripheralSettings(deviceAddress);
    settings.setTimeSource(timeSource);
    settings.setTimezoneId(timezone);
    preferences.setPeripheralSettings(deviceAddress, settings);
    // The timezone is saved in the settings and also passed directly to the device.
    mBluetoothLeService.setSelectedTimezoneTime(timezone, null);
  }

  /**
   * Turn on/off step activity tracking
   *
   * @param on turns activity on or off
   */
  @Override
  public boolean enableActivity(boolean on) {
    if (mBluetoothLeService == null || mUserActivityManager == null) {
      Log.w(TAG, "service has not been started, ignore");
      return false;
    }
    return mUserActivityManager.enableActivity(on);
  }

  /**
   * Set level of sensitivity for the activity level
   *
   * @param sensitivity level of sensitivity [0-100] actual behaviour depends on the watch
   */
  @Override
  public void setActivityLevelSensitivity(int sensitivity) {
    if (sensitivity < 0 || sensitivity > 100) {
      Log.e(TAG, String.format("Invalid activity level sensitivity value: %d",
          sensitivity));
      return;
    }
    CDServicePreferences preferences =
        CDServicePreferences.getInstance(context);
    // Valid range is 0–100. The device is only told when the value differs from the stored one, so
    // repeating the same sensitivity does nothing.
    if (preferences.getInt(
        CDServicePreferences.PrefKey.ACTIVITY_LEVEL_SENSITIVITY) != sensitivity) {
      preferences.putInt(
          CDServicePreferences
              .PrefKey.ACTIVITY_LEVEL_SENSITIVITY,
          sensitivity);
      if (mBluetoothLeService != null) {
        mBluetoothLeService.setActivityLevelSensitivity(sensitivity);
      }
    }
  }

  /**
   * Async get the user activity data. If startDate & endDate are both 0 get all the values. If
   * endDate is 0, all values from startDate on are returned.
   *
   * @param callback   receives the activity data
   * @param startDate  set start date
   * @param endDate    set end date
   * @return boolean indication whether the request was started or not.
   */
  @Override
  public boolean getActivityData(
      OnActivityDataCallback callback,
      int startDate, int endDate) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return false;
    }
    // Only one activity read may be in flight at a time. AsyncTask.execute runs onPreExecute
    // synchronously on the calling thread, so the busy flag is already set when this method
    // returns true. A second call before onPostExecute returns false and starts nothing.
    if (!mAsyncActivityGetActive) {
      AsyncActivityGet getActivity =
          new AsyncActivityGet(callback);
      // The argument order matters: doInBackground reads val[0] as startDate and val[1] as
      // endDate.
      getActivity.execute(startDate, endDate);
      return true;
    }
    return false;
  }

  @Override
  public void getRawWatchActivityData(
      OnActivityDataCallback callback) {
  }

  /**
   * Register listener for activity data change.
   *
   * @param listener activity data listener called when new activity
   *                 has been updated to the activity
   */
  @Override
  public void registerOnActivityDataChangeListener(OnActivityDataChangedListener listener) {
    Log.d(TAG, "registerOnActivityDataChangeListener");
    // The list is pushed to the model again only when the service is running. Otherwise
    // startCDService passes it on later.
    mOnActivityDataChangedListener.add(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnActivityDataChangedListeners(mOnActivityDataChangedListener);
    }
  }

  /**
   * Unregister listener for activity data change.
   *
   * @param listener activity data listener called when new activity
   *                 has been updated to the activity
   */
  @Override
  public void unregisterOnActivityDataChangeListener(OnActivityDataChangedListener listener) {
    Log.d(TAG, "unregisterOnActivityDataChangeListener");
    mOnActivityDataChangedListener.remove(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnActivityDataChangedListeners(mOnActivityDataChangedListener);
    }
  }

  @Override
  public void clearAllActivityData() {
  }

  @Override
  public void generateFakeActivityData(OnGenerateFakeActivityDataResultCallback callback,
                                       int startDate, int endDate) {
  }

  /**
   * Registers listener for acknowledge change
   *
   * @param listener OnAcknowledgeListener called for acknowledgment
   */
  @Override
  public void registerOnAcknowledgeListener(OnAcknowledgeListener listener) {
    mOnAcknowledgeListeners.add(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnAcknowledgeListeners(mOnAcknowledgeListeners);
    }
  }

  /**
   * Unregisters listener for acknowledgement change.
   *
   * @param listener OnAcknowledgeListener called for acknowledgment
   */
  @Override
  public void unregisterOnAcknowledgeListener(
      OnAcknowledgeListener listener) {
    mOnAcknowledgeListeners.remove(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnAcknowledgeListeners(mOnAcknowledgeListeners);
    }
  }

  /**
   * Registers listener for Bluetooth responses.
   *
   * @param listener OnBluetoothResponseListener to be registered
   */
  @Override
  public void registerOnBleStateChangeListener(OnBluetoothResponseListener listener) {
    mOnBluetoothResponseListener.add(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnBluetoothResponseListener(mOnBluetoothResponseListener);
    }
  }

  /**
   * Unregisters listener for Bluetooth responses.
   *
   * @param listener OnBluetoothResponseListener to be unregistered
   */
  @Override
  public void unregisterOnOnBleStateChangeListener(OnBluetoothResponseListener listener) {
    mOnBluetoothResponseListener.remove(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnBluetoothResponseListener(mOnBluetoothResponseListener);
    }
  }

  /**
   * Return current connection state
   *
   * @return CDConnectionState connection state.
   */
  @Override
  public CDConnectionState getConnectionState() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return CDConnectionState.DISCONNECTED;
    }
    PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
    com.prinolix.watch.api.peripheral.Peripheral p
      = pAccess.getActivePeripheral();
    // With no active peripheral the state is always DISCONNECTED. STATE_DISCONNECTING and any
    // other value also map to DISCONNECTED.
    if(p == null){
      return CDConnectionState.DISCONNECTED;
    }
    int connState = mBluetoothLeService.getConnectionState(p);
    CDConnectionState state;
    if(connState == BluetoothProfile.STATE_CONNECTING) {
      state = CDConnectionState.CONNECTING;
    } else if(connState == BluetoothProfile.STATE_CONNECTED) {
      state = CDConnectionState.CONNECTED;
    } else {
      state = CDConnectionState.DISCONNECTED;
    }
    return state;
  }

  /**
   * Registers OnConnectionStateChangeListener
   *
   * @param listener OnConnectionStateChangeListener to be set
   */
  @Override
  public void registerOnConnectionStateChangeListener
  (OnConnectionStateChangeListener listener) {
    mOnConnectionStateChangeListener.add(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnConnectionStateChangeListeners(
          mOnConnectionStateChangeListener);
    }
  }

  /**
   * Unregisters OnConnectionStateChangeListener
   *
   * @param listener OnConnectionStateChangeListener to unregister
   */
  @Override
  public void unregisterOnConnectionStateChangeListener
  (OnConnectionStateChangeListener listener) {
    mOnConnectionStateChangeListener.remove(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnConnectionStateChangeListeners(
          mOnConnectionStateChangeListener);
    }
  }

  /**
   * Gets all active errors generated by SDK. This method returns synchronously
   * with all errors that are active at the time of calling the method.
   *
   * @return List of currently active errors or empty list
   * @see CDErrorObject
   */
  @Override
  public List<CDErrorObject> getAllActiveErrors() {
    ArrayList<CDErrorObject> activeErrors =
        new ArrayList<CDErrorObject>();
    CDServicePreferences p = CDServicePreferences.getInstance(context);

    // Every CDError_v2 value is checked against its stored flag, so the list order follows the
    // enum order. Only OAD_REQUIRED_NO_NETWORK carries a peripheral, looked up from its stored
    // address. All other errors, and that one without a stored or known address, get a null
    // peripheral.
    for (CDEnums.CDError_v2 e : CDEnums.CDError_v2.values()) {
      if (p.getError(e)) {
        CDPeripheral peripheral = null;
        if (e == CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK) {
          String address = p.getString(CDServicePreferences.PrefKey.OAD_REQUIRED_NO_NETWORK_ADDRESS);
          if (address != null) {
            Peripheral p_instance = PeripheralAccess.getInstance(context)
                .getPeripheral(address);
            if (p_instance != null) {
              peripheral = new CDPeripheral(
                  p_instance.getName(), p_instance.getAddress(),
                  (p_instance.getBondState() == Peripheral.BondState.BONDED),
                  isConnected(p_instance),
                  (p_instance.getBondState() == Peripheral.BondState.ASSOCIATED));
            }
          }
        }
        activeErrors.add(new CDErrorObject(e, peripheral));
      }
    }
    return activeErrors;
  }

  /**
   * Registers a listener for an event each time when a new CDError_v2 is added to
   * the errors list for the CDService. The error is already defined within CDEnums
   *
   * @param listener OnErrorChangeListener to be set
   */
  @Override
  public void registerOnErrorChangeListener(
      OnErrorChangeListener listener) {
    mOnErrorChangeListener.add(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnErrorChangeListeners(mOnErrorChangeListener);
    }
  }

  /**
   * Unregisters listener for adding new event in the CDService error list
   *
   * @param listener OnErrorChangeListener to unregister
   */
  @Override
  public void unregisterOnErrorChangeListener(
      OnErrorChangeListener listener) {
    mOnErrorChangeListener.remove(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnErrorChangeListeners(mOnErrorChangeListener);
    }
  }

  @Override
  public CDSettings getSettings() {
    // This reads preferences only, so it does not require the service to have been started.
    CDServicePreferences p = CDServicePreferences.getInstance(context);
    return new CDSettings(p.getBoolean(
        CDServicePreferences.PrefKey.ENABLE_ACTIVITY));
  }

  @Override
  public CDEnums.CDOADState getOADState() {
    Log.d(TAG, "getOADState()");

    // Firmware-update calls are routed by the connected device type: Nordic devices go to
    // mDfuManager, all others to mOadManager. This decides which manager's state, percentage,
    // acknowledgement and failure count are used.
    return (mBluetoothLeService.isNordicDeviceConnected()) ?
        mDfuManager.getOADState() :
        mOadManager.getOADState();
  }

  @Override
  public int getOADPercentage() {
    return (mBluetoothLeService.isNordicDeviceConnected()) ?
        mDfuManager.getOADPercentage() :
        mOadManager.getOADPercentage();
  }

  @Override
  public void ackOADState() {
    Log.d(TAG, "ackOADState()");

    if (mBluetoothLeService.isNordicDeviceConnected())
      mDfuManager.ackOADState();
    else
      mOadManager.ackOADState();
  }

  @Override
  public void registerOADCallbacks(OADCallbacks cb) {
    mOADCallbacks.add(cb);
    if (mServiceModel != null) {
      mServiceModel.setOADCallbacks(mOADCallbacks);
    }
  }

  @Override
  public void unregisterOADCallbacks(OADCallbacks cb) {
    mOADCallbacks.remove(cb);
    if (mServiceModel != null) {
      mServiceModel.setOADCallbacks(mOADCallbacks);
    }
  }

  @Override
  public boolean isOORAlertActive() {
    return mGattUpdateReceiver.isOORAlertActive();
  }

  @Override
  public void cancelOORAlert() {
    mGattUpdateReceiver.cancelOORAlert();
  }

  @Override
  public void registerOnOORListener(OnOORAlertChangeListener listener) {
    mOnOORAlertChangeListener.add(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnOORAlertChangeListener(mOnOORAlertChangeListener);
    }
  }

  @Override
  public void unregisterOnOORListener(OnOORAlertChangeListener listener) {
    mOnOORAlertChangeListener.remove(listener);
    if (mServiceModel != null) {
      mServiceModel.setOnOORAlertChangeListener(mOnOORAlertChangeListener);
    }
  }

  @Override
  public boolean getActivityNoteDisplay() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return false;
    }
    return CDServicePreferences.getInstance(context)
        .getBoolean(CDServicePreferences.PrefKey.ACIVITY_NOTE_SHOWN);
  }

  @Override
  public void enableActivityNoteDisplay(boolean disp) {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    CDServicePreferences.getInstance(context)
        .putBoolean(CDServicePreferences.PrefKey.ACIVITY_NOTE_SHOWN, disp);
  }

  @Override
  public void reportAppStateChange(CDEnums.CDAppState appState) {
    Log.d(TAG,"Received app state: " + appState);
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return;
    }
    // App states other than backgrounded and foregrounded are only logged.
    switch (appState) {
      case APP_BACKGROUNDED:
        mBluetoothLeService.stopConnectionCheckTimer();
        break;
      case APP_FOREGROUNDED:
        // On foreground, checkActivePeripheral runs first. A reconnect is only attempted when not
        // connected and no connection is under way, so repeated foregrounding does not stack
        // connection attempts.
        mBluetoothLeService.checkActivePeripheral();
        if((!mBluetoothLeService.isConnected())
            &&(!mBluetoothLeService.mConnectionIsOnGo)) {
          Peripheral peripheral = PeripheralAccess
              .getInstance(context)
              .getActivePeripheral();
          if (peripheral != null) {
            Log.d(TAG,"app state, peripheral: " + peripheral.toString());
            // Nordic peripherals are reconnected through startSecondConnectionTimer instead of a
            // direct connect call.
            if (peripheral.isNordic()) {
              mBluetoothLeService.startSecondConnectionTimer();
            } else {
              //Connect to ensure the connection
              mBluetoothLeService.connect(peripheral.getAddress());
            }
          }
        }
    }
  }


  @Override
  public void ackErrorMode() {
    if (mBluetoothLeService.isNordicDeviceConnected()) {
      mDfuManager.ackErrorMode();
    } else {
      mOadManager.ackErrorMode();
    }
  }

  @Override
  public int getOadFailureCount() {
    return (mBluetoothLeService.isNordicDeviceConnected()) ?
        mDfuManager.getDeviceFailCount() :
        mOadManager.getDeviceFailCount();
  }

  @Override
  public void setIdleScanTimeout (int timeout) {
    if (timeout < 0 || timeout > 300) {
      Log.e(TAG, String.format("Invalid activity level sensitivity value: %d",
          timeout));
      return;
    }
    // The input is seconds in 0–300, stored and compared in milliseconds, for example 300 becomes
    // 300000. An unchanged value skips both the store and the device call.
    timeout *= 1000; //Converting to milliseconds
    CDServicePreferences preferences =
        CDServicePreferences.getInstance(context);
    if (preferences.getInt(
        CDServicePreferences.PrefKey.IDLE_SCAN_TIMEOUT) != timeout) {
      preferences.putInt(
          CDServicePreferences.PrefKey.IDLE_SCAN_TIMEOUT,
          timeout);
      if (mBluetoothLeService != null) {
        mBluetoothLeService.setIdleScanTimeout(timeout);
      }
    }
  }

  /**
   * Gets the peripheral which is currently active
   *
   * @return Active peripheral
   */
  @Override
  public CDPeripheral getActivePeripheral() {
    if (mBluetoothLeService == null) {
      Log.w(TAG, "service has not been started, ignore");
      return null;
    }
    PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
    Peripheral p = pAccess.getActivePeripheral();
    CDPeripheral cdPeripheral = null;
    if (p != null) {
      cdPeripheral = new CDPeripheral(
          p.getName(), p.getAddress(),
          (p.getBondState() == Peripheral.BondState.BONDED),
          (mBluetoothLeService.getConnectionState(p) ==
              BluetoothProfile.STATE_CONNECTED),
          (p.getBondState() == Peripheral.BondState.ASSOCIATED));
      // Only this conversion copies the Nordic flag onto the returned CDPeripheral.
      cdPeripheral.setIsNordic(p.isNordic());
    }
    return cdPeripheral;
  }

  @Override
  public void registerOnNotificationRingerStatusChangeListener(
      OnNotificationRingerStatusChanged listener) {
    mOnNotificationRingerStatusChangeListener.add(listener);
    if (mServiceModel != null) {
      mServiceModel.setmOnNotificationRingerStatusChangeListener(
          mOnNotificationRingerStatusChangeListener);
    }
  }

  @Override
  public void unregisterregisterOnNotificationRingerStatusChangeListener(
      OnNotificationRingerStatusChanged listener) {
    mOnNotificationRingerStatusChangeListener.remove(listener);
    if (mServiceModel != null) {
      mServiceModel.setmOnNotificationRingerStatusChangeListener(
          mOnNotificationRingerStatusChangeListener);
    }
  }

  /**
   * AsyncTask for get raw watch activity records from DB.
   */
  private class AsyncRawWatchActivityGet
      extends AsyncTask<String, String, String> {

    private OnActivityDataCallback mCallback;

    private ArrayList<CDUserActivityData> activityData;

    /*
     * This constructor passes the callback handler associated.
     */
    public AsyncRawWatchActivityGet(OnActivityDataCallback callback) {
      mCallback = callback;
    }

    @Override
    protected String doInBackground(String... value) {
      // pack activityData here.
      activityData = mUserActivityDBHelper.getAllEntriesSorted();
      return null;
    }

    @Override
    protected void onPostExecute(String param) {
     mCallback.onActivityData(activityData);
    }

  }

  /**
   * AsyncTask for clearing activty records from DB.
   */
  private class AsyncActivityClear
      extends AsyncTask<String, String, String> {


    public AsyncActivityClear() {
    }

    @Override
    protected String doInBackground(String... value) {
      mUserActivityDBHelper.clearAll();
      mUserActivityDBHelper.clearAll();
      return null;
    }

    @Override
    protected void onPostExecute(String param) {
      // Do nothing
    }

  }


  /**
   * AsyncTask for Read activity records from DB.
   */
  private class AsyncActivityGet
      extends AsyncTask<Integer, String, String> {

    private OnActivityDataCallback mCallback;
    private ArrayList<CDUserActivityData> activityData;

    /*
     * This constructor passes the callback handler associated.
     */
    public AsyncActivityGet(OnActivityDataCallback callback) {
      mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
      // onPreExecute and onPostExecute both run on the thread that owns the task, so the flag is
      // only written from that thread.
      mAsyncActivityGetActive = true;
    }

    @Override
    protected String doInBackground(Integer... val) {
      int startDate = val[0];
      int endDate = val[1];
      // pack activityData here.
      if(startDate == 0 && endDate == 0) { //All entries
        activityData = mUserActivityManager.getAllEntries();
      } else if(endDate == 0) { //From Start Date
        activityData = mUserActivityManager.getAllEntriesFromStartDate(startDate);
      } else if(startDate <= endDate) { //If end is after start, give data only from start to end
        activityData = mUserActivityManager.getAllEntriesForPeriod(startDate,endDate);
      } else {
        Log.e(TAG, String.format(
            "Invalid parameters: startDate: %d, endDate: %d",
            startDate, endDate));
      }
      return null;
    }

    @Override
    protected void onPostExecute(String param) {
      // The flag is cleared before the callback, so the callback itself may start a new
      // getActivityData request.
      mAsyncActivityGetActive = false;
     mCallback.onActivityData(activityData);
    }

  }

  /**
   * AsyncTask to add fake activity in DB. For Demo purposes only.
   */
  private class AsyncAddFakeActivity
      extends AsyncTask<Integer, String, Boolean> {

    private ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback mCallback;

    /*
     * This constructor passes the callback handler associated.
     */
    public AsyncAddFakeActivity(ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback
                                  callback) {
      mCallback = callback;
    }

   @Override
   protected Boolean doInBackground(Integer... val) {
     int startDate = val[0];
     int endDate = val[1];
     mUserActivityDBHelper.generateFakeActivity(mCallback, startDate, endDate);
     return true;
   }

    @Override
    protected void onPostExecute(Boolean param) {
      // Completion is reported as 100 once generateFakeActivity returns. The helper also receives
      // the callback itself.
      mCallback.onGenerateFakeActivityDataProgress(100);
    }

  }

}
