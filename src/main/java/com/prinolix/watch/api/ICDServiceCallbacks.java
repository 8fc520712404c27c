package com.prinolix.watch.api;

/**
 * Callbacks from the service.
 */
public interface ICDServiceCallbacks {

    /**
     * The service is ready with {@link ICDService} usable. Register
     * {@link ICDService#registerCallback(ICDServiceCallbacks)} to start listening on callbacks from
     * the service, and {@link ICDService#startScan(int)} to detect nearby
     * peripherals. Peripherals can then be connected with
     * {@link ICDService#connectPeripheral(CDPeripheral)} or
     * unbonded with {@link ICDService#forgetPeripheral(CDPeripheral)}
     */
    void onCDServiceConnected();

    /**
     * The service has been disconnected with ICDService NOT usable.
     */
    void onCDServiceDisconnected();

    /**
     * Called when an acknowledge is received.
     */
    void onAcknowledge();

    /**
     * Called when a command is received.
     *
     * @param cdCommand the received command
     */
    void onCommand(CDEnums.CDCommand cdCommand);

    /**
     * Indicates if the phone's Bluetooth has been turned on or off.
     */
    void onBluetoothStateChanged(CDEnums.CDBluetoothState bluetoothState);

    /**
     * Indicates that bluetooth communication is not responding.
     */
    void onBluetoothUnresponsive(CDEnums.CDConnectionTrouble connectionTrouble);

    /**
     * Provides information about a CDPeripheral discovered as the result of a call to
     * {@link ICDService#startScan(int)}.
     *
     * @param discoveredPeripheral the discovered peripheral
     */
    void onDiscoveredPeripheral(CDPeripheral discoveredPeripheral);

    /**
     * Carries the same boolean as ICDServiceCallbacks_v2.OnUserRegisteredCallback, for
     * registerUser calls made without a callback.
     */
    void onUserRegistered(boolean registered);

    /**
     * For handling the change of state in connection with a known CDPeripheral.
     *
     * @param peripheralWithStateChange the peripheral whose connection state changed
     * @param newConnectionState the new connection state
     */
    void onConnectionStateChange(CDPeripheral peripheralWithStateChange,
                                 CDEnums.CDConnectionState newConnectionState);

    /**
     * For handling a CDPeripheral that has been forgotten.
     *
     * @param forgottenPeripheral the forgotten peripheral
     */
    void onForgetPeripheral(CDPeripheral forgottenPeripheral);

    /**
     * Each alert event names the peripheral it concerns, so several peripherals can be told apart.
     */
    void onOutOfRangeAlert(CDPeripheral peripheral);

    void onOutOfRangeAlertCancel(CDPeripheral peripheral);

    /**
     * Reports the level in effect, which may follow a call to ICDService.setEncryptionLevel.
     */
    void onEncryptionLevelChanged(final CDEnums.CDEncryptionLevel encryptionLevel);

    /**
     * Carries the same CDConnectionTrouble type as onBluetoothUnresponsive.
     */
    void onOverConnectionAttempts(CDEnums.CDConnectionTrouble connectionTrouble);

    /**
     * ICDServiceCallbacks_v2.OnErrorChangeListener delivers errors as CDErrorObject instead of
     * this enum.
     */
    void onHandleError(CDEnums.CDError error);

}
