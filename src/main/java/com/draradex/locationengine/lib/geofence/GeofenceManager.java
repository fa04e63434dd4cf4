/*
 * Keeps a registry of geofences, one per GeofenceKey, and tells registered GeofenceListener
 * objects when one is added, removed or updated. Add, remove and update each scan the queue for a
 * matching key while holding its monitor. After releasing that monitor they call the matching
 * notify method, which runs every listener under the listener queue's monitor. Tag lookups compare
 * against the owner field and scan without locking. After dispose both queues are null, so lookups
 * return null or zero and the other methods do nothing.
 */
package com.draradex.locationengine.lib.geofence;

import com.draradex.locationengine.lib.Disposable;
import com.draradex.locationengine.lib.geofence.model.Geofence;
import com.draradex.locationengine.lib.geofence.model.GeofenceKey;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager implements Disposable
{
	/**
	 * Besides holding the geofences, this queue is the monitor for the key scans in find, add,
	 * remove and update; dispose sets it to null.
	 */
	Queue<Geofence> geofences = new ConcurrentLinkedQueue<>();

	public Geofence findGeofence(GeofenceKey gkey)
	{
		// The field is copied to a local so that a concurrent dispose nulling it cannot cause a
		// NullPointerException partway through; each method here follows the same pattern.
		final Queue<Geofence> geofences = this.geofences;
		if (geofences != null)
		{
			synchronized (geofences)
			{
				for (Geofence geofence : geofences)
				{					
					// Key equality decides a match, so the first geofence with an equal key is
					// returned; null means no key matched or the manager was disposed.
					if (gkey.equals(geofence.getKey()))
						return geofence;
				}
			}
		}		
		return null;
	}
	
	public List<Geofence> findGeofencesByTag(String tag)
	{
		final Queue<Geofence> geofences = this.geofences;
		if (geofences != null)
		{
			List<Geofence> result = new ArrayList<>();
			// This loop holds no lock and relies on the concurrent queue's weakly consistent
			// iterator, so geofences added or removed meanwhile may or may not be seen.
			for (Geofence geofence : geofences)
			{					
				// A null tag throws NullPointerException here as soon as one geofence exists; an
				// empty result means no owner matched, while null means disposed.
				if (tag.equals(geofence.owner))
					result.add(geofence);
			}
			
			return result;
		}		
		return null;
	}

	@Override
	public final void dispose()
	{
		Queue<Geofence> geofences = this.geofences;
		if (geofences != null)
		{
			// Clearing before nulling also empties the queue for any caller still holding it, such
			// as a reference obtained from getGeofences.
			geofences.clear();
			this.geofences = null;
		}

		Queue<GeofenceListener> listeners = this.listeners;
		if (listeners != null)
		{
			listeners.clear();
			this.listeners = null;
		}
	}

	Queue<GeofenceListener> listeners = new ConcurrentLinkedQueue<GeofenceListener>();

	public final void addListener(GeofenceListener listener)
	{		
		final Queue<GeofenceListener> listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				CollectionUtils.addIfAbsent(listeners, listener);
			}
		}
	}	
	
	public void addGeofence(Geofence geofence)
	{
		new StringBuilder("adding geofence:").append(geofence);
		
		final Queue<Geofence> geofences = this.geofences;
		if (geofences != null)
		{
			final GeofenceKey gkey = geofence.getKey();
			
			synchronized (geofences)
			{					
				// Duplicate keys are rejected here, so adds made through this method keep at most
				// one geofence per key.
				for (Geofence fence : geofences)
				{
					// already registered: nothing to add or notify
					if (gkey.equals(fence.getKey()))
						return;
				}
				
				geofences.add(geofence);
			}
			
			// Listeners are notified only after the geofences monitor is released, so callbacks
			// run without holding it.
			notifyAdded(geofence);
		}
	}
	
	public int countGeofencesByTag(String tag)
	{
		int count = 0;
		
		final Queue<Geofence> geofences = this.geofences;
		if (geofences != null)
		{	
			for (Geofence geofence : geofences)
			{					
				if (tag.equals(geofence.owner))
					count++;
			}
		}
		
		return count;
	}
	
	public Queue<Geofence> getGeofences()
	{
		final Queue<Geofence> geofences = this.geofences;
		// The live queue itself is returned, so callers see later changes and can modify the
		// manager's contents directly.
		if (geofences != null)
			return geofences;
		
		return null;
	}
	
	public final void removeListener(GeofenceListener listener)
	{
		final Queue<GeofenceListener> listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				CollectionUtils.removeByIdentity(listeners, listener);
			}
		}
	}
	
	public void removeGeofence(Geofence geofence)
	{
		new StringBuilder("removing geofence:").append(geofence);
		
		final Queue<Geofence> geofences = this.geofences;
		if (geofences != null)
		{
			boolean changed = false;
			
			final GeofenceKey gkey = geofence.getKey();
			
			synchronized (geofences)
			{		
				// An explicit iterator lets the match be removed in place; only the first geofence
				// with an equal key is removed.
				for (Iterator<Geofence> iter = geofences.iterator(); iter.hasNext();)
				{
					Geofence fence = iter.next();			
					
					if (gkey.equals(fence.getKey()))
					{
						iter.remove();
						
						changed = true;
						break;
					}
				}
			}
			
			// Listeners receive the geofence passed in, not the stored instance that was removed,
			// and hear nothing when no key matched.
			if (changed)
				notifyRemoved(geofence);
		}
	}
	
	public void updateGeofence(Geofence geofence)
	{		
		new StringBuilder("updating geofence:").append(geofence);
		
		final Queue<Geofence> geofences = this.geofences;
		if (geofences != null)
		{
			boolean changed = false;
			
			final GeofenceKey gkey = geofence.getKey();
			
			synchronized (geofences)
			{		
				for (Geofence fence : geofences)
				{
					// updateFrom is called on the incoming geofence with the stored one as its
					// argument, and the stored instance stays in the queue.
					if (gkey.equals(fence.getKey()))
					{
						// update rejected: no notification
						if (!geofence.updateFrom(fence))
							return;
						
						changed = true;
						break;
					}
				}
			}
			
			// When no stored geofence has the key, nothing is notified.
			if (changed)
				notifyUpdated(geofence);
		}
	}
	
	public final void notifyAdded(Geofence geofence)
	{
		final Queue<GeofenceListener> listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				for (Iterator<GeofenceListener> iter = listeners.iterator(); iter.hasNext();)
				{
					// Each callback is wrapped so that an exception from one listener is printed
					// and logged while the remaining listeners still run.
					try
					{
						iter.next().onGeofenceAdded(geofence);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Logger.logException("GeofenceManager", e);
					}
				}
			}
		}
	}
	
	public final void notifyRemoved(Geofence geofence)
	{
		final Queue<GeofenceListener> listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				for (Iterator<GeofenceListener> iter = listeners.iterator(); iter.hasNext();)
				{	
					try
					{
						iter.next().onGeofenceRemoved(geofence);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Logger.logException("GeofenceManager", e);
					}
				}
			}
		}
	}
	
	public final void notifyUpdated(Geofence geofence)
	{
		final Queue<GeofenceListener> listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				for (Iterator<GeofenceListener> iter = listeners.iterator(); iter.hasNext();)
				{
					try
					{
						iter.next().onGeofenceUpdated(geofence);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Logger.logException("GeofenceManager", e);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Callbacks run on the thread that called the add, remove, update or notify method, while the
	 * listener queue's monitor is held.
	 */
	public interface GeofenceListener
	{
		public void onGeofenceAdded(Geofence geofence);
		public void onGeofenceRemoved(Geofence geofence);	
		public void onGeofenceUpdated(Geofence geofence);		
	}
}
