package com.prinolix.watch.lifestyle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.prinolix.watch.R;
import com.prinolix.watch.utilities.FontManager;

import java.util.ArrayList;

/**
 * Draws LIGHTLY_ACTIVE upper left, VERY_ACTIVE upper right and REST at bottom centre. Text bounds
 * and paths are allocated during drawing.
 */
@SuppressLint("DrawAllocation")
public class BubbleChart extends View {
	
	// Debug
	private static String TAG = BubbleChart.class.getSimpleName();
	
	// Font Size
	private static final float TITLE_TEXT_SIZE_DP = 14.4f;
	private static final float BODY_TEXT_SIZE_DP = 21.6f;
	private static final float HOURS_TEXT_SIZE_DP = 16.2f;

	private int titleTextSizePx;
	private int bodyTextSizePx;
	private int hoursTextSizePx;
	
	private static final float TITLE_AND_HOURS_TEXT_HEIGHT_DISTANCE_TO_CENTER = 15f;
	private int titleAndHoursTextHeightDistanceToCenter;
	
	// Variables
	private Paint paint = null;
	private Context mContext = null;
		
	// Data
	private ArrayList<Bubble> bubbles;
	
    public BubbleChart(Context context, ArrayList<Bubble> bubbles) {
        super(context);
        
        this.mContext = context;
        this.bubbles = bubbles;
        
        // Text sizes and offsets are converted from dp once, e.g. 14.4 dp at density 2 -> 29.3 ->
        // 29 px.
        final float scale = mContext.getResources().getDisplayMetrics().density;
    	titleTextSizePx = (int) (TITLE_TEXT_SIZE_DP * scale + 0.5f);
    	bodyTextSizePx = (int) (BODY_TEXT_SIZE_DP * scale + 0.5f);
    	hoursTextSizePx = (int) (HOURS_TEXT_SIZE_DP * scale + 0.5f);
    	
    	titleAndHoursTextHeightDistanceToCenter = (int) (TITLE_AND_HOURS_TEXT_HEIGHT_DISTANCE_TO_CENTER * scale + 0.5f);
        
        init();
    }

    /**
     * Initialize the paint used for drawing
     */
    private void init() {
    	paint = new Paint();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    
    	paint.setTypeface(FontManager.getInstance(mContext).getMuliRegularFont());
    	
        // Centres are recomputed on every draw because they depend on getWidth()/getHeight(),
        // which are 0 before layout.
        BubblesCircleCenter bubbleCircleCenter = getBubbleCircleCenter();
        for(Bubble bubble : bubbles) {
        	drawBubble(canvas, bubble, bubbleCircleCenter);
        }
    }
    
	/**
	 * Get the bubble located at a given x,y position.
	 * NOTE: x and y are given in pixels, NOT DP.
	 * @param x the x position.
	 * @param y the y position.
	 * @return the bubble type at this x,y position. Return null in case no bubble is located at the given x,y position
	 */
	public BubbleType getBubbleForPx(float x, float y) {
		
		BubblesCircleCenter bubbleCircleCenter = getBubbleCircleCenter();
		// Walks the list backwards so the bubble drawn last, which is on top, wins where bubbles
		// overlap. This matches the order used in onDraw.
		for(int i = bubbles.size() - 1; i >= 0; i--) {
			Bubble bubble = bubbles.get(i);
			int centerX = bubbleCircleCenter.getXForType(bubble.getBubbleType());
			int centerY = bubbleCircleCenter.getYForType(bubble.getBubbleType());
		    float dx = centerX - x;
			float dy = centerY - y;
			float distanceFromCenter = (float) Math.sqrt( Math.pow(dx, 2) + Math.pow(dy, 2) );  
			// Hits use the outer radius, so the border ring counts, and the edge is inclusive.
			if (distanceFromCenter <= bubble.getOuterRadius()) {				
				return bubble.getBubbleType();
			}
		}
		return null;
	}
	
	/**
	 * Draw bubble
	 * @param canvas Canvas
	 * @param bubble bubble to draw
	 * @param bubbleCircleCenter Center of the bubble's circle and the bubble's position
	 */
	private void drawBubble(Canvas canvas, Bubble bubble, BubblesCircleCenter bubbleCircleCenter) {
		
		int centerX = bubbleCircleCenter.getXForType(bubble.getBubbleType());
		int centerY = bubbleCircleCenter.getYForType(bubble.getBubbleType());
		
		// Border, then fill, then text: the text must come last to stay visible. drawCircle also
		// leaves the paint in FILL style, which fills the arrow drawn in drawCompareText.
		if (bubble.isComparing()) {
			drawCircleBorder(bubble, canvas, centerX, centerY);
		}
		drawCircle(bubble, canvas, centerX, centerY);
		if (bubble.isComparing()) {
			drawCompareText(bubble, canvas, centerX, centerY);
		} else {
			drawStandardText(bubble, canvas, centerX, centerY);			
		}

	}
	
	/**
	 * Draw circle border for comparing bubbles.
	 * @param bubble the bubble to draw circle for
	 * @param canvas the canvas
	 * @param centerX the center X of the circle
	 * @param centerY the center Y of the circle
	 */
	private void drawCircleBorder(Bubble bubble, Canvas canvas, int centerX, int centerY) {
		
		// draw the circle border
		float dashLength = bubble.getOuterRadius() - bubble.getInnerRadius();
		// The stroke is centred on the path. With width outer-inner and radius outer-width/2 it
		// spans exactly inner..outer, e.g. outer 120 and inner 100 give width 20 at radius 110.
		paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(dashLength);
		paint.setColor(bubble.getColor());
	    // Alpha is set after setColor because setColor replaces the alpha with the colour's own.
	    paint.setAlpha(getOuterAlpha(bubble));
		canvas.drawCircle(centerX, centerY, bubble.getOuterRadius() - (dashLength / 2f), paint);
	}
	
	/**
	 * Draw the circle
	 * @param bubble the bubble to draw circle for
	 * @param canvas the canvas
	 * @param centerX the center X of the circle
	 * @param centerY the center Y of the circle
	 */
	private void drawCircle(Bubble bubble, Canvas canvas, int centerX, int centerY) {
		
		// draw the bubble
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bubble.getColor());
	    paint.setAlpha(getInnerAlpha(bubble));
		canvas.drawCircle(centerX, centerY, bubble.getInnerRadius(), paint);
	}
	
	/**
	 * Draw texts for comparing bubbles
	 * @param bubble the bubble to draw texts for
	 * @param canvas the canvas
	 * @param centerX the center X of the circle
	 * @param centerY the center Y of the circle
	 */
	private void drawCompareText(Bubble bubble, Canvas canvas, int centerX,
			int centerY) {
		Rect r = new Rect();
		Path p = new Path();
		// Built from rounded values so the sign matches the numbers shown. For example, old 62.4
		// and today 57.6 give 62 - 58 = 4, drawn as "4%" with an upward triangle.
		int delta = (int) (Math.round(bubble.getPercentageOld()) - Math.round(bubble.getPercentageToday()));
		
		// draw the title
		paint.setColor(Color.WHITE);
		paint.setAlpha(255);
		paint.setTextSize(titleTextSizePx);
		String stringVal = getBubbleTitleText(bubble.getBubbleType());
		paint.getTextBounds(stringVal, 0, stringVal.length(), r);
		// x centres the text on its measured width; the baseline sits a fixed offset above the
		// centre.
		canvas.drawText(stringVal, centerX - (r.width() / 2), centerY - titleAndHoursTextHeightDistanceToCenter, paint);

		// draw the old value
		paint.setTextSize(bodyTextSizePx);
		stringVal = String.format("%d%%", Math.round(bubble.getPercentageOld()));
		paint.getTextBounds(stringVal, 0, stringVal.length(), r);
		// A baseline at centre + half the text height centres the digits vertically.
		canvas.drawText(stringVal, centerX - (r.width() / 2), centerY + (r.height() / 2), paint);

		// draw the diff value
		paint.setTextSize(hoursTextSizePx);
		stringVal = String.format("%d%%", Math.abs(delta));
		paint.getTextBounds(stringVal, 0, stringVal.length(), r);
		canvas.drawText(stringVal, centerX - (r.width() / 2), centerY + titleAndHoursTextHeightDistanceToCenter + r.height(), paint);
		
		// draw the arrow
		float arrowBaseX;
		float arrowBaseY;
		// r still holds the bounds of the diff text measured just above, so the arrow sits just
		// left of that text. Measuring another string in between would move it.
		float deltaX = 0.75f * r.height();
		arrowBaseX = (float) centerX - deltaX - (r.width() / 2);
		arrowBaseY = centerY + titleAndHoursTextHeightDistanceToCenter;
		
		// Positive delta draws an apex-up triangle, negative an apex-down one, and zero a
		// right-pointing one. The unclosed path still fills because the style is FILL.
		if (delta > 0) {
			p.moveTo(arrowBaseX-(int) (r.height()/2), arrowBaseY+r.height());
			p.lineTo(arrowBaseX+(int) (r.height()/2), arrowBaseY+r.height());
			p.lineTo(arrowBaseX, arrowBaseY); 
			canvas.drawPath(p, paint);
		} else if (delta < 0) {
			p.moveTo(arrowBaseX-(int) (r.height()/2), arrowBaseY);
			p.lineTo(arrowBaseX+(int) (r.height()/2), arrowBaseY);
			p.lineTo(arrowBaseX, arrowBaseY + r.height()); 
			p.close();
			canvas.drawPath(p, paint);
		} else if (delta == 0) {
			p.moveTo(arrowBaseX - (int) (r.height() / 2), arrowBaseY + r.height());
			p.lineTo(arrowBaseX - (int) (r.height() / 2), arrowBaseY);
			p.lineTo(arrowBaseX + (int) (r.height() / 2), arrowBaseY + (int) (r.height() / 2)); 
			p.close();
			canvas.drawPath(p, paint);
		}
	}
	
	/**
	 * Draw standard bubble text.
	 * @param bubble bubble items.
	 * @param canvas canvas to draw in.
	 * @param centerX center of the circle at X.
	 * @param centerY center of the circle at Y.
	 */
	private void drawStandardText(Bubble bubble, Canvas canvas, int centerX, int centerY) {
		Rect r = new Rect();
		paint.setColor(Color.WHITE);
		paint.setAlpha(255);

		// draw the title
		paint.setTextSize(titleTextSizePx);
		String stringVal = getBubbleTitleText(bubble.getBubbleType());
		paint.getTextBounds(stringVal, 0, stringVal.length(), r);
		canvas.drawText(stringVal, centerX - (r.width() / 2), centerY - titleAndHoursTextHeightDistanceToCenter, paint);

		// draw the body text
		paint.setTextSize(bodyTextSizePx);
		stringVal = String.format("%d%%", Math.round(bubble.getPercentageToday()));
		paint.getTextBounds(stringVal, 0, stringVal.length(), r);
		canvas.drawText(stringVal, centerX - (r.width() / 2), centerY + (r.height() / 2), paint);
		
		// draw the hours text
		paint.setTextSize(hoursTextSizePx);
		int seconds = bubble.getSeconds();
		// 5400 s -> "1.5h"; 3599 s -> "59m", since integer division truncates. String.format uses
		// the default locale, so the decimal separator may be a comma.
		if (seconds >= 3600) {
			stringVal = String.format("%.1fh", seconds / 3600.0);
		} else {
			stringVal = String.format("%dm", seconds / 60);
		}
		paint.getTextBounds(stringVal, 0, stringVal.length(), r);
		canvas.drawText(stringVal, centerX - (r.width() / 2), centerY + titleAndHoursTextHeightDistanceToCenter + r.height(), paint);
	}
	
	/**
	 * Get alpha for outer circle
	 * @param bubble
	 * @return the alpha (0-255)
	 */
	private int getOuterAlpha(Bubble bubble) {
		// Whichever value is larger forms the ring. With equal percentages both the ring and the
		// fill get the light alpha.
		if (bubble.getPercentageToday() > bubble.getPercentageOld()) { // dark circle "on top of" light circle
			return getDarkAlpha(bubble);
		} else {
			return getLightAlpha(bubble);
		}		
	}

	/**
	 * Get alpha for inner circle
	 * @param bubble
	 * @return the alpha (0-255)
	 */
	private int getInnerAlpha(Bubble bubble) {
		if (!bubble.isComparing()) {
			return  getDarkAlpha(bubble);
		} else {
			if (bubble.getPercentageToday() < bubble.getPercentageOld()) { // dark circle "on top of" light circle
				return  getDarkAlpha(bubble);		
			} else {
				return  getLightAlpha(bubble);		
			}		
		}
	}
	
	/**
	 * Get the dark alpha for this bubble
	 * @param bubble
	 * @return the alpha (0-255)
	 */
	private int getDarkAlpha(Bubble bubble) {
		// All three types currently map to 200. A type not listed would get 0 and be invisible.
		int darkAlpha = 0;
		switch (bubble.getBubbleType()) {
			case LIGHTLY_ACTIVE:
				darkAlpha = 200;
				break;
			case VERY_ACTIVE:
				darkAlpha = 200;
				break;
			case REST:
				darkAlpha = 200;
				break;
			default:
				break;
		}
		return darkAlpha;
	}
	
	/**
	 * Get the light alpha for this bubble
	 * @param bubble
	 * @return the alpha (0-255)
	 */
	private int getLightAlpha(Bubble bubble) {
		int lightAlpha = 0;
		switch (bubble.getBubbleType()) {
			case LIGHTLY_ACTIVE:
				lightAlpha = 80;
				break;
			case VERY_ACTIVE:
				lightAlpha = 80;
				break;
			case REST:
				lightAlpha = 80;
				break;
			default:
				break;
		}
		return lightAlpha;
	}

	/**
	 * Get the center X,Y for all bubbles.
	 * We first find the radius of the largest bubble that appears at the top of the
	 * view - lightly active or very active - and use it as the Y center of both upper
	 * bubbles. The rest bubble is placed at the bottom center of the view.
	 * @return the centers of all bubbles
	 */
	private BubblesCircleCenter getBubbleCircleCenter() {
		BubblesCircleCenter bubbleCircleCenter = new BubblesCircleCenter();
		
		// Find the largest radius that appears at the top of the view (lightly / high)
		int largestUpperBubbleRadius = 0;
		for(Bubble bubble : bubbles) {
			if (bubble.getBubbleType() != BubbleType.REST) {
				if (bubble.getOuterRadius() > largestUpperBubbleRadius) {
					largestUpperBubbleRadius = bubble.getOuterRadius();
				}
			}
		}
		
		// Position the circle accordingly
		int W = getWidth();
		int H = getHeight();
				
		for(Bubble bubble : bubbles) {
			switch (bubble.getBubbleType()) {
				case LIGHTLY_ACTIVE:
					// Each upper centre sits r - r/8 from the middle (integer division). With two
					// radii of 120 px the centres are 210 px apart, so the circles overlap by 30
					// px.
					bubbleCircleCenter.setLightlyX((W / 2) - (bubble.getOuterRadius() - (bubble.getOuterRadius() / 8)));
					bubbleCircleCenter.setLightlyY(largestUpperBubbleRadius);
					break;
				case VERY_ACTIVE:
					bubbleCircleCenter.setHighX(W / 2 + (bubble.getOuterRadius() - (bubble.getOuterRadius() / 8)));
					bubbleCircleCenter.setHighY(largestUpperBubbleRadius);
					break;
				case REST:
					bubbleCircleCenter.setRestX(W / 2);	
					// The REST bubble touches the bottom edge. In a short view it can overlap the
					// upper bubbles.
					bubbleCircleCenter.setRestY(H - (bubble.getOuterRadius()));
					break;
				default:
					break;
			}
		}
		
		return bubbleCircleCenter;
	}
	
	/**
	 * Helper function for determining a bubble title.
	 * @param bubbleType type of the bubble.
	 * @return the bubble title.
	 */
	private String getBubbleTitleText(BubbleType bubbleType) {
		String bubbleTitleString = "";
		
		Resources res = getResources();
		
		switch (BubbleType.valueOf(bubbleType.toString())) {
		
			case LIGHTLY_ACTIVE:
				bubbleTitleString = res.getString(R.string.light_active);
				break;
			case VERY_ACTIVE:
				bubbleTitleString = res.getString(R.string.very_active);
				break;
			case REST:
				bubbleTitleString = res.getString(R.string.other);
				break;
			default:
				break;
		}
		
		return bubbleTitleString;
	}
	
	/**
	 * class for holding the current bubble center positions.
	 */
	private class BubblesCircleCenter {
		private int lightlyX;
		private int lightlyY;
		private int highX;
		private int highY;
		private int restX;
		private int restY;
		
		public void setRestX(int restX) {
			this.restX = restX;
		}
		
		public void setRestY(int restY) {
			this.restY = restY;
		}
		
		public void setLightlyX(int lightlyX) {
			this.lightlyX = lightlyX;
		}

		public void setLightlyY(int lightlyY) {
			this.lightlyY = lightlyY;
		}

		public void setHighX(int highX) {
			this.highX = highX;
		}

		public void setHighY(int highY) {
			this.highY = highY;
		}
		
		public int getXForType(BubbleType type) {
			int x = 0;
			
			switch (type) {
				case LIGHTLY_ACTIVE:
					x = lightlyX;
					break;
				case VERY_ACTIVE:
					x = highX;
					break;
				case REST:
					x = restX;
					break;
				default:
					break;
			}
			
			return x;
		}
		
		public int getYForType(BubbleType type) {
			int y = 0;
			
			switch (type) {
				case LIGHTLY_ACTIVE:
					y = lightlyY;
					break;
				case VERY_ACTIVE:
					y = highY;
					break;
				case REST:
					y = restY;
					break;
				default:
					break;
			}
			
			return y;
		}
	}
}
