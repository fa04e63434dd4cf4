/*
 * Joins a geofence data cache, a LocationEngineGeofenceService and a GeofenceManager into one
 * engine component built from a Builder. The constructor rejects a builder that lacks any of the
 * three. It then installs the optional runner factories into the engine's matching runner holders
 * and registers this component with the data cache and the engine service.
 */
package com.draradex.locationengine.lib.geofence;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunner;
import com.draradex.locationengine.lib.concurrent.Runner;
import com.draradex.locationengine.lib.concurrent.RunnerFactory;
import com.draradex.locationengine.lib.concurrent.RunnerHolder;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.concurrent.ScheduledRunner;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataCache;

public final class GeofenceService extends EngineComponent
{
	public final GeofenceDataCache dataService;
	public final LocationEngineGeofenceService locationEngineService;
	public final GeofenceManager geofenceManager;
	
	public GeofenceService(Builder builder)
	{
		// getContext throws NullPointerException when the builder has no engine, so construction
		// fails before any field is set.
		super(builder.getContext());
		
		// Each required part that is missing raises a NullPointerException whose message names
		// that part.
		if (builder.dataService == null)
			throw new NullPointerException("geofenceDataService");		
		dataService = builder.dataService;
		
		if (builder.geofenceManager == null)
			throw new NullPointerException("geofenceManager");		
		geofenceManager = builder.geofenceManager;
		
		if (builder.locationEngineService == null)
			throw new NullPointerException("locationEngineGeofenceService");		
		locationEngineService = builder.locationEngineService;
			
		RunnerService runnerService = builder.getContext().runnerService;
		
		// Each factory is optional; a null factory or a null holder leaves that holder's current
		// factory unchanged.
		RunnerFactory<Runner> runnerFactory = builder.runnerFactory;
		if (runnerFactory != null)
		{
			RunnerHolder runnerHolder = runnerService.runnerHolder;
			if (runnerHolder != null)
				runnerHolder.setFactory(runnerFactory);
		}
		
		RunnerFactory<ScheduledRunner> scheduledRunnerFactory = builder.scheduledRunnerFactory;
		if (scheduledRunnerFactory != null)
		{
			RunnerHolder scheduledRunnerHolder = runnerService.scheduledRunnerHolder;
			if (scheduledRunnerHolder != null)
				scheduledRunnerHolder.setFactory(scheduledRunnerFactory);
		}
		
		RunnerFactory<NetworkLocationRunner> networkRunnerFactory = builder.networkRunnerFactory;
		if (networkRunnerFactory != null)
		{
			RunnerHolder networkRunnerHolder = runnerService.networkRunnerHolder;
			if (networkRunnerHolder != null)
				networkRunnerHolder.setFactory(networkRunnerFactory);
		}
		
		// Registration comes last, so the data cache and the engine service receive this object
		// only after all its fields are assigned.
		dataService.register(this);
		locationEngineService.register(this);		
	}
	
	/**
	 * Callers set the three public fields directly; the runner factory fields are package-private,
	 * so only code in this package can set them.
	 */
	public static final class Builder
	{
		final LocationEngine context;
		public GeofenceDataCache dataService;
		public LocationEngineGeofenceService locationEngineService;
		public GeofenceManager geofenceManager;
		
		RunnerFactory<Runner> runnerFactory;
		RunnerFactory<ScheduledRunner> scheduledRunnerFactory;
		RunnerFactory<NetworkLocationRunner> networkRunnerFactory;
		
		public Builder(LocationEngine context)
		{
			this.context = context;
		}
		
		public final LocationEngine getContext()
		{
			// A null engine is reported here on first use, not when the builder is created.
			if (context == null)
				throw new NullPointerException("baseContext");
			return context;
		}
	}	
}
