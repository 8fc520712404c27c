/*
 * Builds a phone-samples POST from a JSON string, sends it through HttpQueue and reports the
 * outcome for one queued entry. send parses the JSON, notes whether it holds a download app_event,
 * and calls createHTTPPOSTRequest, which builds the /objects/<phone address>/samples path and
 * query string. sendHttpPost returns the response Intent, and processResponse maps it to a
 * RegManagerService result code. That code goes back to RegManagerService in an ENTRY_FINISHED
 * intent carrying mEntryId. A successful post that held a download also clears
 * APP_VERSION_UPDATED.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSamples {
    private final static String TAG = PhoneSamples.class.getSimpleName();

    private Context mContext;
    /**
     * Id of the queued entry this instance sends; it is echoed back in ENTRY_FINISHED so the
     * service knows which entry ended.
     */
    private long mEntryId;
    /**
     * Set by each send and read by processResponse, so a success only clears APP_VERSION_UPDATED
     * when the posted JSON held a download event.
     */
    private boolean mDidSendDownload = false;

    private static final String ACTION_PHONE_SAMPLE_RSP = "com.connectedevice.PhoneSamples.action.PHONE_SAMPLE_RSP";

    public PhoneSamples(Context context, long entryId) {
        mContext = context;

        mEntryId = entryId;
    }

    public void send(String json) {
        // If the string is not valid JSON, the stack trace is printed and nothing is posted or
        // reported for this entry.
        try {
            JSONObject jObject  = new JSONObject(json);
            if (PhoneSamplesBuilder.containsDownload(jObject))
                mDidSendDownload = true;
            else
                mDidSendDownload = false;
            // Passes "0" as updateifexists, and this class's own action as the callback, which
            // processResponse later compares against.
            createHTTPPOSTRequest(jObject, "0", ACTION_PHONE_SAMPLE_RSP);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    private void createHTTPPOSTRequest(JSONObject json, String updateFlag, String callback) {
        StringBuilder sb = new StringBuilder();

        // path: /objects/<phone device address>/samples
        sb.append("/objects/");
        // The stored phone address is appended as-is, with no URL encoding.
        sb.append(CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        sb.append("/samples");

        // start of query string parameters
        sb.append("?idtype=deviceid");
        sb.append("&clientid=");
        sb.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        sb.append("&updateifexists=");
        sb.append(updateFlag);


        try {
            StringEntity jsonStringEntity = new StringEntity(json.toString(), "UTF-8");
            jsonStringEntity.setContentEncoding("UTF-8");
            jsonStringEntity.setContentType("application/json");
            // The response Intent comes back from this call and is handled at once on the same
            // thread.
            Intent responseIntent = HttpQueue.getInstance(mContext).sendHttpPost(sb.toString(), jsonStringEntity, callback);

            processResponse(responseIntent);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void processResponse(Intent responseIntent) {
        String action = responseIntent.getAction();
        Bundle extras = responseIntent.getExtras();

        // A missing status extra reads as 0, and 0/100 is not 2, so the entry ends as
        // RESULT_OTHER_ERROR.
        int httpStatus = extras.getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");
        int nRes = RegManagerService.RESULT_OTHER_ERROR;

        Log.d(TAG, String.format("action was %s",action));

        if (httpStatus == HttpQueue.STATUS_NO_NETWORK)
            nRes = RegManagerService.RESULT_NO_NETWORK_ERROR;

        // Only a response tagged with this class's action can count as success. Any other action
        // keeps failure, or retry for STATUS_NO_NETWORK.
        if (ACTION_PHONE_SAMPLE_RSP.equals(action)){

            // Integer division groups the status by hundreds: 200 and 204 give 2 (success), while
            // 302 gives 3 and 404 gives 4 (failure).
            if ( (httpStatus/100) == 2){
                // samples were accepted by the server
                Log.d(TAG, "Samples sent successfully");
                if (mDidSendDownload) {
                    CDServicePreferences prefs = CDServicePreferences.getInstance(mContext);
                    prefs.putBoolean(CDServicePreferences.PrefKey.APP_VERSION_UPDATED, false);
                }
                nRes = RegManagerService.RESULT_OK;
            }
        }
        // report the result of this entry
        Intent updateStatusIntent = new Intent(mContext, RegManagerService.class);
        updateStatusIntent.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");
        updateStatusIntent.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
        updateStatusIntent.putExtra("com.connectedevice.RegManagerService.extra.RESULT", nRes);
        // Sent for every parsed response, success or not, so the service always learns how this
        // entry ended.
        mContext.startService(updateStatusIntent);
    }

}
