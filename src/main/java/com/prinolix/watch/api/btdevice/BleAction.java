package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * This class represents one action that can be executed on a Bluetooth GATT characteristic, e.g.
 * a read or a write.
 */
public class BleAction {
    private BluetoothGattCharacteristic characteristic;
    private GattActionCode gattActionCode;
    /**
     * Generated per instance, so two actions with the same code, characteristic and value still
     * have distinct ids.
     */
    private UUID uuid = UUID.randomUUID();  // unique id of this action
    private byte[] value;
    private String successBroadcast; // broadcast associated with a successful action


    /**
     * The value array is stored and later returned as given, without copying, so changes the
     * caller makes afterwards are seen by this action.
     */
    public BleAction(GattActionCode gattActionCode, BluetoothGattCharacteristic characteristic, byte[] value, String successBroadcast) {
        this.gattActionCode = gattActionCode;
        this.characteristic = characteristic;
        this.value = value;
        this.successBroadcast = successBroadcast;
    }


    public GattActionCode getGattActionCode() {
        return gattActionCode;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }

    public String getSuccessBroadcast() {
        return successBroadcast;
    }

    @Override
    public String toString() {
        // This requires a non-null characteristic, since its UUID is read directly.
        return "BleAction{" +
                "uuid=" + uuid +
                ", gattActionCode=" + gattActionCode +
                ", characteristic=" + characteristic +
                ", characteristic UUID=" + characteristic.getUuid() +
                ", value=" + Arrays.toString(value) +
                ", successBroadcast='" + successBroadcast + '\'' +
                '}';
    }


    // Supported GATT action types.
    public enum GattActionCode {
        WRITE_TYPE_NO_RESPONSE,
        WRITE_TYPE_DEFAULT,
        GATT_READ
    }

}
