/*
 * Shows a static list of watch recovery steps and applies the app's regular font to each text
 * view, bold for the step headings and the trouble link. Tapping the underlined trouble text opens
 * a help page in a browser through an ACTION_VIEW intent. The static activity and context fields
 * let other code close this screen or ask whether it is showing without holding a reference to it.
 * Lifecycle callbacks report pause and resume to CDApplication, and start and stop to
 * AnalyticSDKUtil.
 */
package com.prinolix.watch.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.prinolix.watch.utilities.FontManager;

public class RecoveryStepsActivity extends Activity {

    /**
     * Set in onCreate. context is cleared by closeScreen; both are cleared when this screen is destroyed.
     */
    private static Activity activity;
    private static Context context;
    private FontManager mFontManager;
    private TextView stepOne, stepOneTitle, stepOneDetails, stepTwo, stepTwoTitle, stepTwoDetails, stepThree,
            stepThreeTitle;
    private TextView resetWatchDetails, restartWatchDetails, retryPairing;
    private TextView havingTrouble;
    /**
     * Passed to setTextSize(float), which reads it as scaled pixels, so the trouble link follows
     * the user's font-size setting.
     */
    private float TEXT_SIZE = 16;
    private String HAVING_TROUBLE_URL = "https://helpdesk.example/hc/en-us/requests/new";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery_steps_activity);

        // Only an up arrow drawn with ic_action_remove stays visible, with no title, logo or home
        // icon; a tap on it reaches onOptionsItemSelected as android.R.id.home.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_remove);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        // The static references are set before any view work, so closeScreen and isScreenUp see
        // this instance as soon as it is created.
        activity = this;
        context = this;
        mFontManager = FontManager.getInstance(getApplicationContext());

        // Field names and view ids do not line up one to one (stepOneTitle holds step_1_details),
        // so go by the id when changing a view.
        stepOne = (TextView) findViewById(R.id.step_1_title);
        stepOneTitle = (TextView) findViewById(R.id.step_1_details);
        stepOneDetails = (TextView) findViewById(R.id.goto_device_list);

        stepTwo = (TextView) findViewById(R.id.step_2_title);
        stepTwoTitle = (TextView) findViewById(R.id.step_2_details);
        stepTwoDetails = (TextView) findViewById(R.id.open_app);

        stepThree = (TextView) findViewById(R.id.step_3_title);
        stepThreeTitle = (TextView) findViewById(R.id.step_3_details);

        resetWatchDetails = (TextView) findViewById(R.id.reset_watch_details);
        restartWatchDetails = (TextView) findViewById(R.id.restart_watch_details);
        retryPairing = (TextView) findViewById(R.id.retry_pairing);

        havingTrouble = (TextView) findViewById(R.id.trouble);

        // Step headings use the bold style of the regular font while the detail lines stay plain.
        stepOne.setTypeface(mFontManager.getMuliRegularFont(), Typeface.BOLD);
        stepOneTitle.setTypeface(mFontManager.getMuliRegularFont());
        stepOneDetails.setTypeface(mFontManager.getMuliRegularFont());

        stepTwo.setTypeface(mFontManager.getMuliRegularFont(), Typeface.BOLD);
        stepTwoTitle.setTypeface(mFontManager.getMuliRegularFont());
        stepTwoDetails.setTypeface(mFontManager.getMuliRegularFont());

        stepThree.setTypeface(mFontManager.getMuliRegularFont(), Typeface.BOLD);
        stepThreeTitle.setTypeface(mFontManager.getMuliRegularFont());

        resetWatchDetails.setTypeface(mFontManager.getMuliRegularFont());
        restartWatchDetails.setTypeface(mFontManager.getMuliRegularFont());
        retryPairing.setTypeface(mFontManager.getMuliRegularFont());

        havingTrouble.setTypeface(mFontManager.getMuliRegularFont(), Typeface.BOLD);
        havingTrouble.setTextSize(TEXT_SIZE);
        // This adds the underline flag to the existing paint flags.
        havingTrouble.setPaintFlags(havingTrouble.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The listener is a field initializer, which runs at construction before onCreate, so it
        // is already non-null here.
        havingTrouble.setOnClickListener(mHavingTroubleClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; any item other than home is passed to the
        // superclass, and its result is returned instead.
        boolean retVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key, closing this screen instead of
                // navigating to a parent activity.
                onBackPressed();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private View.OnClickListener mHavingTroubleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Uri weburi = Uri.parse(HAVING_TROUBLE_URL);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, weburi);
            startActivity(launchBrowser);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with CDApplication.onActivityResumed in onResume, so each pause report is matched
        // by a resume.
        CDApplication.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CDApplication.onActivityResumed();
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
        // Runs after the analytics stop call, once this screen has left the foreground.
        CDApplication.foregroundOrBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Statics are cleared only if they still point to this instance, so an old instance
        // destroyed after a newer one was created does not wipe the newer one's references.
        if (activity == this) {
            context = null;
            activity = null;
        }
    }

    /**
     * Does nothing if onCreate has never run. context is cleared before finish so that isScreenUp
     * reports false at once. activity is not cleared until destroy, so a later call before then
     * finishes the same instance again.
     */
    public static void closeScreen() {
        if (activity != null) {
            context = null;
            activity.finish();
        }
    }

    /**
     * True from onCreate until closeScreen is called or the screen is destroyed.
     */
    public static boolean isScreenUp() {
        // Depends on context alone, not activity, which is why closeScreen makes this false before
        // finish has taken effect.
        boolean retVal = false;
        if (context != null) {
            retVal = true;
        }
        return retVal;
    }
}
