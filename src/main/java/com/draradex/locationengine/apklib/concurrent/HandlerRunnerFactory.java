/*
 * Creates a HandlerRunner that uses the id as its wake-lock name and runs on the Looper of the
 * thread calling createRunner. It returns null when the factory was given no Context.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.Runner;
import com.draradex.locationengine.lib.concurrent.RunnerFactory;

public final class HandlerRunnerFactory implements RunnerFactory<Runner> {

	final Context context;

	public HandlerRunnerFactory(Context context) {

		this.context = context;
		return;
	}

	@Override
	public final Runner createRunner(EngineContext client, String id) {

		Runner result = null;
		Context context = this.context;

		if (context != null) {

			result = new HandlerRunner(client, context, id);
		}

		return result;
	}
}
