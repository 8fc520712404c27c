package com.garbero.android.logic;

/**
 * The server's answer to an identify request.
 */
public class IdentifyResponse {
}
