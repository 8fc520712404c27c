/*
 * Carries what unpackNordicZip found: the manifest path joined to the caller's prefix, plus the
 * bare .bin and .dat names, each null when absent.
 */
package com.prinolix.watch.api.utilities;

public class ZipInformation {
	String manifestFileName = null;
	String binFileName     = null;
	String datFileName     = null;

	public String getManifestFileName() {
		return manifestFileName;
	}
	public void setManifestFileName(String manifestFileName) {
		this.manifestFileName = manifestFileName;
	}
	public String getBinFileName() {
		return binFileName;
	}
	public void setBinFileName(String binFileName) {
		this.binFileName = binFileName;
	}
	public String getDatFileName() {
		return datFileName;
	}
	public void setDatFileName(String datFileName) {
		this.datFileName = datFileName;
	}

}
