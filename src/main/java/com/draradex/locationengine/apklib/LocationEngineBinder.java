package com.draradex.locationengine.apklib;

import android.os.Binder;

/**
 * The in-process binding of LocationEngineService: the API reads the service from it.
 */
public class LocationEngineBinder extends Binder {

	public LocationEngineService locationEngineService;

	public LocationEngineBinder(LocationEngineService locationEngineService) {

		this.locationEngineService = locationEngineService;
		return;
	}
}
