/*
 * Stores geofences in one SQLite table and answers the GeofenceManager lookups, counts, inserts,
 * updates and deletes from it. getInstance builds one process-wide instance, which opens the
 * writable database through the nested open helper. That helper creates the table and its two
 * indices, and on any version change it drops and rebuilds them, discarding stored rows. Reads
 * turn query cursors into Geofence objects and close the cursors in finally blocks. Writes run one
 * compiled statement inside a transaction and call the matching notify method only after marking
 * it successful. Rows are addressed by the pair of geofence id and owner.
 */
package com.draradex.locationengine.apklib.geofence;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.draradex.locationengine.apklib.util.CursorHelper;
import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.model.Geofence;
import com.draradex.locationengine.lib.geofence.model.GeofenceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A GeofenceManager that stores its geofences in a SQLite database.
 */
public final class GeofenceDatabase
        extends GeofenceManager {


    ////////////
    // fields //
    ////////////

    /**
     * The singleton instance of this class.
     */
    static GeofenceDatabase instance;

    /**
     * The SQLite database helper.
     */
    GeofenceOpenHelper helper;

    /**
     * The SQLite writeable database.
     */
    SQLiteDatabase database;


    /////////////
    // methods //
    /////////////

    /**
     * Creates a new instance of this class bound to the given context.
     *
     * @param context - the context to bind to
     */
    private GeofenceDatabase(Context context) {
        // The helper keeps only the application context (see its constructor), so this long-lived
        // singleton does not pin a shorter-lived context.
        this.helper = new GeofenceOpenHelper(context);
        // Opening the writable database can create the file or run onCreate, onUpgrade or
        // onDowngrade here, so the constructor may do disk work and wipe the table; if it throws,
        // instance stays null and the next getInstance call retries.
        this.database = this.helper.getWritableDatabase();
    }

    /**
     * Returns the singleton instance of this class, instantiating
     * it with the given context if not already.
     *
     * @param context - the context to bind to
     * @return the singleton instance of this class
     */
    public static synchronized GeofenceDatabase getInstance(Context context) {
        // The method is synchronized so concurrent first callers build only one instance; the
        // context passed on any later call is ignored.
        if (instance == null) {
            instance = new GeofenceDatabase(context);
        }
        return instance;
    }

    /**
     * Reads the given cursor into the given collection of geofences.
     */
    private static <T extends Collection<Geofence>> T readGeofences(Cursor cursor, T geofences) {

        // Column indexes are looked up once per cursor rather than once per row; the capacity of 9
        // matches the nine columns read below.
        final HashMap<String, Integer> columns = new HashMap<>(9);
        columns.put("geofence_id", cursor.getColumnIndex("geofence_id"));
        columns.put("latitude", cursor.getColumnIndex("latitude"));
        columns.put("longitude", cursor.getColumnIndex("longitude"));
        columns.put("radius", cursor.getColumnIndex("radius"));
        columns.put("accuracy", cursor.getColumnIndex("accuracy"));
        columns.put("event", cursor.getColumnIndex("event"));
        columns.put("timestamp", cursor.getColumnIndex("timestamp"));
        columns.put("duration", cursor.getColumnIndex("duration"));
        columns.put("owner", cursor.getColumnIndex("owner"));

        // A fresh cursor sits before its first row, so moveToNext visits each row once; an empty
        // result leaves the collection unchanged.
        while (cursor.moveToNext()) {

            Geofence geofence = new Geofence();
            geofence.id = CursorHelper.getString(cursor, columns.get("geofence_id"));
            geofence.latitude = CursorHelper.getDouble(cursor, columns.get("latitude"));
            geofence.longitude = CursorHelper.getDouble(cursor, columns.get("longitude"));
            geofence.radius = CursorHelper.getInt(cursor, columns.get("radius"));
            geofence.accuracy = CursorHelper.getDouble(cursor, columns.get("accuracy"));
            geofence.event = CursorHelper.getInt(cursor, columns.get("event"));
            geofence.timestamp = CursorHelper.getLong(cursor, columns.get("timestamp"));
            geofence.duration = CursorHelper.getLong(cursor, columns.get("duration"));
            geofence.owner = CursorHelper.getString(cursor, columns.get("owner"));

            geofences.add(geofence);
        }

        // The caller's own collection is returned, so the caller chooses the container (a list for
        // tag lookups, a queue for getGeofences).
        return geofences;
    }

    @Override
    public Geofence findGeofence(GeofenceKey key) {

        // Stays null until the query succeeds, so the finally block closes only a cursor that was
        // actually opened.
        Cursor cursor = null;

        try {

            // With no open database the method falls through to return null.
            if (this.database != null) {

                cursor = this.database.query(
                        "geofence",
                        new String[]{
                                "geofence_id",
                                "latitude",
                                "longitude",
                                "radius",
                                "event",
                                "accuracy",
                                "timestamp",
                                "duration",
                                "owner"
                        },
                        "geofence_id = ? and owner = ?",
                        new String[]{
                                key.geofenceId,
                                key.owner
                        },
                        null,
                        null,
                        null);

                // The first row is returned at once; the unique index on (geofence_id, owner)
                // allows at most one match, and no match falls through to null.
                while (cursor.moveToNext()) {

                    Geofence geofence = new Geofence();
                    geofence.id = CursorHelper.getString(cursor, cursor.getColumnIndex("geofence_id"));
                    geofence.latitude = CursorHelper.getDouble(cursor, cursor.getColumnIndex("latitude"));
                    geofence.longitude = CursorHelper.getDouble(cursor, cursor.getColumnIndex("longitude"));
                    geofence.radius = CursorHelper.getInt(cursor, cursor.getColumnIndex("radius"));
                    geofence.event = CursorHelper.getInt(cursor, cursor.getColumnIndex("event"));
                    geofence.accuracy = CursorHelper.getDouble(cursor, cursor.getColumnIndex("accuracy"));
                    geofence.timestamp = CursorHelper.getLong(cursor, cursor.getColumnIndex("timestamp"));
                    geofence.duration = CursorHelper.getLong(cursor, cursor.getColumnIndex("duration"));
                    geofence.owner = CursorHelper.getString(cursor, cursor.getColumnIndex("owner"));

                    // Returning inside try still runs the finally block, so the cursor is closed
                    // before the caller gets the geofence.
                    return geofence;
                }
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        // Null means no row has this id and owner, or there is no database.
        return null;
    }

    @Override
    public List<Geofence> findGeofencesByTag(String tag) {

        Cursor cursor = null;

        try {

            if (this.database != null) {

                // The tag is compared with the owner column, which geofence_owner_idx covers.
                cursor = this.database.query(
                        "geofence",
                        new String[]{
                                "geofence_id",
                                "latitude",
                                "longitude",
                                "radius",
                                "event",
                                "accuracy",
                                "timestamp",
                                "duration",
                                "owner"
                        },
                        "owner = ?",
                        new String[]{
                                tag
                        },
                        null,
                        null,
                        null);

                // Rows come back in cursor order; no match gives an empty list, and null is
                // returned only when there is no database.
                return readGeofences(cursor, new ArrayList<Geofence>());
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public void addGeofence(final Geofence geofence) {

        new StringBuilder("adding geofence:").append(geofence);

        if (this.database != null) {

            SQLiteStatement statement = null;
            // The insert runs in its own transaction: endTransaction in finally commits only if
            // setTransactionSuccessful was reached, and otherwise rolls back.
            this.database.beginTransaction();

            try {

                // A second row with the same geofence_id and owner breaks the unique index, so
                // execute throws SQLiteConstraintException, notifyAdded is skipped and the
                // transaction rolls back.
                statement = this.database.compileStatement("insert into geofence (geofence_id, latitude, longitude, radius, event, accuracy, timestamp, duration, owner, sandbox) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                CursorHelper.bind(statement, 1, geofence.id);
                CursorHelper.bind(statement, 2, geofence.latitude);
                CursorHelper.bind(statement, 3, geofence.longitude);
                CursorHelper.bind(statement, 4, geofence.radius);
                CursorHelper.bind(statement, 5, geofence.event);
                CursorHelper.bind(statement, 6, geofence.accuracy);
                CursorHelper.bind(statement, 7, geofence.timestamp);
                CursorHelper.bind(statement, 8, geofence.duration);
                CursorHelper.bind(statement, 9, geofence.owner);
                // The sandbox column is set to 0 on every insert, and none of the queries here
                // select it.
                CursorHelper.bind(statement, 10, 0);
                statement.execute();

                this.database.setTransactionSuccessful();
                // Listeners are told before endTransaction commits; because the transaction is
                // already marked successful, the row is still committed if notifyAdded throws.
                this.notifyAdded(geofence);

            } finally {

                if (statement != null) {
                    statement.close();
                }

                // The statement is closed first, then the transaction ends, on both the success
                // and the failure path.
                this.database.endTransaction();
            }
        }
    }

    @Override
    public int countGeofencesByTag(String tag) {

        Cursor cursor = null;

        try {

            if (this.database != null) {
                // An aggregate count always yields exactly one row, so moveToNext is not checked
                // before reading column 0.
                cursor = this.database.rawQuery("select count(1) from geofence where owner = ?", new String[]{tag});
                cursor.moveToNext();
                return cursor.getInt(0);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        // Zero is also what callers get when there is no database.
        return 0;
    }

    @Override
    public Queue<Geofence> getGeofences() {

        Cursor cursor = null;

        try {

            if (this.database != null) {

                // With no selection and no order clause, every stored geofence is read, in
                // whatever order SQLite returns them.
                cursor = this.database.query(
                        "geofence",
                        new String[]{
                                "geofence_id",
                                "latitude",
                                "longitude",
                                "radius",
                                "event",
                                "accuracy",
                                "timestamp",
                                "duration",
                                "owner"
                        },
                        null,
                        null,
                        null,
                        null,
                        null);

                // A LinkedList serves as the queue, so callers polling it get rows in cursor
                // order; an empty table gives an empty queue rather than null.
                return readGeofences(cursor, new LinkedList<Geofence>());
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public void removeGeofence(Geofence geofence) {

        new StringBuilder("removing geofence:").append(geofence);

        if (this.database != null) {

            SQLiteStatement statement = null;
            this.database.beginTransaction();

            try {

                // The row is matched by the key's id and owner; a key that matches nothing deletes
                // zero rows without error, and notifyRemoved still fires.
                GeofenceKey key = geofence.getKey();
                statement = this.database.compileStatement("delete from geofence where geofence_id = ? and owner = ?");
                CursorHelper.bind(statement, 1, key.geofenceId);
                CursorHelper.bind(statement, 2, key.owner);
                statement.execute();

                this.database.setTransactionSuccessful();
                this.notifyRemoved(geofence);

            } finally {

                if (statement != null) {
                    statement.close();
                }

                this.database.endTransaction();
            }
        }
    }

    @Override
    public void updateGeofence(final Geofence geofence) {

        new StringBuilder("updating geofence:").append(geofence);

        if (this.database != null) {

            SQLiteStatement statement = null;
            this.database.beginTransaction();

            try {

                // geofence_id and owner are only matched here, never changed; an update that
                // matches no row changes nothing, and notifyUpdated is still called.
                statement = this.database.compileStatement(
                        "update geofence set " +
                                "latitude = ?, " +
                                "longitude = ?, " +
                                "radius = ?, " +
                                "event = ?, " +
                                "accuracy = ?, " +
                                "timestamp = ?, " +
                                "duration = ? " +
                                "where geofence_id = ? and owner = ?");
                // Bind positions must follow the placeholders: the seven value columns take 1 to
                // 7, and the key columns id and owner take 8 and 9.
                CursorHelper.bind(statement, 1, geofence.latitude);
                CursorHelper.bind(statement, 2, geofence.longitude);
                CursorHelper.bind(statement, 3, geofence.radius);
                CursorHelper.bind(statement, 4, geofence.event);
                CursorHelper.bind(statement, 5, geofence.accuracy);
                CursorHelper.bind(statement, 6, geofence.timestamp);
                CursorHelper.bind(statement, 7, geofence.duration);
                CursorHelper.bind(statement, 8, geofence.id);
                CursorHelper.bind(statement, 9, geofence.owner);
                statement.execute();

                this.database.setTransactionSuccessful();
                this.notifyUpdated(geofence);

            } finally {

                if (statement != null) {
                    statement.close();
                }

                this.database.endTransaction();
            }
        }
    }


    /////////////
    // classes //
    /////////////

    /**
     * The SQLite SQLiteOpenHelper implementation that handles
     * the actual loading/creation and upgrading/downgrading
     * of the SQLite database.
     */
    static final class GeofenceOpenHelper
            extends SQLiteOpenHelper {


        /////////////
        // methods //
        /////////////

        /**
         * Creates a new instance of this class with the given context.
         *
         * @param context - the context to bind to
         */
        GeofenceOpenHelper(Context context) {
            // The database is opened with SQLite's default cursor factory at schema version 2;
            // changing that number makes existing installs run onUpgrade or onDowngrade, which
            // wipes all stored geofences.
            super(context.getApplicationContext(),
                    "DraradexGeofenceDatabase.db",
                    null,
                    2);
        }

        /**
         * Drops the geofence table and recreates it.
         *
         * @param database - the database
         */
        private void dropAndRecreate(SQLiteDatabase database) {

            // drop & recreate
            database.execSQL("drop table if exists geofence");
            // Reusing onCreate keeps the rebuilt schema identical to a fresh install; dropping the
            // table in SQLite also drops its indices, so they can be created again without a name
            // clash.
            this.onCreate(database);
        }

        /**
         * SQLiteOpenHelper calls this once, when the database file has no schema yet, inside its
         * own transaction.
         */
        @Override
        public final void onCreate(SQLiteDatabase database) {

            // create the geofence table
            database.execSQL(new StringBuilder()
                    .append("create table geofence (")
                    .append("_id integer primary key autoincrement,")
                    .append("geofence_id text,")
                    .append("latitude real,")
                    .append("longitude real,")
                    .append("radius integer,")
                    .append("event integer,")
                    .append("accuracy real,")
                    .append("timestamp integer,")
                    .append("duration integer,")
                    .append("owner text,")
                    .append("sandbox integer);")
                    .toString());

            // create the indices
            database.execSQL("create unique index geofence_geofence_id_owner_idx on geofence(geofence_id, owner);");
            // The unique index leads with geofence_id, so owner-only queries such as the tag
            // lookup and count rely on this second index.
            database.execSQL("create index geofence_owner_idx on geofence(owner);");
        }

        /**
         * onDowngrade exists on the helper only from Honeycomb, hence the TargetApi mark; a
         * downgrade discards all rows like an upgrade.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            this.dropAndRecreate(database);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any upgrade from an older version rebuilds an empty table instead of migrating rows.
            this.dropAndRecreate(database);
        }
    }
}
