package com.garbero.android.session;

import java.io.File;

/**
 * The constructor leaves index null until it is assigned.
 */
public class Packet
{
	public File messages; //buffer file path
	public File index;  //index file path
		
	public Packet(File messages) {
		this.messages = messages;
	}
}
