package com.garbero.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure to store a user.
 */
public class User implements Parcelable {

	private static final String TAG = User.class.getSimpleName();

	private String email;
	private String name;
	private String avatar;

	/**
	 * The email of the user (the identifier).
	 * @return email address
	 */
	public String getEmail() { return this.email; }

	/**
	 * The name of the user.
	 * @return
	 */
	public String getName() { return this.name; }

	/**
	 * The link to avatar.
	 * @return
	 */
	public String getAvatarUrl() { return this.avatar; }

	/**
	 * Factory method to create new user from json object.
	 * @param jsonUser
	 * @return
	 */
	public static User fromJSONObject(final JSONObject jsonUser) {
		User user = null;
		try {
			if (jsonUser != null) {
				// All three keys are required; if any is missing getString throws and null is
				// returned. A null object also gives null.
				user = new User(
						jsonUser.getString("email"),
						jsonUser.getString("name"),
						jsonUser.getString("avatar")
				);
			}
		} catch(final JSONException e) {	}

		return user;
	}


	/**
	 * Constructor - creates User with specified parameters.
	 * @param email
	 * @param name
	 * @param avatarUrl
	 */
	public User (final String email,
				 final String name,
				 final String avatarUrl) {
		this.email 	 = email;
		this.name 	 = name;
		this.avatar  = avatarUrl;
	}

	/**
	 * Builds and object from parcel.
	 * @param src
	 */
	public User(final Parcel src) { this.readFromParcel(src); }

	/**
	 * Retrieves avatar from user server.
	 * @return
	 */
	public Bitmap retrieveAvatar() {
		// A null or empty link returns null before any network access.
		if (this.avatar == null || this.avatar.length() == 0) return null;

		URL url;
		try {
			url = new URL(this.avatar);
		} catch (MalformedURLException e) {
			LibLog.e(User.TAG, "Invalid URL to retrieve the avatar of user " + this.name);
			return null;
		}
		InputStream in = null;
		try {
			// Blocking network read on the calling thread; on the Android main thread this can
			// throw NetworkOnMainThreadException, which is not caught here. decodeStream returns
			// null for data it cannot decode.
			final URLConnection conn = url.openConnection();
			in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (final IOException e) {
			LibLog.e(User.TAG, "Unable to retrieve avatar for user " + this.name);
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (final IOException e) { }
			}
		}
	}


	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Field order here must match readFromParcel exactly: email, name, avatar.
		dest.writeString(this.email);
		dest.writeString(this.name);
		dest.writeString(this.avatar);
	}

	/**
	 * Reads from parcel. Sets member variables.
	 * @param src
	 */
	public final void readFromParcel (final Parcel src) {
		// Reads in the order writeToParcel wrote them.
		this.email 	 = src.readString();
		this.name 	 = src.readString();
		this.avatar  = src.readString();
	}

	public final static Parcelable.Creator<User> CREATOR =
			new Parcelable.Creator<User>() {

				@Override
				public User[] newArray(final int size) {
					return new User[size];
				}

				@Override
				public User createFromParcel(final Parcel source) {
					return new User(source);
				}
			};

}
