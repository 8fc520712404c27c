/*
 * A dialog preference that lists every available time zone with a radio button and a search box,
 * and stores the chosen zone ID as a persisted string. onBindDialogView builds the zone data (a
 * map from ID to display text, plus parallel key and value lists), then hands a copy of the
 * display texts to the adapter. Tapping a row or its button maps the text back to an ID in
 * mNewValue, updates the summary and dismisses the dialog, and onDialogClosed then persists
 * mNewValue. The search box calls the adapter's filter, which rebuilds the shown rows from the
 * full value list.
 */
package com.prinolix.watch.utilities;

import android.app.Dialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prinolix.watch.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

public class CustomListPreference extends DialogPreference {

    /**
     * Static, so every instance shares one adapter slot; the constructor resets it and each bind
     * replaces it, and the search watcher and state restore act on whichever adapter was set last.
     */
    private static CustomListPreferenceAdapter customListPreferenceAdapter = null;
    /**
     * Zone ID currently chosen (a key of timeZones, not display text); it drives which row is
     * checked and is what gets persisted.
     */
    private String mNewValue;
    /**
     * LinkedHashMap keeps the order of TimeZone.getAvailableIDs, so index i of entryKeys and
     * entryValues always refer to the same zone.
     */
    private LinkedHashMap<String, String> timeZones;
    private ArrayList<String> entryKeys;
    private ArrayList<String> entryValues;
    private static final String TAG = "TimezoneListPreference";
    /**
     * Every radio button the adapter has inflated, used to uncheck the others on a click; cleared
     * on each bind so buttons from an earlier dialog are dropped.
     */
    private ArrayList<RadioButton> rButtonList;
    private Context mContext;
    private ListView list;
    private EditText editsearch;

    public CustomListPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        this.mContext = context;

        setDialogLayoutResource(R.layout.custom_list_preference_main);
        // No positive button: a choice is made only by tapping a row, which dismisses the dialog
        // itself.
        setPositiveButtonText(null);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
        customListPreferenceAdapter = null;
        rButtonList = new ArrayList<RadioButton>();
        timeZones = new LinkedHashMap<String, String>();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Data must be built before the length check and before the adapter reads entryValues.
        setTimezoneListPreferenceData();
        // Both lists come from the same map, so their sizes match; the check only fails if
        // building them left either null.
        if (entryKeys == null || entryValues == null || entryKeys.size() != entryValues.size()) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }
        // Falls back to "GMT" when nothing has been persisted yet.
        mNewValue = getPersistedString("GMT");
        rButtonList.clear();
        list=(ListView)view.findViewById(R.id.listview);
        // The adapter gets its own copy because filter clears and refills its list in place;
        // passing entryValues would wipe the source used for filtering.
        ArrayList<String> clone = new ArrayList<String>(timeZones.values());
		customListPreferenceAdapter = new CustomListPreferenceAdapter(mContext, clone);
		list.setAdapter(customListPreferenceAdapter);
        editsearch = (EditText) view.findViewById(R.id.search);
        editsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lower-cases the query with the default locale; filter lower-cases it once more,
                // which changes nothing.
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                customListPreferenceAdapter.filter(text);
            }
        });
    }

    @Override
    protected View onCreateDialogView() {
        return super.onCreateDialogView();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Runs whether the dialog ended by a row tap or by cancel; on cancel mNewValue still holds
        // the value read at bind time, so that same value is written back.
        persistString(mNewValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Reads the stored ID, falling back to "GMT" if none exists.
            mNewValue = this.getPersistedString("GMT");
        } else {
            // With no stored value, the device's current zone ID becomes the value and is saved at
            // once.
            mNewValue = TimeZone.getDefault().getID();
            this.persistString(mNewValue);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class match, so a subclass's own SavedState or a plain superclass state goes to
        // the default handling.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        // different subclasses might use the same state so check it
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // The saved value is a zone ID; an open dialog's rows are redrawn so its row is checked.
        mNewValue = myState.value;
        // update current radio button for existing dialog
        if (getDialog() != null && customListPreferenceAdapter != null) {
            customListPreferenceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // if fully persistent, return standard parceled object
        if (isPersistent()) {
            return superState;
        }
        // need to save the real value, so make custom parceled object
        SavedState myState = new SavedState(superState);
        myState.value = this.mNewValue;
        return myState;
    }

    private void setTimezoneListPreferenceData() {
        // Each pass builds entries of the form "<ID>\n<short daylight-time name>"; rebuilding on a
        // later bind puts the same keys again, so the map does not grow.
        String[] TZ = TimeZone.getAvailableIDs();
        for (int i = 0; i < TZ.length; i++) {
            // getTimeZone is called three times per ID; IDs from getAvailableIDs are known zones,
            // so getID returns the same ID used as the key.
            timeZones.put(TimeZone.getTimeZone(TZ[i]).getID(),
                    TimeZone.getTimeZone(TZ[i]).getID() + "\n" +
                            TimeZone.getTimeZone(TZ[i]).getDisplayName(true, TimeZone.SHORT));
        }
        // Refreshed after the map is complete so the lists reflect the map's final order.
        entryValues = new ArrayList<String>(timeZones.values());
        entryKeys = new ArrayList<String>(timeZones.keySet());
    }

    /**
     * Makes the device's current zone the stored value and shows it as the summary.
     */
    public void setDefaultGMTAndSummary() {
        persistString(TimeZone.getDefault().getID());
        setSelectedGMTSummary();
    }

    public void setSelectedGMTSummary() {
        Log.d(TAG, "Selected timezone: " + getPersistedString("GMT"));
        // Summary is built from storage rather than mNewValue, in the same "<ID>\n<short name>"
        // form as the list rows.
        String timeZone = getPersistedString("GMT") + "\n" +
                TimeZone.getTimeZone(getPersistedString("GMT")).
                        getDisplayName(true, TimeZone.SHORT);
        setSummary(timeZone);
    }

    /**
     * Writes straight to storage and refreshes the summary; mNewValue is not changed here.
     */
    public void setValue(String timeZoneId){
        persistString(timeZoneId);
        setSelectedGMTSummary();
    }


    /**
     * Shows display texts (not IDs); its entries list is the filtered subset of entryValues.
     */
    public class CustomListPreferenceAdapter extends BaseAdapter {

        ArrayList<String> entries;
        LayoutInflater mInflater;

        public CustomListPreferenceAdapter(Context context, ArrayList<String> entrykeys)
 {
            // Inflater is taken from the outer preference's context; the context argument is not
            // used.
            mInflater = LayoutInflater.from(mContext);
            // Keeps the given list itself, so filter's edits change what getCount and getItem see.
            this.entries = entrykeys;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public String getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions in the current filtered list, not stable across filtering.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
            if( convertView==null ) {
				// set up the ViewHolder
				holder = new ViewHolder();

				// inflate the layout
                convertView = mInflater.inflate(R.layout.custom_list_preference_row, null);

				// link up the viewholder's member variables and this view
				holder.text = (TextView) convertView.findViewById( R.id.custom_list_view_row_text_view );
				holder.rButton = (RadioButton) convertView.findViewById( R.id.custom_list_view_row_radio_button );
				// store the holder with this view
				convertView.setTag( holder );
				// Only newly inflated buttons are added; recycled views keep their button, which
				// is already in the list.
				rButtonList.add(holder.rButton);
			}
			else{
				// reuse the stored viewHolder instead of calling findViewById() again
				holder = (ViewHolder) convertView.getTag();
			}

            holder.text.setText(entries.get(position));
            // The button's view id is set to its current row position so the click loops can spare
            // the tapped row's button; a recycled button gets the new position.
            holder.rButton.setId(position);
            holder.rButton.setChecked(false);
            if (mNewValue != null) {
                // Maps the chosen ID to its display text and finds it in the filtered list; if
                // filtering hid it, indexOf gives -1 and no row is checked. For example, with 3
                // rows shown and the chosen zone's text at index 1, only row 1 is checked.
                int mPosition = entries.indexOf(timeZones.get(mNewValue));
                if (mPosition == position) {
                    holder.rButton.setChecked(true);
                }
            }
            final ViewHolder holder1 = holder;
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecks every other inflated button, including ones not on screen, so at
                    // most one shows as checked.
                    for (RadioButton rb : rButtonList) {
                        if (rb.getId() != position) {
                            rb.setChecked(false);
                        }
                    }
                    holder1.rButton.setChecked(true);
                    // Turns the display text back into an ID through the parallel lists: its index
                    // in entryValues is the index of the ID in entryKeys.
                    mNewValue = entryKeys.get(entryValues.indexOf(entries.get(position)));
                    // Summary gets the row text directly, matching the form built by
                    // setSelectedGMTSummary.
                    setSummary(entries.get(position));
                    Dialog mDialog = getDialog();
                    // Dismissing leads DialogPreference to call onDialogClosed, which persists
                    // mNewValue.
                    mDialog.dismiss();
                }
            });
            holder.rButton.setClickable(true);
            // A clickable button takes its own touches, so the row's listener would not fire; it
            // needs the same handler.
            holder.rButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (RadioButton rb : rButtonList) {
                        if (rb.getId() != position) {
                            rb.setChecked(false);
                        }
                    }
                    holder1.rButton.setChecked(true);
                    mNewValue = entryKeys.get(entryValues.indexOf(entries.get(position)));
                    setSummary(entries.get(position));
                    Dialog mDialog = getDialog();
                    mDialog.dismiss();
                }
            });

            return convertView;
        }

        // Filters the shown entries by the search text
        public void filter(String charText) {
            // Match is case-insensitive on both sides, so "paris" finds a row whose text contains
            // "Paris".
            charText = charText.toLowerCase(Locale.getDefault());
            entries.clear();
            // An empty query restores every zone.
            if (charText.length() == 0) {
                entries.addAll(entryValues);
            }
            else
            {
                for(String entry: entryValues)
                {
                    // Substring test covers both the ID line and the short name line of each
                    // entry.
                    if (entry.toLowerCase(Locale.getDefault())
                            .contains(charText))
                    {
                        entries.add(entry);
                    }
                }
            }
            // Redraws rows, which also recomputes which one is checked.
            notifyDataSetChanged();
        }

		public class ViewHolder{
			TextView text;
			RadioButton rButton;
		}
	}

    /**
     * Used only when the preference is not persistent, to carry mNewValue across a configuration
     * change.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: superclass state first, then the value.
         */
        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
