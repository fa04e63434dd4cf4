/*
 * Creates a NetworkRunner and passes it an action string made by wrapping the id in a fixed prefix
 * and suffix, so distinct ids give distinct actions. It returns null when the factory was given no
 * Context.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.Runner;
import com.draradex.locationengine.lib.concurrent.RunnerFactory;

public final class NetworkRunnerFactory implements RunnerFactory {

	final Context context;

	public NetworkRunnerFactory(Context context) {

		this.context = context;
		return;
	}

	@Override
	public final Runner createRunner(EngineContext client, String id) {

		Runner result = null;
		Context context = this.context;

		if (context != null) {

			result = new NetworkRunner(client, context, "com.draradex.locationengine.apklib.concurrent.DefaultNetworkLocationRunnerServiceFactory.intent.action." + id + "NetworkLocationRunnerService");
		}

		return result;
	}
}
