/*
 * An ArrayAdapter of strings for spinners that restyles each TextView the base class returns:
 * small text appearance, the regular typeface from FontManager, a given size and gravity, and
 * padding. The closed spinner view uses bottomPaddingClosed and the dropdown rows use
 * bottomPadding. The first constructor uses 13dp padding on all sides but a 0dp bottom when
 * closed; the second takes pixel values and uses one bottom value for both views.
 */
package com.prinolix.watch.utilities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomSpinnerArrayAdapter extends ArrayAdapter<String> {

    private int fontAlignment;
    private float fontSize;
    /**
     * Static and reassigned by every constructor, but getInstance returns the same singleton each
     * time.
     */
    private static FontManager mFontManager;
    private int leftPadding = 0;
    private int rightPadding = 0;
    private int topPadding = 0;
    private int bottomPadding = 0;
    private int bottomPaddingClosed = 0;
    private static final float DEFAULT_PADDING_DP = 13f;
    private static final float DEFAULT_PADDING_BOTTOM_CLOSED_DP = 0f;


    public CustomSpinnerArrayAdapter(Context mContext, int simpleSpinnerItem, List<String> list,
                                     float fontSize, int fontAlignment) {

        super(mContext, simpleSpinnerItem, list);
        mFontManager = FontManager
                .getInstance(mContext);
        this.fontSize = fontSize;
        this.fontAlignment = fontAlignment;
        leftPadding = (int) convertFromDpToPx(mContext,DEFAULT_PADDING_DP);
        rightPadding = (int) convertFromDpToPx(mContext,DEFAULT_PADDING_DP);
        topPadding = (int) convertFromDpToPx(mContext,DEFAULT_PADDING_DP);
        bottomPadding = (int) convertFromDpToPx(mContext,DEFAULT_PADDING_DP);
        bottomPaddingClosed = (int) convertFromDpToPx(mContext,DEFAULT_PADDING_BOTTOM_CLOSED_DP);
    }
    // custom padding
    public CustomSpinnerArrayAdapter(Context mContext, int simpleSpinnerItem, List<String> list,
                                     float fontSize, int fontAlignment, int leftPadding,
                                     int rightPadding, int topPadding, int bottomPadding) {

        super(mContext, simpleSpinnerItem, list);
        mFontManager = FontManager
                .getInstance(mContext);
        this.fontSize = fontSize;
        this.fontAlignment = fontAlignment;
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        // Custom padding uses the same bottom value whether the spinner is open or closed.
        this.bottomPaddingClosed = bottomPadding;
    }
    private static float convertFromDpToPx(Context mContext, float dp) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 13dp gives
        // 26.5 and casts to 26; at 1.5 it gives 20.0, which is 20.
        return dp * scale + 0.5f;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout passed to the constructor must have a TextView as its root, or this cast
        // fails.
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Text appearance is applied first because it sets a size; the setTextSize call below
        // overrides it.
        view.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        // A new Typeface is loaded from assets on every row bind.
        view.setTypeface(mFontManager.getMuliRegularFont());
        view.setPadding(leftPadding, topPadding,
                rightPadding, bottomPaddingClosed);
        // setTextSize(float) treats fontSize as scaled pixels.
        view.setTextSize(fontSize);
        // fontAlignment is passed to setGravity, so it is expected to be a Gravity value.
        view.setGravity(fontAlignment);

        return view;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        view.setTypeface(mFontManager.getMuliRegularFont());
        view.setPadding(leftPadding, topPadding,
                rightPadding, bottomPadding);
        view.setTextSize(fontSize);
        view.setGravity(fontAlignment);

        return view;
    }

}
