/*
 * Holds what the app knows about one peripheral: name, address and bonded, connected, associated
 * and Nordic flags, all mutable through setters. Equality and hashing depend on the address alone,
 * so two objects with different names or flags but the same address count as the same peripheral
 * in sets and maps.
 */
package com.prinolix.watch.api;

public class CDPeripheral {

	private String name;
	private String address;
	private boolean bonded;
	private boolean connected;
	private boolean associated;
	/**
	 * Not set by either constructor, so it stays false until setIsNordic is called.
	 */
	private boolean isNordic;

	/**
	 * Leaves name and address null and every flag false; such an object equals nothing until an
	 * address is set.
	 */
	public CDPeripheral() {

	}

	public CDPeripheral(String name, String address, boolean bonded, boolean connected, boolean associated) {
		this.name = name;
		this.address = address;
		this.bonded = bonded;
		this.connected = connected;
		this.associated = associated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isBonded() {
		return bonded;
	}

	public void setBonded(boolean bonded) {
		this.bonded = bonded;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isAssociated() {
		return associated;
	}

	public void setAssociated(boolean associated) {
		this.associated = associated;
	}

	public boolean isNordic() {
		return isNordic;
	}

	public void setIsNordic(boolean isNordic) {
		this.isNordic = isNordic;
	}

	@Override
	public boolean equals(Object o) {

		if (!(o instanceof CDPeripheral)) {
			return false;
		}
		CDPeripheral peripheral = (CDPeripheral) o;
		// A null address on either side gives false; the comparison is case-sensitive, so "aa:bb"
		// and "AA:BB" are different peripherals.
		if (address != null && peripheral.address != null && address.equals(peripheral.address)) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the address; changing the address of an object already
		// held in a HashSet or HashMap key leaves it in the wrong bucket, so it can no longer be
		// found.
		return address != null ? address.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "CDPeripheral{" +
				       "name='" + name + '\'' +
				       ", address='" + address + '\'' +
				       ", bonded=" + bonded +
				       ", connected=" + connected +
				       ", associated=" + associated +
				       ", isNordic=" + isNordic +
				       '}';
	}
}
