package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.Runner;
import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs posted tasks on a Handler. A wake lock named by id is held from post until the task runs, is
 * cancelled or is dropped by shutdown.
 */
public final class HandlerRunner implements Runner {

	MessageHandler handler;
	Context context;
	String name;
	WakeLockDataService lock;

	/**
	 * The code of each message posted and not yet run, cancelled or dropped; each holds the wake
	 * lock once.
	 */
	final List<Integer> pending = Collections.synchronizedList(new ArrayList<Integer>());

	private HandlerRunner(EngineContext client, Context context, Looper looper, String id) {

		this.context = context;
		this.name = id;
		this.handler = new MessageHandler(this, looper);
		this.lock = client.getWakeLockDataService();

		return;
	}

	public HandlerRunner(EngineContext client, Context context, String id) {

		// Binds to the looper of the constructing thread, so that thread must have a Looper.
		this(client, context, Looper.myLooper(), id);
		return;
	}

	@Override
	public final Object post(Runnable task) {

		Object result = null;
		WakeLockDataService lock = this.lock;
		String name = this.name;
		MessageHandler handler = this.handler;

		if ( (lock != null) && (name != null) && (handler != null)) {

			// Acquired before sending. Released in handleMessage after the task runs, in cancel
			// or in shutdown.
			lock.acquireWakeLock(name);

			Message message = Message.obtain();
			// The task's hash code is the message code and the returned token. Cancelling removes
			// every pending message with that code.
			message.what = task.hashCode();
			message.obj = task;

			pending.add(message.what);
			handler.sendMessage(message);

			result = message.what;
		}

		return result;
	}

	@Override
	public final void shutdown() {

		WakeLockDataService lock = this.lock;
		String name = this.name;

		context = null;
		this.name = null;

		MessageHandler handler = this.handler;

		if (handler != null) {

			handler.removeCallbacksAndMessages(null);
			// Detaching the owner makes any later message skip its task.
			handler.owner = null;
			this.handler = null;
		}

		this.lock = null;

		synchronized (pending) {

			// Released once for each message dropped above.
			for (int i = pending.size(); (lock != null) && (name != null) && (i > 0); i--) {

				lock.releaseWakeLock(name);
			}

			pending.clear();
		}

		return;
	}

	@Override
	public final void cancel(Object task) {

		MessageHandler handler = this.handler;
		WakeLockDataService lock = this.lock;
		String name = this.name;

		if ( (handler != null) && (lock != null) && (name != null)) {

			try {

				handler.removeMessages(((Integer)task).intValue());
			}
			finally {

				// Released once for each removed message; a task that has run released it itself.
				while (pending.remove(task)) {

					lock.releaseWakeLock(name);
				}
			}
		}

		return;
	}

	static final class MessageHandler extends Handler {

		HandlerRunner owner;

		MessageHandler(HandlerRunner owner, Looper looper) {

			super(looper);
			this.owner = owner;
			return;
		}

		@Override
		public final void handleMessage(Message message) {

			HandlerRunner owner = this.owner;
			WakeLockDataService lock = owner != null ? owner.lock : null;
			String name = owner != null ? owner.name : null;

			// After shutdown or a cancel of its code, a message is dropped without running.
			if ( (owner != null) && (lock != null) && (name != null) && owner.pending.remove(Integer.valueOf(message.what))) {

				try {

					((Runnable)message.obj).run();
				}
				finally {

					lock.releaseWakeLock(name);
				}
			}

			return;
		}
	}
}
