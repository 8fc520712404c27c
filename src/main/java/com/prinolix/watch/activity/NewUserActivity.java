/*
 * Collects a first name, last name and email on a sign-up form, checks them, and asks mCDLib to
 * register a CDUser, then reports the outcome. onCreate binds the views and hides the password,
 * confirm-password and existing-user views, and registerCallbacks routes their clicks to onClick.
 * onClick hides the keyboard and dispatches to the support page, sign-up or cancel. doHandleSignUp
 * shows progress and disables the button while the request runs. Its callback then shows a success
 * dialog, an inline error when a network is connected, or a pending dialog when none is connected.
 * Both dialogs end the activity with RESULT_OK.
 */
package com.prinolix.watch.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.prinolix.watch.utilities.EmailValidator;
import com.prinolix.watch.utilities.Preferences;

import java.lang.ref.WeakReference;

public class NewUserActivity extends BaseActivityCDLibUsers implements View.OnClickListener{

    /**
     * Set to this in onCreate; the registration callback uses it to reach Preferences.
     */
    private Context mContext;
    private EditText firstName, lastName, email, password, confirmPassword;
    private Button signUp, cancel;
    /**
     * Shown in errorMessage only when registration fails while a network is connected.
     */
    private static final String USER_CREATE_FAILED = "Failed to create user account";
    private TextView trouble;
    /**
     * Opened with ACTION_VIEW when the trouble link is tapped.
     */
    private final String SUPPORT_URL = "http://www.vendor.example/faq/";
    private TextView errorMessage;
    private ConnectivityManager connectivityManager;
    /**
     * Refreshed only inside the failure branch of the registration callback, so it holds the
     * network state at that moment.
     */
    private NetworkInfo activeNetInfo;
    private TextView existing_user;

    /**
     * Lets the registration callback check that the activity is still reachable and not finishing
     * before it shows the success dialog.
     */
    private WeakReference<NewUserActivity> newUserActivityWeakRef;

    private ProgressBar progress;

    @Override
    public void registerCallbacks() {
        // Relies on onCreate having bound these views; a call before that would throw a
        // NullPointerException.
        signUp.setOnClickListener(this);
        cancel.setOnClickListener(this);
        trouble.setOnClickListener(this);
        existing_user.setOnClickListener(this);
    }

    @Override
    public void unregisterCallbacks() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);

        mContext = this;
        newUserActivityWeakRef = new WeakReference<NewUserActivity>(this);
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        signUp = (Button) findViewById(R.id.signUp);
        cancel = (Button) findViewById(R.id.cancelSignUp);
        errorMessage = (TextView) findViewById(R.id.error_message);
        trouble = (TextView) findViewById(R.id.trouble);
        progress = (ProgressBar) findViewById(R.id.progress);
        existing_user = (TextView) findViewById(R.id.exist_user);

        // Both password fields are hidden, yet doHandleSignUp still reads their text and passes it
        // into CDUser without checking it.
        password.setVisibility(View.GONE);
        confirmPassword.setVisibility(View.GONE);
        existing_user.setVisibility(View.GONE);

        // Fetched once here and used only to tell an offline failure from a rejected registration.
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticSDKUtil.onActivityStart(this, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticSDKUtil.onActivityStop(this, this);
    }

    private void createRegSuccessDialog() {
        // Showing a dialog on a finishing activity is skipped; the dialog cannot be cancelled, so
        // OK is its only way out.
        if(!isFinishing()) {
            AlertDialog.Builder registerDialog = new AlertDialog.Builder(this);
            registerDialog.setTitle(R.string.regist_success);
            registerDialog.setCancelable(false);
            registerDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // The same keyboard hiding that hideSoftINput does.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
                    dialog.cancel();
                    Intent finishIntent = new Intent();
                    // RESULT_OK tells the caller that registration went through.
                    setResult(RESULT_OK, finishIntent);
                    finish();
                }
            });
            final AlertDialog alert = registerDialog.create();
            alert.show();
        }
    }

    private void createRegPendingDialog() {
        if(!isFinishing()) {
            AlertDialog.Builder registerDialog = new AlertDialog.Builder(this);
            registerDialog.setTitle(R.string.regist_pending);
            registerDialog.setMessage(R.string.regist_pending_message);
            registerDialog.setCancelable(false);
            registerDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Same flow as the success dialog: hide the keyboard, return RESULT_OK and
                    // finish.
                    hideSoftINput();
                    dialog.cancel();
                    Intent finishIntent = new Intent();
                    setResult(RESULT_OK, finishIntent);
                    finish();
                }
            });
            final AlertDialog alert = registerDialog.create();
            alert.show();
        }

    }
    private void hideSoftINput()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // firstName's token identifies the activity's window, so the keyboard is hidden whichever
        // field has focus.
        imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
    }

    private void doHandleSignUp() {

        // Views are looked up again by id; these locals shadow the fields of the same names.
        String email = ((EditText) findViewById(R.id.email)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        String confirmpass = ((EditText) findViewById(R.id.confirmPassword)).getText().toString();
        String firstName = ((EditText) findViewById(R.id.firstName)).getText().toString();
        String lastName = ((EditText) findViewById(R.id.lastName)).getText().toString();


        // Checks run in order and only the first failing field gets an error, so an empty first
        // name together with a bad email flags just firstName.
        if (TextUtils.isEmpty(firstName)) {
            ((EditText) findViewById(R.id.firstName)).setError(getString(R.string.firstname_required));
        } else if (TextUtils.isEmpty(lastName)) {
            ((EditText) findViewById(R.id.lastName)).setError(getString(R.string.lastname_required));
        } else if (TextUtils.isEmpty(email)) {
            ((EditText) findViewById(R.id.email)).setError(getString(R.string.email_required));
        } else if (!EmailValidator.validate(email)) {
            ((EditText) findViewById(R.id.email)).setError(getString(R.string.error_invalid_email));
        } else {
            // The button stays disabled until the callback runs, so a second tap cannot start a
            // second request.
            progress.setVisibility(View.VISIBLE);
            signUp.setEnabled(false);
            mCDLib.registerUser(new CDUser(email, password, confirmpass, firstName, lastName), new ICDServiceCallbacks_v2.OnUserRegisteredCallback() {
                @Override
                public void onUserRegistered(boolean userRegistered) {
                    progress.setVisibility(View.INVISIBLE);
                    signUp.setEnabled(true);
                    if(userRegistered) {
                        // Recorded before the dialog is shown, so the flag is kept even if the
                        // activity is finishing.
                        Preferences.getInstance(mContext).putBoolean(Preferences.PrefKey.IS_REGISTERED, true);
                        if(newUserActivityWeakRef.get()!=null && !newUserActivityWeakRef.get().isFinishing()) {
                            createRegSuccessDialog();
                        }
                    } else {
                        // On failure the current network decides the outcome: connected means the
                        // account was refused and an inline message shows. Otherwise the user is
                        // marked registered and told registration is pending.
                        activeNetInfo = connectivityManager.getActiveNetworkInfo();
                        if (activeNetInfo != null && activeNetInfo.isConnected()) {
                            errorMessage.setText(USER_CREATE_FAILED);
                            errorMessage.setVisibility(View.VISIBLE);
                        } else {
                            Preferences.getInstance(mContext).putBoolean(Preferences.PrefKey.IS_REGISTERED, true);
                            // Unlike the success path, this skips the weak-reference check and
                            // relies on the dialog's own isFinishing guard.
                            createRegPendingDialog();
                        }
                    }

                }
            });
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // Any click first hides an earlier error message.
        errorMessage.setVisibility(View.INVISIBLE);
        // existing_user has no case here, so a click on it only hides the error message.
        switch (id) {
            case R.id.trouble:
                hideSoftINput();
                Uri uri = Uri.parse(SUPPORT_URL);
                Intent supportIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(supportIntent);
                break;
            case R.id.signUp:
                hideSoftINput();
                doHandleSignUp();
                break;
            case R.id.cancelSignUp:
                hideSoftINput();
                finish();
                break;
        }
    }
}
