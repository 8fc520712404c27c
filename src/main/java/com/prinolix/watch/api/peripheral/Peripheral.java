package com.prinolix.watch.api.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Peripheral class for demarking and storing necessary information from device
 * searches. Also used to store connected, associated, and bonded state.
 *
 */
public class Peripheral {
    private String mAddress;
    private String mName;
    private BondState mBondState;
    private BluetoothDevice mBluetoothDevice;
    private boolean isNordic;
    private Context mContext;

    /**
     * Looks up the BluetoothDevice at once; it stays null when the Bluetooth service or adapter is
     * unavailable.
     */
    public Peripheral(Context context, String address, String name,
                      BondState bondState) {
        super();
        mContext = context;
        mAddress = address;
        mName = name;
        mBondState = bondState;
        mBluetoothDevice = getNewBluetoothDevice(address);
    }

    public Peripheral(Context context, String address, String name, int bondState) {
        super();
        mContext = context;
        mAddress = address;
        mName = name;

        // Maps a stored dbId back to its enum constant; an id matching no constant leaves
        // mBondState null.
        for (BondState state : BondState.values()) {
            if (state.getDbId() == bondState) {
                mBondState = state;
                break;
            }
        }

        mBluetoothDevice = getNewBluetoothDevice(address);
    }

    /**
     * Returns null when there is no Bluetooth service or adapter; getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    private BluetoothDevice getNewBluetoothDevice(String address) {
        BluetoothDevice device = null;
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            BluetoothAdapter adapter = mBluetoothManager.getAdapter();
            if (adapter != null) {
                device = adapter.getRemoteDevice(address);
            }
        }
        return device;
    }

    /**
     * Setter for entire object
     *
     * @param entry the object to take properties from
     */
    public void setAll(Peripheral entry) {

    }

    /**
     * Retrieves the address of the device
     *
     * @return the address of the Peripheral
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Setter for the address
     *
     * @param address the String to set the mAddress variable to
     */

    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * Retrieves the name of the device
     *
     * @return the String representing the mName property
     */

    public String getName() {
        return mName;
    }

    /**
     * Setter for the name field
     *
     * @param name the string to set the mName variable to
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Getter for the peripheral's bonding state
     *
     * @return the value from the BondState enum
     */

    public BondState getBondState() {
        return mBondState;
    }

    /**
     * Setter for the bonding state, used in PeripheralAccess
     *
     * @param bondState the bonding state from the BondState enum
     */
    public void setBondState(BondState bondState) {
        this.mBondState = bondState;
    }

    public BluetoothDevice getBluetoothDevice() {
        // Retried lazily because construction may have left it null while the adapter was
        // unavailable.
        if (mBluetoothDevice == null) {
            mBluetoothDevice = getNewBluetoothDevice(mAddress);
        }
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
    }

    public boolean isNordic() {
        return isNordic;
    }

    public void setIsNordic(boolean isNordic) {
        this.isNordic = isNordic;
    }

    // Peripherals are equal when their addresses match
    @Override
    public boolean equals(Object t) {
        // Only addresses are compared, so name and bond state changes keep an entry equal. A null
        // address is never equal to anything, not even itself.
        Peripheral p = (Peripheral) t;
        return p != null && mAddress != null && p.mAddress != null
                && mAddress.equals(p.mAddress);
    }

    @Override
    public String toString() {
        return "Peripheral{" +
                "mAddress='" + mAddress + '\'' +
                ", mName='" + mName + '\'' +
                ", mBondState=" + mBondState +
                ", mBluetoothDevice=" + mBluetoothDevice +
                ", isNordic=" + isNordic +
                ", mContext=" + mContext +
                '}';
    }

    /**
     * The dbId values are what the key_bond_state column stores; changing them remaps rows already
     * saved.
     */
    public enum BondState {

        NOT_BONDED(1),
        BONDED(2),
        ASSOCIATED(3);

        private final int dbId;

        BondState(int dbId) {
            this.dbId = dbId;
        }

        public int getDbId() {
            return dbId;
        }
    }
}
