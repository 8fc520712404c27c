/*
 * Supplies location readings, activity-recognition subscriptions and step counts, choosing at
 * construction between Google Play Services and the platform LocationManager. The constructor
 * stores itself in a static field that getInstance returns. It then either connects a
 * GoogleApiClient for location and activity recognition, or starts network-provider updates that
 * fill mLastLocation. getLatitude, getLongitude and getElevation all go through getLocation, which
 * uses the fused last location only while the client is connected. Activity subscriptions keep a
 * PendingIntent that is registered with the API on connect, and a fixed activity broadcast goes
 * out while the client is not connected; step counts come from a separate step-counter sensor
 * listener.
 */
package com.prinolix.watch.api.registration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;

public class LocationService implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	private final static String TAG = LocationService.class.getSimpleName();
	
	/**
	 * When false, mServicesAvailable stays false and the constructor always takes the
	 * LocationManager path.
	 */
	private final static boolean USE_GOOGLE_PLAY_SERVICES = true;
	
	/**
	 * Set by the latest constructor call, so a second construction replaces the instance that
	 * callers such as PhoneRegistrationBuilder.getLocation receive.
	 */
	private static LocationService mLocationService = null;

	// A Binder instance - part of the Service contract
	public class LocalBinder extends Binder {

		/**
		 * Returns the enclosing instance, so a bound client can call its methods directly.
		 */
		public LocationService getService() {
			return LocationService.this;
		}
	}

	// Our Binder
	IBinder mBinder = new LocalBinder();

	// A flag to store if Google Play Services are available
	private Boolean mServicesAvailable = false;

	// The last location reported by the location manager
	private Location mLastLocation = null;

	// Reference to the hosting context
	private Context mContext;

	// The google api client to hold the connection to the google backend
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * -1 means no sensor reading has arrived since the last subscribeForStepUpdates, which resets
	 * it.
	 */
	private int mTotalStepsSinceBoot = -1;
	
	private LocationManager mLocationManager;
	
	/**
	 * Null means no activity subscription; onConnected and handleActivityUpdatesWhenNotConnected
	 * both do nothing for activity while it is null.
	 */
	private PendingIntent mActivityRecognitionIntent = null;
	
	private SensorManager mSensorManager;

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Caches the newest fix, which getLocation returns when the Play Services client is
			// not connected.
			mLastLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG,
					String.format("onStatusChanged: %s,  %d", provider.toString(), status));
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, String.format("onProviderEnabled: %s", provider.toString()));
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, String.format("onProviderDisabled: %s", provider.toString()));
			// Clearing the cache makes the next getLocation call request network updates again.
			mLastLocation = null;
			
		}
	};
	
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			
			// A step counter reports cumulative steps since reboot as a float in values[0]; the
			// cast truncates it, so 1234.0 becomes 1234.
			mTotalStepsSinceBoot = (int)event.values[0];
			
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.d(TAG, "onAccuracyChanged");
		}
		
	};

	/*
	 * The constructor checks if the services are available, stores a
	 * class level reference to the hosting context and starts either the
	 * Google Play Services connection or the location manager updates.
	 */

	public LocationService(Context context) {

		Log.d(TAG, "constructor");
		
		// Published before anything else, so getInstance returns this object even while setup
		// below is still running.
		mLocationService = this;
	
		mContext = context;
		
		if (USE_GOOGLE_PLAY_SERVICES) {
		
			mServicesAvailable = servicesAvailable();
		}

		if (mServicesAvailable) {

			// Create the google api client to connect to google backend
			mGoogleApiClient = new GoogleApiClient.Builder(mContext)
					.addApi(LocationServices.API)
					.addApi(ActivityRecognition.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			
			// After this if/else exactly one of mGoogleApiClient and mLocationManager is non-null,
			// and stop picks its branch on the same condition.
			mLocationManager = null;
			
		} else {
			
			// Google Play Services are not available
			mGoogleApiClient = null;
			
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		}
		// Obtained on both paths, so step tracking does not depend on which location source is
		// used.
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		
		
		// The connection result arrives later through onConnected or onConnectionFailed, so no
		// location is available from the client right after construction.
		if (mServicesAvailable && mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting() ) {

			Log.d(TAG, "Connect to Location Services");
			mGoogleApiClient.connect();
			
		} else if (!mServicesAvailable && mLocationManager != null) {
			
			Log.d(TAG, "Location Services not available -> use Location Manager with network provider");
			
			try {
				
				mLastLocation = null;
				
				if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				
					// Updates come at most every 10000 ms and after at least 10 m of movement; if
					// the network provider is disabled nothing is requested and mLastLocation
					// stays null.
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, mLocationListener);
				}
				
			} catch (Exception e) {
				
				Log.w(TAG, "Failed to request location updates");
			}
			
		} else {
			
			Log.w(TAG, "do nothing");
		}

	}
		
	public static LocationService getInstance() {
		
		if(mLocationService == null) {
			
			Log.e(TAG, "Trying to get instance of LocationService before it was created");
		}
		
		return mLocationService;
	}
	
	/**
	 * Undoes only the location source that the constructor started; the step listener must be
	 * removed separately with unsubscribeForStepUpdates.
	 */
	public void stop() {
		
		if (mServicesAvailable && mGoogleApiClient != null) {

			mGoogleApiClient.disconnect();
			
		} else if (!mServicesAvailable && mLocationManager != null) {
			
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	/**
	 * Check if Google Play Services are available via the GooglePlayServicesUtil
	 */
	private boolean servicesAvailable() {
		
		// Any result other than SUCCESS, including one that only needs an update, counts as
		// unavailable.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

		if (ConnectionResult.SUCCESS == resultCode) {

			Log.d(TAG, "Google Play Services are available");

			return true;

		} else {

			Log.w(TAG, "Google Play Services are not available");
			return false;
		}
	}

	/*
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle bundle) {

		Log.d(TAG, "Client connected to Location Services");
		
        // Registers a subscription that was stored while the client was not connected, and
        // registers it again after a suspension ends.
        if (mActivityRecognitionIntent != null) {
        	
            requestActivityUpdates();
        }
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
		Log.i(TAG, "GoogleApiClient connection has been suspend");
		
		// While suspended, subscribers get the fixed activity broadcast instead of real updates.
		handleActivityUpdatesWhenNotConnected();
	}
	
	/*
	 * Called by Location Services if the connection to the client
	 * fails because of an error.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		// The failure is only logged; nothing here calls connect again.
		Log.i(TAG, "GoogleApiClient connection has failed");
	}

	/**
	 * If the client is connected, this returns the fused last location, which can be null.
	 * Otherwise it returns the cached fix, and when that is null it requests network updates so
	 * that a later call can succeed, while this call still returns null.
	 */
	private Location getLocation() {
		
		Location location = null;
		
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			
			location = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
				
		} else {
			
			location = mLastLocation;
			
			if(mLastLocation == null) {
				
				try {
					
					if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, mLocationListener);
					}
					
				} catch (Exception e) {
					
					Log.w(TAG, "Failed to request location updates");
				}
			}
		}
		
		return location;
	}

	public String getLatitude() {
		
		String latitude = null;
		
		Location location = getLocation();
		
		if (location != null) {
			
			// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and
			// %f prints six decimals, so 47.5 becomes "47.500000"; the result is null when there
			// is no fix.
			latitude = String.format(Locale.ENGLISH, "%f", location.getLatitude());
		}
		
		return latitude;
	}

	public String getLongitude() {
		
		String longitude = null;
		
		Location location = getLocation();
		
		if (location != null) {

			longitude = String.format(Locale.ENGLISH, "%f", location.getLongitude());			
		}
		
		return longitude;
	}

	public String getElevation() {
		
		String elevation = null;
		Location location = getLocation();
		
		if (location != null) {
			
			elevation = String.format(Locale.ENGLISH, "%f", location.getAltitude());
		}
		
		return elevation;
	}
		
	private void requestActivityUpdates() {
		
		Log.d(TAG, "Call requestActivityUpdates");
		
		// Asks for detections about every 10000 ms, delivered to the stored PendingIntent.
		PendingResult<Status> statusResult = ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
				mGoogleApiClient, 
				10000L, 
				mActivityRecognitionIntent);
	
		statusResult.setResultCallback(new ResultCallback<Status>() {

			@Override
			public void onResult(Status status) {
				Log.d(TAG, String.format("requestActivityUpdates, status: %s", status.toString()));
				// A failed status becomes a local "not supported" broadcast; a successful one is
				// only logged.
				if(!status.isSuccess()) {
					// inform that activity recognition is not supported
					Intent intentToSend = new Intent("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED");
					
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentToSend);
				}
			}
			
		});
		
	}
	
	private void handleActivityUpdatesWhenNotConnected() {
		
		// report a fixed activity type with full confidence
		
		if (mActivityRecognitionIntent != null) {
			
			// Uses the same action and extras as a real update, with a constant type and a
			// confidence of 100, so receivers go on getting updates without a connection.
			Intent intentToSend = new Intent("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE");
			
			intentToSend.putExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE",
					3);
			intentToSend.putExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE",
					100);
			
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentToSend);
		}
	}
	
    /**
     * On the LocationManager path there is no client, so this does nothing and does not store the
     * intent. Otherwise it registers now if connected, or sends the fixed broadcast and leaves
     * registration to onConnected.
     */
    public void subscribeForActivityUpdates(PendingIntent callbackIntent) {
    	
    	Log.d(TAG, "subscribeForActivityUpdates");
 
        if (mGoogleApiClient != null) {
        	
            mActivityRecognitionIntent = callbackIntent;
            if (mGoogleApiClient.isConnected()) {
            	
                requestActivityUpdates();
            } else {
            	
            	handleActivityUpdatesWhenNotConnected();
            }
        }
    }

    public void unsubscribeForActivityUpdates(PendingIntent callbackIntent) {
    	
    	Log.d(TAG, "unsubscribeForActivityUpdates");
 
        // Cleared even when not connected, so a later onConnected will not register again; the
        // removal call uses the argument, not the stored intent.
        mActivityRecognitionIntent = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
        	
            ActivityRecognition.ActivityRecognitionApi
                    .removeActivityUpdates(mGoogleApiClient, callbackIntent);
        }
    }
	
    /**
     * Returns false when the device has no step counter or registration fails. The count is reset
     * to -1 first, so an old value is not reported as new.
     */
    public boolean subscribeForStepUpdates() {
    	
    	Sensor stepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    	
    	if(stepCounterSensor == null) {
    		
    		return false;
    	}
    	
    	mTotalStepsSinceBoot = -1;
    	
    	if(mSensorManager.registerListener(sensorEventListener, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
    	
    		return true;
    	}
    	
    	return false;
    }
    
    public void unsubscribeForStepUpdates() {
    	
    	// Removes this listener from every sensor; mTotalStepsSinceBoot keeps its last value.
    	mSensorManager.unregisterListener(sensorEventListener);
    }
    
    public int getTotalStepsSinceBoot() {
    	
    	return mTotalStepsSinceBoot;
    }
    
}
