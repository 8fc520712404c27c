/*
 * A serializable report that holds a description (empty at first), lists of screenshot and overlay
 * strings, and a ready flag that starts false.
 */
package com.garbero.android.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Report implements Serializable {

	private static final long serialVersionUID = 4006733690342598265L;

	public String description = ""; //$NON-NLS-1$
	public List<String> screenshots;
	public List<String> overlays;
	public boolean ready;

	public Report() {
		this.screenshots = new ArrayList<String>();
		this.overlays = new ArrayList<String>();
		this.ready = false;
	}
}
