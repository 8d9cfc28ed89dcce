/*
 * Keeps the saved cameras and a one-value settings table in one SQLite file, reached through a
 * per-application SQLiteOpenHelper singleton. The static helpers take a Context, resolve the
 * singleton and catch SQLiteException, returning -1 or doing nothing. The instance methods, used
 * by DeviceManager, let exceptions reach the caller. List order lives in sort_order: new rows are
 * appended after the current maximum, reads sort by sort_order then _id, and saveOrder rewrites
 * the positions from a reordered list.
 */
package core.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's database, "camera.db": the saved cameras (name, DID, password, list position) and the
 * "tabPara" row that holds the PIN lock setting. One helper per application; close() only closes
 * the connection, the next call opens it again.
 */
public class DeviceDb extends SQLiteOpenHelper {
    private static final String TAG = "DeviceDb";
    private static final String NAME = "camera.db";
    private static final int VERSION = 1;

    private static final String TABLE_DEVICE = "device";
    private static final String TABLE_TAB_PARA = "tabPara";
    private static final String COL_ID = "_id";
    private static final String COL_NAME = "name";
    private static final String COL_DID = "did";
    private static final String COL_PASSWORD = "password";
    private static final String COL_ORDER = "sort_order";
    private static final String COL_VALUE = "value";

    private static final String CREATE_DEVICE = "CREATE TABLE " + TABLE_DEVICE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_NAME + " TEXT NOT NULL, "
            + COL_DID + " TEXT NOT NULL, "
            + COL_PASSWORD + " TEXT NOT NULL, "
            + COL_ORDER + " INTEGER NOT NULL DEFAULT 0)";
    private static final String CREATE_TAB_PARA = "CREATE TABLE " + TABLE_TAB_PARA + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_VALUE + " TEXT NOT NULL)";
    /**
     * Ties on sort_order, such as rows that all kept the default 0, fall back to insertion order
     * by _id, so the order read back is stable.
     */
    private static final String DEVICE_ORDER = COL_ORDER + ", " + COL_ID;

    private static DeviceDb instance;
    private final Context context;

    private DeviceDb(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    public static synchronized DeviceDb getInstance(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the singleton with a new helper; the old helper
        // is not closed here.
        if (instance == null || instance.context != app) {
            instance = new DeviceDb(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DEVICE);
        db.execSQL(CREATE_TAB_PARA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }

    /** Saves a new camera at the end of the list; returns its row id, negative on failure. */
    public static long addDevice(Context context, String name, String did, String password) {
        try {
            SQLiteDatabase db = getInstance(context).getWritableDatabase();
            // insertDevice computes the position itself, so the new camera always lands after the
            // current last one.
            return insertDevice(db, name, did, password);
        } catch (SQLiteException e) {
            Log.e(TAG, "addDevice " + did, e);
            // -1 matches the failure value of SQLiteDatabase.insert, so callers test for a
            // negative id in both cases.
            return -1;
        }
    }

    /** Stores name, DID and password of the camera in row dbId. */
    public static void updateDevice(Context context, String name, String did, String password, long dbId) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_DID, did);
        values.put(COL_PASSWORD, password);
        try {
            // Only the row whose _id equals dbId changes; an unknown id updates nothing without an
            // error, and sort_order is left as it is.
            getInstance(context).getWritableDatabase().update(TABLE_DEVICE, values, COL_ID + " = ?",
                    new String[] {String.valueOf(dbId)});
        } catch (SQLiteException e) {
            Log.e(TAG, "updateDevice " + dbId, e);
        }
    }

    /**
     * Adds a new row on every call; getTabPara reads only the lowest id, so a later row would be
     * stored but never read.
     */
    public static long insertTabPara(Context context, String value) {
        ContentValues values = new ContentValues();
        values.put(COL_VALUE, value);
        try {
            return getInstance(context).getWritableDatabase().insert(TABLE_TAB_PARA, null, values);
        } catch (SQLiteException e) {
            Log.e(TAG, "insertTabPara", e);
            return -1;
        }
    }

    public int getTabParaCount() {
        // A SQLiteException here reaches the caller, unlike in the static helpers.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_TAB_PARA);
    }

    /** The first tabPara row, or null when there is none. */
    public TabParaInfo getTabPara() {
        try (Cursor c = getReadableDatabase().query(TABLE_TAB_PARA, new String[] {COL_ID, COL_VALUE},
                null, null, null, null, COL_ID, "1")) {
            return c.moveToFirst() ? new TabParaInfo(c.getLong(0), c.getString(1)) : null;
        }
    }

    /** Stores a new value in tabPara row id (the PIN lock setting). */
    public static void updateTabPara(Context context, long id, String value) {
        ContentValues values = new ContentValues();
        values.put(COL_VALUE, value);
        try {
            getInstance(context).getWritableDatabase().update(TABLE_TAB_PARA, values, COL_ID + " = ?",
                    new String[] {String.valueOf(id)});
        } catch (SQLiteException e) {
            Log.e(TAG, "updateTabPara " + id, e);
        }
    }

    /**
     * Adds the cameras saved in another camera.db (same schema) at the end of the list, skipping
     * DIDs already saved. Returns true when at least one camera was added.
     */
    public boolean importDb(Context context, String path) {
        // A missing path or a directory returns false before any database is opened.
        if (!new File(path).isFile()) {
            Log.w(TAG, "importDb, no file " + path);
            return false;
        }
        int added = 0;
        SQLiteDatabase source = null;
        // Opened outside the try, so a failure to open this database propagates to the caller and
        // does not return false.
        SQLiteDatabase db = getWritableDatabase();
        try {
            source = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            // One transaction covers the whole merge: an exception part-way rolls back every
            // camera already inserted.
            db.beginTransaction();
            try (Cursor c = source.query(TABLE_DEVICE, new String[] {COL_NAME, COL_DID, COL_PASSWORD},
                    null, null, null, null, DEVICE_ORDER)) {
                while (c.moveToNext()) {
                    // containsDid sees rows inserted earlier in this transaction, so a DID
                    // repeated in the source is added once. Example: source DIDs a, A, b with a
                    // already saved adds only b, and added is 1.
                    if (!containsDid(db, c.getString(1)) && insertDevice(db, c.getString(0), c.getString(1), c.getString(2)) >= 0) {
                        added++;
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(TAG, "importDb " + path, e);
            return false;
        } finally {
            // inTransaction guards endTransaction for the case where openDatabase threw before
            // beginTransaction was reached.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (source != null) {
                source.close();
            }
        }
        Log.i(TAG, "importDb " + path + ": " + added + " cameras added");
        return added > 0;
    }

    /** The saved cameras in list order, each a new CameraDevice with its row id. */
    public List<CameraDevice> readDevices() {
        List<CameraDevice> devices = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_DEVICE,
                new String[] {COL_ID, COL_NAME, COL_DID, COL_PASSWORD}, null, null, null, null, DEVICE_ORDER)) {
            while (c.moveToNext()) {
                // Every call builds new CameraDevice objects; DeviceManager.loadDevices copies
                // fields from these rows into the objects it already has.
                CameraDevice device = new CameraDevice(context);
                device.setDbId(c.getLong(0));
                device.setName(c.getString(1));
                device.setDid(c.getString(2));
                device.setPassword(c.getString(3));
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * An unknown id deletes nothing; the camera's files on disk are not touched here.
     */
    void deleteDevice(long dbId) {
        getWritableDatabase().delete(TABLE_DEVICE, COL_ID + " = ?", new String[] {String.valueOf(dbId)});
    }

    /** Stores each camera's position in the list. */
    void saveOrder(List<CameraDevice> devices) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < devices.size(); i++) {
                ContentValues values = new ContentValues();
                // Positions become 0..size-1 in list order, closing any gaps that deletes left, so
                // the next insertDevice appends at size.
                values.put(COL_ORDER, i);
                db.update(TABLE_DEVICE, values, COL_ID + " = ?",
                        new String[] {String.valueOf(devices.get(i).getDbId())});
            }
            // Without this call endTransaction rolls back, so an exception while writing leaves
            // the old order intact.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static long insertDevice(SQLiteDatabase db, String name, String did, String password) {
        // The next position is max + 1; COALESCE turns the NULL maximum of an empty table into -1,
        // giving 0 for the first camera. Example: positions 0, 1, 4 give 5.
        long order = DatabaseUtils.longForQuery(db,
                "SELECT COALESCE(MAX(" + COL_ORDER + "), -1) + 1 FROM " + TABLE_DEVICE, null);
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_DID, did);
        values.put(COL_PASSWORD, password);
        values.put(COL_ORDER, order);
        return db.insert(TABLE_DEVICE, null, values);
    }

    private static boolean containsDid(SQLiteDatabase db, String did) {
        // Both sides are upper-cased, so DIDs that differ only in letter case count as the same
        // camera.
        return DatabaseUtils.queryNumEntries(db, TABLE_DEVICE, "UPPER(" + COL_DID + ") = UPPER(?)",
                new String[] {did}) > 0;
    }
}
