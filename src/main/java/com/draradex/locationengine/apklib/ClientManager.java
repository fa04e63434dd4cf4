/*
 * Keeps the client requests served by one worker, loaded from the client database and grouped by
 * request type, and ties that worker's life on the shared dispatcher to whether any clients
 * remain. loadClients fills the map and calls requestStart. onStartRequest registers this manager
 * as a location callback and enqueues the worker. onStopRequest undoes both once no clients are
 * left or a shutdown is forced. onClientUpdated deletes one client from the database and from
 * memory, and requests a stop when the map empties. release drops every reference, and subclasses
 * hook in through onLocationReceived, onWorkerStopped and onReleased.
 */
package com.draradex.locationengine.apklib;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.model.ApiRequest;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.util.CursorHelper;
import com.draradex.locationengine.lib.DataDispatcher;
import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.ManagedStateMachine;
import com.draradex.locationengine.lib.concurrent.ServiceThread;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.statemachine.RootStateMachine;
import com.draradex.locationengine.lib.util.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ClientManager<T extends EngineComponent, V extends ManagedStateMachine<T, ? extends RootStateMachine<T>>> extends ServiceThread implements DataDispatcher.LocationCallback {

	/**
	 * Maps a request type to that type's requests keyed by client; only non-empty groups are kept,
	 * so an empty map means no client needs the worker.
	 */
	public Map<String, Map<ClientKey, ApiRequest>> clients;
	String [] filters;

	public V worker;
	public LocationEngineService service;
	public DataDispatcher dispatcher;

	public ClientManager(String threadName, T client, V worker, LocationEngineService service, DataDispatcher dispatcher, String [] filters) {

		super(threadName, true);

		this.clients = new ConcurrentHashMap<>();
		this.worker = worker;
		this.service = service;
		this.dispatcher = dispatcher;
		this.filters = filters;

		initialize(client);
		return;
	}

	@Override
	protected final void loadClients(EngineContext context) {

		LocationEngineService service = this.service;
		ClientDatabase engineClientDatabase = service != null ? ClientDatabase.getInstance(service) : null;
		String[] filters = this.filters;
		Map<String, Map<ClientKey, ApiRequest>> clients = this.clients;

		if ((service != null) && (engineClientDatabase != null) && (filters != null) && (clients != null)) {

			// Keys with types "a", "a" and "b" end up as two groups holding 2 and 1 requests.
			Map<ClientKey, ApiRequest> _clients = engineClientDatabase.queryClients(filters);

			// An empty or null query result adds nothing and requests no start.
			if ((_clients != null) && (_clients.size() > 0)) {

				// group requests by client type

				for (ClientKey clientKey : _clients.keySet()) {

					ApiRequest clientRequest = _clients.get(clientKey);
					String groupKey = clientRequest.type;
					Map<ClientKey, ApiRequest> group = clients.get(groupKey);

					if (group == null) {

						group = new HashMap<>();
						clients.put(groupKey, group);
					}

					group.put(clientKey, clientRequest);
				}

				// start if clients are available

				requestStart();
			}
		}

		return;
	}

	@Override
	public final void onLocation(DataDispatcher.LocationCallback sender, LocationFix location) {

		// Fixes addressed to another callback are ignored, so each manager sees only its own.
		if (this == sender) {

			onLocationReceived(location);
		}

		return;
	}

	public void onLocationReceived(LocationFix location) { return; }

	@Override
	protected final void onStartRequest(Map extras) {

		V worker = this.worker;
		Map<String, Map<ClientKey, ApiRequest>> clients = this.clients;
		DataDispatcher dispatcher = this.dispatcher;

		// Starts only a worker that is not yet running, and only while at least one client is
		// loaded.
		if ((worker != null) && (clients != null) && (dispatcher != null) && (worker.isRunning() == false) && (clients.size() > 0)) {

			// add self as callback

			Queue<DataDispatcher.LocationCallback> callbacks = dispatcher.callbacks;

			if (callbacks != null) {

				synchronized (callbacks) {

					// Adding only when absent keeps a repeated start from registering this manager
					// twice.
					CollectionUtils.addIfAbsent(callbacks, this);
				}
			}

			// start worker

			enqueueWorker(dispatcher, worker);
		}

		return;
	}

	@Override
	protected final void onStopRequest(Map extras) {

		V worker = this.worker;
		Map<String, Map<ClientKey, ApiRequest>> clients = this.clients;
		DataDispatcher dispatcher = this.dispatcher;

		if ((worker != null) && (clients != null) && (dispatcher != null)) {

			// Null extras count as "0", meaning no forced shutdown.
			String shutdown = (extras != null) ? (String) extras.get("shutdown") : "0";

			// A running worker is stopped only when no clients remain or the "shutdown" extra is
			// exactly "1".
			if ((worker.isRunning() == true) && ((clients.size() == 0) || (("1").equals(shutdown) == true))) { // don't run with no clients

				// remove callback

				Queue<DataDispatcher.LocationCallback> callbacks = dispatcher.callbacks;

				if (callbacks != null) {

					synchronized (callbacks) {

						CollectionUtils.removeByIdentity(callbacks, this);
					}
				}

				// stop worker

				Queue<ManagedStateMachine> disposables = dispatcher.disposables;

				if (disposables != null) {

					synchronized (disposables) {

						int disposableCount = 0;

						// Matched by identity, so only this manager's worker is stopped and
						// removed.
						for (Iterator<ManagedStateMachine> it = disposables.iterator() ; it.hasNext() ; ) {

							ManagedStateMachine disposable = it.next();

							if (worker == disposable) {

								disposable.stopStateMachine();
								it.remove();

								disposableCount = 1;
								break;
							}
						}

						// The dispatcher stops only if this removal emptied the queue; with [w1,
						// w2], removing w1 leaves w2 running.
						if ((disposableCount > 0) && (disposables.size() == 0)) {

							dispatcher.stop();
						}
					}
				}

				// signal worker stopped

				onWorkerStopped();
			}
		}

		return;
	}

	public void onWorkerStopped() { return; }

	public final void onClientUpdated(ClientKey clientKey) {

		LocationEngineService service = this.service;
		ClientDatabase engineClientDatabase = service != null ? ClientDatabase.getInstance(service) : null;
		Map<String, Map<ClientKey, ApiRequest>> clients = this.clients;

		if ((service != null) && (engineClientDatabase != null) && (clients != null)){

			// remove client and tags

			SQLiteDatabase db = engineClientDatabase.database;

			if (db != null) {

				// Both deletes share one transaction: if either throws before
				// setTransactionSuccessful, endTransaction rolls both back.
				db.beginTransaction();

				SQLiteStatement statement = null;

				try {

					String type = clientKey.type;
					String packageName = clientKey.packageName;

					statement = db.compileStatement("delete from client where type = ? and package_name = ?");
					CursorHelper.bindString(statement, 1, type);
					CursorHelper.bindString(statement, 2, packageName);
					statement.execute();

					// The first statement is closed here because the variable is reused; the
					// finally block closes only the second.
					statement.close();

					statement = db.compileStatement("delete from tags where type = ? and package_name = ?");
					CursorHelper.bindString(statement, 1, type);
					CursorHelper.bindString(statement, 2, packageName);
					statement.execute();

					db.setTransactionSuccessful();
				}
				finally {

					if (statement != null) {

						statement.close();
					}

					db.endTransaction();
				}
			}

			// remove from memory

			String type = clientKey.type;
			Map<ClientKey, ApiRequest> _clients = clients.get(type);

			if (_clients != null) {

				if (_clients.remove(clientKey) != null) {

					if (_clients.isEmpty() == true) {

						clients.remove(type);
					}
				}

				// Checked only when the type had a group, so an unknown client type never triggers
				// a stop.
				if (clients.isEmpty() == true) {

					requestStop(null);
				}
			}
		}

		return;
	}

	@Override
	protected final void release() {

		worker = null;
		service = null;
		dispatcher = null;
		filters = null;

		Map<String, Map<ClientKey, ApiRequest>> clients = this.clients;

		if (clients != null) {

			Collection<Map<ClientKey, ApiRequest>> _clients = clients.values();

			// Each inner map is cleared and then removed through the iterator while the outer map
			// is locked.
			synchronized (clients) {

				for (Iterator<Map<ClientKey, ApiRequest>> i = _clients.iterator(); i.hasNext();) {

					Map<ClientKey, ApiRequest> __clients = i.next();
					__clients.clear();
					i.remove();
				}
			}

			// With clients null, the null checks in loadClients, onStartRequest, onStopRequest and
			// onClientUpdated make each of them do nothing.
			this.clients = null;
		}

		onReleased();
	}

	public void onReleased() { return; }

	/**
	 * Returns null once release has cleared the worker.
	 */
	public final T getClient() { return (worker != null ? worker.context : null); }

	public void enqueueWorker(DataDispatcher dispatcher, V worker) {

		// add worker to dispatcher

		Queue<ManagedStateMachine> disposables = dispatcher.disposables;

		if (disposables == null) {

			return;
		}

		synchronized (disposables) {

			int disposableCount = 0;

			// The loop returns if the worker is already queued, so the count ends equal to the
			// queue size.
			for (Iterator<ManagedStateMachine> i = disposables.iterator(); i.hasNext(); ++disposableCount) {

				if (worker == i.next()) {

					return;
				}
			}

			// add worker
			// start group if new worker

			disposables.add(worker);

			// Only the first worker starts the dispatcher: an empty queue gives 0 and calls start,
			// while a queue with one other worker gives 1 and only adds this worker and starts it.
			if (disposableCount == 0) {

				dispatcher.start();
			}

			// delegate start

			worker.startStateMachine();
		}

		return;
	}
}
