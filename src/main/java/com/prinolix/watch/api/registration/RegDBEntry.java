/*
 * One row of the registration queue: type, JSON payload, device id, priority and a link to an
 * associated row. The short constructor is for new entries, with id and associated id 0 until set.
 * The long one rebuilds rows read back by RegDBHelper.
 */
package com.prinolix.watch.api.registration;

public class RegDBEntry {
	private long mId;
	private int mType;
	private String mJson;
	private String mDeviceId;
	private int mPrio;
	private long mAssociatedId;
	
	public RegDBEntry(int type, String json, String deviceId, int prio){
		mId = 0;
		mType = type;
		mJson = json;
		mDeviceId = deviceId;
		mPrio = prio;
		mAssociatedId = 0;		
	}
	
	/**
	 * Used by RegDBHelper when reading rows, so every field mirrors a stored column.
	 */
	public RegDBEntry(long id, int type, String json, String deviceId, int prio, long associatedId){
		mId = id;
		mType = type;
		mJson = json;
		mDeviceId = deviceId;
		mPrio = prio;
		mAssociatedId = associatedId;		
	}
	
	/**
	 * createEntry returns the row id but does not store it on the entry; callers set it here.
	 */
	public void setId(long id){
		mId = id;
	}
		
	public long getId(){
		return mId;
	}
	
	public int getType(){
		return mType;
	}
	
	public String getJson(){
		return mJson;
	}
	
	public String getDeviceId(){
		return mDeviceId;
	}
	
	public int getPrio(){
		return mPrio;
	}
	
	public long getAssociatedId(){
		return mAssociatedId;
	}

	public void setAssociatedId(long associatedId){
		mAssociatedId = associatedId;
	}
}
