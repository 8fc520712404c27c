package com.ua.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ua.sdk.remoteconnection.RemoteConnectionType;
import com.ua.sdk.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fitness platform SDK's client. The platform, a sign-in service, is not rebuilt:
 * login turns the authorization code into a user without a server, the activity priority is only
 * kept, and the activity time series that reach the client are kept where tests read them. Like a
 * network client, sending fails while the phone has no connected network.
 */
public class Ua {

    private static final String AUTHORIZE_URL = "https://fitness-platform.invalid/oauth2/authorize/?response_type=code&redirect_uri=";

    public interface LoginCallback {
        void onLogin(User user, UaException error);
    }

    public interface CreateCallback {
        void onCreated(UaException error);
    }

    /** One activity time series as it reached the platform. */
    public static class TimeSeries {
        public final String userId;
        public final long epoch;
        public final int steps;
        public final double distance;
        public final double calories;

        TimeSeries(String userId, long epoch, int steps, double distance, double calories) {
            this.userId = userId;
            this.epoch = epoch;
            this.steps = steps;
            this.distance = distance;
            this.calories = calories;
        }
    }

    private final Context context;
    private final List<TimeSeries> timeSeries = new ArrayList<TimeSeries>();
    private RemoteConnectionType activityPriority;

    public Ua(Context context) {
        this.context = context;
    }

    public String getUserAuthorizationUrl(String redirectUri) {
        return AUTHORIZE_URL + Uri.encode(redirectUri);
    }

    public void login(String code, LoginCallback callback) {
        if (code == null || code.isEmpty()) {
            callback.onLogin(null, new UaException("no authorization code"));
        } else {
            callback.onLogin(new User(code), null);
        }
    }

    public void setActivityPriority(RemoteConnectionType type) {
        activityPriority = type;
    }

    public void createActivityTimeSeries(String userId, long epoch, int steps, double distance, double calories,
                                         CreateCallback callback) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.onCreated(new UaException("no network"));
            return;
        }
        synchronized (timeSeries) {
            timeSeries.add(new TimeSeries(userId, epoch, steps, distance, calories));
        }
        callback.onCreated(null);
    }

    public List<TimeSeries> getActivityTimeSeries() {
        synchronized (timeSeries) {
            return new ArrayList<TimeSeries>(timeSeries);
        }
    }
}
