/*
 * Loads the UA SDK authorization page in a WebView after clearing its cache, history and cookies.
 * It waits for a navigation whose URL starts with the intent_scheme string. The code query
 * parameter of that URL goes to Ua.login. On success the user is stored, activity priority is
 * created and the screen backs out; on error a dialog explains the failure and its OK button backs
 * out too. Lifecycle hooks report to CDApplication and AnalyticSDKUtil.
 */
package com.prinolix.watch.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.uasdk.UASdkUtil;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.ua.sdk.Ua;
import com.ua.sdk.UaException;
import com.ua.sdk.user.User;

public class OAuth2AuthorizationActivity extends BaseActivityCDLibUsers {
	
	// Tag for our Log.x(...) statements.
	private static final String TAG = OAuth2AuthorizationActivity.class.getSimpleName();
	
	/**
	 * Taken from UASdkUtil.getAuthUrl; when null, nothing is loaded and the WebView stays blank.
	 */
	private String authorizationUrl;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_oauth2_authorization_webview);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        
        authorizationUrl = UASdkUtil.getAuthUrl();
        
        final WebView authorizationWebView = (WebView) findViewById(R.id.oauth2AuthorizationWebView);
        authorizationWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        authorizationWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		Log.d(TAG, "url: " + url.toString());
        		
        		// A prefix match on the scheme string marks the redirect carrying the result; any
        		// other URL gets default handling and loads normally.
        		if (url.startsWith(getString(R.string.intent_scheme))) {
        			// Get the authentication code and log the user in to the UA SDK.
        			Uri uri = Uri.parse(url);
        			final String code = uri.getQueryParameter("code");
        			// With no code parameter the redirect is still consumed, so nothing loads and
        			// no login starts.
        			if (code != null) {
	        			UASdkUtil.getUa().login(code, new Ua.LoginCallback() {
	        				@Override
	        				public void onLogin(User user, UaException error) {
	        					if (error != null) {
	        						Log.e(TAG, "Unable to retrieve access token.", error);
	        						new AlertDialog.Builder(OAuth2AuthorizationActivity.this).setTitle("Error logging in")
	        							.setMessage("Could not log you in via OAuth 2. Please try again.")
	        							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        								@Override
	        								public void onClick(DialogInterface dialog, int which) {
	        									// Close the web view.
	        									OAuth2AuthorizationActivity.this.onBackPressed();
	        								}
	        							}).show();
	                        		
	        					} else {
	                        		// Successfully logged in: store the user, set up activity priority and go back.
	                        		Log.d(TAG,"successfully registered");
	                        		// Store the user first so that createActivityPriority and
	                        		// later screens see the logged-in user.
	                        		UASdkUtil.setLoggedInUser(user);
	                        		UASdkUtil.createActivityPriority();
	        						OAuth2AuthorizationActivity.this.onBackPressed();
	        					}
	        				}
	        			});
        			}
        			
        			// Returning true keeps the WebView from trying to load the custom-scheme URL
        			// itself.
        			return true;
        			
        		} else {
        			return super.shouldOverrideUrlLoading(view, url);
        		}
        	}
        });
        
        // Set up our web settings and enable JavaScript.
        WebSettings settings = authorizationWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        		
        // Finally, load our content in the WebView.
        if (authorizationUrl != null) {
        	// Cache, history and cookies are cleared so that no earlier session state carries into
        	// this login page.
        	authorizationWebView.clearCache(true);
        	authorizationWebView.clearHistory();
        	clearCookies(this);
        	authorizationWebView.loadUrl(authorizationUrl);
        }
    }

	@SuppressWarnings("deprecation")
	private void clearCookies(Context context)
	{
		// API level 22 and up uses removeAllCookies and flush; below that, the CookieSyncManager
		// path runs, which is the only place the context argument is used.
		if (Build.VERSION.SDK_INT >= 22) {
			// A null callback means completion is not reported.
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	        	onBackPressed();
	        	return true;
	    	default:
	        	return super.onOptionsItemSelected(item);
    	}
	}

	@Override
	public void registerCallbacks() {
	}

	@Override
	public void unregisterCallbacks() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CDApplication.onActivityPaused();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CDApplication.onActivityResumed();
		// Unlike onStop, this also runs the foreground check right after resuming.
		CDApplication.foregroundOrBackground();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticSDKUtil.onActivityStart(this, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticSDKUtil.onActivityStop(this, this);
		CDApplication.foregroundOrBackground();
	}
}
