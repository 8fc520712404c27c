/*
 * Collects listeners for the end of an identify request in the order they are added; a duplicate
 * or null is stored as given.
 */
package com.garbero.android.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners of a finished identify request.
 */
public class IdentifyHandler {

	public interface OnIdentifyFinishedListener {
		void onIdentifyFinished(IdentifyResponse response);
	}

	private final List<OnIdentifyFinishedListener> listeners = new ArrayList<OnIdentifyFinishedListener>();

	public void addOnIdentifyFinishedListener(OnIdentifyFinishedListener listener) {
		listeners.add(listener);
	}
}
