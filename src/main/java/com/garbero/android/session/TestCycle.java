package com.garbero.android.session;

/**
 * A test cycle that a session's messages may belong to; it carries no data of its own yet.
 */
public class TestCycle {
}
