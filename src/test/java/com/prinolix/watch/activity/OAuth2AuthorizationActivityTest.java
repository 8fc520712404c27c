/*
 * Drives the fitness sign-in screen as a user would: open() starts the home screen, clicks its
 * fitness entry and builds the sign-in activity from the Intent that click started, and redirect()
 * hands a URL on the app's own scheme to the web view's client. The test checks two cases. A
 * redirect carrying a code logs a user in and closes the screen. An empty code leaves no user and
 * shows a dialog whose positive button closes the screen. The logged-in user lives in a static
 * field of UASdkUtil, so it carries over between the two sign-ins unless cleared.
 */
package com.prinolix.watch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.prinolix.watch.R;
import com.prinolix.watch.uasdk.UASdkUtil;
import com.ua.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The fitness platform's sign-in, opened from the home screen; the platform is its SDK's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OAuth2AuthorizationActivityTest {

    private static OAuth2AuthorizationActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_fitness).performClick();
        // getNextStartedActivity removes the Intent recorded by the click, so the sign-in screen
        // is built with the same extras the app sent.
        OAuth2AuthorizationActivity signIn = Robolectric.buildActivity(OAuth2AuthorizationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    /** The sign-in page redirects to the app's scheme. */
    private static boolean redirect(OAuth2AuthorizationActivity signIn, String query) {
        WebView web = (WebView) signIn.findViewById(R.id.oauth2AuthorizationWebView);
        // The URL is the scheme string followed by the query, for example the scheme plus
        // "?code=ann-7"; a true result means the client handled the URL itself instead of letting
        // the page load.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getString(R.string.intent_scheme) + query);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void redirectWithACodeLogsIn_aFailedLoginShowsItsDialog() throws Exception {
        OAuth2AuthorizationActivity signIn = open();
        WebView web = (WebView) signIn.findViewById(R.id.oauth2AuthorizationWebView);
        assertEquals(UASdkUtil.getAuthUrl(), shadowOf(web).getLastLoadedUrl());
        Screenshot.save(signIn.getWindow().getDecorView(), "OAuth2AuthorizationActivity");
        assertTrue(redirect(signIn, "?code=ann-7"));
        assertEquals("ann-7", ReflectionHelpers.<User>getStaticField(UASdkUtil.class, "mLoggedInUser").getId());
        assertTrue(signIn.isFinishing());

        // Without this, the second sign-in would start with the user from the first still logged
        // in.
        ReflectionHelpers.setStaticField(UASdkUtil.class, "mLoggedInUser", null); // signed out
        OAuth2AuthorizationActivity again = open();
        assertTrue(redirect(again, "?code="));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNull(ReflectionHelpers.getStaticField(UASdkUtil.class, "mLoggedInUser"));
        assertFalse(again.isFinishing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
