package com.prinolix.watch.lifestyle;

import android.content.Context;

/**
 * One chart bubble. Both radii are fixed in pixels at construction and use the display density at
 * that time. No setter recomputes them.
 */
public class Bubble {
	
	private static final float MAX_RADIUS_DP = 88f;
	private static final float MIN_RADIUS_DP = 51f;
	
	// Calculated variables
	private int outerRadiusPixels;
	private int innerRadiusPixels;
	
	// Other variables
	private int color;
	private double percentageToday;
	private double percentageOld;
	private String text;
	private BubbleType bubbleType;
	private int seconds;
	private boolean comparing;
	private Context mContext;
	
	/**
	 * creates a normal (non-comparing) bubble
	 */
	public Bubble(Context context, int color, double percentageToday, int seconds, String text, BubbleType bubbleType) {
		this.mContext = context;
		this.bubbleType = bubbleType;
		this.color = color;
		this.percentageToday = percentageToday;
		// The non-comparing constructor gives the outer and inner circle the same radius, so the
		// chart draws a single filled disc.
		this.percentageOld = percentageToday; // use the same value as today to make the inner and outer circle the same size
		this.text = text;
		this.seconds = seconds;
		this.comparing = false;
		this.outerRadiusPixels = calculateOuterRadius();
		this.innerRadiusPixels = this.outerRadiusPixels;
	}
	
	/**
	 * creates a comparing bubble
	 */
	public Bubble(Context context, int color, double percentageToday, double percentageOld, String text, BubbleType bubbleType) {
		this.mContext = context;
		this.bubbleType = bubbleType;
		this.color = color;
		this.percentageToday = percentageToday;
		this.percentageOld = percentageOld;
		this.text = text;
		// Comparing bubbles carry no duration; the chart shows seconds only in standard text.
		this.seconds = 0;
		this.comparing = true;
		this.outerRadiusPixels = calculateOuterRadius();
		this.innerRadiusPixels = calculateInnerRadius();
	}
	
	/**
	 * Calculated the bubble's total outer radius, using the bigger of percentage today and
	 * percentage old values.
	 * @return the outer radius of the bubble in pixels.
	 */
	private int calculateOuterRadius() {
		double percentage;
		if (!comparing) {
			percentage = this.percentageToday;
		} else {
			// On a tie percentageOld is used, which gives the same radius either way.
			if (this.percentageToday > this.percentageOld) {
				percentage = this.percentageToday;
			} else {
				percentage = this.percentageOld;
			}
		}
		// Maps the percentage linearly onto 51..88 dp, with no clamping: 0% -> 51 dp, 50% -> 69.5
		// -> 70 dp, 100% -> 88 dp. Values above 100 or below 0 fall outside that range.
		int dpRadius = (int) Math.round((((percentage / 100d) * (MAX_RADIUS_DP - MIN_RADIUS_DP)) + MIN_RADIUS_DP));
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 70 dp at
		// density 1.5 -> 105 px.
		int pixels = (int) (dpRadius * scale + 0.5f);
		return pixels;
	}
	
	/**
	 * Calculated the bubble's inner radius, using the smaller of percentage today and
	 * percentage old values.
	 * @return the inner radius of the bubble in pixels.
	 */
	private int calculateInnerRadius() {
		double percentage;
		if (!comparing) {
			percentage = this.percentageToday;
		} else {
			if (this.percentageToday < this.percentageOld) {
				percentage = this.percentageToday;
			} else {
				percentage = this.percentageOld;
			}
		}
		// Same mapping as the outer radius, applied to the smaller percentage, so inner <= outer
		// always holds.
		int dpRadius = (int) Math.round((((percentage / 100d) * (MAX_RADIUS_DP - MIN_RADIUS_DP)) + MIN_RADIUS_DP));
		final float scale = mContext.getResources().getDisplayMetrics().density;
		int pixels = (int) (dpRadius * scale + 0.5f);
		return pixels;
	}

	public int getOuterRadius() {
		return this.outerRadiusPixels;
	}
	
	public int getInnerRadius() {
		return this.innerRadiusPixels;
	}
	
	public int getColor() {
		return color;
	}
	
	public double getPercentageToday() {
		return percentageToday;
	}

	public double getPercentageOld() {
		return percentageOld;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public BubbleType getBubbleType() {
		return bubbleType;
	}
	
	public void setBubbleType(BubbleType bubbleType) {
		this.bubbleType = bubbleType;
	}
	
	public int getSeconds() {
		return seconds;
	}
	
	public boolean isComparing() {
		return comparing;
	}

	@Override
	public String toString() {
		return "Bubble [outerRadiusPixels=" + outerRadiusPixels
				+ ", innerRadiusPixels=" + innerRadiusPixels + ", color="
				+ color + ", percentageToday=" + percentageToday
				+ ", percentageOld=" + percentageOld + ", seconds=" + seconds
				+ ", text=" + text + ", bubbleType=" + bubbleType
				+ ", comparing=" + comparing + ", mContext=" + mContext + "]";
	}

}
