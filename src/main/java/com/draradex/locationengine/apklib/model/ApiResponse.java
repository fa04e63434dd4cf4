package com.draradex.locationengine.apklib.model;

/**
 * A controller's answer to an API request: status 200 or 500 with a message; found answers a
 * monitoring request.
 */
public class ApiResponse {

	public int status;
	public String message;
	public boolean found;
}
