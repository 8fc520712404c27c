package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Protocol;

/**
 * A change of the device's condition; its data is the condition tree.
 */
public class ConditionMessage extends BaseMessage {

	public ConditionMessage(Tree data) {
		super(Protocol.MC.GROUP_CONDITION, null, data);
	}
}
