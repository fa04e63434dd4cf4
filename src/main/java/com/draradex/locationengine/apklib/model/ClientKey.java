/*
 * An immutable value key of a type and a package name, with null-safe equals and hashCode.
 * toString gives "type:packageName".
 */
package com.draradex.locationengine.apklib.model;

/**
 * Identifies one client of the engine: a request type (e.g. "Geofence") of one app package.
 */
public final class ClientKey {

	public final String type;
	public final String packageName;

	public ClientKey(String type, String packageName) {

		this.type = type;
		this.packageName = packageName;
		return;
	}

	@Override
	public boolean equals(Object o) {

		if (!(o instanceof ClientKey)) {

			return false;
		}

		ClientKey that = (ClientKey) o;
		return equal(type, that.type) && equal(packageName, that.packageName);
	}

	@Override
	public int hashCode() {

		// Example: a null type and a null package both hash to 0, so their key hashes to 0.
		return 31 * (type != null ? type.hashCode() : 0) + (packageName != null ? packageName.hashCode() : 0);
	}

	/**
	 * Null-safe equality: two nulls are equal. ApiRequest.equals uses it too.
	 */
	static boolean equal(Object a, Object b) {

		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {

		return type + ":" + packageName;
	}
}
