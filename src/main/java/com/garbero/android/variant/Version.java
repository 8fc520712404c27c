/*
 * Pairs an application version number with an optional name and converts it between forms: a
 * Parcel for Android IPC, a Tree keyed by Protocol.CC names, and a JSONObject read by
 * fromJSONObject. The Parcel constructor and CREATOR rebuild an instance by reading fields in the
 * order writeToParcel wrote them.
 */
package com.garbero.android.variant;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application version: a number and a name
 */

public class Version implements Parcelable {

    private static final String TAG = Version.class.getSimpleName();

    public static final Creator<Version> CREATOR = new Creator<Version>() {

        public Version createFromParcel(Parcel source) {
            return new Version(source);
        }

        public Version[] newArray(int size) {
            return new Version[size];
        }

    };

    /**
     * Each constructor overwrites both fields; name may stay null, which toString handles.
     */
    private int number = 0;
    private String name = null;

    /**
     * Creates Version object with given number and name
     */
    public Version(int number, String name) {
        this.number = number;
        this.name = name;
    }

    public Version(Parcel src) {
        readFromParcel(src);
    }

    /**
     * @return application version as number
     */
    public int getNumber() {
        return number;
    }

    /**
     * @return application version name
     */
    public String getName() {
        return name;
    }

    /**
     * @return fields as a Tree object
     */
    public Tree toTree() {
        final Tree tree = new Tree();
        tree.setValue(Protocol.CC.NUMBER, number);
        tree.setValue(Protocol.CC.NAME, name);
        Log.e(TAG, number + ", " + name);
        return tree;

    }

    /**
     * @return version name with number, or just the number if there is no name
     */
    @Override
    public String toString() {
        // For example number 12 with name "1.2" gives "1.2 (12)", and with a null name just "12".
        return name == null ? ("" + number) : (name + " (" + number + ")");
    }

    /**
     * Returns null for null input or when "number" or "name" is absent, or "number" is not
     * convertible to int, so callers must check the result.
     */
    public static Version fromJSONObject(JSONObject json) {
        Version v = null;
        if (json != null) {
            try {
                int num = json.getInt("number");
                String nam = json.getString("name");
                v = new Version(num, nam);
            } catch (JSONException e) {
                v = null;
            }
        }
        return v;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here, int then string, must match readFromParcel or values shift.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeString(name);
    }

    public final void readFromParcel(Parcel src) {
        this.number = src.readInt();
        this.name = src.readString();
    }

}
