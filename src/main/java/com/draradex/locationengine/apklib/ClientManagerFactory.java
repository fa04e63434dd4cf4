/*
 * Abstract factory that keeps a client and builds a ClientManager from a client, service and
 * dispatcher, with subclasses choosing the concrete manager type.
 */
package com.draradex.locationengine.apklib;

import com.draradex.locationengine.lib.DataDispatcher;
import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.ManagedStateMachine;
import com.draradex.locationengine.lib.statemachine.RootStateMachine;

public abstract class ClientManagerFactory<T extends EngineComponent, V extends ClientManager<T, ? extends ManagedStateMachine<T, ? extends RootStateMachine<T>>>> {

	T client;

	public ClientManagerFactory(T client) {

		this.client = client;
		return;
	}

	public abstract V createManager(T client, LocationEngineService service, DataDispatcher dispatcher);
}
