/*
 * Supplies the root state machine for geofencing: the managed state machine base is given the
 * GeofenceService, and createStateMachine builds a GeofenceState around that service.
 */
package com.draradex.locationengine.lib.geofence;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.ManagedStateMachine;
import com.draradex.locationengine.lib.geofence.statemachine.GeofenceState;
import com.draradex.locationengine.lib.statemachine.RootStateMachine;

public final class GeofenceStateMachineFactory extends ManagedStateMachine
{
	public GeofenceStateMachineFactory(GeofenceService service)
	{
		super(service);
	}
	
	@Override
	protected final RootStateMachine createStateMachine(EngineComponent component)
	{
		// Any component that is not a GeofenceService makes this cast throw ClassCastException.
		GeofenceService service = (GeofenceService)component;
		return new GeofenceState(service);
	}
}
