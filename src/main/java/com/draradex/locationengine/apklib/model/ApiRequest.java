/*
 * Holds a client's request as string values that are parsed only when read. For a missing key,
 * getDouble falls back to its default, getInt gives 0, and the required getters throw
 * IllegalArgumentException. equals compares package, receiver class, type and params. hashCode
 * mixes the ClientKey hash with the params hash.
 */
package com.draradex.locationengine.apklib.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A request of an app to the engine: who asks (package, receiver class), the client type, and its
 * values, which all travel as strings.
 */
public class ApiRequest {

	public String packageName;
	public String receiverClass;
	public String type;
	public Map<String, String> params = new HashMap<>();

	public void setProperty(String key, String value) {

		params.put(key, value);
		return;
	}

	public String getProperty(String key) {

		// params is public and may be set to null; lookups then return null, as for a missing key.
		return params != null ? params.get(key) : null;
	}

	public double getDouble(String key, double defaultValue) {

		String value = getProperty(key);
		// A value that is present but malformed throws NumberFormatException rather than falling
		// back to the default.
		return value != null ? Double.parseDouble(value) : defaultValue;
	}

	/**
	 * 0 when the value is absent.
	 */
	public int getInt(String key) {

		String value = getProperty(key);
		return value != null ? Integer.parseInt(value) : 0;
	}

	public String getRequiredString(String key) {

		String value = getProperty(key);

		if (value == null) {

			throw new IllegalArgumentException("Missing parameter: " + key);
		}

		return value;
	}

	public double getRequiredDouble(String key) {

		// A missing key throws IllegalArgumentException; a value that does not parse throws
		// NumberFormatException.
		return Double.parseDouble(getRequiredString(key));
	}

	public int getRequiredInt(String key) {

		return Integer.parseInt(getRequiredString(key));
	}

	public ClientKey getKey() {

		return new ClientKey(type, packageName);
	}

	@Override
	public boolean equals(Object o) {

		if (!(o instanceof ApiRequest)) {

			return false;
		}

		ApiRequest that = (ApiRequest) o;
		return ClientKey.equal(packageName, that.packageName) && ClientKey.equal(receiverClass, that.receiverClass)
				&& ClientKey.equal(type, that.type) && ClientKey.equal(params, that.params);
	}

	@Override
	public int hashCode() {

		// receiverClass is left out of the hash; requests that differ only in it still compare
		// unequal through equals.
		return 31 * getKey().hashCode() + (params != null ? params.hashCode() : 0);
	}
}
