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
 * All tasks share one exact wake-up alarm and one PendingIntent, which is set for the earliest
 * pending task.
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
			scheduledTask.time = SystemClock.elapsedRealtime() + delay;

			synchronized (tasks) {

				tasks.add(scheduledTask);

				// Each firing runs at most one due task and sets the alarm for the next.
				setAlarm();
			}

			// The token is the task itself.
			result = scheduledTask;
		}

		return result;
	}

	/**
	 * Sets the shared alarm for the earliest pending task, or cancels it when none is left.
	 */
	final void setAlarm() {

		Queue<ScheduledTask> tasks = this.tasks;
		AlarmManager alarmManager = this.alarmManager;
		PendingIntent pendingIntent = this.pendingIntent;

		if ( (tasks != null) && (alarmManager != null) && (pendingIntent != null)) {

			long time = Long.MAX_VALUE;

			for (ScheduledTask scheduledTask : tasks) {

				if ( (scheduledTask.state == 0) && (scheduledTask.time < time)) {

					time = scheduledTask.time;
				}
			}

			alarmManager.cancel(pendingIntent);

			if (time == Long.MAX_VALUE) {

				return;
			}

			// From KITKAT on, set() may be deferred by the system, so setExact keeps the requested
			// time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent);
			}
			else {

				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent);
			}
		}
	}

	@Override
	public final Object post(Runnable task) {

		return schedule(task, 0L);
	}

	@Override
	public final void shutdown() {

		this.name = null;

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

				// Marks the task the token names cancelled and removes it.
				for (Iterator<ScheduledTask> i = tasks.iterator(); i.hasNext();) {

					ScheduledTask scheduledTask = i.next();

					if (scheduledTask == task) {

						scheduledTask.state = 1;
						i.remove();
						break;
					}
				}

				// set the alarm for the tasks left

				setAlarm();
			}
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

						// Entries are dequeued until the first due one with state 0, which is the
						// only one run. Cancelled entries ahead of it are discarded; tasks not yet
						// due stay queued, and the alarm is then set for the earliest of them.
						long now = SystemClock.elapsedRealtime();

						for (Iterator<ScheduledTask> i = tasks.iterator(); i.hasNext();) {

							ScheduledTask scheduledTask = i.next();

							if ( (scheduledTask.state == 0) && (scheduledTask.time > now)) {

								continue;
							}

							i.remove();

							if (scheduledTask.state == 0) {

								scheduledTask.task.run();
								break;
							}
						}

						owner.setAlarm();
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

		/**
		 * The elapsed realtime at which the task is due.
		 */
		long time;
	}
}
