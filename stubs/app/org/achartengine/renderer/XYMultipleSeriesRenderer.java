// Stand-in for achartengine's XYMultipleSeriesRenderer (the chart library is not served by any
// registry): how a bar chart with up to two y scales is laid out, labelled and coloured.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Y ranges start at 0 to 0 for every scale in this stub, unlike achartengine, which starts them
 * unset and fits any unset end to the data.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();
    private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private final List<Map<Double, String>> mYTextLabels = new ArrayList<Map<Double, String>>();
    private final double[] mYAxisMin;
    private final double[] mYAxisMax;
    private final int[] mYLabelsColor;
    private final Paint.Align[] mYLabelsAlign;
    private final Paint.Align[] mYAxisAlign;
    private String mXTitle = "";
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private int mXLabelsColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mAxesColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    private float mAxisTitleTextSize = 12;
    private float mYLabelsPadding;
    private float mYLabelsVerticalPadding;
    private boolean mShowCustomTextGridY;
    /**
     * The x range likewise starts at 0 to 0 here, where achartengine starts it unset.
     */
    private double mXAxisMin;
    private double mXAxisMax;
    private double mBarSpacing;
    private int[] mMargins = { 20, 30, 10, 20 };
    private boolean mApplyBackgroundColor;
    private int mMarginsColor;
    private int mBackgroundColor;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        mYAxisMin = new double[scaleNumber];
        mYAxisMax = new double[scaleNumber];
        mYLabelsColor = new int[scaleNumber];
        mYLabelsAlign = new Paint.Align[scaleNumber];
        mYAxisAlign = new Paint.Align[scaleNumber];
        for (int i = 0; i < scaleNumber; i++) {
            mYTextLabels.add(new TreeMap<Double, String>());
            mYLabelsColor[i] = Color.LTGRAY;
            mYLabelsAlign[i] = Paint.Align.CENTER;
            mYAxisAlign[i] = Paint.Align.LEFT;
        }
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mSeriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mSeriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mSeriesRenderers.get(index);
    }

    public int getScalesCount() {
        return mYAxisMin.length;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    public void addYTextLabel(double y, String text, int scale) {
        mYTextLabels.get(scale).put(y, text);
    }

    public Map<Double, String> getYTextLabels(int scale) {
        return mYTextLabels.get(scale);
    }

    /** Only the text labels are drawn, so the number of automatic labels is not used. */
    public void setXLabels(int xLabels) {
    }

    /** Only the text labels are drawn, so the number of automatic labels is not used. */
    public void setYLabels(int yLabels) {
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return mYLabelsPadding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        mYLabelsVerticalPadding = padding;
    }

    public float getYLabelsVerticalPadding() {
        return mYLabelsVerticalPadding;
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    public Paint.Align getYLabelsAlign(int scale) {
        return mYLabelsAlign[scale];
    }

    public void setShowCustomTextGridY(boolean show) {
        mShowCustomTextGridY = show;
    }

    public boolean isShowCustomTextGridY() {
        return mShowCustomTextGridY;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setYAxisMin(double min, int scale) {
        mYAxisMin[scale] = min;
    }

    public double getYAxisMin(int scale) {
        return mYAxisMin[scale];
    }

    public void setYAxisMax(double max, int scale) {
        mYAxisMax[scale] = max;
    }

    public double getYAxisMax(int scale) {
        return mYAxisMax[scale];
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        mYAxisAlign[scale] = align;
    }

    public Paint.Align getYAxisAlign(int scale) {
        return mYAxisAlign[scale];
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    /** The chart view takes no touch gestures, so it never pans. */
    public void setPanEnabled(boolean x, boolean y) {
    }

    /** The chart view takes no touch gestures, so it never zooms. */
    public void setZoomEnabled(boolean x, boolean y) {
    }

    /** No legend is drawn. */
    public void setShowLegend(boolean show) {
    }

    /** The gap between bar groups, as a share of a group's width. */
    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public double getBarSpacing() {
        return mBarSpacing;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }
}
