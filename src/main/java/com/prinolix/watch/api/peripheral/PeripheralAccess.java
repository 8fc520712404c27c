/*
 * Keeps an in-memory list of known peripherals and copies each add or remove to the database
 * through background AsyncTasks, so the calling thread does not wait on SQLite. The list is loaded
 * once from PeripheralDBHelper when the singleton is built. After that, callers read the list, and
 * the database supplies it again only at the next start. It also tracks one active peripheral,
 * restored from the LAST_CONNECTED_DEVICE preference at construction and written back whenever
 * setActivePeripheral runs. Peripherals match by address, so update and remove find entries
 * through Peripheral.equals.
 */
package com.prinolix.watch.api.peripheral;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Singleton accessor that tracks/manages found peripheral devices between application
 * restarts. The accessor relies on the PeripheralDBHelper singleton to efficiently
 * store persistent data.
 */
public class PeripheralAccess {

    private static final String TAG = PeripheralAccess.class.getSimpleName();

    private static PeripheralAccess mInstance;
    private Context mContext;

    private ArrayList<Peripheral> mPeripherals;

    private Peripheral mActivePeripheral;

    private PeripheralAccess(Context context) {
        mContext = context;
        mPeripherals = new ArrayList<Peripheral>();
        PeripheralDBHelper dbaccess = PeripheralDBHelper.getInstance(mContext);
        // The empty list from the line above is replaced by the database result, which is empty
        // rather than null when the table has no rows or the query fails.
        mPeripherals = dbaccess.getAllEntries();
        for (Peripheral p : mPeripherals) {
            Log.d(TAG, p.toString());
        }
        String lastConnectedDevice = CDServicePreferences.getInstance(context).getString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE);
        // getPeripheral returns null when the stored address is null or matches no loaded entry,
        // so a first start has no active peripheral.
        mActivePeripheral = getPeripheral(lastConnectedDevice);
    }

    /**
     * Obtain the Singleton instance
     *
     * @param context callee context
     * @return handle to the Singleton
     */
    public static PeripheralAccess getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed once the instance exists are
        // ignored.
        if (mInstance == null) {
            synchronized (PeripheralAccess.class) {
                if (mInstance == null) {
                    mInstance = new PeripheralAccess(context);
                }
            }
        }
        return mInstance;
    }

    public void setActivePeripheral(Peripheral activePeripheral) {
        mActivePeripheral = activePeripheral;
        String address = null;
        if (activePeripheral != null) {
            address = activePeripheral.getAddress();
        }
        // Clearing the active peripheral stores a null address, so the next start restores none.
        CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE, address);
    }

    public Peripheral getActivePeripheral() {
        return mActivePeripheral;
    }

    public boolean isActivePeripheral(Peripheral device) {
        // Compares by address; returns false when there is no active peripheral, because
        // Peripheral.equals rejects null.
        return device.equals(mActivePeripheral);
    }

    public void createPeripheral(Peripheral peripheral) {
        // The entry is visible in memory at once, but the database insert runs later on a
        // background thread.
        mPeripherals.add(peripheral);
        AsyncDBCreate asyncDBPut = new AsyncDBCreate();
        asyncDBPut.execute(peripheral);
    }

    public void updatePeripheral(Peripheral peripheral) {

        boolean active = false;
        // Records whether the old entry was active, so the new object can take its place in
        // mActivePeripheral.
        if (mActivePeripheral != null && mActivePeripheral.equals(peripheral)) {
            active = true;
        }

        Iterator<Peripheral> iter = mPeripherals.iterator();
        while (iter.hasNext()) {
            Peripheral value = iter.next();

            if (value.equals(peripheral)) {
                // The old row is deleted before the new one is inserted: the address is the
                // table's primary key, and SQLiteDatabase.insert does not replace an existing row.
                AsyncDBRemove asyncDBRemove = new AsyncDBRemove();
                asyncDBRemove.execute(peripheral);
                iter.remove();
                break;
            }

        }
        // Added whether or not a match was found, so updating an unknown peripheral acts like
        // createPeripheral; the entry moves to the end of the list.
        mPeripherals.add(peripheral);
        if (active) {
            mActivePeripheral = peripheral;
        }

        AsyncDBCreate asyncDBPut = new AsyncDBCreate();
        asyncDBPut.execute(peripheral);
    }

    public void removePeripheral(Peripheral peripheral) {
        // Unlike updatePeripheral, an active match is cleared, together with its saved preference.
        if (isActivePeripheral(peripheral)) {
            setActivePeripheral(null);
        }
        Iterator<Peripheral> iter = mPeripherals.iterator();
        while (iter.hasNext()) {
            Peripheral value = iter.next();
            if (value.equals(peripheral)) {
                AsyncDBRemove asyncDBRemove = new AsyncDBRemove();
                asyncDBRemove.execute(peripheral);
                iter.remove();
                break;
            }
        }
    }

    public void removeAllAssociatedPeripherals() {
        // iterate over a copy, removePeripheral modifies mPeripherals
        for (Peripheral peripheral : new ArrayList<Peripheral>(mPeripherals)) {
            if (peripheral.getBondState() == Peripheral.BondState.ASSOCIATED){
                removePeripheral(peripheral);
            }
        }
    }

    /**
     * Returns the first entry whose address equals the argument, or null; a null argument matches
     * nothing.
     */
    public Peripheral getPeripheral(String address) {
        for (Peripheral peripheral : mPeripherals) {
            if (peripheral.getAddress().equals(address)) {
                return peripheral;
            }
        }
        return null;
    }

    //returns the stored peripheral if address and name match; drops a stored entry whose name differs
    public Peripheral checkPeripheral(BluetoothDevice device) {
        Peripheral toRemove = null;
        for (Peripheral peripheral : mPeripherals) {
            // On an address match with a different name, the entry is taken only out of
            // mPeripherals and no database delete is scheduled; the caller gets null, as for an
            // unknown device.
            if (peripheral.getAddress().equals(device.getAddress())) {
                if (peripheral.getName().equals(device.getName())) {
                    return peripheral;
                } else {
                    toRemove = peripheral;
                    break;
                }
            }
        }
        if (toRemove != null) {
            mPeripherals.remove(toRemove);
        }
        return null;
    }

    public ArrayList<Peripheral> getAllPeripherals() {
        // Returns the live list, not a copy; changes made through it alter this accessor's state
        // without touching the database.
        return mPeripherals;
    }

    public ArrayList<Peripheral> getAllBondedAndAssociatedPeripherals() {
        ArrayList<Peripheral> peripherals = new ArrayList<Peripheral>();

        for (Peripheral peripheral : mPeripherals) {
            // Keeps BONDED and ASSOCIATED entries, and also any entry whose bond state is null
            // because its stored id matched no BondState.
            if (peripheral.getBondState() != Peripheral.BondState.NOT_BONDED) {
                peripherals.add(peripheral);
            }
        }

        return peripherals;
    }


    private boolean isConnecteDevice(String name) {
        return name != null && (name.toLowerCase().contains("cookoo") || name.toLowerCase().contains("cogito") || name.toLowerCase().contains("cog\u0131to") || name.toLowerCase().contains("vivont") || name.toLowerCase().contains("optus"));
    }

    private class AsyncDBCreate extends AsyncTask<Peripheral, String, String> {

        public AsyncDBCreate() {

        }

        @Override
        protected String doInBackground(Peripheral... peripherals) {

            // Runs off the main thread; only the first argument is written.
            PeripheralDBHelper dbPut = PeripheralDBHelper.getInstance(mContext);
            dbPut.createEntry(peripherals[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String header) {

        }
    }

    private class AsyncDBRemove extends AsyncTask<Peripheral, String, String> {

        public AsyncDBRemove() {

        }

        @Override
        protected String doInBackground(Peripheral... peripherals) {

            // Runs off the main thread and deletes by the first argument's address only.
            PeripheralDBHelper dbRemove = PeripheralDBHelper.getInstance(mContext);
            dbRemove.deleteEntry(peripherals[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String header) {

        }
    }
}
