/*
 * Holds one activity report, with its id, timestamp, steps, seconds at rest, medium and high
 * activity, source code, watch address and extended-info code. It is passed between Android
 * components as a Parcelable. The parcel constructor and CREATOR rebuild an instance by reading
 * fields in the order writeToParcel writes them. The add methods accumulate into the existing
 * values, while the setters replace them.
 */
package com.prinolix.watch.api.user_activity;

import android.os.Parcel;
import android.os.Parcelable;

public class CDUserActivityData implements Parcelable{
	/**
	 * ActivityCalculations checks only for the watch code and treats any other value as phone
	 * data; the blocks it constructs carry 0.
	 */
	public static final int MEASUREMENT_SOURCE_WATCH = 1;
	public static final int MEASUREMENT_SOURCE_PHONE = 2;
	
	/**
	 * The blocks constructed by ActivityCalculations carry 0, which matches none of these codes.
	 */
	public static final int EXTENDED_INFO_NA = 1;
	public static final int EXTENDED_INFO_LIFESTYLE_STARTED = 2;
	public static final int EXTENDED_INFO_LIFESTYLE_STOPPED = 3;
	
	private long mId;
	private int mTimestampSecondsSinceEpoch;
	private int mSteps;
	private int mSecRest;
	private int mSecMediumActivty;
	private int mSecHighActivity;
	private int mMeasurementSource;
	private String mWatchAddress;
	private int mExtendedInfo;
	
	/**
	 * Steps come before the timestamp here, and the id is set to 0.
	 */
	public CDUserActivityData(int steps,
							int timestampSecondsSinceEpoch, 
							int secRest, 
							int secMediumActivity, 
							int secHighActivity,
							int measurementSource,
							String watchAddress,
							int extendedInfo)
	{
		this.mId = 0;
		this.mTimestampSecondsSinceEpoch = timestampSecondsSinceEpoch;
		this.mSteps = steps;
		this.mSecRest = secRest;
		this.mSecMediumActivty = secMediumActivity;
		this.mSecHighActivity = secHighActivity;
		this.mMeasurementSource = measurementSource;
		this.mWatchAddress = watchAddress;
		this.mExtendedInfo = extendedInfo;
	}
	
	/**
	 * Unlike the constructor above, this one takes the id first and the timestamp before steps, so
	 * arguments must be ordered for the overload being called.
	 */
	public CDUserActivityData(long id,
							int timestampSecondsSinceEpoch, 
							int steps, 
							int secRest, 
							int secMediumActivity, 
							int secHighActivity,
							int measurementSource,
							String watchAddress,
							int extendedInfo)
	{
		this.mId = id;
		this.mTimestampSecondsSinceEpoch = timestampSecondsSinceEpoch;
		this.mSteps = steps;
		this.mSecRest = secRest;
		this.mSecMediumActivty = secMediumActivity;
		this.mSecHighActivity = secHighActivity;
		this.mMeasurementSource = measurementSource;
		this.mWatchAddress = watchAddress;
		this.mExtendedInfo = extendedInfo;
	}
	
	public CDUserActivityData(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	
	/**
	 * No file descriptors are written, so the contents flag is 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel field for field. mExtendedInfo is written
		// last.
		dest.writeLong(mId);
		dest.writeInt(mTimestampSecondsSinceEpoch);
		dest.writeInt(mSteps);		
		dest.writeInt(mSecRest);
		dest.writeInt(mSecMediumActivty);
		dest.writeInt(mSecHighActivity);
		dest.writeInt(mMeasurementSource);
		dest.writeString(mWatchAddress);
		dest.writeInt(mExtendedInfo);
	}
	
	/**
	 * Fills every field from the parcel, including mId, so the id survives the round trip, whereas
	 * the eight-argument constructor resets it to 0.
	 */
	private void readFromParcel(Parcel parcel) 
	{
		mId = parcel.readLong();
		mTimestampSecondsSinceEpoch = parcel.readInt();
		mSteps = parcel.readInt();
		mSecRest = parcel.readInt();
		mSecMediumActivty = parcel.readInt();
		mSecHighActivity = parcel.readInt();
		mMeasurementSource = parcel.readInt();
		mWatchAddress = parcel.readString();
		mExtendedInfo = parcel.readInt();
	}
	
	public long getId() {
		return mId;
	}

	public int getTimestamp()
	{
		return mTimestampSecondsSinceEpoch;
	}
	
	public void setTimestamp(int timestamp)
	{
		this.mTimestampSecondsSinceEpoch = timestamp;
	}
	
	/**
	 * Shifts the timestamp by the given number of seconds; a negative value moves it back.
	 */
	public void addTime(int time)
	{
		this.mTimestampSecondsSinceEpoch += time;
	}
	
	public int getSteps() {
		return mSteps;
	}
	
	/**
	 * Adds to the current count rather than replacing it, so 40 steps plus addSteps(25) gives 65.
	 */
	public void addSteps(int steps)
	{
		this.mSteps += steps;
	}
	
	public void setSteps(int steps)
	{
		this.mSteps = steps;
	}
	
	public int getSecRest() {
		return mSecRest;
	}
	
	public void addSecRest(int secRest)
	{
		this.mSecRest += secRest;
	}
	
	public void setSecRest(int secRest)
	{
		this.mSecRest = secRest;
	}

	public int getSecMediumActivity() {
		return mSecMediumActivty;
	}
	
	public void addSecMediumActivity(int secMediumActivity)
	{
		this.mSecMediumActivty += secMediumActivity;
	}
	
	public void setSecMediumActivity(int secMediumActivity)
	{
		this.mSecMediumActivty = secMediumActivity;
	}

	public int getSecHighActivity() {
		return mSecHighActivity;
	}
	
	public void addSecHighActivity(int secHighActivity)
	{
		this.mSecHighActivity += secHighActivity;
	}
	
	public void setSecHighActivity(int secHighActivity)
	{
		this.mSecHighActivity = secHighActivity;
	}

	public int getMeasurementSource() {
		return mMeasurementSource;
	}

	public String getWatchAddress() {
		return mWatchAddress;
	}

	public void setWatchAddress(String watchAddress) {
		this.mWatchAddress = watchAddress;
	}

	public int getExtendedInfo() {
		return mExtendedInfo;
	}
	
	public void setExtendedInfo(int extendedInfo)
	{
		this.mExtendedInfo = extendedInfo;
	}

	@Override
	public String toString() {
		return "CDUserActivityData [mId=" + mId + ", mTimestampSecondsSinceEpoch=" + mTimestampSecondsSinceEpoch
				+ ", mSteps=" + mSteps + ", mSecRest=" + mSecRest + ", mSecMediumActivty=" + mSecMediumActivty
				+ ", mSecHighActivity=" + mSecHighActivity + ", mMeasurementSource=" + mMeasurementSource
				+ ", mWatchAddress=" + mWatchAddress + ", mExtendedInfo=" + mExtendedInfo + "]";
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a parcel and to
	 * allocate arrays of them.
	 */
	public static final Parcelable.Creator<CDUserActivityData> CREATOR = new Parcelable.Creator<CDUserActivityData>() {
		@Override
		public CDUserActivityData createFromParcel(Parcel parcel) {
			return new CDUserActivityData(parcel);
		}
		@Override
		public CDUserActivityData[] newArray(int size) {
			return new CDUserActivityData[size];
		}
	};
}
