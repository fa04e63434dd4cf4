/*
 * Creates an AlarmRunner whose broadcast action wraps the id in a fixed prefix and suffix, so each
 * id gets its own receiver, pending intent and alarm. It returns null when the factory was given
 * no Context.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.Runner;
import com.draradex.locationengine.lib.concurrent.RunnerFactory;

public final class AlarmRunnerFactory implements RunnerFactory {

	final Context context;

	public AlarmRunnerFactory(Context context) {

		this.context = context;
		return;
	}

	@Override
	public final Runner createRunner(EngineContext client, String id) {

		Runner result = null;
		Context context = this.context;

		if (context != null) {

			result = new AlarmRunner(client, context, "com.draradex.locationengine.apklib.concurrent.DefaultScheduledRunnerServiceFactory.intent.action." + id + "ScheduledRunnerService");
		}

		return result;
	}
}
