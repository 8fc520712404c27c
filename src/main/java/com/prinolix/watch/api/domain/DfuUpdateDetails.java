/*
 * Carries the settings for one firmware update as a plain mutable bean: the update file as both a
 * path and a Uri, an optional init file in the same two forms, the file's MIME type, name and
 * numeric type, a keep-bond flag, and the target device's name, address and PnP id. Fields start
 * as null, zero or false, and every setter stores its argument as is, with no checks between
 * related fields.
 */
package com.prinolix.watch.api.domain;

import android.net.Uri;

public class DfuUpdateDetails {
	private String fileMIMEType;
	private String fileName;
	private String filePath;
	/**
	 * The path and Uri forms of each file are stored separately, and setting one leaves the other
	 * unchanged.
	 */
	private Uri fileURI;
	private String initFilePath;
	private Uri initFileURI;
	private boolean keepBond;
	private int fileType;
	private String deviceName;
	private String deviceAddress;
	private String pnpId;
	
	public String getDeviceAddress() {
		return deviceAddress;
	}
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getFileMIMEType() {
		return fileMIMEType;
	}
	public void setFileMIMEType(String fileMIMEType) {
		this.fileMIMEType = fileMIMEType;
	}
	public int getFileType() {
		return fileType;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public Uri getFileURI() {
		return fileURI;
	}
	public void setFileURI(Uri fileURI) {
		this.fileURI = fileURI;
	}
	public String getInitFilePath() {
		return initFilePath;
	}
	public void setInitFilePath(String initFilePath) {
		this.initFilePath = initFilePath;
	}
	public Uri getInitFileURI() {
		return initFileURI;
	}
	public void setInitFileURI(Uri initFileURI) {
		this.initFileURI = initFileURI;
	}
	public boolean isKeepBond() {
		return keepBond;
	}
	public void setKeepBond(boolean keepBond) {
		this.keepBond = keepBond;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getPnpId() {
		return pnpId;
	}
	public void setPnpId(String pnpId) {
		this.pnpId = pnpId;
	}

}
