/*
 * Shows fixed three-part recovery instructions, judging by the view ids: inserting a battery,
 * turning on a two- or four-button watch, and restarting the phone. onCreate binds the text views
 * and sets their fonts. The static context and activity fields let other code close the screen or
 * ask whether it is up without holding a reference. These statics point to the latest created
 * instance. Lifecycle hooks report to CDApplication and AnalyticSDKUtil, and the up button leaves
 * through onBackPressed.
 */
package com.prinolix.watch.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.prinolix.watch.utilities.FontManager;

public class OADRecoveryStepsActivity extends Activity {
	
	private TextView stepOne,stepOneTitle,stepOneNote;
	private TextView batteryInsertStep1,batteryInsertStep2,batteryInsertStep3;
	private TextView batteryInsertStep1Details,batteryInsertStep2Details,batteryInsertStep3Details;
	private TextView stepTwo,stepTwoTitle,stepTwoNote;
	private TextView stepTwoDetails,twoButtonWatch,fourButtonWatch;
	private TextView  stepThree,stepThreeTitle;
	private TextView resetPhoneStep1,resetPhoneStep2;
	private TextView resetPhoneStep1Details,resetPhoneStep2Details1,resetPhoneStep2Details2;
	/**
	 * These are static so closeScreen and isScreenUp work without an instance. Both are set in
	 * onCreate to the latest instance; context is cleared by closeScreen, and both are cleared
	 * when that instance is destroyed.
	 */
	private static Context context;
	private static Activity activity;
	private FontManager mFontManager;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oad_recovery_steps);
        
        // Requires a theme with an action bar; getActionBar returns null otherwise and these calls
        // would throw.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // The up affordance uses a remove icon, and onOptionsItemSelected maps it to
        // onBackPressed, so it closes the screen.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_remove);
        actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		// A newer instance overwrites the references left by an older one, which is why onDestroy
		// checks identity before clearing them.
		activity = this;
		context = this;
		
		mFontManager = FontManager.getInstance(getApplicationContext());
		
		// By their ids, stepOne holds the step title view and stepOneTitle the details view; the
		// same pattern holds for steps two and three.
		stepOne = (TextView) findViewById(R.id.step_1_title);
		stepOneTitle = (TextView) findViewById(R.id.step_1_details);
		stepOneNote = (TextView) findViewById(R.id.insert_battery_note);
		
		batteryInsertStep1 = (TextView) findViewById(R.id.battery_insert_step_1_number);
		batteryInsertStep2 = (TextView) findViewById(R.id.battery_insert_step_2_number);
		batteryInsertStep3 = (TextView) findViewById(R.id.battery_insert_step_3_number);
		batteryInsertStep1Details = (TextView) findViewById(R.id.battery_insert_step_1);
		batteryInsertStep2Details = (TextView) findViewById(R.id.battery_insert_step_2);
		batteryInsertStep3Details = (TextView) findViewById(R.id.battery_insert_step_3);
		
		stepTwo = (TextView) findViewById(R.id.step_2_title);
		stepTwoTitle = (TextView) findViewById(R.id.step_2_details);
		stepTwoDetails = (TextView) findViewById(R.id.turn_on_watch_details);
		twoButtonWatch = (TextView) findViewById(R.id.txt_turn_on_two_button_watch);
		fourButtonWatch = (TextView) findViewById(R.id.txt_turn_on_four_button_watch);
		
		stepThree = (TextView) findViewById(R.id.step_3_title);
		stepThreeTitle = (TextView) findViewById(R.id.step_3_details);
		resetPhoneStep1 = (TextView) findViewById(R.id.restart_phone_step_1_number);
		resetPhoneStep2 = (TextView) findViewById(R.id.restart_phone_step_2_number);
				
		resetPhoneStep1Details = (TextView) findViewById(R.id.restart_phone_step_1);
		resetPhoneStep2Details1 = (TextView) findViewById(R.id.restart_phone_step_2);
		resetPhoneStep2Details2 = (TextView) findViewById(R.id.restart_phone_step_3);
		stepTwoNote = (TextView) findViewById(R.id.step_two_note);
		
		// Step headings use the regular font in bold, the two notes use light italic, and every
		// other text uses the regular font.
		stepOne.setTypeface(mFontManager.getMuliRegularFont(), Typeface.BOLD);
		stepOneTitle.setTypeface(mFontManager.getMuliRegularFont());
		stepOneNote.setTypeface(mFontManager.getMuliLightItalicFont());
		
		batteryInsertStep1.setTypeface(mFontManager.getMuliRegularFont());
		batteryInsertStep2.setTypeface(mFontManager.getMuliRegularFont());
		batteryInsertStep3.setTypeface(mFontManager.getMuliRegularFont());
		batteryInsertStep1Details.setTypeface(mFontManager.getMuliRegularFont());
		batteryInsertStep2Details.setTypeface(mFontManager.getMuliRegularFont());
		batteryInsertStep3Details.setTypeface(mFontManager.getMuliRegularFont());
		
		stepTwo.setTypeface(mFontManager.getMuliRegularFont(), Typeface.BOLD);
		stepTwoTitle.setTypeface(mFontManager.getMuliRegularFont());
		stepTwoDetails.setTypeface(mFontManager.getMuliRegularFont());
		twoButtonWatch.setTypeface(mFontManager.getMuliRegularFont());
		fourButtonWatch.setTypeface(mFontManager.getMuliRegularFont());
		
		stepThree.setTypeface(mFontManager.getMuliRegularFont(), Typeface.BOLD);
		stepThreeTitle.setTypeface(mFontManager.getMuliRegularFont());
		resetPhoneStep1.setTypeface(mFontManager.getMuliRegularFont());
		resetPhoneStep2.setTypeface(mFontManager.getMuliRegularFont());
		resetPhoneStep1Details.setTypeface(mFontManager.getMuliRegularFont());
		resetPhoneStep2Details1.setTypeface(mFontManager.getMuliRegularFont());
		resetPhoneStep2Details2.setTypeface(mFontManager.getMuliRegularFont());
		stepTwoNote.setTypeface(mFontManager.getMuliLightItalicFont());
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	// The action bar's up button goes back the same way as the system back key.
	    	case android.R.id.home:
	        	onBackPressed();
	        	return true;
	    	default:
	        	return super.onOptionsItemSelected(item);
    	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to CDApplication in pairs.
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
		// Called after the stop hooks, once this screen is no longer visible.
		CDApplication.foregroundOrBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the statics only if they still point to this instance. If screen A is destroyed
		// after screen B's onCreate, B stays reachable and isScreenUp stays true.
		if (activity == this) {
			context = null;
			activity = null;
		}
	}
	
	/**
	 * Does nothing when no instance is registered.
	 */
	public static void closeScreen() {
		if (activity != null) {
			// Clearing context before finish makes isScreenUp return false at once, even though
			// activity stays set until onDestroy runs. A second call before then calls finish
			// again.
			context = null;
			activity.finish();
		}
	}

	/**
	 * True from onCreate until closeScreen is called or the screen is destroyed.
	 */
	public static boolean isScreenUp() {
		return (context != null) ? true : false;
	}

}
