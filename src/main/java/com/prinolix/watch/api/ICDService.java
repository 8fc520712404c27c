package com.prinolix.watch.api;

import android.content.Context;

import com.prinolix.watch.api.user.CDUser;

import java.util.List;

public interface ICDService {

    /**
     * Per ICDServiceCallbacks, the other methods are usable after onCDServiceConnected and not
     * after onCDServiceDisconnected.
     */
    void startCDService(Context context);

    void stopCDService();

    /**
     * Discovery, connection and error events arrive through the callbacks registered here.
     */
    void registerCallback(ICDServiceCallbacks cdServiceApiCallbacks);

    /**
     * Results are reported through ICDServiceCallbacks.onDiscoveredPeripheral.
     */
    void startScan(int scanTimeout);

    void stopScan();

    void connectPeripheral(CDPeripheral cdPeripheral);

    void disconnectPeripheral(CDPeripheral p);

    void forgetPeripheral(CDPeripheral cdPeripheral);

    CDPeripheral getActivePeripheral();

    CDPeripheral getConnectedPeripheral();

    CDEnums.CDConnectionState getConnectionState();

    void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);

    CDUser getLoggedInUser();

    /**
     * The overload below also reports the outcome through OnUserRegisteredCallback.
     * ICDServiceCallbacks.onUserRegistered carries the same boolean shape.
     */
    void registerUser(CDUser newUser);

    void registerUser(CDUser newUser, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);

    /**
     * Set the encryption level for communication with the peripheral.
     */
    void setEncryptionLevel(CDEnums.CDEncryptionLevel encryptionLevel);

    void writeNameOnPeripheral(String name);

    void sendBatteryPercentageToPeripheral(int batteryPercentage);

    void sendAlertToPeripheral(CDEnums.CDAlertType alertType, String uid, int date, String caller, String number, String text);

    void sendPowerCommandToPeripheral();

    /**
     * The parameter name gives the unit as minutes.
     */
    void setIdleScanTimeout(int timeoutMinutes);

    /**
     * @param enable boolean to enable or disable activity tracking.
     */
    boolean enableActivity(boolean enable);

    /**
     * Request stored activity data, delivered to the given callback.
     */
    boolean getActivityData(ICDServiceCallbacks_v2.OnActivityDataCallback onActivityDataCallback, int limit, int offset);

    void getRawWatchActivityData(ICDServiceCallbacks_v2.OnActivityDataCallback callback);

    /**
     * Enable or disable alerts of the given type.
     */
    void setAlertConfig(CDEnums.CDAlertType linkLoss, boolean result);

    /**
     * Returns true if Bluetooth is currently enabled, false otherwise.
     */
    boolean isBluetoothEnabled();

    void setTimeSource(CDEnums.CDTimeSource source, String URI);

    /**
     * Get the version of the CDPeripheral connected.
     */
    CDPeripheralVersion getVersionForConnectedPeripheral();

    void setTimeFormat(CDEnums.CDTimeFormat timeFormat);

    void clearAllActivityData();

    void reportAppStart();

    void reportAppStateChange(CDEnums.CDAppState state);

    boolean isOORAlertActive();

    void cancelOORAlert();

    /**
     * Register for callbacks from the OAD, when
     * state or percentage changes.
     *
     * @param cbs The callbacks to register
     */
    void registerOADCallbacks(final ICDServiceCallbacks_v2.OADCallbacks cbs);

    /**
     * Remove the callbacks from being called on OAD events.
     *
     * @param cbs The callbacks to remove
     */
    void unregisterOADCallbacks(final ICDServiceCallbacks_v2.OADCallbacks cbs);

    /**
     * Get the percentage of completion for an OAD.
     *
     * @return Percentage of completion for an OAD.
     */
    int getOADPercentage();

    /**
     * Get the number of OAD failures.
     *
     * @return Number of OAD failures.
     */
    int getOadFailureCount();

    /**
     * Get the current state of OAD for the device.
     *
     * @return The current state of OAD for the device.
     */
    CDEnums.CDOADState getOADState();

    /**
     * Pass the file as a FW update to the device.
     *
     * @param file_path The FW to send to the device.
     */
    void startOAD(String file_path);

    /**
     * Acknowledge the OAD state.
     */
    void ackOADState();

    void registerOnBleStateChangeListener(ICDServiceCallbacks_v2.OnBluetoothResponseListener listener);

    /**
     * The name differs from registerOnBleStateChangeListener by the doubled "On". Callers must use
     * this exact name to remove a listener.
     */
    void unregisterOnOnBleStateChangeListener(ICDServiceCallbacks_v2.OnBluetoothResponseListener listener);

    /**
     * Each register method below pairs with an unregister method that takes the same listener
     * type.
     */
    void registerOnOORListener(ICDServiceCallbacks_v2.OnOORAlertChangeListener listener);

    void unregisterOnOORListener(ICDServiceCallbacks_v2.OnOORAlertChangeListener listener);

    void registerOnActivityDataChangeListener(ICDServiceCallbacks_v2.OnActivityDataChangedListener listener);

    void unregisterOnActivityDataChangeListener(ICDServiceCallbacks_v2.OnActivityDataChangedListener listener);

    void setLinkLossTimeoutForPeripheral(final int value);

    void setActivityLevelSensitivity(final int sensitivity);

    void ackErrorMode();

    void registerOnErrorChangeListener(ICDServiceCallbacks_v2.OnErrorChangeListener listener);

    void unregisterOnErrorChangeListener(ICDServiceCallbacks_v2.OnErrorChangeListener listener);

    void registerOnAcknowledgeListener(ICDServiceCallbacks_v2.OnAcknowledgeListener listener);

    void unregisterOnAcknowledgeListener(ICDServiceCallbacks_v2.OnAcknowledgeListener listener);

    void sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel level);

    CDEnums.CDImmediateAlertLevel getImmediateAlertLevel();

    /**
     * The public modifier is implicit for interface methods.
     */
    public List<CDPeripheral> getBondedPeripherals();

    List<CDErrorObject> getAllActiveErrors();

    void registerOnConnectionStateChangeListener(ICDServiceCallbacks_v2.OnConnectionStateChangeListener listener);

    void unregisterOnConnectionStateChangeListener(ICDServiceCallbacks_v2.OnConnectionStateChangeListener listener);

    /**
     * Progress is reported through
     * OnGenerateFakeActivityDataResultCallback.onGenerateFakeActivityDataProgress.
     */
    void generateFakeActivityData(ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback onGenerateFakeActivityDataResultCallback, int numSteps, int stepTime);

    void enableActivityNoteDisplay(boolean enable);

    boolean getActivityNoteDisplay();

    CDPeripheralSettings getSettingsForConnectedPeripheral();

    CDSettings getSettings();

    public void registerOnNotificationRingerStatusChangeListener(ICDServiceCallbacks_v4.OnNotificationRingerStatusChanged callback);

    /**
     * This removes a listener added by registerOnNotificationRingerStatusChangeListener despite
     * the doubled "register" in its name.
     */
    public void unregisterregisterOnNotificationRingerStatusChangeListener(ICDServiceCallbacks_v4.OnNotificationRingerStatusChanged callback);
}
