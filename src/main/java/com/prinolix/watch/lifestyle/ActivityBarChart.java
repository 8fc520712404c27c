/*
 * Turns a list of activity reports into hourly bar charts, activity-share bubble charts and
 * per-day totals for several time ranges, drawing the bars with achartengine. calculate starts a
 * background task that, for one chart type or for all of them, filters the reports to that type's
 * time range. It stores summary values and 24 hourly bins in static maps that every instance
 * shares, and reports each finished type to the callback on the UI thread. The getters read those
 * maps under the instance lock and build views or numbers, returning null or 0 for a type that has
 * no stored values yet. PAST_DAY ranges move one day further back each time new data is
 * calculated. Each PAST_DAY result is also appended to history lists that the past-day getters
 * index into.
 */
package com.prinolix.watch.lifestyle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.prinolix.watch.R;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.utilities.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ActivityBarChart {
	private static final String TAG = "ActivityBarChart";

	/**
	 * Bin width in minutes for the bars; getData makes 1440 / 60 = 24 bins, which matches the 24 x
	 * positions that addXYSeries plots.
	 */
	private static final int GRAPH_RESOLUTION_MINUTES = 60;
	/**
	 * Number of labelled steps on each y axis; a max of 60 gives labels at 10, 20, ... 60.
	 */
	private static final int NUM_Y_AXIS_LABELS = 6;
	private static final float LABELS_TEXT_SIZE_DP = 10.0f;
	private static final float MARGIN_BOTTOM_DP = 4.0f;

	/**
	 * Dp of margin allowed per character of the widest y label or axis title; a max of 600 with a
	 * 5-letter title gives 7 * 5 = 35 dp.
	 */
	private static final float MARGIN_PER_DIGIT = 7.0f;
	private static final float Y_LABEL_PADDING_DP = 4.0f;
	private static final float Y_LABEL_VERTICAL_PADDING_DP = 4.0f;

	private Context mContext;
	private ArrayList<Bubble> bubbles = null;
	/**
	 * Latest summary values per chart type. The field is static, so every instance reads the same
	 * map, and a stored value may be null when its range had no data.
	 */
	private static Map<ChartType, BubbleChartTypeValues> mBubbleValues; // <chartType, values>
	/**
	 * Latest hourly bins per chart type, shared across instances in the same way as the bubble
	 * map.
	 */
	private static Map<ChartType, BarChartTypeValues> mValues; // <chartType, values>
	/**
	 * Every PAST_DAY bubble result, in the order it was calculated; getPastDayBubbleChart indexes
	 * into it and resetPastData empties it.
	 */
	private static ArrayList<BubbleChartTypeValues> pastDayBubbleValues;
	/**
	 * Every PAST_DAY bar result, in calculation order; getPastDayBarChart indexes into it.
	 */
	private static ArrayList<BarChartTypeValues> pastDayBarValues;

	public static enum BarChartFilter {
		ALL, STEPS, RESTING_TIME, LOW_ACTIVITY_TIME, HIGH_ACTIVITY_TIME
	}

	public static enum ChartType {
		TODAY, YESTERDAY, PAST_DAY, LAST_WEEK, LAST_MONTH
	}

	/**
	 * Midnight bounds of the last past-day range. The YESTERDAY case sets them and the PAST_DAY
	 * case moves them back a day, so a YESTERDAY range must be computed before the first PAST_DAY
	 * one.
	 */
	private static Calendar startDatePastCalendar;
	private static Calendar endDatePastCalendar;
	/**
	 * True after construction and after each stored bar result; the next PAST_DAY start and end
	 * lookups then move the range back a day, and the end lookup clears the flag.
	 */
	private static boolean isNewData;
	/**
	 * Callback of the most recent calculate call; onProgressUpdate of any running task on this
	 * instance uses whichever callback is set at that moment.
	 */
	private OnCalculationUpdateCallback mOnCalculationUpdateCallback = null;

	public interface OnCalculationUpdateCallback {
		public void onCalculationUpdate(ChartType chartType);
	}

	/**
	 * Summary of one chart type's range: per-day steps, calories, distance and active calories,
	 * the total tracked seconds, and the rest, medium and high shares of that time in percent.
	 */
	private class BubbleChartTypeValues {
		private int mStepsPerDay;
		private double mCaloriesPerDay;
		private int mDistanceMetersPerDay;
		private int mTotalTimeSeconds;
		private float mPercentageRest;
		private float mPercentageMedium;
		private float mPrecentageHigh;
		private double mActiveCaloriesPerDay;

	    public BubbleChartTypeValues(int stepsPerDay, double caloriesPerDay, int distanceMetersPerDay, int totalTimeSeconds, float percentageRest, float percentageMedium, float precentageHigh,double activeCaloriesPerDay) {
			this.mStepsPerDay = stepsPerDay;
			this.mCaloriesPerDay = caloriesPerDay;
			this.mDistanceMetersPerDay = distanceMetersPerDay;
			this.mTotalTimeSeconds = totalTimeSeconds;
			this.mPercentageRest = percentageRest;
			this.mPercentageMedium = percentageMedium;
			this.mPrecentageHigh = precentageHigh;
			this.mActiveCaloriesPerDay = activeCaloriesPerDay;
		}

		/**
		 * @return the {@link #mStepsPerDay}
		 */
		public int getStepsPerDay() {
			return mStepsPerDay;
		}

		/**
		 * @return the {@link #mCaloriesPerDay}
		 */
		public double getCaloriesPerDay() {
			return mCaloriesPerDay;
		}
		/**
		 * @return the {@link #mDistanceMetersPerDay}
		 */
		public int getDistanceMetersPerDay() {
			return mDistanceMetersPerDay;
		}
		/**
		 * @return the {@link #mTotalTimeSeconds}
		 */
		public int getTotalTimeSeconds() {
			return mTotalTimeSeconds;
		}
		/**
		 * @return the {@link #mPercentageRest}
		 */
		public float getPercentageRest() {
			return mPercentageRest;
		}
		/**
		 * @return the {@link #mPercentageMedium}
		 */
		public float getPercentageMedium() {
			return mPercentageMedium;
		}
		/**
		 * @return the {@link #mPrecentageHigh}
		 */
		public float getPercentageHigh() {
			return mPrecentageHigh;
		}

		public double getActiveCaloriesPerDay() {
			return mActiveCaloriesPerDay;
		}
	}

	/**
	 * Hourly bins for one chart type, in the order steps, rest, low, high as doInBackground builds
	 * them; getBarChart picks series by that index and sizes the steps axis from the first
	 * maximum.
	 */
	private class BarChartTypeValues {
		private List<double[]> mValues;
		private double[] mMax;
		public BarChartTypeValues(List<double[]> values) {
			this.mValues = values;
			// Per-series maximum, floored at 0: an empty series gives 0.
			this.mMax = new double[this.mValues.size()];
			for (int i = 0; i < this.mValues.size(); i++) {
				this.mMax[i] = 0.0;
				for (int j = 0; j < this.mValues.get(i).length; j++) {
					if (this.mValues.get(i)[j] > this.mMax[i]) {
						this.mMax[i] = this.mValues.get(i)[j];
					}
				}
			}

		}

		/**
		 * @return the {@link #mValues}
		 */
		public List<double[]> getValues() {
			return mValues;
		}

		/**
		 * @return the {@link #mMax}
		 */
		public double[] getMax() {
			return mMax;
		}

	}

	private enum TextType {
		CALORIES, STEPS, DISTANCE, ACTIVE_CALORIES
	}

	/**
	 * Creates the shared maps and lists only once across all instances, and marks data as new so
	 * the next PAST_DAY calculation moves its range one day back.
	 */
	public ActivityBarChart(Context context) {
		this.mContext = context;
		if (mBubbleValues == null) {
			mBubbleValues = new HashMap<ChartType, BubbleChartTypeValues>();
		}
		if (mValues == null) {
			mValues = new HashMap<ChartType, BarChartTypeValues>();
		}
		if (pastDayBubbleValues == null) {
			pastDayBubbleValues = new ArrayList<BubbleChartTypeValues>();
		}
		if (pastDayBarValues == null) {
			pastDayBarValues = new ArrayList<BarChartTypeValues>();
		}
		isNewData = true;
	}


	/**
	 * Returns at once. Results arrive later through the callback, once for each calculated chart
	 * type, and a null chartType calculates every type.
	 */
	public void calculate(OnCalculationUpdateCallback callback, List<CDUserActivityData> activityData,
							CDUser user, ChartType chartType) {
		mOnCalculationUpdateCallback  = callback;
		AsyncCalculation asyncCalculation = new AsyncCalculation(this, user, chartType);
		asyncCalculation.execute(activityData);
	}


	/**
	 * Returns null until values for chartType are stored. Steps need a larger scale than minutes,
	 * so the right axis starts at 600 and grows by 600 until it reaches the largest hourly steps
	 * value: a max of 1450 gives 600, 1200, then 1800. The minutes axis stays at 60, one full
	 * hour.
	 */
	public synchronized GraphicalView getBarChart(BarChartFilter filter, ChartType chartType) {
		if (mValues == null) {
			return null;
		} else if (mValues.get(chartType) == null) {
			return null;
		}

		XYMultipleSeriesDataset mDataset = null;
		XYMultipleSeriesRenderer mYRenderer = null;
		List<double[]> values = new ArrayList<double[]>();

		Log.d(TAG, String.format("getBarChart: %s, mValues size: %d", chartType.toString(), mValues.size()));
		int minutesOnYLabelLeft = 60;
		int minutesOnYLabelRight = 600;
		while (minutesOnYLabelRight < mValues.get(chartType).getMax()[0]) {
			//always keeping empty space on top of the data
			minutesOnYLabelRight += 600;
		}

		switch (filter) {
		// Stacks low and high activity minutes on the left axis (scale 0) and adds steps on the
		// right axis (scale 1); the three renderer colours follow that series order.
		case ALL:
			values.add(mValues.get(chartType).getValues().get(2));
			values.add(mValues.get(chartType).getValues().get(3));
			mYRenderer = buildBarRenderer(mContext, new int[] {
					mContext.getResources().getColor(R.color.lightly_active),
					mContext.getResources().getColor(R.color.very_active),
					mContext.getResources().getColor(R.color.steps) }, minutesOnYLabelLeft,
					minutesOnYLabelRight, mContext.getResources().getString(R.string.capital_minutes),
					mContext.getResources().getString(R.string.steps), Color.BLACK, Color.BLACK);
			mDataset = buildBarDataset(values);
			// Clearing lets the same list carry only the steps series, which addXYSeries appends
			// at scale 1 after the two minute series.
			values.clear();
			values.add(mValues.get(chartType).getValues().get(0));
			addXYSeries(mDataset, values, 1);
			return ChartFactory.getBarChartView(mContext, mDataset, mYRenderer,
					BarChart.Type.DEFAULT);
		// Steps alone use the left axis, so the steps maximum goes in the left slot and a right
		// max of 0 turns the right axis labels off.
		case STEPS:
			values.add(mValues.get(chartType).getValues().get(0));
			mDataset = buildBarDataset(values);
			mYRenderer = buildBarRenderer(mContext, new int[] { mContext
					.getResources().getColor(R.color.steps) },
					minutesOnYLabelRight, 0, mContext.getResources().getString(R.string.steps), "", Color.BLACK, Color.BLACK);
			return ChartFactory.getBarChartView(mContext, mDataset, mYRenderer,
					BarChart.Type.DEFAULT);
		// Each minute filter draws one series on a left axis that runs from 0 to 60 minutes.
		case RESTING_TIME:
			values.add(mValues.get(chartType).getValues().get(1));
			mDataset = buildBarDataset(values);
			mYRenderer = buildBarRenderer(mContext, new int[] { mContext
					.getResources().getColor(R.color.rest) },
					minutesOnYLabelLeft, 0, mContext.getResources().getString(R.string.capital_minutes), "", Color.BLACK, Color.BLACK);
			return ChartFactory.getBarChartView(mContext, mDataset, mYRenderer,
					BarChart.Type.DEFAULT);
		case LOW_ACTIVITY_TIME:
			values.add(mValues.get(chartType).getValues().get(2));
			mDataset = buildBarDataset(values);
			mYRenderer = buildBarRenderer(mContext, new int[] { mContext
					.getResources().getColor(R.color.lightly_active) },
					minutesOnYLabelLeft, 0, mContext.getResources()
							.getString(R.string.capital_minutes), "", Color.BLACK, Color.BLACK);
			return ChartFactory.getBarChartView(mContext, mDataset, mYRenderer,
					BarChart.Type.DEFAULT);
		case HIGH_ACTIVITY_TIME:
			values.add(mValues.get(chartType).getValues().get(3));
			mDataset = buildBarDataset(values);
			mYRenderer = buildBarRenderer(mContext, new int[] { mContext
					.getResources().getColor(R.color.very_active) },
					minutesOnYLabelLeft, 0, mContext.getResources()
							.getString(R.string.capital_minutes), "", Color.BLACK, Color.BLACK);
			return ChartFactory.getBarChartView(mContext, mDataset, mYRenderer,
					BarChart.Type.DEFAULT);
		default:
			return null;
		}
	}

	/**
	 * Returns null until bubble values for chartType exist. Every type except TODAY compares
	 * today's share of each activity level with the chosen type's share, so those types also need
	 * TODAY calculated. TODAY passes each share together with its seconds.
	 */
	public synchronized View getBubbleChart(ChartType chartType) {
		if (mBubbleValues == null) {
			return null;
		}

		BubbleChartTypeValues values;
		if (mBubbleValues.get(chartType) == null) {
			return null;
		}

		bubbles = new ArrayList<Bubble>();
		if (isChartTypeComparing(chartType)) {
			BubbleChartTypeValues today = mBubbleValues
					.get(ChartType.TODAY);
			BubbleChartTypeValues old = mBubbleValues
					.get(chartType);
			if (today == null || old == null) {
				return null;
			}

			bubbles.add(new Bubble(mContext, mContext.getResources()
					.getColor(R.color.rest), today.getPercentageRest(), old
					.getPercentageRest(), mContext.getResources().getString(
					R.string.other), BubbleType.REST));
			bubbles.add(new Bubble(mContext, mContext.getResources()
					.getColor(R.color.lightly_active), today.getPercentageMedium(),
					old.getPercentageMedium(), mContext.getResources()
							.getString(R.string.light_active),
					BubbleType.LIGHTLY_ACTIVE));
			bubbles.add(new Bubble(mContext, mContext.getResources()
					.getColor(R.color.very_active), today.getPercentageHigh(),
					old.getPercentageHigh(), mContext.getResources()
							.getString(R.string.very_active),
					BubbleType.VERY_ACTIVE));
		} else {
			values = mBubbleValues.get(chartType);
			if (values == null) {
				Log.e(TAG, String.format("mBubbleValues for chartType %s is null", chartType.toString()));
				return null;
			}
			// The second value is the share in seconds: with 3600 tracked seconds and 50 percent
			// rest it is round(3600 * 50 / 100) = 1800.
			bubbles.add(new Bubble(mContext, mContext.getResources()
					.getColor(R.color.rest), values.getPercentageRest(),
					Math.round(values.getTotalTimeSeconds()
							* values.getPercentageRest() / 100.0f), mContext
							.getResources().getString(R.string.other),
					BubbleType.REST));
			bubbles.add(new Bubble(mContext, mContext.getResources()
					.getColor(R.color.lightly_active), values
					.getPercentageMedium(), Math.round(values
					.getTotalTimeSeconds()
					* values.getPercentageMedium() / 100.0f), mContext
					.getResources().getString(R.string.light_active),
					BubbleType.LIGHTLY_ACTIVE));
			bubbles.add(new Bubble(mContext, mContext.getResources()
					.getColor(R.color.very_active), values.getPercentageHigh(),
					Math.round(values.getTotalTimeSeconds()
							* values.getPercentageHigh() / 100.0f), mContext
							.getResources().getString(R.string.very_active),
					BubbleType.VERY_ACTIVE));
		}

		return new BubbleChart(mContext, bubbles);
	}

	/**
	 * Each text getter returns 0 for a type with no stored values, whether that type was never
	 * calculated or its range held no data.
	 */
	public synchronized double getCalories(ChartType chartType) {
		return this.getTextData(chartType, TextType.CALORIES);
	}

	public synchronized int getTotalSteps(ChartType chartType) {
		return (int) this.getTextData(chartType, TextType.STEPS);
	}

	public synchronized int getDistance(ChartType chartType) {
		return (int) this.getTextData(chartType, TextType.DISTANCE);
	}

	public synchronized double getActiveCalories(ChartType chartType) {
		return this.getTextData(chartType, TextType.ACTIVE_CALORIES);
	}

	/**
	 * Returns the per-day value of the given text type for the chart type, or 0 if none is available.
	 */
	private double getTextData(ChartType type, TextType textType) {
		// A missing map entry and a stored null (a range with no data) both yield 0.
		if (mBubbleValues == null) {
			return 0.0;
		}

		BubbleChartTypeValues values;
		if (mBubbleValues.get(type) == null) {
			return 0.0;
		}

		values = mBubbleValues.get(type);
		if (values == null) {
			return 0.0;
		} else {
			switch (textType) {
			case CALORIES:
				return values.getCaloriesPerDay();
			case STEPS:
				return values.getStepsPerDay();
			case DISTANCE:
				return values.getDistanceMetersPerDay();
			case ACTIVE_CALORIES:
				return values.getActiveCaloriesPerDay();
			}
		}

		return 0.0;
	}

	/**
	 * Builds a bar dataset using the provided values on the first scale.
	 *
	 * @param values
	 *            the array with data for the chart (= y values)
	 * @return the new dataset
	 */
	private static XYMultipleSeriesDataset buildBarDataset(List<double[]> values) {
		// Every series added here goes on scale 0, the left y axis.
		XYMultipleSeriesDataset multipleDataset = new XYMultipleSeriesDataset();
		addXYSeries(multipleDataset, values, 0);
		return multipleDataset;
	}

	/**
	 * Adds an x-y series per value array to the bar dataset, one x value per hour
	 *
	 * @param dataset
	 * @param yValues
	 * @param scaleNumber
	 */
	private static void addXYSeries(XYMultipleSeriesDataset dataset,
			List<double[]> yValues, int scaleNumber) {
		// Positions 0 to 23, one per hourly bin; each y array must hold at least 24 entries, which
		// getData provides at 60-minute resolution.
		int sizeXV = 24;
		double multiplier = 24.0 / sizeXV;
		double[] xV = new double[sizeXV];
		for (int i = 0; i < sizeXV; i++) {
			xV[i] = i * multiplier;
		}

		int length = yValues.size();
		for (int i = 0; i < length; i++) {
			// scaleNumber binds the series to a y axis, 0 for the left and 1 for the right.
			XYSeries series = new XYSeries("", scaleNumber);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
	}

	private static XYMultipleSeriesRenderer buildBarRenderer(Context context,
			int[] colors, int yMaxLeft, int yMaxRight, String yTitleLeft, String yTitleRight, int axesColor, int labelsColor) {
		// Two scales: 0 for the left y axis and 1 for the right.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
		// Width for the left axis labels, from the longer of the top value's digits and the title.
		// It goes into the second slot of setMargins, which takes top, left, bottom, right.
		float marginRightDP = MARGIN_PER_DIGIT
				* Math.max(String.valueOf(yMaxLeft).length(),
						yTitleLeft.length());
		// Width for the right axis labels; an empty title with a max of 0 still gives 7 * 1 = 7
		// dp.
		float marginLeftDP = MARGIN_PER_DIGIT
				* Math.max(String.valueOf(yMaxRight).length(),
						yTitleRight.length());

		// Renderers pair with series by position, so colors must follow the order in which the
		// series are added to the dataset.
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			renderer.addSeriesRenderer(r);
		}

		// X label settings
		// labels are not automatically filled -> calculate what you want to put
		// there
		double xAxisOffset = 0.5;
		// Labels every second gap between bars: x 0.5, 2.5 ... 22.5 read 01, 03 ... 23, twelve
		// labels in all.
		double i = xAxisOffset;
		while (i < 23) {
			renderer.addXTextLabel(i,
					String.format("%02d", (int) Math.round(i + 0.5)));
			i += 2.0;
		}
		renderer.setXLabels(0); // setting it to 0, as labels are filled
								// manually above

		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setLabelsTextSize(convertFromDpToPx(context,
				LABELS_TEXT_SIZE_DP));
		renderer.setXTitle(context.getResources().getString(R.string.time_of_day));
		renderer.setAxisTitleTextSize(convertFromDpToPx(context, LABELS_TEXT_SIZE_DP));

		// Y label settings
		// labels are not automatically filled -> calculate what you want to put
		// there
		// left Y-axis
		renderer.setLabelsColor(labelsColor);
		// Left labels are placed at one-sixth steps of the max, and the top one also shows the
		// title on a second line; a max of 60 gives 10, 20, ... 60.
		double y = yMaxLeft / (double) NUM_Y_AXIS_LABELS;
		while (y <= yMaxLeft) {
			if (y == yMaxLeft) {
				renderer.addYTextLabel(y,
						String.format("%02d\n%s", (int) y, yTitleLeft), 0);
			}else {
				renderer.addYTextLabel(y, String.format("%02d", (int) y), 0);
			}
			y += yMaxLeft / (double) NUM_Y_AXIS_LABELS;
		}

		// right Y-axis
		if (yMaxRight > 0) {
			y = yMaxRight / (double) NUM_Y_AXIS_LABELS;
			while (y <= yMaxRight) {
				if (y == yMaxRight) {
					renderer.addYTextLabel(y,
							String.format("    %d\n    %s", (int) y, yTitleRight),
							1);
				} else {
					renderer.addYTextLabel(y, String.format("    %d", (int) y),
							1);
				}
				y += yMaxRight / (double) NUM_Y_AXIS_LABELS;
			}
		}
		renderer.setYLabels(0); // setting it to 0, as labels are filled
								// manually above
		renderer.setShowCustomTextGridY(true);
		renderer.setYLabelsVerticalPadding(-convertFromDpToPx(context, Y_LABEL_VERTICAL_PADDING_DP));		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setYLabelsColor(1, Color.BLACK);
		renderer.setYLabelsPadding(convertFromDpToPx(context,
				Y_LABEL_PADDING_DP));
		renderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
		renderer.setYLabelsAlign(Paint.Align.LEFT, 1);

		// size settings
		renderer.setXAxisMin(-1.0 + xAxisOffset);
		renderer.setXAxisMax(23.0 + xAxisOffset);
		renderer.setAxesColor(axesColor);
		renderer.setYAxisMin(0, 0);
		renderer.setYAxisMax(yMaxLeft * 1.1, 0); // making top 1/10th empty
		renderer.setYAxisMin(0, 1);
		renderer.setYAxisMax(yMaxRight * 1.1, 1); // making top 1/10th empty
		// Draws the axis for scale 1 on the right side.
		renderer.setYAxisAlign(Paint.Align.RIGHT, 1);

		// disabling interaction possibilities
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(false, false);

		// adjust the width of the bars
		renderer.setBarSpacing(0.25);

		// settings for the margins (bottom for the labels, left and right for
		// title and middle for spacing)
		renderer.setMargins(new int[] { 0,
				(int) convertFromDpToPx(context, marginRightDP),
				(int) convertFromDpToPx(context, MARGIN_BOTTOM_DP),
				(int) convertFromDpToPx(context, marginLeftDP) });
		renderer.setApplyBackgroundColor(true);
		// Alpha 0 makes the margins transparent, and a background colour of 0 is transparent as
		// well.
		renderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
		renderer.setBackgroundColor(0);
		return renderer;
	}

	/**
	 * Augments the activity data in the time range of the chart type and computes rest,
	 * moderate, high activity time, as well as the total activity time
	 *
	 * @param activityData
	 * @param chartType
	 *            determines the start and end of the time range (no end filtering if the end is 0)
	 * @param user
	 * @return BubbleChartTypeValues, or null if there is no user or no data
	 */
	private BubbleChartTypeValues getBubbleValuesForChartType(List<CDUserActivityData> activityData, ChartType chartType, CDUser user) {
		// A user is needed for stride length, calories and gender. Null is returned without one,
		// and also for empty data or a range with no tracked seconds.
		if (user == null) {
			return null;
		}

		int stepsLow = 0;
		int stepsHigh = 0;
		int restTotal = 0;
		int mediumTotal = 0;
		int highTotal = 0;
		int allActivityTotal = 0;
		double distance = 0.0;
		double calories = 0.0;
		double activeCalories = 0.0;
		int caloriesReportStartTime = 0;
		int actualEndTime = 0;

		// gender defaults to male when it is not set
		boolean male = true;
		if (user.getGender() != null) {
			male = user.getGender().equals("Male");
		}
		boolean isFirstReport = true;

		if(activityData == null || activityData.size() == 0) {
			return null;
		}

		// The start must be fetched before the end: for PAST_DAY the end lookup clears isNewData,
		// which the start lookup also reads.
		int startDate = getStartDateForChartType(chartType);
		int endDate = getEndDateForChartType(chartType);
		
		// Expects reports in ascending timestamp order; only the first and last are checked to
		// rule out a range with no overlap.
		if(endDate != 0 && activityData.get(0).getTimestamp() >= endDate) {
			Log.w(TAG, String.format("%s: no data for period %s, %d, %d", "1", chartType.toString(), activityData.get(0).getTimestamp(), endDate));
			return null;
		}
		if(activityData.get(activityData.size() -1).getTimestamp() <= startDate) {
			Log.w(TAG, String.format("%s: no data for period %s, %d, %d", "2", chartType.toString(), activityData.get(activityData.size() -1).getTimestamp(), startDate));
			return null;
		}
		
		double distanceLowTemp;
		double distanceHighTemp;
		// Walking and running stride lengths turn low and high steps into metres.
		double strideLengthWalking = Distance.getStrideLengthInMeter(user.getHeight(), false, male);
		double strideLengthRunning = Distance.getStrideLengthInMeter(user.getHeight(), true, male);
		for(CDUserActivityData data : activityData) {
			
			if(data.getTimestamp() < startDate) {
				continue;
			}
			// A report exactly at endDate still counts; the first later report ends the scan and
			// records endDate as the actual end.
			if(endDate != 0 && data.getTimestamp() > endDate) {
				actualEndTime = endDate;
				break;
			}
			
			int stepsHighTemp = 0;
			int stepsLowTemp = 0;
			
			// Steps are split by the share of high time within active time, using integer
			// division. 1000 steps with 300 s medium and 100 s high give 1000 * 100 / 400 = 250
			// high and 750 low. With no active time, all steps count as low.
			if (data.getSecMediumActivity() == 0 && data.getSecHighActivity() == 0) {
				stepsLowTemp = data.getSteps();
				stepsLow += stepsLowTemp;
			} else {
				stepsHighTemp = ((data.getSteps()*data.getSecHighActivity()) / (data.getSecHighActivity() + data.getSecMediumActivity()));
				stepsLowTemp = data.getSteps() - stepsHighTemp;

				stepsHigh += stepsHighTemp;
				stepsLow += stepsLowTemp;
			}
			distanceLowTemp = stepsLowTemp * strideLengthWalking;
			distanceHighTemp = stepsHighTemp * strideLengthRunning;
			distance += (distanceLowTemp + distanceHighTemp);

			int totalDuration = data.getSecRest() + data.getSecMediumActivity() + data.getSecHighActivity();
			// The first in-range report adds basal calories from midnight to its time instead of
			// its own activity calories; each later report adds calories for its duration and
			// distance.
			if(isFirstReport) {
				caloriesReportStartTime = data.getTimestamp();
				isFirstReport = false;
				double bmrs = Calories.getAdjustedBMRS(male, user.getWeight(), user.getHeight(), Util.getAge(user), user.getLifestyle());
				//in this case, we take the time since midnight as the duration with metabolism
				int unaccountedTime = Util.getSecSinceMidnight(data);
				calories += unaccountedTime * bmrs;
			} else {
				calories += Calories.getCalories(user, totalDuration, distanceLowTemp, distanceHighTemp);
			}
			activeCalories += Calories.getActiveCalories(user, distanceLowTemp, distanceHighTemp);
			
			restTotal += data.getSecRest();
			mediumTotal += data.getSecMediumActivity();
			highTotal += data.getSecHighActivity();
			allActivityTotal += totalDuration;
		}
		// With no end cut-off, the last report's timestamp ends the period.
		if(actualEndTime == 0) {
			actualEndTime = activityData.get(activityData.size() -1).getTimestamp();
		}

		// Only week and month totals are averaged per day, over the days from the first in-range
		// report to the end, rounded up.
		int daysInPeriod = 1;
		if (chartType == ChartType.LAST_MONTH
				|| chartType == ChartType.LAST_WEEK) {
			daysInPeriod = getDaysForTime(caloriesReportStartTime, actualEndTime);
		}

		// No data available for this time range
		// would lead to div by 0 in the percentage calculations
		if (allActivityTotal == 0) {
			return null;
		}

		// Integer division truncates the steps: 7005 steps over 7 days give 1000 per day.
		double caloriesPerDay = calories/daysInPeriod;
		double activeCaloriesPerDay = activeCalories / daysInPeriod;
		int stepsPerDay = (int) ((stepsLow+stepsHigh) / daysInPeriod);
		int distanceMetersPerDay = (int) Math.round(distance / daysInPeriod);
		float percentageRest = ((float) restTotal / allActivityTotal) * 100.0f;
		float percentageLow = ((float) mediumTotal / allActivityTotal) * 100.0f;
		float percentageHigh = ((float) highTotal / allActivityTotal) * 100.0f;

		// adjusting the percentages until their rounded values add up to 100:
		// the one with the smallest decimal part is rounded down and that
		// part is shared equally by the other two
		int iteration = 0; //saving iterations to avoid never exiting the while loop
		// Example: 33.4, 33.3 and 33.3 round to 99. The smallest fraction, about 0.3, matches low
		// first, so low drops to 33.0 and rest and high each gain about 0.15. That gives 33.55,
		// 33.0 and 33.45, which round to 34 + 33 + 33 = 100.
		while((Math.round(percentageRest) + Math.round(percentageLow) + Math.round(percentageHigh)) != 100) {
			iteration++;
			// At most three adjustments are made; the fourth pass stops the loop even if the sum
			// is still not 100.
			if(iteration > 3) {
				break;
			}
			double diffRest = percentageRest - Math.floor(percentageRest);
			double diffLow = percentageLow - Math.floor(percentageLow);
			double diffHigh = percentageHigh - Math.floor(percentageHigh);

			// put the decimals into an ArrayList for easy computation
			ArrayList<Double> diffs = new ArrayList<Double>();
			// Zero fractions are left out so that an exact whole number is not picked as the
			// smallest; if all three are zero, minimum stays 0 and the branches below change
			// nothing.
			if(diffRest != 0.0) {
				diffs.add(diffRest);
			}
			if(diffLow != 0.0) {
				diffs.add(diffLow);
			}
			if(diffHigh != 0.0) {
				diffs.add(diffHigh);
			}
			int sizeDiff = diffs.size();

			double minimum = 0.0;
			if(sizeDiff != 0) {
				minimum = diffs.get(0);
				for (int i = 1; i < sizeDiff; i++) {
					if (diffs.get(i) < minimum) {
						minimum = diffs.get(i);
					}
				}
			}
			double distributeEqually = minimum / 2.0;
			if(minimum == diffRest) {
				percentageRest = (float) (percentageRest - diffRest);
				percentageLow = (float) (percentageLow + distributeEqually);
				percentageHigh = (float) (percentageHigh + distributeEqually);
			} else if(minimum == diffLow) {
				percentageRest = (float) (percentageRest + distributeEqually);
				percentageLow = (float) (percentageLow - diffLow);
				percentageHigh = (float) (percentageHigh + distributeEqually);
			} else if(minimum == diffHigh) {
				percentageRest = (float) (percentageRest + distributeEqually);
				percentageLow = (float) (percentageLow + distributeEqually);
				percentageHigh = (float) (percentageHigh - diffHigh);
			}
		}
		// return the altered values
		return new BubbleChartTypeValues(stepsPerDay, caloriesPerDay, distanceMetersPerDay, allActivityTotal, percentageRest, percentageLow, percentageHigh, activeCaloriesPerDay);
	}

	/**
	 * Computes the data for the given dataType at the given resolution
	 *
	 * @param activityData
	 *            the activity reports
	 * @param dataType
	 *            BarChartFilter.STEPS, .RESTING_TIME, .LOW_ACTIVITY_TIME,
	 *            .HIGH_ACTIVITY_TIME
	 * @param resolution
	 *            Time in mins
	 * @param chartType
	 * @return Array with an entry per period, <dataType> is computed per grid of
	 *         length resolution.
	 */

	private static double[] getData(List<CDUserActivityData> activityData,
			BarChartFilter dataType, int resolution, ChartType chartType) {
		// 24 bins at 60-minute resolution; empty input, or input outside the range, returns them
		// all as zero.
		int sizeDataArray = 1440 / resolution;
		double[] data = new double[sizeDataArray];
		int[] dataDivider = new int[sizeDataArray];

		
		if(activityData == null || activityData.size() == 0) {
			return data;
		}
		
		int startDate = getStartDateForChartType(chartType);
		int endDate = getEndDateForChartType(chartType);
		
		if(endDate != 0 && activityData.get(0).getTimestamp() >= endDate) {
			return data;
		}
		if(activityData.get(activityData.size() -1).getTimestamp() <= startDate) {
			return data;
		}
		Log.d(TAG, String.format("getData called, size of activityData: %d, dataType: %s", activityData.size(), dataType.toString()));

		int dataCounter = 0;
		boolean updated = false;
		Calendar tmpCalendar = Calendar.getInstance();
		
		// start at midnight of the first report's day, the first bin ends after one resolution step
		tmpCalendar.setTimeInMillis(((activityData.get(0).getTimestamp()) * 1000L));
		tmpCalendar.set(tmpCalendar.get(Calendar.YEAR), tmpCalendar.get(Calendar.MONTH),
				tmpCalendar.get(Calendar.DATE), 0, 0, 0);
		tmpCalendar.add(Calendar.MINUTE, resolution);
		// Bins follow the clock from midnight of the first report's day, even when that report is
		// before startDate. The index wraps modulo the bin count, so across several days bin i
		// keeps to the same hour of the day.
		int nextHour = getTimeInSec(tmpCalendar);
		
		for(CDUserActivityData activity : activityData) {
			
			if(activity.getTimestamp() < startDate) {
				continue;
			}
			if(endDate != 0 && activity.getTimestamp() > endDate) {
				break;
			}
			// Also steps over empty hours, and each step clears updated so the next report counts
			// as a new visit.
			while (activity.getTimestamp() >= nextHour) {
				tmpCalendar.add(Calendar.MINUTE, resolution);
				nextHour = getTimeInSec(tmpCalendar);
				dataCounter = (dataCounter + 1) % sizeDataArray;
				updated = false;
			}

			// count each visit of a bin once; the sums are averaged by this divider later
			if (!updated) {
				++dataDivider[dataCounter];
				updated = true;
			}

			switch (dataType) {
			case STEPS:
				data[dataCounter] += activity.getSteps();
				break;
			case RESTING_TIME:
				data[dataCounter] += activity.getSecRest();
				break;
			case LOW_ACTIVITY_TIME:
				data[dataCounter] += activity.getSecMediumActivity();
				break;
			case HIGH_ACTIVITY_TIME:
				data[dataCounter] += activity.getSecHighActivity();
				break;
			}
		}

		// Example: 120 s and 60 s rest in hour 10 on one day and 300 s on the next give (180 +
		// 300) / 2 visits = 240 s, stored as 4 minutes.
		for (int i = 0; i < data.length; ++i) {
			if (dataDivider[i] > 0) {
				data[i] /= dataDivider[i];
			}
			if (dataType != BarChartFilter.STEPS) {
				// returning minutes instead of seconds
				data[i] /= 60.0;
			}
		}

		return data;
	}

	/**
	 * Returns range starts in epoch seconds at midnight: today, yesterday, seven days ago, one
	 * month ago, or the stored past day.
	 */
	private static int getStartDateForChartType(ChartType chartType) {
		int time = 0;
		Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.set(tmpCalendar.get(Calendar.YEAR),
				tmpCalendar.get(Calendar.MONTH),
				tmpCalendar.get(Calendar.DATE), 0, 0, 0);

		switch (chartType) {
		case TODAY:
			time = getTimeInSec(tmpCalendar);
			break;
		case YESTERDAY:
			tmpCalendar.add(Calendar.DAY_OF_MONTH, -1);
			// Stores yesterday's midnight as the base that the PAST_DAY case steps back from.
			startDatePastCalendar = tmpCalendar;
			time = getTimeInSec(tmpCalendar);
			break;
		case PAST_DAY:
			// Copies the stored start. Only with new data does it move one day earlier and replace
			// the stored value, so repeated lookups without new data return the same day.
			tmpCalendar.set(startDatePastCalendar.get(Calendar.YEAR),
					startDatePastCalendar.get(Calendar.MONTH),
					startDatePastCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			if(isNewData) {
				tmpCalendar.add(Calendar.DAY_OF_MONTH, -1);
				startDatePastCalendar = tmpCalendar;
				// isNewData is only reset in getEndDateForChartType, which is called right after this method
			}
			time = getTimeInSec(tmpCalendar);
			break;
		case LAST_WEEK:
			tmpCalendar.add(Calendar.DAY_OF_MONTH, -7);
			time = getTimeInSec(tmpCalendar);
			break;
		case LAST_MONTH:
			tmpCalendar.add(Calendar.MONTH, -1);
			time = getTimeInSec(tmpCalendar);
			break;
		}
		return time;
	}

	/**
	 * TODAY returns 0, which means no upper bound. YESTERDAY, week and month end at today's
	 * midnight, which leaves today out, and PAST_DAY ends at the stored past-day end.
	 */
	private static int getEndDateForChartType(ChartType chartType) {
		int time = 0;
		Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.set(tmpCalendar.get(Calendar.YEAR),
				tmpCalendar.get(Calendar.MONTH),
				tmpCalendar.get(Calendar.DATE), 0, 0, 0);

		switch (chartType) {
		case TODAY:
			time = 0;
			break;
		case YESTERDAY:
			endDatePastCalendar = tmpCalendar;
			time = getTimeInSec(tmpCalendar);
			break;
		case PAST_DAY:
			tmpCalendar.set(endDatePastCalendar.get(Calendar.YEAR),
					endDatePastCalendar.get(Calendar.MONTH),
					endDatePastCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			// Moves the end back a day in step with the start lookup and clears the flag, so
			// getData's later lookups in the same calculation get the same range.
			if(isNewData) {
				tmpCalendar.add(Calendar.DAY_OF_MONTH, -1);
				endDatePastCalendar = tmpCalendar;
				isNewData = false;
			}
			time = getTimeInSec(tmpCalendar);
			break;
		case LAST_WEEK:
			time = getTimeInSec(tmpCalendar);
			break;
		case LAST_MONTH:
			time = getTimeInSec(tmpCalendar);
			break;
		}
		return time;
	}

	/**
	 * Every type other than TODAY is drawn as a comparison with TODAY.
	 */
	private static boolean isChartTypeComparing(ChartType chartType) {
		if (chartType != ChartType.TODAY) {
			return true;
		}
		return false;
	}

	private static int getTimeInSec(Calendar calendar) {
		return (int) (calendar.getTimeInMillis() / 1000L);
	}

	/**
	 * Adding 0.5 makes a later int cast round: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, cast to
	 * 5.
	 */
	private static float convertFromDpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (float) ((dp * scale) + 0.5);
	}

	/**
	 * Partial days are rounded up: 3 days and 1 hour give ceil(3.04) = 4.
	 */
	private static int getDaysForTime(int startTime, int finalTime) {
		if (startTime == finalTime) {
			// in the case the startTime and finalTime are equal, we pass back
			// a period of 1 to avoid division by 0
			return 1;
		}
		double diffSec = finalTime - startTime;
		int days = (int) Math.ceil((((diffSec / 60) / 60) / 24));
		return days;
	}

	/**
	 * innerFragmentID indexes the PAST_DAY history in calculation order. The chosen entry replaces
	 * the current PAST_DAY values before drawing, so later PAST_DAY getters see it too.
	 */
	public synchronized GraphicalView getPastDayBarChart(BarChartFilter filter, int innerFragmentID) {
		if(pastDayBarValues.size() > 0 && innerFragmentID < pastDayBarValues.size() && pastDayBarValues.get(innerFragmentID) != null) {
			mValues.remove(ChartType.PAST_DAY);
			mValues.put(ChartType.PAST_DAY, pastDayBarValues.get(innerFragmentID));
			return getBarChart(filter, ChartType.PAST_DAY);
		}
		return null;
	}

	/**
	 * Same as the bar version: the chosen history entry becomes the current PAST_DAY bubble
	 * values.
	 */
	public synchronized View getPastDayBubbleChart(int innerFragmentID) {
		if(pastDayBubbleValues.size() > 0 && innerFragmentID < pastDayBubbleValues.size() && pastDayBubbleValues.get(innerFragmentID) != null) {
			mBubbleValues.remove(ChartType.PAST_DAY);
			mBubbleValues.put(ChartType.PAST_DAY, pastDayBubbleValues.get(innerFragmentID));
			return getBubbleChart(ChartType.PAST_DAY);
		}
		return null;
	}

	/**
	 * Replaces only the history lists; the stored past-day bounds and the PAST_DAY map entries
	 * stay as they are.
	 */
	public static void resetPastData() {
		pastDayBubbleValues = new ArrayList<BubbleChartTypeValues>();
		pastDayBarValues = new ArrayList<BarChartTypeValues>();
	}

	/**
	 * Background worker for calculate; it holds the outer instance so it can lock on it while
	 * writing the shared maps.
	 */
	private class AsyncCalculation extends AsyncTask<List<CDUserActivityData>, ChartType, String> {

		private CDUser mUser;
		private ChartType mChartType;
		private ActivityBarChart mActivityBarChart;

		public AsyncCalculation(ActivityBarChart activityBarChart, CDUser user, ChartType chartType) {
			this.mActivityBarChart = activityBarChart;
			this.mUser = user;
			this.mChartType = chartType;
		}

		/**
		 * Calculates the new values in the background and publishes each chart type once its values are stored
		 */
		@Override
		protected String doInBackground(List<CDUserActivityData>... params) {
			List<CDUserActivityData> activityData = params[0];


			// An empty list for PAST_DAY only signals the callback and leaves the stored values
			// and history unchanged; other types still run and store null summaries and zero bins.
			if (activityData.size() == 0 && this.mChartType == ChartType.PAST_DAY) {
				publishProgress(this.mChartType);
			} else {
				// All summaries are stored before any bars. A null mChartType loops over every
				// type in enum order, so YESTERDAY sets the past-day bounds before PAST_DAY uses
				// them.
				synchronized (mActivityBarChart) {
					for (ChartType chartType : ChartType.values()) {
						if (this.mChartType == null || this.mChartType == chartType) {
							BubbleChartTypeValues values = getBubbleValuesForChartType(activityData, chartType, this.mUser);
							mBubbleValues.remove(chartType);
							mBubbleValues.put(chartType, values);

							if (chartType == ChartType.PAST_DAY) {
								pastDayBubbleValues.add(values);
							}
						}

					}

				}
				for (ChartType chartType : ChartType.values()) {
					if (this.mChartType == null || this.mChartType == chartType) {

						// Bins are computed outside the lock and then stored under it; the series
						// order here is the index order getBarChart relies on.
						double[] stepsData = getData(activityData, BarChartFilter.STEPS, ActivityBarChart.GRAPH_RESOLUTION_MINUTES, chartType);
						double[] restData = getData(activityData, BarChartFilter.RESTING_TIME, ActivityBarChart.GRAPH_RESOLUTION_MINUTES, chartType);
						double[] lowData = getData(activityData, BarChartFilter.LOW_ACTIVITY_TIME, ActivityBarChart.GRAPH_RESOLUTION_MINUTES, chartType);
						double[] highData = getData(activityData, BarChartFilter.HIGH_ACTIVITY_TIME, ActivityBarChart.GRAPH_RESOLUTION_MINUTES, chartType);

						List<double[]> tempValues = new ArrayList<double[]>();
						tempValues.add(stepsData);
						tempValues.add(restData);
						tempValues.add(lowData);
						tempValues.add(highData);

						synchronized (mActivityBarChart) {
							mValues.remove(chartType);
							mValues.put(chartType, new BarChartTypeValues(tempValues));

							if(chartType == ChartType.PAST_DAY) {
								pastDayBarValues.add(new BarChartTypeValues(tempValues));
							}
							// Sets the flag after each stored type, so the next PAST_DAY start and
							// end lookups move the range one more day back.
							isNewData = true;
						}
						// Each type is announced as soon as its bars are stored.
						publishProgress(chartType);
					}
				}
			}
			return null;
		}

		/**
		 * publishProgress(chartType) in doInBackground() calls this method.
		 * Passes the calculated chart type on to the callback.
		 */
		@Override
		protected void onProgressUpdate(ChartType... progress) {
			// Runs on the UI thread and passes the type to the callback currently set on the outer
			// instance.
			mOnCalculationUpdateCallback.onCalculationUpdate(progress[0]);
		}

		/**
		 * not used
		 */
		@Override
		protected void onPostExecute(String s) {

		}
	}
}
