/*
 * Routes the home screen's buttons to their screens, opens a camera fragment when an intent
 * carries EXTRA_TAKE_PICTURE, and at start asks for those of PERMISSIONS not yet granted. Once the
 * library calls registerCallbacks, firmware-update states and progress arrive on library callbacks
 * and are moved to the UI thread. There they drive a single tagged dialog through showOADState,
 * showOADDialog and dismissOADDialog. mOadDialog and mOadDialogState hold that dialog and the
 * state it was built for. The user's answer in onDialogOptionPressed either starts the update or
 * acknowledges the state to the library.
 */
package com.prinolix.watch.activity;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.prinolix.watch.R;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheralVersion;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.fragment.AlertDialogFragment;
import com.prinolix.watch.fragment.Camera2Fragment;
import com.prinolix.watch.fragment.CameraFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: leads to pairing, the watch settings, the activity charts, demo mode and the fitness
 * platform sign-in. It offers a firmware update when the library reports one and shows its
 * progress, and with the take-picture extra it shows the camera.
 */
public class MainActivity extends BaseActivityCDLibUsers implements View.OnClickListener,
        ICDServiceCallbacks_v2.OADCallbacks,
        AlertDialogFragment.OnDialogOptionClickListener<CDEnums.CDOADState, Void> {

    /**
     * Read from the launching intent in onCreate and from each later intent in onNewIntent, so the
     * camera opens whether the activity is new or already running.
     */
    public static final String EXTRA_TAKE_PICTURE = "com.prinolix.watch.take.picture";
    private static final String OAD_DIALOG_TAG = "oad";
    /**
     * Asked for at start: the watch, calls, messages and notifications need them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS};

    /**
     * The dialog on screen and the state it was built for; both are null when no update dialog is
     * shown, and OAD_DOWNLOADING stands for both download states.
     */
    private AlertDialogFragment<CDEnums.CDOADState, Void> mOadDialog;
    private CDEnums.CDOADState mOadDialogState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Each id here needs a case in onClick, or it falls to the default branch there;
        // main_fitness relies on that default to open OAuth2AuthorizationActivity.
        for (int id : new int[] {R.id.main_pair, R.id.main_settings, R.id.main_activity, R.id.main_demo,
                R.id.main_fitness}) {
            findViewById(id).setOnClickListener(this);
        }
        // Only on a fresh start: after recreation the fragment manager restores the camera
        // fragment from its back stack, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            showCameraIfAsked(getIntent());
        }
        // Runtime permissions exist from API 23; only the ones still missing are requested, and
        // nothing is asked when all are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missing = new ArrayList<String>();
            for (String permission : PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                requestPermissions(missing.toArray(new String[0]), 0);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so later reads see the latest extras rather than those the
        // activity was launched with.
        setIntent(intent);
        showCameraIfAsked(intent);
    }

    @Override
    public void registerCallbacks() {
        mCDLib.registerOADCallbacks(this);
        // Shows the library's present state at once, since changes made while this activity was
        // unregistered reached no callback here.
        showOADState(mCDLib.getOADState());
    }

    @Override
    public void unregisterCallbacks() {
        mCDLib.unregisterOADCallbacks(this);
    }

    @Override
    public void onClick(View v) {
        Class<?> screen;
        switch (v.getId()) {
            case R.id.main_pair: screen = DeviceScanActivity.class; break;
            case R.id.main_settings: screen = DevicePreferenceActivity.class; break;
            case R.id.main_activity: screen = LifeStyleActivity.class; break;
            case R.id.main_demo: screen = DemoModeActivity.class; break;
            default: screen = OAuth2AuthorizationActivity.class; break;
        }
        startActivity(new Intent(this, screen));
    }

    private void showCameraIfAsked(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_TAKE_PICTURE, false)) {
            Fragment camera = DevInfo.isLollipopOrAbove() ? new Camera2Fragment() : new CameraFragment();
            getFragmentManager().beginTransaction().replace(R.id.camera_container, camera)
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public void onOADPercentageUpdate_v2(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress only updates the percentage dialog; a percentage that arrives while an
                // offer or result dialog is up is dropped.
                if (mOadDialog != null && mOadDialogState == CDEnums.CDOADState.OAD_DOWNLOADING) {
                    mOadDialog.setPercentage(progress);
                }
            }
        });
    }

    @Override
    public void onOADStateUpdate_v2(final CDEnums.CDOADState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOADState(state);
            }
        });
    }

    /**
     * One dialog at a time: the offer of an update, its progress, or how it ended.
     */
    private void showOADState(CDEnums.CDOADState state) {
        switch (state) {
            case OAD_UPDATE_AVAILABLE:
            case OAD_UPDATE_REQUIRED_WITH_USER_INPUT:
                showOADDialog(state, AlertDialogFragment.DIALOG_TYPE_ALERT, R.string.oad_available, R.string.oad_update,
                        R.string.oad_later);
                break;
            case OAD_DOWNLOAD_STARTING:
            case OAD_DOWNLOADING:
                // Both download states map to one progress dialog recorded as OAD_DOWNLOADING, so
                // going from OAD_DOWNLOAD_STARTING to OAD_DOWNLOADING keeps the same dialog
                // instead of rebuilding it.
                if (mOadDialogState != CDEnums.CDOADState.OAD_DOWNLOADING) {
                    showOADDialog(CDEnums.CDOADState.OAD_DOWNLOADING, AlertDialogFragment.DIALOG_TYPE_PROGRESS_PERCENTAGE,
                            0, 0, 0);
                }
                break;
            case OAD_FINISHED:
                showOADDialog(state, AlertDialogFragment.DIALOG_TYPE_ALERT, R.string.oad_finished, R.string.ok, 0);
                break;
            case OAD_ERROR:
            case DFU_ERROR:
                showOADDialog(state, AlertDialogFragment.DIALOG_TYPE_ALERT, R.string.oad_failed, R.string.ok, 0);
                break;
            case BATTERY_LOW:
            case BATTERY_LOW_ON_RETRY:
                showOADDialog(state, AlertDialogFragment.DIALOG_TYPE_ALERT, R.string.oad_battery_low, R.string.ok, 0);
                break;
            case OAD_IDLE:
                dismissOADDialog();
                break;
            default:
                break;
        }
    }

    private void showOADDialog(CDEnums.CDOADState state, int type, int messageResId, int posResId, int negResId) {
        // A repeated notification of the state already shown does nothing, so the dialog is not
        // closed and rebuilt each time.
        if (state == mOadDialogState) {
            return;
        }
        dismissOADDialog();
        // A progress dialog starts at the library's current percentage: if the state arrives with
        // the download at 40 %, the dialog opens at 40 rather than 0.
        mOadDialog = AlertDialogFragment.newInstance(this, type, 0, R.string.oad_title, messageResId, posResId,
                negResId, state == CDEnums.CDOADState.OAD_DOWNLOADING ? mCDLib.getOADPercentage() : 0);
        mOadDialog.addType(state);
        mOadDialog.setOnDialogOptionClickListener(this);
        mOadDialog.show(getFragmentManager(), OAD_DIALOG_TAG);
        // Runs the show transaction now, so findFragmentByTag in dismissOADDialog finds this
        // dialog even if the next state change follows at once.
        getFragmentManager().executePendingTransactions();
        mOadDialogState = state;
    }

    private void dismissOADDialog() {
        // Looks the dialog up by tag rather than through mOadDialog, so a dialog restored after
        // recreation, when mOadDialog is null, is still closed. dismissAllowingStateLoss does not
        // throw when the state has already been saved.
        Fragment shown = getFragmentManager().findFragmentByTag(OAD_DIALOG_TAG);
        if (shown != null) {
            ((AlertDialogFragment<?, ?>) shown).dismissAllowingStateLoss();
        }
        mOadDialog = null;
        mOadDialogState = null;
    }

    @Override
    public void onDialogOptionPressed(AlertDialogFragment.AlertDialogFragmentButton button,
                                      CDEnums.CDOADState state, Void item) {
        // Clears the record of the answered dialog, so the next state shown, even the same one,
        // builds a new dialog.
        mOadDialog = null;
        mOadDialogState = null;
        if (state == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE
                || state == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT) {
            // On an offer, the positive button starts the update with the connected watch's PNP
            // ID, or with null when no version is known; any other button starts nothing.
            if (button == AlertDialogFragment.AlertDialogFragmentButton.POSITIVE_BUTTON) {
                CDPeripheralVersion version = mCDLib.getVersionForConnectedPeripheral();
                mCDLib.startOAD(version == null ? null : version.getPNPID());
            }
        } else {
            // The answer to every other dialog, whichever button was pressed, is acknowledged to
            // the library.
            mCDLib.ackOADState();
        }
    }

    @Override
    public void onHigherPrioDialogReplace(CDEnums.CDOADState state) {
    }
}
