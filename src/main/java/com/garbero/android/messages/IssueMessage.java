package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Protocol;

/**
 * An issue: a CRASH, an ASSERT or a PROBLEM such as feedback.
 */
public class IssueMessage extends BaseMessage {

	public IssueMessage(String type) {
		super(Protocol.MC.GROUP_ISSUE, type, new Tree());
	}
}
