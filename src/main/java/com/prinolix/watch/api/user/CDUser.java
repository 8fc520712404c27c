/*
 * Holds a user's account, personal and physical details as plain mutable fields. Each of the three
 * constructors turns a null or empty text argument into null, so absent text is null right after
 * construction. The setters store whatever they are given, empty strings included. Any field a
 * constructor does not take keeps its default: null text and date, zero height and weight, and the
 * ACTIVE lifestyle.
 */
package com.prinolix.watch.api.user;

import java.util.Calendar;

public class CDUser {
	// General info
	private String email = null;
	private String password = null;
	private String first = null;
	private String last = null;
	private Calendar dob = null;
	private String phoneNumber = null;
	private String gender = null;

	// Physical Info
	private int heightInCentimeter = 0;
	/**
	 * Height above is in whole centimetres and weight is in whole grams, so 72.5 kg is stored as
	 * 72500.
	 */
	private int weightInGrams = 0;

	// Additional info
	private CDLifestyle lifestyle = CDLifestyle.ACTIVE;

	/**
	 * Builds a user from login and name only, so dob, phone, gender, height, weight and lifestyle
	 * keep their field defaults.
	 */
	public CDUser(String email, String password, String confirmPass, String first, String last) {
		this.email = (email != null ? (!email.equals("") ? email : null) : null);
		this.password = (password != null ? (!password.equals("") ? password : null) : null);
		this.first = (first != null ? (!first.equals("") ? first : null) : null);
		this.last = (last != null ? (!last.equals("") ? last : null) : null);
	}

	/**
	 * Applies the same empty-to-null rule to phone and gender; dob is stored as given, null
	 * included, and height, weight and lifestyle keep their defaults.
	 */
	public CDUser(String email, String password, String first, String last, Calendar dob,
			String phoneNumber, String gender) {
		this.email = (email != null ? (!email.equals("") ? email : null) : null);
		this.password = (password != null ? (!password.equals("") ? password : null) : null);
		this.first = (first != null ? (!first.equals("") ? first : null) : null);
		this.last = (last != null ? (!last.equals("") ? last : null) : null);
		this.dob = (dob != null) ? dob : null;
		this.phoneNumber = (phoneNumber != null ? 
				(!phoneNumber.equals("") ? phoneNumber : null) : null);
		this.gender = (gender != null ? (!gender.equals("") ? gender : null) : null);
	}

	/**
	 * Height, weight and lifestyle are stored exactly as passed, so a null lifestyle replaces the
	 * ACTIVE default.
	 */
	public CDUser(String email, String password, String first, String last, Calendar dob, String phoneNumber,
			String gender, int heightInCentimeter, int weightInGrams, CDLifestyle lifestyle)
	{
		this.email = (email != null ? (!email.equals("") ? email : null) : null);
		this.password = (password != null ? (!password.equals("") ? password : null) : null);
		this.first = (first != null ? (!first.equals("") ? first : null) : null);
		this.last = (last != null ? (!last.equals("") ? last : null) : null);
		this.dob = (dob != null ? (!dob.equals("") ? dob : null) : null);
		this.phoneNumber = (phoneNumber != null ? (!phoneNumber.equals("") ? phoneNumber : null) : null);
		this.gender = (gender != null ? (!gender.equals("") ? gender : null) : null);
		this.heightInCentimeter = heightInCentimeter;
		this.weightInGrams = weightInGrams;
		this.lifestyle = lifestyle;
	}

	/**
	 * The user name is the email field, and setUserName overwrites that same field.
	 */
	public String getUserName() {
		return email;
	}

	public void setUserName(String userName) {
		this.email = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getLast() {
		return last;
	}

	public void setLast(String last) {
		this.last = last;
	}

	public Calendar getDob() {
		return dob;
	}

	public void setDob(Calendar dob) {
		this.dob = dob;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getHeight() {
		return heightInCentimeter;
	}

	/**
	 * Sets the value that getHeight returns, in centimetres.
	 */
	public void setLength(int heightInCentimeter) {
		this.heightInCentimeter = heightInCentimeter;
	}

	public int getWeight() {
		return weightInGrams;
	}

	/**
	 * Sets the value that getWeight returns, in grams.
	 */
	public void setWeigth(int weightInGrams) {
		this.weightInGrams = weightInGrams;
	}

	public CDLifestyle getLifestyle() {
		return lifestyle;
	}

	public void setLifestyle(CDLifestyle lifestyle) {
		this.lifestyle = lifestyle;
	}
	
	@Override
	public String toString() {
		return "CDUser [email=" + email + ", password=" + password + ", first=" + first + ", last=" + last + ", dob="
				+ dob + ", phoneNumber=" + phoneNumber + ", gender=" + gender + ", heightInCentimeter="
				+ heightInCentimeter + ", weightInGrams=" + weightInGrams + ", lifestyle=" + lifestyle + "]";
	}

	/**
	 * Lifestyle categories; ACTIVE is the default for a new user.
	 */
	public enum CDLifestyle {
		SPORTY, ACTIVE, RELAXED;
	}
}
