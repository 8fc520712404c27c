/*
 * Builds the JSON body for watch samples in one of two modes. Built from a JSONObject, createJSON
 * returns that object's text unchanged and the setters have no effect. Built from a context and an
 * address, the setters choose which samples to include, and createJSON produces {"common": …,
 * "samples": […]} with only the non-null samples, in the order firmware, software, pairing and
 * command. Each sample value carries the watch address and the phone_id preference. The setters
 * must be called before createJSON, and nothing clears them afterwards.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchSamplesBuilder
{
    private static final String TAG = WatchSamplesBuilder.class.getSimpleName();

    private Context mContext;
    private String mDeviceAddress;
    private String mFWRevision;
    private String mSWRevision;
    private String mPhonePairing;
    private String mCommand;
    /**
     * Non-null only when the JSONObject constructor was used, and it then takes precedence over
     * every setter.
     */
    private String mJson;

    public WatchSamplesBuilder(Context context, String deviceAddress)
    {
        mContext = context;
        mDeviceAddress = deviceAddress;

        mFWRevision = null;
        mSWRevision = null;
        mPhonePairing = null;
        mCommand = null;
        mJson = null;
    }

    /**
     * Context and address stay null in this mode, which works only because createJSON returns
     * mJson before any helper reads them.
     */
    public WatchSamplesBuilder(JSONObject jsonObject)
    {
        mJson = jsonObject.toString();
    }

    public void setFWRevision(String fwRevision)
    {
        mFWRevision = fwRevision;
    }

    public void setSWRevision(String swRevision)
    {
        mSWRevision = swRevision;
    }

    /**
     * Acts only as an on switch: any non-null value enables the pairing sample, and the stored
     * text itself is never written out.
     */
    public void setPhonePairing()
    {

        mPhonePairing = "pairing";

    }

    /**
     * The command string becomes the sample's "name"; its value is always built by getWatchValue.
     */
    public void setCommand(String command)
    {
        mCommand = command;
    }

    /**
     * With no setter called, the result still has "common" plus an empty "samples" array, for
     * example {"common":{…},"samples":[]}.
     */
    public String createJSON()
    {
        String jsonString;

        if (mJson != null)
        {
            jsonString = mJson;
        }
        else
        {
            JSONObject json = new JSONObject();

            try
            {
                json.put("common", getCommon());
                json.put("samples", getSamples());

                Log.d(TAG, json.toString());
                jsonString = json.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A failure while adding common or samples makes the whole result null rather than
                // a partial body.
                jsonString = null;
            }
        }



        return jsonString;
    }

    /**
     * The timestamp and all three coordinates are read at build time, with the LocationService
     * singleton fetched once per coordinate.
     */
    private JSONObject getCommon()
    {
        JSONObject common = new JSONObject();

        try
        {
            common.put("timestamp", RegHelper.getTimestamp());
            common.put("latitude", LocationService.getInstance().getLatitude());
            common.put("longitude", LocationService.getInstance().getLongitude());
            common.put("elevation", LocationService.getInstance().getElevation());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return common;
    }

    private JSONArray getSamples()
    {
        JSONArray samplesArray = new JSONArray();

        if (mFWRevision != null)
        {
            JSONObject fwJSON = new JSONObject();

            try
            {
                fwJSON.put("name", "firmware_revision");
                // The revision is wrapped with address details. setFWRevision("1.2") yields
                // {"name":"firmware_revision","value":{"value":"1.2","bdaddr":…,"phone_id":…}}.
                fwJSON.put("value", getRevision(mFWRevision));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            samplesArray.put(fwJSON);
        }

        if (mSWRevision != null)
        {
            JSONObject swJSON = new JSONObject();

            try
            {
                swJSON.put("name", "software_revision");
                swJSON.put("value", getRevision(mSWRevision));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            samplesArray.put(swJSON);
        }

        if (mPhonePairing != null)
        {
            JSONObject phonePairingJSON = new JSONObject();

            try
            {
                phonePairingJSON.put("name", "phone_pairing");
                phonePairingJSON.put("value", getPhonePairing());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            samplesArray.put(phonePairingJSON);
        }

        if (mCommand != null)
        {
            JSONObject commandJSON = new JSONObject();

            try
            {
                // For example, setCommand("button") adds
                // {"name":"button","value":{"phone_id":…,"bdaddr":…,"status":"pressed"}}.
                commandJSON.put("name", mCommand);
                commandJSON.put("value", getWatchValue());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            samplesArray.put(commandJSON);
        }

        return samplesArray;
    }

    private JSONObject getRevision(String revision)
    {
        JSONObject revisionValue = new JSONObject();

        try
        {
            revisionValue.put("value", revision);
            revisionValue.put("bdaddr", mDeviceAddress);
            revisionValue.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return revisionValue;
    }

    /**
     * Collects the phone and app details for the pairing event from RegHelper, alongside the
     * stored phone_id and the watch address.
     */
    private JSONObject getPhonePairing()
    {
        JSONObject phonePairing = new JSONObject();

        try
        {
            phonePairing.put("event", "pairing");
            phonePairing.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
            phonePairing.put("bdaddr", mDeviceAddress);
            phonePairing.put("model", RegHelper.getPhoneModel());
            phonePairing.put("app_name", RegHelper.getAppName(mContext));
            phonePairing.put("bundle_id", RegHelper.getBundleId(mContext));
            phonePairing.put("app_version", RegHelper.getAppVersion(mContext));
            phonePairing.put("capacity", RegHelper.getPhoneCapacity());
            phonePairing.put("software_version", RegHelper.getAndroidVersion());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return phonePairing;
    }

    private JSONObject getWatchValue()
    {
        JSONObject watchValue = new JSONObject();

        try
        {
            watchValue.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
            watchValue.put("bdaddr", mDeviceAddress);
            // The status is always "pressed", whatever command name the sample carries.
            watchValue.put("status", "pressed");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return watchValue;
    }
}
