/*
 * A log-group message whose data tree also carries a level and a tag; a later call to either
 * setter overwrites its value.
 */
package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Protocol;

public class LogMessage extends BaseMessage {

	public LogMessage(String type) {
		super(Protocol.MC.GROUP_LOG, type, new Tree());
	}

	public void setLevel(String level) {
		data.setValue(Protocol.MC.LEVEL, level);
	}

	public void setTag(String tag) {
		data.setValue(Protocol.MC.TAG, tag);
	}
}
