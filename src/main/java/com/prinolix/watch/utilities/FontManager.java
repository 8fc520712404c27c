/*
 * Lazily creates one shared instance and hands out typefaces loaded from font files in the app's
 * assets; each getter builds a new Typeface on every call rather than caching one.
 */
package com.prinolix.watch.utilities;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Process-wide singleton. Only the first caller's application Context is kept for asset access, and later
 * contexts are ignored.
 */
public class FontManager {

	private static FontManager fontManager = null;
	private static Context mContext = null;

	private static String MULI_LIGHT = "fonts/muli_light.ttf";
	private static String MULI_LIGHT_ITALIC = "fonts/muli_light_italic.ttf";
	private static String MULI_REGULAR = "fonts/muli_regular.ttf";

	public static FontManager getInstance(Context aContext) {

		if (fontManager == null) {
			fontManager = new FontManager();
			// The application context outlives any Activity, so holding it statically does not
			// keep a screen alive.
			mContext = aContext.getApplicationContext();
		}
		return fontManager;

	}

	/**
	 * getInstance must have run first, since the asset lookup goes through the static context it
	 * sets.
	 */
	public Typeface getMuliLightFont() {
		return Typeface.createFromAsset(mContext.getAssets(), MULI_LIGHT);
	}

	public Typeface getMuliLightItalicFont() {
		return Typeface.createFromAsset(mContext.getAssets(), MULI_LIGHT_ITALIC);
	}

	public Typeface getMuliRegularFont() {
		return Typeface.createFromAsset(mContext.getAssets(), MULI_REGULAR);
	}
}
