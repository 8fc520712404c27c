package com.prinolix.watch.api;

import com.prinolix.watch.api.user_activity.CDUserActivityData;

import java.util.List;

/**
 * Every nested interface here with one method can be implemented as a lambda.
 * OnOORAlertChangeListener, OnErrorChangeListener and OADCallbacks need full implementations.
 */
public interface ICDServiceCallbacks_v2 {

    interface OnBluetoothResponseListener {
        void onBluetoothUnresponsive(CDEnums.CDConnectionTrouble connectionTrouble);
    }

    interface OnOORAlertChangeListener {
        void onOORAlert(CDPeripheral peripheral);

        void onOORAlertCancel(CDPeripheral peripheral);
    }

    interface OnActivityDataChangedListener {
        void onActivityDataChanged(CDUserActivityData data);
    }

    interface OnErrorChangeListener {
        void onErrorTriggered(CDErrorObject error);

        void onErrorCanceled(CDErrorObject error);
    }

    /**
     * Passed to ICDService.registerUser and updateUser.
     */
    interface OnUserRegisteredCallback {
        void onUserRegistered(boolean registered);
    }

    interface OnAcknowledgeListener {
        void onAcknowledge();
    }

    /**
     * Passed to ICDService.getActivityData and getRawWatchActivityData, and receives the whole
     * result as one list.
     */
    interface OnActivityDataCallback {
        void onActivityData(List<CDUserActivityData> data);
    }

    interface OnConnectionStateChangeListener {
        /**
         * For handling the change of state in connection with a known CDPeripheral.
         *
         * @param peripheralWithStateChange the peripheral whose connection state changed
         * @param newConnectionState the new connection state
         */
        void onConnectionStateChanged(CDPeripheral peripheralWithStateChange,
                                      CDEnums.CDConnectionState newConnectionState);
    }

    /**
     * Progress is an int whose range is not fixed by this interface.
     */
    interface OnGenerateFakeActivityDataResultCallback {

        /**
         * Progress made when generating fake activity data.
         *
         * @param progress the progress value
         */
        void onGenerateFakeActivityDataProgress(int progress);

    }

    /**
     * Registered through ICDService.registerOADCallbacks. The _v2 method suffix keeps these names
     * apart from similar methods elsewhere.
     */
    interface OADCallbacks {
        /**
         * Called when a percentage change for an OAD comes
         *
         * @param progress Percentage of completion for an OAD.
         */
        void onOADPercentageUpdate_v2(int progress);

        /**
         * Called when a state change for an OAD comes
         *
         * @param state The new state of the OAD process.
         */
        void onOADStateUpdate_v2(CDEnums.CDOADState state);
    }
}
