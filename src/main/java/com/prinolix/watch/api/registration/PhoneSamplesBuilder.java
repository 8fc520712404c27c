/*
 * Collects an optional app version and a list of app event names, then renders them as one JSON
 * document for the phone samples upload. createJSON produces {"common": {...}, "samples": [...]}.
 * The common block holds a timestamp and the LocationService position. The samples array holds an
 * app_version sample first when a version was set, then one app_event per added event in insertion
 * order. The static containsDownload inspects such a document, and PhoneSamples uses it to decide
 * whether a successful post clears APP_VERSION_UPDATED.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSamplesBuilder {
    private static final String TAG = PhoneSamplesBuilder.class.getSimpleName();

    private String mAppVersion;
    private List<String> mAppEvents;

    private Context mContext;

    public PhoneSamplesBuilder(Context context){
        super();

        mContext = context;

        // Null means no app_version sample is emitted; only setAppVersion changes it.
        mAppVersion = null;
        // Events are kept in insertion order and duplicates are kept, so adding "download" twice
        // yields two app_event samples.
        mAppEvents = new ArrayList<String>();
    }

    public void setAppVersion(String appVersion){
        mAppVersion = appVersion;
    }

    public void addAppEvent(String appEvent){
        mAppEvents.add(appEvent);
    }

    public String createJSON(){
        String resultJSON = null;
        JSONObject json = new JSONObject();
        try {
            json.put("common", getCommon());
            json.put("samples", getSamples());
            Log.d(TAG, json.toString());
            resultJSON = json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Null when building the top-level object throws JSONException; nested builders catch
        // their own exceptions and may return partly filled objects.
        return resultJSON;
    }

    // check if the JSON contains an event of type <download>
    public static boolean containsDownload(JSONObject json) {
        // True only for a sample with name "app_event" whose value object has event "download";
        // the loop stops at the first match. Example: [{name:"app_version"}, {name:"app_event",
        // value:{event:"download"}}] returns true at i = 1.
        boolean contains = false;
        try {
            if (json.has("samples")) {
                JSONArray samples = json.getJSONArray("samples");
                for (int i = 0; i < samples.length(); i++) {
                    JSONObject sample = samples.getJSONObject(i);
                    if (sample.has("name") && sample.getString("name").equals("app_event")) {
                        if (sample.has("value")) {
                            JSONObject value = sample.getJSONObject("value");
                            if (value.has("event") && value.getString("event").equals("download")) {
                                contains = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            // A malformed sample before any match, such as an element that is not an object, ends
            // the scan here and yields false.
            e.printStackTrace();
        }
        return contains;
    }

    private JSONObject getCommon(){
        JSONObject common = new JSONObject();
        try {
            // Timestamp and location are read when createJSON runs, not when events were added.
            common.put("timestamp", RegHelper.getTimestamp());
            common.put("latitude", LocationService.getInstance().getLatitude());
            common.put("longitude", LocationService.getInstance().getLongitude());
            common.put("elevation", LocationService.getInstance().getElevation());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return common;
    }

    private JSONArray getSamples(){
        JSONArray samples = new JSONArray();

        if (mAppVersion != null){
            JSONObject appVersion = new JSONObject();

            try {
                appVersion.put("name", "app_version");
                // The version sample has no timestamp of its own; only event samples carry one.
                appVersion.put("value", getAppVersion());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            samples.put(appVersion);
        }

        for (String event : mAppEvents) {
            JSONObject appEvent = new JSONObject();

            try {
                appEvent.put("name", "app_event");
                // Each event gets a fresh RegHelper timestamp while the array is built, so events
                // added at different times share nearly the same time.
                appEvent.put("timestamp", RegHelper.getTimestamp());
                appEvent.put("value", getAppEvent(event));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            samples.put(appEvent);
        }

        return samples;
    }

    private JSONObject getAppVersion(){
        JSONObject appVersion = new JSONObject();

        try {
            appVersion.put("app", RegHelper.getAppName(mContext));
            appVersion.put("version", mAppVersion);
            // With org.json, putting a null value removes the key, so "bdaddr" does not appear in
            // the output.
            appVersion.put("bdaddr", null);
            appVersion.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return appVersion;
    }

    private JSONObject getAppEvent(String event){
        JSONObject appEvent = new JSONObject();

        try {
            // The event's version comes from RegHelper.getAppVersion, independent of any value
            // passed to setAppVersion.
            appEvent.put("version", RegHelper.getAppVersion(mContext));
            appEvent.put("app", RegHelper.getAppName(mContext));
            appEvent.put("event", event);
            appEvent.put("bdaddr", null);
            appEvent.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return appEvent;
    }

}
