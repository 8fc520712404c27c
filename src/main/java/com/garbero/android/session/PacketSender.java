/*
 * Uploads one ConstrainedBuffer of JSON message strings to the "device/messages" endpoint. Under
 * the session's lock, sendPacket records the message count and builds a request with the packet
 * id, the session key and the messages as a JSON array. The request is sent without the lock, and
 * the response status is handled under the lock again. On "OK" the buffer's storage is deleted, a
 * new packet is started, and messages added during the request are stored into it; any failure
 * switches the session to offline mode.
 */
package com.garbero.android.session;

import com.garbero.android.common.Tree;
import com.garbero.android.util.ConstrainedBuffer;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketSender {

	private static final String TAG = PacketSender.class.getSimpleName();

	private Session session;
	/**
	 * Set by each sendPacket call; the formatting and response helpers read the current packet
	 * from here instead of taking it as a parameter.
	 */
	private ConstrainedBuffer<String> messages;

	public PacketSender(Session session) {
		if (session == null) {
			throw new IllegalArgumentException("Session object must not be null");
		}
		this.session = session;
	}

	public boolean sendPacket(ConstrainedBuffer<String> packet) {
		if (packet == null) {
			throw new IllegalArgumentException("Packet cannot be null.");
		}
		this.messages = packet;
		// The session's lock is held while the buffer is read and after the answer, not while the
		// request waits; messages stored meanwhile are kept for the next packet.
		String packetRequest;
		int sent;
		synchronized (session) {
			// The count is fixed while locked: if it is 5 and two messages arrive during the
			// request, indexes 5 and 6 are copied into the later list.
			sent = packet.size();
			packetRequest = buildPacketRequest();
		}
		boolean success;
		if (packetRequest == null) {
			// An empty packet counts as sent, because formatMessagesArray has already deleted its
			// storage.
			success= true;
		} else {
			JSONObject packetResponse = sendPacketRequest(packetRequest);
			synchronized (session) {
				List<String> later = new ArrayList<String>();
				for (int i = sent; i < packet.size(); i++) {
					try {
						later.add(packet.get(i));
					} catch (Exception e) {
						LibLog.e(TAG, "Cannot read a message of " + packet.getStorageFile().getName());
					}
				}
				// The later messages are copied before this call because a successful response
				// deletes the buffer's storage.
				success = processPacketResponse(packetResponse);
				if (success) {
					// Re-storing the later messages into the new packet keeps them after the old
					// storage is gone; on failure nothing is deleted, so the packet still holds
					// them.
					this.session.getStorage().newPacket();
					for (String message : later) {
						this.session.getStorage().storeMessage(message);
					}
				}
			}
			if (!success) {
				this.session.switchToOfflineMode();
			}
		}
		return success;
	}
	
	private String buildPacketRequest() {
		String messages = formatMessagesArray();
		if (messages == null) {
			// No messages, hence no packet to send.
			return null;
		} else {
			return formatRequestJson(messages);
		}
	}

	private JSONObject sendPacketRequest(String request) {
		JSONObject object = null;
		try {
			object = Network.sendRequest("device/messages", request);
		} catch (IOException e) {
			// a null result is treated as an invalid response
		}
		return object;
	}
	
	private String formatMessagesArray() {
		StringBuffer messagesData = new StringBuffer();
		for (int i = 0; i < this.messages.size(); i++) {
			try {
				// Messages are appended raw with a comma before each one except the first, so
				// {"x":1} and {"y":2} become {"x":1},{"y":2}.
				String appendix = (messagesData.length() > 0) ? "," : "";
				// A message that cannot be read is skipped after its stack trace is printed, and
				// the rest are still included.
				messagesData.append(appendix + this.messages.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		String result;
		// Fewer than two characters means there is nothing worth sending; the storage is deleted
		// and null tells the caller not to send a request.
		if (messagesData.length() < 2) {
			try {
				this.messages.deleteStorage();
			} catch (Exception e) {
				LibLog.e(TAG, "Failed to delete empty packet " + this.messages.getStorageFile().getName());
			}
			result = null;
		} else {
			result = "[" + messagesData.toString() + "]";
		}
		return result;
	}
	
	private String formatRequestJson(final String messages) {
		Tree req = new Tree();
		req.setValue("packet_id", this.messages.getStorageFile().getName());
		req.setValue("session_key", this.session.getSessionKey());
		// The placeholder is replaced after minifying, so the array is inserted as raw JSON
		// instead of being quoted as a string: "messages":"#MESSAGES#" becomes
		// "messages":[{"x":1}].
		req.setValue("messages", "#MESSAGES#");
		return req.toMinifiedJSON().replace("\"#MESSAGES#\"", messages);
	}

	private boolean processPacketResponse(JSONObject packetResponse) {
		boolean success = false;
		if (packetResponse == null) {
			LibLog.w(TAG, "Invalid response from the server while sending packet " + this.messages.getStorageFile().getName());
		} else {
			String status = retrievePacketResponseStatus(packetResponse);
			// A missing status comes back as INTERNAL_ERROR, so it is logged as a server error and
			// yields false.
			if (status.equals("OK")) {
				success = processSuccessfulPacketResponse(packetResponse);
			} else if (status.equals("BAD_SESSION")) {
				success = processBadSessionPacketResponse(packetResponse);
			} else if (status.equals("INTERNAL_ERROR")) {
				LibLog.w(TAG, "Internal server error occurred while trying to send packet " + this.messages.getStorageFile().getName());
			} else {
				LibLog.e(TAG, "Unexpected status response from the server: " + status);
			}
		}
		return success;
	}

	private String retrievePacketResponseStatus(JSONObject packetResponse) {
		String s;
		try {
			s = packetResponse.getString("status");
		} catch (JSONException e) {
			// A status that cannot be read is treated as an internal server error.
			s = "INTERNAL_ERROR";
		}
		return s;
	}
	
	private boolean processSuccessfulPacketResponse(JSONObject packetResponse) {
		try {
			// A failed deletion is only logged; the packet still counts as sent because the server
			// accepted it.
			this.messages.deleteStorage();
		} catch (Exception e) {
			LibLog.e(TAG, "Failed to delete packet " + this.messages.getStorageFile().getName());
		}
		return true;
	}

	private boolean processBadSessionPacketResponse(JSONObject packetResponse) {
		LibLog.w(TAG, "BAD_SESSION received - removing session " + this.session.getSessionKey());
		// The session is discarded only if it is no longer active; the result is false either way,
		// so the caller switches to offline mode.
		if (!this.session.isActive()) {
			this.session.discard();
		}
		return false;
	}
}
