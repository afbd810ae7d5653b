/*
 * Builds on JSASQLiteOpenHelper to manage the typed tables a subclass supplies, given as a map
 * from a record class to its JSATypedDbBase object. The map is fetched once in the constructor and
 * validated. Each lifecycle step then walks it: onCreate creates the tables, onUpgrade upgrades
 * them, and recreateTables drops and recreates them in one transaction. Lookups by class search
 * this helper's map first and then the helpers from getExternalDbHelpers in order, so one helper
 * can return tables held in other databases.
 */
package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSATypedDbHelper extends JSASQLiteOpenHelper {

    /**
     * Keyed by the class each table stores; isTableMapValid requires each value's mCls to equal
     * its key.
     */
    protected final Map<Class<?>, JSATypedDbBase<?>> mTableMap;


    /**
     * @deprecated Use {@link #JSATypedDbHelper(Config)} instead.
     */
    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String assetFileName) {
        this(new ImportFromAssetsConfig(context, name, factory, version, true, assetFileName));
    }

    /**
     * @deprecated Use {@link #JSATypedDbHelper(Config)} instead.
     */
    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase) {
        this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, name));
    }

    /**
     * @deprecated Use {@link #JSATypedDbHelper(Config)} instead.
     */
    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase, String assetFileName) {
        this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, assetFileName));
    }

    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(new DefaultConfig(context, name, factory, version));
    }

    public JSATypedDbHelper(Config config) {
        super(config);

        // getTableMap runs while this constructor executes, before subclass field initialisers, so
        // an override should rely only on the context and version it is given.
        mTableMap = getTableMap(config.mContext, config.mVersion);
        if (!isTableMapValid(mTableMap)) {
            throw new IllegalArgumentException("table map must be non null and have matching class pairs");
        }
    }

    /**
     * Null or an empty list means classes are looked up only in this helper's own map.
     */
    protected List<JSATypedDbHelper> getExternalDbHelpers() {
        return null;
    }

    public <T> JSATypedDbBase<T> getTable(Class<T> cls) {
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
        return tuple != null ? tuple.getB() : null;
    }

    public <T> JSATypedDbHelper getHelper(Class<T> cls) {
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
        return tuple != null ? tuple.getA() : null;
    }

    /**
     * Returns the owning helper paired with its table, or null when neither this helper nor any
     * external helper matches; the first external helper with a match wins.
     */
    protected <T> JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> getHelperTableTuple(Class<T> cls) {
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> result = null;

        JSATypedDbBase<T> table = getTableInternal(this, cls);
        if (table != null) {
            result = new JSATuple<JSATypedDbHelper, JSATypedDbBase<T>>(this, table);
        } else {
            List<JSATypedDbHelper> helpers = getExternalDbHelpers();
            if (helpers != null && helpers.size() != 0) {
                for (JSATypedDbHelper helper : helpers) {
                    table = getTableInternal(helper, cls);
                    if (table != null) {
                        result = new JSATuple<JSATypedDbHelper, JSATypedDbBase<T>>(helper, table);
                        break;
                    }
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> JSATypedDbBase<T> getTableInternal(JSATypedDbHelper helper, Class<T> cls) {
        JSATypedDbBase<T> result = null;

        for (Class<?> key : helper.mTableMap.keySet()) {
            JSATypedDbBase<?> value = helper.mTableMap.get(key);
            if (key.equals(cls) || value.getClass().equals(cls)) {
                result = (JSATypedDbBase<T>) value;
                break;
            }
        }

        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables are created in one transaction, so an exception from any table is logged
        // rather than thrown, and ending without setTransactionSuccessful rolls back every table.
        db.beginTransaction();
        try {
            for (Class<?> cls : mTableMap.keySet()) {
                mTableMap.get(cls).createTable(db);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            JSALogUtil.e("error creating database tables", e, JSATypedDbHelper.class);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for (Class<?> cls : mTableMap.keySet()) {
                // Each table receives the same old and new versions and decides for itself what to
                // change; one failure rolls back every table's upgrade and is only logged.
                mTableMap.get(cls).upgradeTable(db, oldVersion, newVersion);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            JSALogUtil.e("error upgrading database tables", e, JSATypedDbHelper.class);
        } finally {
            db.endTransaction();
        }
    }

    protected static boolean isTableMapValid(Map<Class<?>, JSATypedDbBase<?>> tableMap) {
        // A null map is invalid, while an empty map passes; an entry fails for a null key, a null
        // table, or a table whose mCls differs from its key.
        boolean result = false;

        if (tableMap != null) {
            result = true;

            for (Class<?> key : tableMap.keySet()) {
                if (key == null) {
                    result = false;
                    break;
                } else {
                    JSATypedDbBase<?> value = tableMap.get(key);
                    if (value == null) {
                        result = false;
                        break;
                    } else if (!key.equals(value.mCls)) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public boolean recreateTables() {
        // Getting the writable database may itself run onCreate or onUpgrade before the drops
        // begin.
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            for (Class<?> cls : mTableMap.keySet()) {
                // The drops happen inside the transaction, so a failed recreation below also
                // restores the dropped tables.
                JSADbBase.dropTable(database, mTableMap.get(cls).getTableName(), false);
            }

            onCreate(database);

            // onCreate logs a failure instead of throwing it, and its rolled back transaction takes
            // this one with it, so a table that is missing now is reported as a failure.
            for (Class<?> cls : mTableMap.keySet()) {
                if (DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {mTableMap.get(cls).getTableName()}) == 0) {
                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back the drops as well.
                    return false;
                }
            }

            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            JSALogUtil.e("error resetting database tables", e, JSATypedDbHelper.class);
            return false;
        } finally {
            database.endTransaction();
        }
    }

    protected abstract Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version);
}
