/*
 * Posts a JSON samples body for one device through HttpQueue, then reports the outcome to
 * RegManagerService. send parses the string, and createHTTPPOSTRequest builds a relative URL and a
 * UTF-8 JSON entity before calling sendHttpPost. The Intent returned by sendHttpPost is handed
 * straight to processResponse, which maps its status code to a result and starts the service with
 * ENTRY_FINISHED, the entry id and that result. If parsing or encoding fails, nothing is posted
 * and no result is reported.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchSamples
{
    private static final String TAG = WatchSamples.class.getSimpleName();

    /**
     * Passed to sendHttpPost as the callback, and compared in processResponse with the action of
     * the returned Intent.
     */
    private static final String ACTION_WATCH_SAMPLE_RSP = "com.connectedevice.WatchSamples.action.WATCH_SAMPLE_RSP";

    private Context mContext;
    private String mDeviceId;
    /**
     * Never used to build the request; it is only echoed back in the ENTRY_FINISHED extra so the
     * service can tie the result to its entry.
     */
    private long mEntryId;

    public WatchSamples(Context context, long entryId, String deviceId)
    {
        mContext = context;
        mEntryId = entryId;
        mDeviceId = deviceId;
    }

    /**
     * Always sends with updateifexists set to "0". Invalid JSON only prints a stack trace, so the
     * entry gets no ENTRY_FINISHED report.
     */
    public void send(String json)
    {
        try
        {
            JSONObject jObject = new JSONObject(json);
            createHTTPPOSTRequest(jObject, "0", ACTION_WATCH_SAMPLE_RSP);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void createHTTPPOSTRequest(JSONObject json, String updateFlag, String callback)
    {
        // Builds a relative path and query. For device "abc" and flag "0", the result is
        // /objects/abc/samples?idtype=deviceid&clientid=…&updateifexists=0. mDeviceId is appended
        // without escaping.
        StringBuilder urlAppend = new StringBuilder();

        urlAppend.append("/objects/");
        urlAppend.append(mDeviceId);
        urlAppend.append("/samples");
        urlAppend.append("?idtype=deviceid");
        urlAppend.append("&clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("&updateifexists=");
        urlAppend.append(updateFlag);

        try
        {
            // The body is encoded as UTF-8 and labelled application/json. If
            // UnsupportedEncodingException is thrown, the catch skips both the post and
            // processResponse.
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");

            HttpQueue httpQueue = HttpQueue.getInstance(mContext);
            Intent intent = httpQueue.sendHttpPost(urlAppend.toString(), entity, callback);

            processResponse(intent);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Result sent back: RESULT_OK for a 2xx reply to this action, RESULT_NO_NETWORK_ERROR for
     * STATUS_NO_NETWORK, RESULT_OTHER_ERROR otherwise, including a missing status extra, which
     * getInt reads as 0.
     */
    private void processResponse(Intent intent)
    {
        int result = RegManagerService.RESULT_OTHER_ERROR;

        // get information from the Intent
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        int statusCode = extras.getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");

        // process information
        Log.d(TAG, String.format("action was %s", action));

        // This check does not depend on the action, so a no-network status is reported as such
        // even for an unexpected action.
        if (statusCode == HttpQueue.STATUS_NO_NETWORK)
        {
            result = RegManagerService.RESULT_NO_NETWORK_ERROR;

        }

        if (ACTION_WATCH_SAMPLE_RSP.equals(action))
        {
            // Integer division maps 200–299 to 2, e.g. 204 / 100 == 2; a 2xx with any other action
            // still yields RESULT_OTHER_ERROR.
            if (statusCode / 100 == 2)
            {
                Log.d(TAG, "Samples sent successfully");
                result = RegManagerService.RESULT_OK;
            }
        }



        // report the entry's result back to the service
        Intent i = new Intent(mContext, RegManagerService.class);
        i.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");
        i.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
        i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", result);
        mContext.startService(i);
    }
}
