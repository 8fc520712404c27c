/*
 * Holds a timestamp and an email/password pair together with a TestCycle; the constructor stores
 * all four values as given.
 */
package com.garbero.android.session;

public class LoginData {

	public double timestamp;
	public String email;
	public String password;
	public TestCycle testCycle;
	
	public LoginData(double timestamp, String email, String password, TestCycle testCycle) {
		this.timestamp = timestamp;
		this.email = email;
		this.password = password;
		this.testCycle = testCycle;
	}
}
