/*
 * Edits the logged-in user's profile. onCreate builds the spinners and selects the units stored in
 * METRIC. registerCallbacks fills the fields from the current user, converted to those units, and
 * enables saving. onClick validates height and weight, converts them back to centimetres and
 * grams, writes every field to the user (a blank one when none is logged in) and finishes without
 * waiting for the library's answer.
 */
package com.prinolix.watch.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.utilities.CustomSpinnerArrayAdapter;
import com.prinolix.watch.utilities.Preferences;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Profile for the activity monitor: gender, date of birth, height, weight and lifestyle, in metric
 * or imperial units. Save stores the user through updateUser (height in cm, weight in grams),
 * remembers the units in METRIC and returns RESULT_OK.
 */
public class UserInfoActivity extends BaseActivityCDLibUsers implements View.OnClickListener {

    private static final String TAG = UserInfoActivity.class.getSimpleName();
    /**
     * Position 0 of the gender spinner is GENDERS[0]; a stored gender other than "Male" selects
     * position 1.
     */
    private static final String[] GENDERS = {"Male", "Female"};

    private Spinner mGender, mUnits, mLifestyle;
    private DatePicker mDob;
    private EditText mHeight, mWeight;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_activity);
        mGender = spinner(R.id.user_gender, R.array.genders);
        mUnits = spinner(R.id.user_units, R.array.units);
        mLifestyle = spinner(R.id.user_lifestyle, R.array.lifestyles);
        mDob = (DatePicker) findViewById(R.id.user_dob);
        mHeight = (EditText) findViewById(R.id.user_height);
        mWeight = (EditText) findViewById(R.id.user_weight);
        mError = (TextView) findViewById(R.id.user_error);
        // Position 0 is metric and 1 is imperial; registerCallbacks and onClick read the same
        // positions.
        mUnits.setSelection(Preferences.getInstance(this).getBoolean(Preferences.PrefKey.METRIC) ? 0 : 1);
    }

    private Spinner spinner(int id, int entries) {
        Spinner spinner = (Spinner) findViewById(id);
        spinner.setAdapter(new CustomSpinnerArrayAdapter(this, android.R.layout.simple_spinner_item,
                Arrays.asList(getResources().getStringArray(entries)), 16, Gravity.START));
        return spinner;
    }

    /**
     * Shows what the logged-in user already has, and takes the save button.
     */
    @Override
    public void registerCallbacks() {
        // The save button is wired only here, so it stays inert until registerCallbacks runs;
        // onClick needs mCDLib.
        findViewById(R.id.user_save).setOnClickListener(this);
        CDUser user = mCDLib.getLoggedInUser();
        if (user == null) {
            return;
        }
        boolean metric = mUnits.getSelectedItemPosition() == 0;
        if (user.getGender() != null) {
            mGender.setSelection(GENDERS[0].equals(user.getGender()) ? 0 : 1);
        }
        if (user.getDob() != null) {
            mDob.updateDate(user.getDob().get(Calendar.YEAR), user.getDob().get(Calendar.MONTH),
                    user.getDob().get(Calendar.DAY_OF_MONTH));
        }
        if (user.getHeight() > 0) {
            // Height is kept in centimetres and shown in inches for imperial: 180 cm shows as 71
            // (70.87 rounded).
            mHeight.setText(String.valueOf(Math.round(metric ? user.getHeight() : user.getHeight() / 2.54)));
        }
        if (user.getWeight() > 0) {
            // Weight is kept in grams: 72500 g shows as 72.5 kg, or 159.835 lb at three decimals.
            // toPlainString stops a value such as 100 from printing as 1E+2 after
            // stripTrailingZeros.
            mWeight.setText(BigDecimal.valueOf(metric ? user.getWeight() / 1000.0 : user.getWeight() / 453.59237)
                    .setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        }
        if (user.getLifestyle() != null) {
            // The lifestyle entries must follow CDLifestyle's ordinal order, here and in onClick.
            mLifestyle.setSelection(user.getLifestyle().ordinal());
        }
    }

    @Override
    public void unregisterCallbacks() {
    }

    @Override
    public void onClick(View v) {
        boolean metric = mUnits.getSelectedItemPosition() == 0;
        float height, weight;
        try {
            height = Float.parseFloat(mHeight.getText().toString());
            weight = Float.parseFloat(mWeight.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric input parses as 0, so it ends in the same error as a zero or
            // negative value.
            height = weight = 0;
        }
        if (height <= 0 || weight <= 0) {
            mError.setVisibility(View.VISIBLE);
            return;
        }
        CDUser user = mCDLib.getLoggedInUser();
        if (user == null) {
            // Without a logged-in user, a blank user is filled in and passed to updateUser.
            user = new CDUser(null, null, null, null, null);
        }
        Calendar dob = Calendar.getInstance();
        // clear zeroes the time of day, so only the picked date is stored.
        dob.clear();
        dob.set(mDob.getYear(), mDob.getMonth(), mDob.getDayOfMonth());
        user.setGender(GENDERS[mGender.getSelectedItemPosition()]);
        user.setDob(dob);
        // Back to the stored units: 71 in gives 180 cm (180.34 rounded) and 160 lb gives 72575 g.
        user.setLength(Math.round(metric ? height : height * 2.54f));
        user.setWeigth(Math.round(metric ? weight * 1000 : weight * 453.59237f));
        user.setLifestyle(CDUser.CDLifestyle.values()[mLifestyle.getSelectedItemPosition()]);
        Preferences.getInstance(this).putBoolean(Preferences.PrefKey.METRIC, metric);
        // The result is only logged; the activity returns RESULT_OK without waiting for it.
        mCDLib.updateUser(user, new ICDServiceCallbacks_v2.OnUserRegisteredCallback() {
            @Override
            public void onUserRegistered(boolean registered) {
                Log.d(TAG, "user updated: " + registered);
            }
        });
        setResult(RESULT_OK);
        finish();
    }
}
