/*
 * Shows one of three dialogs: an alert with buttons, an indeterminate spinner, or a horizontal
 * progress bar from 0 to 100. newInstance resolves string resources at creation and stores them
 * with the type and priority in the arguments Bundle, which onCreateDialog reads back. Arguments
 * are restored with the fragment, but the generic type tag, item and listener live only in fields
 * set through addType, addItem and setOnDialogOptionClickListener. Button clicks and
 * higher-priority replacement are forwarded to the listener together with that tag and item. With
 * no listener set, both events are dropped.
 */
package com.prinolix.watch.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public class AlertDialogFragment<AlertDialogType, T> extends DialogFragment implements DialogInterface.OnClickListener {


    /**
     * Tells the listener which button was pressed.
     */
    public enum AlertDialogFragmentButton { POSITIVE_BUTTON, NEGATIVE_BUTTON }

    /**
     * Argument keys are prefixed with the class name so they stay distinct inside the shared
     * Bundle.
     */
    private static final String ARG_DIALOG_TYPE = "com.prinolix.watch.fragment.AlertDialogFragment.ARG_DIALOG_TYPE";
    private static final String ARG_TITLE = "com.prinolix.watch.fragment.AlertDialogFragment.ARG_TITLE";
    private static final String ARG_MESSAGE = "com.prinolix.watch.fragment.AlertDialogFragment.ARG_MESSAGE";
    private static final String ARG_POS_BUTTON_TEXT = "com.prinolix.watch.fragment.AlertDialogFragment.ARG_POS_BUTTON_TEXT";
    private static final String ARG_NEG_BUTTON_TEXT = "com.prinolix.watch.fragment.AlertDialogFragment.ARG_NEG_BUTTON_TEXT";
    private static final String ARG_PERCENTAGE = "com.prinolix.watch.fragment.AlertDialogFragment.ARG_PERCENTAGE";
    private static final String ARG_PRIO= "com.prinolix.watch.fragment.AlertDialogFragment.ARG_PRIO";

    /**
     * Methods for creating the dialog fragments
     */

    public static<AlertDialogType, Extra> AlertDialogFragment<AlertDialogType, Extra> newInstance(Context context, int dialogType, int prio, int titleResId, int
            messageResId, int posButtonTextResId, int negButtonTextResId, int percentage) {
        // A resource id of 0 means absent. That entry is left out of the Bundle, so getString
        // later returns null; for example, negButtonTextResId 0 yields an alert with only a
        // positive button. The method's type parameters are separate from the class's own.
        AlertDialogFragment<AlertDialogType, Extra> fragment = new AlertDialogFragment<>();

        Resources res = context.getResources();

        // Add arguments
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_TYPE, dialogType);
        args.putInt(ARG_PRIO, prio);
        if (titleResId != 0) {
            args.putString(ARG_TITLE, res.getString(titleResId));
        }
        if (messageResId != 0) {
            args.putString(ARG_MESSAGE, res.getString(messageResId));
        }
        if (posButtonTextResId != 0) {
            args.putString(ARG_POS_BUTTON_TEXT, res.getString(posButtonTextResId));
        }
        if (negButtonTextResId != 0) {
            args.putString(ARG_NEG_BUTTON_TEXT, res.getString(negButtonTextResId));
        }
        args.putInt(ARG_PERCENTAGE, percentage);
        fragment.setArguments(args);

        return  fragment;
    }

    public static<AlertDialogType, Extra> AlertDialogFragment<AlertDialogType, Extra> newInstance(Context context, int dialogType, int prio, int titleResId, String
            message, int posButtonTextResId, int negButtonTextResId, int percentage) {
        // Same as the resource-id variant, except the message is stored as given, even when it is
        // null.
        AlertDialogFragment<AlertDialogType, Extra> fragment = new AlertDialogFragment<>();

        Resources res = context.getResources();

        // Add arguments
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_TYPE, dialogType);
        args.putInt(ARG_PRIO, prio);
        if (titleResId != 0) {
            args.putString(ARG_TITLE, res.getString(titleResId));
        }
        args.putString(ARG_MESSAGE, message);   //we only hit this option if the message is given as a string
        if (posButtonTextResId != 0) {
            args.putString(ARG_POS_BUTTON_TEXT, res.getString(posButtonTextResId));
        }
        if (negButtonTextResId != 0) {
            args.putString(ARG_NEG_BUTTON_TEXT, res.getString(negButtonTextResId));
        }
        args.putInt(ARG_PERCENTAGE, percentage);
        fragment.setArguments(args);

        return  fragment;
    }

    public void addItem(T item) {
        // Handed back unchanged in every onDialogOptionPressed call.
        this.item = item;
    }

    public void addType(AlertDialogType alertDialogType) { this.alertDialogType = alertDialogType; }

    /**
     * Values for dialogType; any other value makes onCreateDialog return null.
     */
    public static final int DIALOG_TYPE_ALERT = 1;

    public static final int DIALOG_TYPE_PROGRESS_SPINNER = 2;

    public static final int DIALOG_TYPE_PROGRESS_PERCENTAGE = 3;

    /**
     * Last applied progress; onCreateDialog reloads it from the arguments, and onResume pushes it
     * to the dialog.
     */
    private int mPercentage = 0;

    private ProgressDialog mProgressDialog;

    private AlertDialogType alertDialogType;

    private T item;

    public void setPercentage(int percentage) {
        // Ignores non-percentage dialogs and values outside 0 to 100 (150 is dropped). It relies
        // on onCreateDialog having already built mProgressDialog.
        int dialogType = getArguments().getInt(ARG_DIALOG_TYPE);

        if (dialogType == DIALOG_TYPE_PROGRESS_PERCENTAGE && percentage >= 0 && percentage <= 100) {
            mPercentage = percentage;
            mProgressDialog.setProgress(percentage);
        }
    }

    public int getPrio() {
        // Read from the arguments, so it is still there after recreation.
        return getArguments().getInt(ARG_PRIO);
    }

    public void higherPrioDialogPending() {
        // Only informs the listener, with the type tag; the dialog itself is not dismissed here.
        if (clickListener != null) {
            clickListener.onHigherPrioDialogReplace(alertDialogType);
        }
    }

    /**
     * Interface for defining the OnClickListener call backs
     */

    public interface OnDialogOptionClickListener<AlertDialogType, T> {

        void onDialogOptionPressed(AlertDialogFragmentButton button, AlertDialogType alertDialogType, T item);

        void onHigherPrioDialogReplace(AlertDialogType alertDialogType);

    }

    // Required empty public constructor
    public AlertDialogFragment() {
    }

    public void setOnDialogOptionClickListener(OnDialogOptionClickListener<AlertDialogType, T> clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Create and return the dialog
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Stays null when dialogType matches none of the three constants.
        AlertDialog alertDialog = null;

        //Get the class fields
        Bundle args = getArguments();
        int dialogType = args.getInt(ARG_DIALOG_TYPE);
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        String posButtonText = args.getString(ARG_POS_BUTTON_TEXT);
        String negButtonText = args.getString(ARG_NEG_BUTTON_TEXT);
        mPercentage = args.getInt(ARG_PERCENTAGE);

        if(dialogType == DIALOG_TYPE_ALERT) {
            Log.d("AlertDialogFragment", "onCreateDialog: " + "DIALOG_TYPE_ALERT");
            // The negative button is added only when its text was supplied; both alert variants
            // are non-cancelable, so a button press is the only way out.
            if (negButtonText != null) {
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(negButtonText, this)
                        .setPositiveButton(posButtonText, this)
                        .create();
                this.setCancelable(false);
            } else {
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(posButtonText, this)
                        .create();
                this.setCancelable(false);
            }

        }  else if(dialogType == DIALOG_TYPE_PROGRESS_SPINNER) {
            Log.d("AlertDialogFragment", "onCreateDialog: " + "DIALOG_TYPE_PROGRESS_SPINNER");
            // ProgressDialog extends AlertDialog and defaults to the spinner style, so no style is
            // set here.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            this.setCancelable(false);
            alertDialog = mProgressDialog;
        } else if(dialogType == DIALOG_TYPE_PROGRESS_PERCENTAGE) {
            Log.d("AlertDialogFragment", "onCreateDialog: " + "DIALOG_TYPE_PROGRESS_PERCENTAGE");
            mProgressDialog = new ProgressDialog(getActivity());
            // A max of 100 lets setProgress values be used directly as percentages.
            mProgressDialog.setMax(100);
            mProgressDialog.setTitle(title);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.setCancelable(false);
            alertDialog = mProgressDialog;
        }
        return alertDialog;
    }

    /**
     * Restores the stored progress of a percentage progress dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        int dialogType = getArguments().getInt(ARG_DIALOG_TYPE);
        // Reapplies the stored percentage each time the fragment resumes, once the dialog exists.
        if (dialogType == DIALOG_TYPE_PROGRESS_PERCENTAGE && mPercentage >= 0 && mPercentage <= 100) {
            mProgressDialog.setProgress(mPercentage);
        }
    }

    /**
     * Call back for the dialog onClick events that calls the listener's onDialogOptionPressed() method
     */

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(clickListener != null) {

            // -1 is DialogInterface.BUTTON_POSITIVE; every other value is reported as
            // NEGATIVE_BUTTON.
            if(which == -1 /* positive? */)
                clickListener.onDialogOptionPressed(AlertDialogFragmentButton.POSITIVE_BUTTON, alertDialogType, item);
            else
                clickListener.onDialogOptionPressed(AlertDialogFragmentButton.NEGATIVE_BUTTON, alertDialogType, item);
        }
    }

    /**
     * Null until set; both callbacks check for null before use.
     */
    private OnDialogOptionClickListener<AlertDialogType, T> clickListener;
}
