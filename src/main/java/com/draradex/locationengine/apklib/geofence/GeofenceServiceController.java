/*
 * Bridges client apps' geofence requests and the geofence engine. The public add, remove and has
 * methods check an ApiRequest and answer at once with an ApiResponse. Add and remove work is
 * queued by task ID and carried out later in handleTask against the GeofenceManager, the client
 * database and the in-memory clients map. When a position carrying geofence breaches arrives,
 * onLocationReceived groups the breaches by owning package and broadcasts Android Location
 * objects, with the breaches packed into their extras, to each owner's registered receiver. The
 * geofencer and geofenceStore fields are shared by all these paths and cleared on release, so each
 * method copies them to a local and treats null as not running.
 */
package com.draradex.locationengine.apklib.geofence;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.ClientDatabase;
import com.draradex.locationengine.apklib.ClientManager;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.model.ApiRequest;
import com.draradex.locationengine.apklib.model.ApiResponse;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.util.CursorHelper;
import com.draradex.locationengine.apklib.util.LocationUtil;
import com.draradex.locationengine.lib.DataDispatcher;
import com.draradex.locationengine.lib.ManagedStateMachine;
import com.draradex.locationengine.lib.PropertiesHolder;
import com.draradex.locationengine.lib.concurrent.ServiceThread;
import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.GeofenceStateMachineFactory;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataCache;
import com.draradex.locationengine.lib.geofence.model.Geofence;
import com.draradex.locationengine.lib.geofence.model.GeofenceBreach;
import com.draradex.locationengine.lib.geofence.model.GeofenceKey;
import com.draradex.locationengine.lib.geofence.model.PositionWithBreaches;
import com.draradex.locationengine.lib.geofence.util.GeofenceKeyParser;
import com.draradex.locationengine.lib.geofence.util.GeofenceKeySerializer;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Acts as the client manager for the "Geofence" type: it listens to the geofence manager for
 * removals and, as a ServiceThread listener, takes the breach-carrying positions handed to
 * onLocationReceived.
 */
public class GeofenceServiceController extends ClientManager implements GeofenceManager.GeofenceListener, ServiceThread.Listener
{
    /**
     * Task IDs passed to enqueueTask by the public API methods and switched on in handleTask; each
     * must stay distinct and match a case there.
     */
    private static final int TASK_ADD_GEOFENCE = 0;
    private static final int TASK_REMOVE_GEOFENCE = 1;
    private static final int TASK_REMOVE_ALL_GEOFENCES = 2;
    
    /**
     * Holds the active geofences; it is taken from the service in the constructor and set to null
     * by onReleased, after which the API methods report "geofencer not running".
     */
    GeofenceManager geofencer;
    /**
     * Data cache whose queue this controller joins in enqueueWorker; it is started there, stopped
     * in onWorkerStopped and null after release.
     */
    GeofenceDataCache geofenceStore;
    
    public GeofenceServiceController(GeofenceService service, GeofenceStateMachineFactory worker, LocationEngineService proxy, DataDispatcher dispatcher)
    {
        // Registers under the single client type "Geofence", the same string the task handlers
        // write into model.type and that onLocationReceived uses for ClientKey lookups.
        super("LocationEngineGeofenceServiceController", service, worker, proxy, dispatcher, new String[] { "Geofence" });

        geofencer = service.geofenceManager;
        geofenceStore = service.dataService;
        
        // Subscribes to the manager's add, update and remove callbacks; onReleased is the only
        // place in this class that undoes it.
        geofencer.addListener(this);
    }
    
    @Override
    public final void onReleased()
    {
        // Each field is detached and cleared only if it is still set, so a second release call
        // does nothing.
        if (geofencer != null)
        {
            geofencer.removeListener(this);
            geofencer = null;
        }
        
        if (geofenceStore != null)
        {
            geofenceStore.removeListener(this);
            geofenceStore = null;
        }
    }
    
    @Override
    public final void setRunning(boolean running)
    {
        // Fields are copied to locals so that a concurrent onReleased, which nulls them, cannot
        // cause a null dereference between the check and the use.
        GeofenceDataCache store = geofenceStore;
        DataDispatcher dispatcher = super.dispatcher;
        GeofenceStateMachineFactory worker = (GeofenceStateMachineFactory) super.worker;
        
        // Only a start request does work here; a call with running == false changes nothing.
        if (store != null && dispatcher != null && worker != null && running)
        {
            store.removeListener(this);
            
            // Hands the dispatcher and worker to the inherited enqueueWorker, after the store
            // listener has been detached.
            super.enqueueWorker(dispatcher, worker);
        }
    }
    
    @Override
    public final void onWorkerStopped()
    {
        if (geofenceStore != null)
        {
            // Stops the cache with no dynamic key lists, the counterpart to the start call in
            // enqueueWorker, which may pass them.
            geofenceStore.stop(null);
        }
    }
    
    @Override
    public final void enqueueWorker(DataDispatcher dispatcher, ManagedStateMachine fsm)
    {
        // Stays null unless saved ingress keys are carried over, in which case store.start
        // receives a map with one entry.
        HashMap<String, Object> dynamicGeofenceKeyLists = null;
        
        GeofenceService service = (GeofenceService) getClient();
        
        // The simple data store holds the persisted ingress keys and the processKilled flag; if
        // the service, the store or the cache is missing, the whole start is skipped.
        PropertiesHolder properties = service != null ? service.engine.locationEngineSimpleDataStore : null;
        // read from the service: the first start may run on this thread before the constructor has set geofenceStore
        GeofenceDataCache store = service != null ? service.dataService : null;

        if (service != null && properties != null && store != null)
        {
            String geofenceKeys = properties.getProperty("ingressGeofenceKeys");

            // ingress keys are only handed on after the process was killed
            if (geofenceKeys != null && "1".equals(properties.getProperty("processKilled")))
            {
                // Example: a stored property with two keys parses to a two-element list that is
                // placed under "ingressGeofenceKeys"; a null parse result leaves the map null
                // rather than holding an empty entry.
                List<GeofenceKey> list = GeofenceKeyParser.parse(geofenceKeys);
                
                if (list != null)
                {
                    dynamicGeofenceKeyLists = new HashMap<String, Object>();
                    dynamicGeofenceKeyLists.put("ingressGeofenceKeys", list);
                }
            }

            Queue queue = store.queue;

            if (queue != null)
            {
                // The queue belongs to the cache, so the add is made under the queue's own
                // monitor; other users of that queue must lock it too for this to protect them.
                synchronized (queue)
                {
                    CollectionUtils.addIfAbsent(queue, this);
                }
            }
            
            // The cache is started whether or not any keys were carried over.
            store.start(dynamicGeofenceKeyLists);
        }
    }

    /**
     * Adds and updates need no bookkeeping here; only removal touches the saved ingress keys.
     */
    @Override
    public final void onGeofenceAdded(Geofence geofence)
    {
        // do nothing
    }

    @Override
    public final void onGeofenceUpdated(Geofence geofence)
    {
       // do nothing
    }

    /**
     * Keeps the persisted ingress key list in step with removals: the list is parsed, the first
     * key equal to the removed geofence's key is dropped, and the property is rewritten only when
     * something was dropped.
     */
    @Override
    public final void onGeofenceRemoved(Geofence geofence)
    {
        GeofenceService service = (GeofenceService) getClient();
        PropertiesHolder properties = service != null ? service.engine.locationEngineSimpleDataStore : null;

        if (service != null && properties != null)
        {
            String geofenceKeys = properties.getProperty("ingressGeofenceKeys");
            
            if (geofenceKeys != null)
            {
                List<GeofenceKey> list = GeofenceKeyParser.parse(geofenceKeys);
                
                // An empty or unparsable list leaves nothing to prune, and the property is not
                // touched.
                if (list != null && list.size() > 0)
                {
                    GeofenceKey key = geofence.getKey();
                    boolean removed = false;
                    
                    for (Iterator<GeofenceKey> i = list.iterator(); i.hasNext();)
                    {
                        GeofenceKey ref = i.next();
                        
                        if (key.equals(ref))
                        {
                            removed = true;
                            i.remove();
                            // Stops at the first match, so a key stored twice loses only one copy
                            // per removal.
                            break;
                        }
                    }
                    
                    if (removed)
                    {
                        // Example: with stored keys A, B and C, removing B writes A and C back,
                        // while removing D writes nothing.
                        properties.setProperty("ingressGeofenceKeys", GeofenceKeySerializer.serialize(list));
                    }
                }
            }
        }
    }

    /**
     * Turns a position's breach queue into broadcasts in two passes: first each breach is
     * serialized and grouped by owner package, then each owner that has a registered Geofence
     * client gets one or more intents.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void onLocationReceived(LocationFix location)
    {
        final LocationEngineService proxy = super.service;
        
        if (proxy != null)
        {
            try
            {
                // Plain LocationFix values carry no breaches and are ignored.
                if (location instanceof PositionWithBreaches)
                {
                    PositionWithBreaches position = (PositionWithBreaches) location;
                    Queue<GeofenceBreach> breaches = position.breaches;
                    
                    // peek() only tests that the queue is non-empty; the iterator below reads the
                    // breaches without removing them.
                    if (breaches != null && breaches.peek() != null)
                    {
                        // breaches grouped by owning package: { count, serialized breaches }
                        Map<String, Object[]> map = new HashMap<String, Object[]>();
                        
                        for (Iterator<GeofenceBreach> j = breaches.iterator(); j.hasNext();)
                        {
                            GeofenceBreach breach = j.next();
                            Geofence geofence = breach.geofence;
                            String id = geofence.id;

                            // The pipe is the field separator in the serialized form, so it is
                            // escaped as %7C inside the id; replaceAll takes a regex, hence the
                            // escaped pipe.
                            if (id.indexOf("|") != -1)
                            {
                                id = id.replaceAll("\\|", "%7C");
                            }
                            // Builds
                            // ["id"|"lat"|"lon"|"radius"|"event"|"owner"|"nSigmaIngress"|"nSigmaEgress"],
                            // with each field quoted and the fields pipe-joined; for an id a|b at
                            // latitude 1.5 the string starts ["a%7Cb"|"1.5"|.
                            StringBuilder sb = new StringBuilder();
                            sb.append("[");
                            sb.append("\"").append(id).append("\"|\"");
                            sb.append(geofence.latitude).append("\"|\"");
                            sb.append(geofence.longitude).append("\"|\"");
                            sb.append(geofence.radius).append("\"|\"");
                            sb.append(geofence.event).append("\"|\"");
                            sb.append(geofence.owner).append("\"|\"");
                            sb.append(breach.nSigmaIngress).append("\"|\"");
                            sb.append(breach.nSigmaEgress).append("\"]");

                            // Grouping is keyed by geofence.owner, the package name set from the
                            // request when the geofence was added.
                            String key = geofence.owner;
                            Object[] value = map.get(key);

                            // The first breach for an owner creates its {0, empty list} entry; the
                            // count and the list length then rise together, so value[0] always
                            // equals the list size.
                            if (value == null)
                            {
                                value = new Object[2];
                                value[0] = 0;
                                value[1] = new ArrayList<Object>();
                                map.put(key, value);
                            }

                            int count = (Integer) value[0];
                            List<Object> serializedGeofences = (List<Object>) value[1];

                            serializedGeofences.add(sb.toString());
                            value[0] = count + 1;
                        }
                        
                        // Second pass: each owner is resolved to its saved ApiRequest, which
                        // supplies the receiver class to target.
                        for (Iterator<String> i = map.keySet().iterator(); i.hasNext();)
                        {
                            String geofenceOwner = i.next();
                            ClientKey clientKey = new ClientKey("Geofence", geofenceOwner);
                            Map<ClientKey, ApiRequest> clientsForType = null;
                            ApiRequest model = null;

                            // clients maps a type string to a map of ClientKey to ApiRequest; an
                            // owner with no entry under "Geofence" is skipped without a broadcast.
                            if (clients != null && ((clientsForType = (Map<ClientKey, ApiRequest>) clients.get(clientKey.type)) != null))
                            {
                                model = clientsForType.get(clientKey);
                            }
                            
                            if (model != null)
                            {
                                Object[] value = map.get(geofenceOwner);
                                int count = (Integer) value[0];
                                List<Object> serializedGeofences = (List<Object>) value[1];
                                String receiverClass = model.receiverClass;
                                // Both names are resolved with Class.forName; a
                                // ClassNotFoundException here reaches the outer catch and ends
                                // delivery for every owner not yet handled in this call.
                                Class<?> draradexGeofenceEventReceiverClass = Class.forName("com.draradex.android.sdk.location.DraradexGeofenceEventReceiver");
                                Class<?> receiverClazz = Class.forName(receiverClass);
                                
                                // Receivers that extend the SDK's receiver class get all of the
                                // owner's breaches in one broadcast; any other receiver gets one
                                // broadcast per breach.
                                if (draradexGeofenceEventReceiverClass.isAssignableFrom(receiverClazz))
                                {
                                    Location androidLocation = LocationUtil.getLocation(position);
                                    Bundle bundle = new Bundle();
                                    // Extras: "context" is the position's geofenceId,
                                    // "numGeofences" is the count as a string, and "g_0" to
                                    // "g_{count-1}" hold the serialized breaches; with three
                                    // breaches the keys are g_0, g_1 and g_2.
                                    bundle.putString("context", position.geofenceId);
                                    bundle.putString("numGeofences", String.valueOf(count));
                                    
                                    for (int k = 0; k < count; k++)
                                    {
                                        bundle.putString("g_" + k, (String) serializedGeofences.get(k));
                                    }
                                    
                                    androidLocation.setExtras(bundle);

                                    Intent intent = new Intent();
                                    // The explicit component targets the receiver class inside the
                                    // owner's package.
                                    intent.setComponent(new ComponentName(geofenceOwner, receiverClass));
                                    intent.putExtra("location", androidLocation);
                                    proxy.sendBroadcast(intent);
                                }
                                else
                                {
                                    // Each single-breach broadcast builds a fresh Location and
                                    // Bundle and has its own try, so a failure on one breach is
                                    // logged and the remaining breaches are still sent.
                                    for (int k = 0; k < count; k++)
                                    {
                                        try
                                        {
                                            Location androidLocation = LocationUtil.getLocation(position);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("context", position.geofenceId);
                                            // In this path every broadcast reports one geofence
                                            // under g_0, whatever the owner's total count is.
                                            bundle.putString("numGeofences", "1");
                                            bundle.putString("g_0", (String) serializedGeofences.get(k));
                                            androidLocation.setExtras(bundle);
                                            Intent intent = new Intent();
                                            intent.setComponent(new ComponentName(geofenceOwner, receiverClass));
                                            intent.putExtra("location", androidLocation);
                                            proxy.sendBroadcast(intent);
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                            Logger.error("LocationEngineGeofenceServiceController", ex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Logger.error("LocationEngineGeofenceServiceController", ex);
            }
        }
    }
    
    /**
     * Runs queued work by task ID; param is cast to ApiRequest, the type that every enqueueTask
     * call in this class passes.
     */
    @Override
    protected final void handleTask(int taskID, Object param)
    {
        ApiRequest model = (ApiRequest) param;
        
        switch (taskID)
        {
            case TASK_ADD_GEOFENCE:
            {
                // Re-reads the field because the controller may have been released between queuing
                // and running; a released controller drops the task.
                GeofenceManager geofencer = this.geofencer;
                
                if (geofencer != null)
                {
                    try
                    {
                        // The values are read again with the required-value getters even though
                        // addGeofence already checked them; any exception from here on is logged
                        // and the rest of the task is skipped.
                        String id = model.getRequiredString("geofenceId");
                        double latitude = model.getRequiredDouble("geofenceLatitude");
                        double longitude = model.getRequiredDouble("geofenceLongitude");
                        int radius = model.getRequiredInt("geofenceRadius");
                        int event = model.getRequiredInt("geofenceEvent");
                        String packageName = model.packageName;

                        Geofence geofence = new Geofence(id, latitude, longitude, radius, event);
                        // The owner is the requesting package; the remove and has paths look
                        // geofences up with GeofenceKey(id, packageName).
                        geofence.owner = packageName;
                        Geofence existing =  geofencer.findGeofence(geofence.getKey());
                        
                        if (existing != null)
                        {
                            // An existing geofence is passed to updateGeofence only when
                            // updateFrom returns true, and otherwise the manager is left
                            // untouched; a new geofence is added only when none matched.
                            if (geofence.updateFrom(existing))
                            {
                                geofencer.updateGeofence(existing);
                            }
                        }
                        else
                        {
                            geofencer.addGeofence(geofence);
                        }
                        
                        // The type must be set before getKey() and the clients lookup, so the
                        // request lands under the same "Geofence" type that onLocationReceived
                        // searches.
                        model.type = "Geofence";
                        
                        LocationEngineService proxy = super.service;
                        ClientDatabase clientStore = proxy != null ? ClientDatabase.getInstance(proxy) : null;
                        
                        if (proxy != null && clientStore != null)
                        {
                            SQLiteDatabase database = clientStore.database;
                            
                            if (database != null)
                            {
                                SQLiteStatement statement = null;
                                
                                // The lookup and the write share one transaction;
                                // setTransactionSuccessful is reached only if nothing throws, and
                                // otherwise endTransaction in finally rolls the change back.
                                database.beginTransaction();
                                try
                                {
                                    ApiRequest saved = ClientDatabase.findClient(database, model.getKey());
                                    
                                    if (saved != null)
                                    {
                                        // updated counts the reasons to rewrite the saved client:
                                        // a changed receiver class, differing param counts, no
                                        // params at all, or the first param whose value differs.
                                        int updated = 0;
                                        
                                        if (!model.receiverClass.equals(saved.receiverClass))
                                        {
                                            updated++;
                                        }
        
                                        Map<String, String> theseParams = model.params;
                                        Map<String, String> thoseParams = saved.params;
        
                                        int numParams = theseParams != null ? theseParams.size() : 0;
        
                                        // numParams <= 0 forces a rewrite even when both sides
                                        // have no params; for example, saved {radius=100} and new
                                        // {radius=200} have the same size, but the loop below
                                        // counts the differing value.
                                        if ((numParams != (thoseParams != null ? thoseParams.size() : 0)) || numParams <= 0)
                                        {
                                            updated++;
                                        }
                                        else
                                        {
                                            for (Iterator<String> i = theseParams.keySet().iterator(); i.hasNext();)
                                            {
                                                String key = i.next();
        
                                                if (!theseParams.get(key).equals(thoseParams.get(key)))
                                                {
                                                    updated++;
                                                    break;
                                                }
                                            }
                                        }
        
                                        if (updated > 0)
                                        {
                                            try
                                            {
                                                // Updates the receiver class of the row matched by
                                                // type and package, then saveClient writes the full
                                                // request.
                                                statement = database.compileStatement("update client set receiver_class = ? where type = ? and package_name = ?");
                                                CursorHelper.bindString(statement, 1, model.receiverClass);
                                                CursorHelper.bindString(statement, 2, model.type);
                                                CursorHelper.bindString(statement, 3, model.packageName);
                                                statement.execute();
                                                ClientDatabase.saveClient(database, model);
                                            }
                                            finally
                                            {
                                                // Each statement is closed in its own finally,
                                                // inside the transaction, before endTransaction
                                                // runs.
                                                if (statement != null)
                                                {
                                                    statement.close();
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // No client is saved for this key yet, so the row is
                                            // inserted and then saveClient runs, as in the update
                                            // path.
                                            statement = database.compileStatement("insert into client (type, package_name, receiver_class) values (?, ?, ?)");
                                            CursorHelper.bindString(statement, 1, model.type);
                                            CursorHelper.bindString(statement, 2, model.packageName);
                                            CursorHelper.bindString(statement, 3, model.receiverClass);
                                            statement.execute();
                                            ClientDatabase.saveClient(database, model);
                                        }
                                        finally
                                        {
                                            if (statement != null)
                                            {
                                                statement.close();
                                            }
                                        }
                                    }
                                    
                                    database.setTransactionSuccessful();
                                }
                                finally
                                {
                                    database.endTransaction();
                                }
                            }
        
                            // The in-memory registration runs after the database block, and also
                            // when the database handle is null.
                            if (clients != null)
                            {
                                // wasEmpty is taken before the put, so requestStart fires only
                                // when this is the first client of any type.
                                boolean wasEmpty = clients.isEmpty();
                                Map<ClientKey, ApiRequest> clientsForType = (Map<ClientKey, ApiRequest>) clients.get(model.type);
        
                                if (clientsForType == null)
                                {
                                    clientsForType = new HashMap<ClientKey, ApiRequest>();
                                    clients.put(model.type, clientsForType);
                                }
        
                                // A put replaces any earlier request under the same key, so the
                                // latest receiver class and params win.
                                clientsForType.put(model.getKey(), model);
        
                                if (wasEmpty)
                                {
                                    requestStart();
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Logger.error("LocationEngineGeofenceServiceController", ex);
                    }
                }
                break;
            }
            case TASK_REMOVE_GEOFENCE:
            {
                // Same re-read as in the add branch; a released controller drops the removal.
                GeofenceManager geofencer = this.geofencer;
                
                if (geofencer != null)
                {
                    try
                    {
                        String id = model.getRequiredString("geofenceId");
                        String packageName = model.packageName;
                        // Removing an unknown id is not an error, and the owner count check still
                        // runs afterwards.
                        GeofenceKey key = new GeofenceKey(id, packageName);
                        Geofence geofence = geofencer.findGeofence(key);

                        if (geofence != null)
                        {
                            geofencer.removeGeofence(geofence);
                        }
                        
                        // Counts the geofences the package still holds after this removal; at zero
                        // the request, retyped to "Geofence", goes to onClientUpdated.
                        int ownerCount = geofencer.countGeofencesByTag(packageName);
                        
                        // the client goes once it owns no geofence anymore
                        if (ownerCount == 0)
                        {
                            model.type = "Geofence";
                            onClientUpdated(model.getKey());
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Logger.error("LocationEngineGeofenceServiceController", ex);
                    }
                }
                break;
            }
            case TASK_REMOVE_ALL_GEOFENCES:
            {
                removeClientGeofences(model);
                break;
            }
        }
    }
    
    /**
     * Removes every geofence listed for the request's package, then passes its "Geofence" client
     * key to onClientUpdated, even when the package owned none.
     */
    private void removeClientGeofences(ApiRequest model)
    {
        GeofenceManager geofencer = this.geofencer;
        
        if (geofencer != null)
        {
            try
            {
                List<Geofence> geofences = geofencer.findGeofencesByTag(model.packageName);
                // A null result from findGeofencesByTag is treated as an empty list.
                int length = geofences != null ? geofences.size() : 0;
                
                if (length > 0)
                {
                    for (int i = 0; i < length; i++)
                    {
                        geofencer.removeGeofence(geofences.get(i));
                    }
                }

                model.type = "Geofence";
                onClientUpdated(model.getKey());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Logger.error("LocationEngineGeofenceServiceController", ex);
            }
        }
    }

    /**
     * Validates synchronously and only queues the add: status 200 means the request was accepted
     * as a TASK_ADD_GEOFENCE task, not that the geofence exists yet, and the first failing check
     * sets status 500 and its message.
     */
    public final ApiResponse addGeofence(ApiRequest param)
    {
        GeofenceManager geofencer = this.geofencer;
        ApiResponse response = new ApiResponse();
        
        if (geofencer != null)
        {
            try
            {
                String id = param != null ? param.getProperty("geofenceId") : null;
                
                if (id == null || id.trim().length() == 0)
                {
                    response.status = 500;
                    response.message = "Missing parameter: id";
                }
                else
                {
                    // -91 and -181 are out-of-range defaults, so an absent latitude or longitude
                    // fails its range check instead of passing as zero.
                    double latitude = param != null ? param.getDouble("geofenceLatitude", -91.0D) : -91.0D;
                    
                    if (latitude < -90.0D || latitude > 90.0D)
                    {
                        response.status = 500;
                        response.message = "Invalid parameter: latitude";
                    }
                    else
                    {
                        double longitude = param != null ? param.getDouble("geofenceLongitude", -181.0D) : -181.0D;
                        
                        if (longitude < -180.0D || longitude > 180.0D)
                        {
                            response.status = 500;
                            response.message = "Invalid parameter: longitude";
                        }
                        else
                        {
                            // The radius must be at least 50 metres; for example, 49 is rejected
                            // and 50 is accepted.
                            int radius = param != null ? param.getInt("geofenceRadius") : 0;
                            
                            if (radius < 50)
                            {
                                response.status = 500;
                                response.message = "radius cannot be less than 50m";
                            }
                            else
                            {
                                int event = param != null ? param.getInt("geofenceEvent") : 0;
                                
                                // Accepted event values are 0, 1 and 2; anything else is rejected.
                                if (event < 0 || event > 2)
                                {
                                    response.status = 500;
                                    response.message = "Invalid parameter: event";
                                }
                                else
                                {
                                    String packageName = param != null ? param.packageName : null;
                                    
                                    if (packageName == null)
                                    {
                                        response.status = 500;
                                        response.message = "Missing parameter: packageName";
                                    }
                                    else
                                    {
                                        // receiverClass is required because handleTask stores it
                                        // in the client row and onLocationReceived uses it as the
                                        // intent component.
                                        String receiverClass = param != null ? param.receiverClass : null;
        
                                        if (receiverClass == null)
                                        {
                                            response.status = 500;
                                            response.message = "Missing parameter: receiverClass";
                                        }
                                        else
                                        {
                                            response.status = 200;
                                            enqueueTask(TASK_ADD_GEOFENCE, param);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception thrown becomes a 500 response whose message is the exception's own
                // message.
                response.status = 500;
                response.message = ex.getMessage();
                ex.printStackTrace();
                Logger.error("LocationEngineGeofenceServiceController", ex);
            }
        }
        else
        {
            response.status = 500;
            response.message = "geofencer not running";
        }
        
        return response;
    }
    
    /**
     * Needs only the id and the package; the lookup and the client cleanup happen later in the
     * TASK_REMOVE_GEOFENCE branch.
     */
    public final ApiResponse removeGeofence(ApiRequest param)
    {
        GeofenceManager geofencer = this.geofencer;
        ApiResponse response = new ApiResponse();
        
        if (geofencer != null)
        {
            try
            {
                String id = param != null ? param.getProperty("geofenceId") : null;

                if (id == null || id.trim().length() == 0)
                {
                    response.status = 500;
                    response.message = "Missing parameter: id";
                }
                else
                {
                    String packageName = param != null ? param.packageName : null;

                    if (packageName == null)
                    {
                        response.status = 500;
                        response.message = "Missing parameter: packageName";
                    }
                    else
                    {
                        response.status = 200;
                        enqueueTask(TASK_REMOVE_GEOFENCE, param);
                    }
                }
            }
            catch (Exception ex)
            {
                response.status = 500;
                response.message = ex.getMessage();
                ex.printStackTrace();
                Logger.error("LocationEngineGeofenceServiceController", ex);
            }
        }
        else
        {
            response.status = 500;
            response.message = "geofencer not running";
        }
        
        return response;
    }

    /**
     * Needs only the package name; it queues TASK_REMOVE_ALL_GEOFENCES, whose handler is
     * removeClientGeofences.
     */
    public final ApiResponse removeAllGeofences(ApiRequest param)
    {
        GeofenceManager geofencer = this.geofencer;
        ApiResponse response = new ApiResponse();
        
        if (geofencer != null)
        {
            try
            {
                String packageName = param != null ? param.packageName : null;

                if (packageName == null)
                {
                    response.status = 500;
                    response.message = "Missing parameter: packageName";
                }
                else
                {
                    response.status = 200;
                    enqueueTask(TASK_REMOVE_ALL_GEOFENCES, param);
                }
            }
            catch (Exception ex)
            {
                response.status = 500;
                response.message = ex.getMessage();
                ex.printStackTrace();
                Logger.error("LocationEngineGeofenceServiceController", ex);
            }
        }
        else
        {
            response.status = 500;
            response.message = "geofencer not running";
        }
        
        return response;
    }

    /**
     * Unlike the other API methods, it answers directly from the geofence manager instead of
     * queueing, and sets found when a geofence exists for the id and package.
     */
    public final ApiResponse hasGeofence(ApiRequest param)
    {
        GeofenceManager geofencer = this.geofencer;
        ApiResponse response = new ApiResponse();
        
        if (geofencer != null)
        {
            try
            {
                String id = param != null ? param.getProperty("geofenceId") : null;

                if (id == null || id.trim().length() == 0)
                {
                    response.status = 500;
                    response.message = "Missing parameter: id";
                }
                else
                {
                    String packageName = param != null ? param.packageName : null;

                    if (packageName == null)
                    {
                        response.status = 500;
                        response.message = "Missing parameter: packageName";
                    }
                    else
                    {
                        response.status = 200;
                        response.found = geofencer.findGeofence(new GeofenceKey(id, packageName)) != null;
                    }
                }
            }
            catch (Exception ex)
            {
                response.status = 500;
                response.message = ex.getMessage();
                ex.printStackTrace();
                Logger.error("LocationEngineGeofenceServiceController", ex);
            }
        }
        else
        {
            response.status = 500;
            response.message = "geofencer not running";
        }
        
        return response;
    }
}
