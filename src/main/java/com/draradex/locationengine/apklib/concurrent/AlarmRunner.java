package com.draradex.locationengine.apklib.concurrent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.ScheduledRunner;
import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * All tasks share one exact wake-up alarm and one PendingIntent, so each schedule replaces the
 * pending alarm time.
 */
public final class AlarmRunner implements ScheduledRunner {

	Queue<ScheduledTask> tasks;
	AlarmManager alarmManager;
	PendingIntent pendingIntent;
	Context context;
	String name;
	AlarmReceiver receiver;
	WakeLockDataService lock;

	public AlarmRunner(EngineContext client, Context context, String id) {

		this.tasks = new ConcurrentLinkedQueue<>();
		this.context = context;
		this.name = id;
		this.receiver = new AlarmReceiver(this);

		// The id is both the broadcast action the receiver listens for and, via its hash, the
		// PendingIntent request code. FLAG_UPDATE_CURRENT keeps a single intent per id.
		context.registerReceiver(this.receiver, new IntentFilter(id));
		this.pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), new Intent(id), PendingIntent.FLAG_UPDATE_CURRENT);
		this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		this.lock = client.getWakeLockDataService();

		return;
	}

	@Override
	public final Object schedule(Runnable task, long delay) {

		Object result = null;

		Queue<ScheduledTask> tasks = this.tasks;
		AlarmManager alarmManager = this.alarmManager;
		PendingIntent pendingIntent = this.pendingIntent;

		if ( (tasks != null) && (alarmManager != null) && (pendingIntent != null)) {

			ScheduledTask scheduledTask = new ScheduledTask();
			scheduledTask.task = task;

			tasks.add(scheduledTask);

			// Only the latest delay is kept, and each firing runs at most one queued task.
			alarmManager.cancel(pendingIntent);

			// From KITKAT on, set() may be deferred by the system, so setExact keeps the requested
			// time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
			}
			else {

				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
			}

			// The token is the shared PendingIntent, the same for every task of this runner.
			result = pendingIntent;
		}

		return result;
	}

	@Override
	public final Object post(Runnable task) {

		return schedule(task, 0L);
	}

	@Override
	public final void shutdown() {

		String name = this.name;

		if (name != null) {

			this.name = null;
		}

		AlarmReceiver receiver = this.receiver;

		if (receiver != null) {

			Context context = this.context;

			if (context != null) {

				context.unregisterReceiver(receiver);
			}

			receiver.owner = null;
			this.receiver = null;
		}

		PendingIntent pendingIntent = this.pendingIntent;

		if (pendingIntent != null) {

			AlarmManager alarmManager = this.alarmManager;

			if (alarmManager != null) {

				alarmManager.cancel(pendingIntent);
			}

			this.pendingIntent = null;
		}

		Queue<ScheduledTask> tasks = this.tasks;

		if (tasks != null) {

			tasks.clear();
			this.tasks = null;
		}

		this.lock = null;
		this.context = null;
		this.alarmManager = null;

		return;
	}

	@Override
	public final void cancel(Object task) {

		Queue<ScheduledTask> tasks = this.tasks;
		AlarmManager alarmManager = this.alarmManager;

		if ( (tasks != null) && (alarmManager != null)) {

			// cancel tasks

			synchronized(tasks) {

				// Marks the oldest live task cancelled, whichever token is passed.
				// Already-cancelled entries ahead of it are removed.
				for (Iterator<ScheduledTask> i = tasks.iterator(); i.hasNext();) {

					ScheduledTask scheduledTask = i.next();

					if (scheduledTask.state != 1) {

						scheduledTask.state = 1;
						break;
					}

					i.remove();
				}
			}

			// cancel alarm

			alarmManager.cancel((PendingIntent)task);
		}

		return;
	}

	static final class AlarmReceiver extends BroadcastReceiver {

		AlarmRunner owner;

		AlarmReceiver(AlarmRunner owner) {

			this.owner = owner;
			return;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {

			new StringBuilder("onReceive:").append(intent.getAction());

			AlarmRunner owner = this.owner;
			WakeLockDataService lock = owner != null ? owner.lock : null;
			String name = owner != null ? owner.name : null;
			Queue<ScheduledTask> tasks = owner != null ? owner.tasks : null;

			if ( (owner != null) && (lock != null) && (name != null) && (tasks != null)) {

				// Held while the task runs so the device stays awake until it finishes.
				lock.acquireWakeLock(name);

				try {

					synchronized (tasks) {

						// Entries are dequeued until the first with state 0, which is the only one
						// run. Cancelled entries ahead of it are discarded.
						for (Iterator<ScheduledTask> i = tasks.iterator(); i.hasNext();) {

							ScheduledTask scheduledTask = i.next();

							i.remove();

							if (scheduledTask.state == 0) {

								scheduledTask.task.run();
								break;
							}
						}
					}
				}
				finally {

					lock.releaseWakeLock(name);
				}
			}

			return;
		}
	}

	static final class ScheduledTask {

		/**
		 * 0 means pending and 1 means cancelled.
		 */
		int state;
		Runnable task;
	}
}
