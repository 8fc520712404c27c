/*
 * Builds a message from a group, an optional type and a data tree; toJSON writes it as a minified
 * JSON object holding group, type, timestamp and data.
 */
package com.garbero.android.messages;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;

/**
 * A message of a group (ISSUE, LOG or CONDITION) with its data; stamped with the time it was
 * made unless set otherwise.
 */
public abstract class BaseMessage {

	private final String group;
	private final String type;
	private double timestamp = Common.getCurrentTimestamp();
	protected final Tree data;

	protected BaseMessage(String group, String type, Tree data) {
		this.group = group;
		this.type = type;
		this.data = data;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public void setMessage(String message) {
		data.setValue(Protocol.MC.MESSAGE, message);
	}

	public void setDebugInfo(DebugInfo debugInfo) {
		// A null DebugInfo leaves any earlier debug entry in place.
		if (debugInfo != null) data.replaceTree(Protocol.MC.DEBUG_INFO, debugInfo.toTree());
	}

	public String getGroup() {
		return group;
	}

	public Tree getData() {
		return data;
	}

	public String toJSON() {
		Tree t = new Tree();
		t.setValue(Protocol.MC.GROUP, group);
		// Condition messages pass a null type, so their JSON has no type key.
		if (type != null) t.setValue(Protocol.MC.TYPE, type);
		t.setValue(Protocol.CC.TIMESTAMP, timestamp);
		// The data is written as it stands when toJSON runs, so a later setter changes the next
		// output.
		t.replaceTree(Protocol.MC.DATA, data);
		return t.toMinifiedJSON();
	}
}
