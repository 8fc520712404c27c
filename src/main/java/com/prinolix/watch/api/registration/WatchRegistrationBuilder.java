/*
 * Builds the JSON body that registers a watch for an owner. The constructor stores the device and
 * owner strings, and createJSON assembles the top-level object from them. That object holds a
 * hashed device id, fixed activation and model values, a timestamp, the current location, an
 * attribute array and a collection id chosen from the PnP ID. Each private helper builds one piece
 * and catches its own JSONException, so a failed put leaves that piece partly filled instead of
 * aborting the whole body. Two static readers pull deviceid and owner back out of any JSON object,
 * returning "" when the key is absent.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchRegistrationBuilder
{
    private static final String TAG = WatchRegistrationBuilder.class.getSimpleName();

    /**
     * getCollectionString returns exactly one of these three ids, and getCollection places it
     * under "id" in the "collection" object.
     */
    private static final String COLLECTION_ID_DEFAULT = "e0c4a8a0-fd25-4811-bae3-f702027835c3";
    private static final String COLLECTION_ID_COGITO = "d0c4a8a0-fd25-4811-bae3-f702027835c3";
    private static final String COLLECTION_ID_COOKOO = "f0c4a8a0-fd25-4811-bae3-f702027835c3";

    private Context mContext;
    /**
     * The empty defaults are always overwritten by the constructor, so a null argument ends up
     * here as null; Android's JSONObject.put with a null value drops that key instead of writing
     * it.
     */
    private String mDeviceAddress = "";
    private String mOwner = "";
    private String mCharacteristicName = "";
    private String mManufacturer = "";
    private String mModelNumber = "";
    private String mSerialNumber = "";
    private String mPNPId = "";
    private String mHWRevision = "";

    public WatchRegistrationBuilder(Context context, String deviceAddress, String registeringUsername, String deviceName, String manufacturerName, String modelNumber, String serialNumber, String pnpID, String hardwareRevision)
    {
        mContext = context;

        mDeviceAddress = deviceAddress;
        mOwner = registeringUsername;
        mCharacteristicName = deviceName;
        mManufacturer = manufacturerName;
        mModelNumber = modelNumber;
        mSerialNumber = serialNumber;
        mPNPId = pnpID;
        mHWRevision = hardwareRevision;
    }

    /**
     * Returns null only if a put inside the try throws; any keys after the failing put are
     * skipped, and nothing but a stack trace records the failure.
     */
    public String createJSON()
    {
        JSONObject json = new JSONObject();
        String jsonString = null;

        try
        {
            // The id is the MD5 of owner, a dash and address, so owner "ann" with address "AA:BB"
            // hashes "ann-AA:BB". The same pair always yields the same deviceid, which getDeviceId
            // can later read back from a reply or a stored body.
            json.put("deviceid", RegHelper.md5(mOwner + "-" + mDeviceAddress));
            json.put("activate", "yes");
            json.put("model_name", "watch_v1");
            json.put("owner", mOwner);
            json.put("registration_date", RegHelper.getTimestamp());
            // The three helpers run here in order and each returns a non-null object or array even
            // when some of its own puts failed.
            json.put("registration_location", getLocation());
            json.put("attributes", getAttributesArray());
            json.put("collection", getCollection());

            Log.d(TAG, json.toString());
            jsonString = json.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Reads the coordinates from the LocationService singleton at the moment createJSON runs, so
     * each registration carries the position at build time.
     */
    private JSONObject getLocation()
    {
        JSONObject locationJSON = new JSONObject();

        LocationService loc = LocationService.getInstance();

        try
        {
            // If one put throws, the coordinates after it are left out and the partial object is
            // still returned.
            locationJSON.put("latitude", loc.getLatitude());
            locationJSON.put("longitude", loc.getLongitude());
            locationJSON.put("elevation", loc.getElevation());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return locationJSON;
    }

    /**
     * Returns "" both when the key is missing and when getString throws. Android's getString
     * coerces a non-string value to its text form instead of failing.
     */
    public static String getDeviceId(JSONObject jsonObject)
    {
        String deviceId = "";

        // Checking has() first lets an absent key fall through to "" without raising an exception.
        if (jsonObject.has("deviceid"))
        {
            try
            {
                deviceId = jsonObject.getString("deviceid");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return deviceId;
    }

    /**
     * Works the same way as getDeviceId, but for the "owner" key.
     */
    public static String getOwner(JSONObject jsonObject)
    {
        String owner = "";

        if (jsonObject.has("owner"))
        {
            try
            {
                owner = jsonObject.getString("owner");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return owner;
    }

    /**
     * Builds nine attribute objects, each with the same category, type, name and value shape.
     * Every object gets its own try block, so one failing put affects only that attribute.
     */
    private JSONArray getAttributesArray()
    {
        JSONObject typeAttributeJSON = new JSONObject();

        try
        {
            typeAttributeJSON.put("category","object_type");
            typeAttributeJSON.put("type","string");
            typeAttributeJSON.put("name","type");
            typeAttributeJSON.put("value","watch");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject bdaddrAttributeJSON = new JSONObject();

        try
        {
            bdaddrAttributeJSON.put("category","identifier");
            bdaddrAttributeJSON.put("type","string");
            bdaddrAttributeJSON.put("name","bdaddr");
            // This is the same address that is hashed into deviceid, so the server receives both
            // the raw and the hashed form.
            bdaddrAttributeJSON.put("value", mDeviceAddress);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject phoneIDAttributeJSON = new JSONObject();

        try
        {
            phoneIDAttributeJSON.put("category","identifier");
            phoneIDAttributeJSON.put("type","string");
            phoneIDAttributeJSON.put("name","phone_id");
            // phone_id comes from the stored PHONE_DEVICE_ADDRESS preference, not from a
            // constructor argument, so it reflects the preference value when createJSON is called.
            phoneIDAttributeJSON.put("value", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject watchName = new JSONObject();

        try
        {
            watchName.put("category", "device_data");
            watchName.put("type", "string");
            watchName.put("name", "characteristic_name");
            watchName.put("value", mCharacteristicName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject manufacturer = new JSONObject();

        try
        {
            manufacturer.put("category", "device_data");
            manufacturer.put("type", "string");
            manufacturer.put("name", "manufacturer_name");
            manufacturer.put("value", mManufacturer);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject modelNumber = new JSONObject();

        try
        {
            modelNumber.put("category", "device_data");
            modelNumber.put("type", "string");
            modelNumber.put("name", "model_number");
            modelNumber.put("value", mModelNumber);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject serialNumber = new JSONObject();

        try
        {
            serialNumber.put("category", "device_data");
            serialNumber.put("type", "string");
            serialNumber.put("name", "serial_number");
            serialNumber.put("value", mSerialNumber);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject pnp = new JSONObject();

        try
        {
            pnp.put("category", "device_data");
            pnp.put("type", "string");
            pnp.put("name", "pnp_id");
            pnp.put("value", mPNPId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject hwVersion = new JSONObject();

        try
        {
            hwVersion.put("category", "device_data");
            hwVersion.put("type", "string");
            hwVersion.put("name", "hardware_revision");
            hwVersion.put("value", mHWRevision);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The order of these puts fixes the order of the attributes in the array: type first, then
        // the identifiers, then the device data.
        JSONArray attributesArray = new JSONArray();

        attributesArray.put(typeAttributeJSON);
        attributesArray.put(bdaddrAttributeJSON);
        attributesArray.put(phoneIDAttributeJSON);
        attributesArray.put(watchName);
        attributesArray.put(manufacturer);
        attributesArray.put(modelNumber);
        attributesArray.put(serialNumber);
        attributesArray.put(pnp);
        attributesArray.put(hwVersion);

        return attributesArray;
    }

    private JSONObject getCollection()
    {
        JSONObject collectionObject = new JSONObject();

        try
        {
            collectionObject.put("id", getCollectionString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return collectionObject;
    }

    /**
     * Matches mPNPId against exact, case-sensitive literals. Calling equals on the literal means a
     * null PnP ID matches nothing and gets the default. For example, "01970008000001" gives the
     * COGITO id, while the lowercase "0197000b000001" gives the default.
     */
    private String getCollectionString()
    {
        // Logs under a fixed tag rather than TAG, so these lines do not appear under this class's
        // own tag.
        Log.d("VIVONTOPTUS", "collection string : " + mPNPId);

        // Pick the collection from the device's PnP ID.

        if ("01970002000001".equals(mPNPId) || "01970002000002".equals(mPNPId) || "0197000B000001".equals(mPNPId))
        {
            // These three PnP IDs are the only ones that map to the COOKOO collection.
            return COLLECTION_ID_COOKOO;
        }
        else if ("01970007000001".equals(mPNPId))
        {
            // This branch and each of the five after it map one more PnP ID to the same COGITO
            // collection.
            return COLLECTION_ID_COGITO;
        } else if ("01970008000001".equals(mPNPId))
        {
            return COLLECTION_ID_COGITO;
        } else if ("01970009000001".equals(mPNPId))
        {
            return COLLECTION_ID_COGITO;
        } else if ("0197000C000001".equals(mPNPId)) {
            return COLLECTION_ID_COGITO;
        } else if ("0197000D000001".equals(mPNPId)) {
            return COLLECTION_ID_COGITO;
        } else if ("0197000E000001".equals(mPNPId)) {
            return COLLECTION_ID_COGITO;
        } else//Didn't find a match, so use the default collection
            {
            // Besides unknown IDs, this branch also catches a null ID and IDs written in a
            // different letter case.
            return COLLECTION_ID_DEFAULT;

        }
    }



}
