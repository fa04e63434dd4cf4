/*
 * Stand-in for Realm (io.realm.Realm). The real database needs a native library and a bytecode
 * transformer that cannot run here. This one keeps each configuration's objects in memory, one
 * table per class, and writes them as JSON to a file in the app's files folder on every commit,
 * so that the stored data outlives the process. Only the members the app calls are here.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Gson GSON = new Gson();
    private static final Map<String, Realm> OPEN = new HashMap<>();
    private static File folder;
    private static RealmConfiguration defaultConfiguration;

    private final File file;
    private final Map<String, List<RealmObject>> tables = new LinkedHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();

    private Realm(File file) {
        this.file = file;
        load();
    }

    public static synchronized void init(Context context) {
        folder = context.getFilesDir();
        OPEN.clear();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (folder == null || defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        }
        // Hands every caller and thread the same shared instance per file name, and there is no
        // reference count; Realm gives each thread its own instance, which must be closed.
        Realm realm = OPEN.get(defaultConfiguration.name);
        if (realm == null) {
            realm = new Realm(new File(folder, defaultConfiguration.name));
            OPEN.put(defaultConfiguration.name, realm);
        }
        return realm;
    }

    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        // Drops the cached instance even while it is in use; Realm throws IllegalStateException if
        // an instance of the file is still open.
        OPEN.remove(configuration.name);
        return new File(folder, configuration.name).delete();
    }

    public void beginTransaction() {
        // Transactions of one file run one at a time; commitTransaction releases it.
        lock.lock();
    }

    public void commitTransaction() {
        try {
            save();
        } finally {
            lock.unlock();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(table(clazz.getName()));
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        // Works outside a transaction in this stub, where Realm throws IllegalStateException; the
        // copy reaches the file only on the next commitTransaction.
        E copy = (E) GSON.fromJson(GSON.toJson(object), object.getClass());
        copy.managed = true;
        table(object.getClass().getName()).add(copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyToRealm(object));
        return copies;
    }

    private List<RealmObject> table(String className) {
        List<RealmObject> table = tables.get(className);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(className, table);
        }
        return table;
    }

    private void load() {
        if (!file.exists()) return;
        try (Reader reader = new FileReader(file)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                List<RealmObject> table = table(entry.getKey());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    RealmObject object = (RealmObject) GSON.fromJson(element, clazz);
                    object.managed = true;
                    table.add(object);
                }
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            throw new IllegalStateException("Realm file " + file + " cannot be read", e);
        }
    }

    private void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, List<RealmObject>> entry : tables.entrySet()) {
            JsonArray array = new JsonArray();
            for (RealmObject object : entry.getValue()) array.add(GSON.toJsonTree(object));
            root.add(entry.getKey(), array);
        }
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Realm file " + file + " cannot be written", e);
        }
    }
}
