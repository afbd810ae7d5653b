/*
 * Extends SQLiteOpenHelper so that a pluggable Config can prepare the database file before the
 * framework opens it. The helper gives SQLiteOpenHelper a DatabaseContextWrapper, whose
 * openOrCreateDatabase and getDatabasePath calls are routed to the Config. The Config does its own
 * preparation and finishes through openOrCreateDatabaseSuper, which reaches the real
 * ContextWrapper method. DefaultConfig opens the file unchanged, ExternalStorageConfig treats the
 * name as a full file path and stamps the version first, and ImportFromAssetsConfig copies a
 * prebuilt database from the assets, whole or in pieces, when no file exists yet.
 */
package nz.co.meldavia.android.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSASQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * This is the context handed to SQLiteOpenHelper, so the database opens it makes through its
     * context arrive here and are sent to mConfig.
     */
    protected static class DatabaseContextWrapper extends ContextWrapper {

        protected final Config mConfig;

        public DatabaseContextWrapper(Config config) {
            super(config.mContext);

            mConfig = config;
        }

        @SuppressLint("NewApi")
        protected SQLiteDatabase openOrCreateDatabaseSuper(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            boolean honeycomb = JSADeviceUtil.isHoneycomb();
            // The overload that takes a DatabaseErrorHandler only exists from Honeycomb, so older
            // devices use the three-argument call and the handler is dropped.
            return honeycomb ? super.openOrCreateDatabase(name, mode, factory, errorHandler) : super.openOrCreateDatabase(name, mode, factory);
        }

        @Override
        @SuppressLint("NewApi")
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            // Sends the three-argument overload into the four-argument one with no error handler,
            // so each Config has a single entry point.
            return openOrCreateDatabase(name, mode, factory, null);
        }

        @Override
        @SuppressLint("NewApi")
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            return mConfig.openOrCreateDatabase(this, name, mode, factory, errorHandler);
        }

        /**
         * From API 27 SQLiteOpenHelper opens the file at this path itself instead of calling
         * openOrCreateDatabase, so the Config prepares the file here first.
         */
        @Override
        public File getDatabasePath(String name) {
            // The database is closed at once; only the preparation done by the Config matters
            // here, and the path returned is the standard one for name.
            openOrCreateDatabase(name, MODE_PRIVATE, null, null).close();
            return super.getDatabasePath(name);
        }
    }

    /**
     * Holds the arguments SQLiteOpenHelper needs plus the strategy for opening the file; a null
     * context or a version below 1 is rejected up front, as SQLiteOpenHelper itself refuses such a
     * version.
     */
    protected static abstract class Config {

        protected final Context mContext;
        protected final String mName;
        protected final SQLiteDatabase.CursorFactory mCursorFactory;
        protected final int mVersion;

        public Config(Context context, String name, int version) {
            this(context, name, null, version);
        }

        public Config(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            if (context == null || version < 1) {
                throw new IllegalArgumentException();
            }

            mContext = context;
            mName = name;
            mCursorFactory = factory;
            mVersion = version;
        }

        @SuppressLint("NewApi")
        abstract SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper wrapper, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler);
    }

    /**
     * Does no preparation; every open goes directly to the wrapped context's own method.
     */
    protected static final class DefaultConfig extends Config {

        public DefaultConfig(Context context, String name, int version) {
            this(context, name, null, version);
        }

        public DefaultConfig(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        @SuppressLint("NewApi")
        SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper wrapper, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            return wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
        }
    }

    protected static final class ExternalStorageConfig extends Config {

        public ExternalStorageConfig(Context context, int version, String filePath) {
            this(context, null, version, new File(filePath));
        }

        public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory factory, int version, String filePath) {
            this(context, factory, version, new File(filePath));
        }

        public ExternalStorageConfig(Context context, int version, File file) {
            this(context, null, version, file);
        }

        public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory factory, int version, File file) {
            // The file's string form becomes the database name, so the full path is what gets
            // passed as the name wherever the database is opened.
            super(context, file.toString(), factory, version);
        }

        @Override
        @SuppressLint("NewApi")
        SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper wrapper, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            SQLiteDatabase result;

            boolean honeycomb = JSADeviceUtil.isHoneycomb();
            if (honeycomb) {
                // Opened through mContext rather than through the wrapper, so this first open does
                // not loop back into the Config.
                result = mContext.openOrCreateDatabase(name, mode, factory, errorHandler);
            } else {
                result = mContext.openOrCreateDatabase(name, mode, factory);
            }

            if (result != null) {
                // Setting the version to mVersion before SQLiteOpenHelper sees the file means the
                // helper finds the current version and runs neither onCreate nor onUpgrade for it.
                result.setVersion(mVersion);
                result.close();
            }

            // This second open, through the real ContextWrapper method, is the database returned
            // to SQLiteOpenHelper.
            return wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
        }
    }

    protected static final class ImportFromAssetsConfig extends Config {

        protected final String mAssetFileName;
        /**
         * When false, a missing file is created empty instead of being copied from the assets.
         */
        protected final boolean mInitialise;

        public ImportFromAssetsConfig(Context context, String name, int version, String assetFileName) {
            this(context, name, null, version, true, assetFileName);
        }

        public ImportFromAssetsConfig(Context context, String name, int version, boolean initialise, String assetFileName) {
            this(context, name, null, version, initialise, assetFileName);
        }

        public ImportFromAssetsConfig(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialise, String assetFileName) {
            super(context, name, factory, version);

            if (assetFileName == null) {
                throw new IllegalArgumentException();
            }

            mAssetFileName = assetFileName;
            mInitialise = initialise;
        }

        @Override
        @SuppressLint("NewApi")
        SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper wrapper, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            SQLiteDatabase result;

            // Existence is checked before any open, because opening would create the file and hide
            // that it is new.
            File dbFile = mContext.getDatabasePath(name);
            boolean dbExists = dbFile.exists();

            if (!dbExists && mInitialise) {
                result = copyDatabaseAsset(wrapper, this, name, mode, factory, errorHandler);
                if (result != null) {
                    // Stamping the version stops SQLiteOpenHelper from running onCreate over
                    // tables that arrived with the imported file.
                    result.setVersion(mVersion);
                }

                // A failed copy yields null, and an ordinary open follows so that SQLiteOpenHelper
                // still receives a database.
                if (result == null) {
                    result = wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
                }
            } else {
                result = wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
            }

            return result;
        }
    }

    /**
     * @deprecated Use {@link #JSASQLiteOpenHelper(Config)} instead.
     */
    @Deprecated
    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String assetFileName) {
        this(new ImportFromAssetsConfig(context, name, factory, version, true, assetFileName));
    }

    /**
     * @deprecated Use {@link #JSASQLiteOpenHelper(Config)} instead.
     */
    @Deprecated
    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase) {
        this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, name));
    }

    /**
     * @deprecated Use {@link #JSASQLiteOpenHelper(Config)} instead.
     */
    @Deprecated
    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase, String assetFileName) {
        this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, assetFileName));
    }

    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(new DefaultConfig(context, name, factory, version));
    }

    public JSASQLiteOpenHelper(Config config) {
        super(new DatabaseContextWrapper(config), config.mName, config.mCursorFactory, config.mVersion);
    }

    /**
     * Copies one asset over the database file and reopens it. If the asset cannot be opened, the
     * work passes to copySplitDatabaseAsset; if an IOException occurs during the copy, the method
     * returns null.
     */
    @SuppressLint("NewApi")
    private static SQLiteDatabase copyDatabaseAsset(DatabaseContextWrapper wrapper, ImportFromAssetsConfig config, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        SQLiteDatabase result;

        try {
            InputStream is;

            try {
                String assetFileName = config.mAssetFileName != null ? config.mAssetFileName : name;

                is = config.mContext.getAssets().open(assetFileName, AssetManager.ACCESS_RANDOM);
                if (is == null) {
                    throw new FileNotFoundException();
                }
            } catch (FileNotFoundException e) {
                // no single asset file, fall back to a database split over several assets
                return copySplitDatabaseAsset(wrapper, config, name, mode, factory, errorHandler);
            }

            // The database is created and closed first so the file exists at the database path
            // before the asset bytes are written over it.
            SQLiteDatabase database = wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
            database.close();
            // The target is mContext.getDatabasePath(name), the same file that the opens on either
            // side of this line use.
            JSAFileUtil.copyFile(is, config.mContext.getDatabasePath(name).getPath());

            result = wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
        } catch (IOException e) {
            JSALogUtil.e("error copying database asset", e, JSASQLiteOpenHelper.class);
            result = null;
        }

        return result;
    }

    /**
     * Joins several assets whose names begin with the asset file name into the database file;
     * returns null when no asset matches or when an IOException occurs.
     */
    @SuppressLint("NewApi")
    private static SQLiteDatabase copySplitDatabaseAsset(DatabaseContextWrapper wrapper, ImportFromAssetsConfig config, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        SQLiteDatabase result;

        try {
            String directory = JSAFileUtil.resolveWorkingDirectory(name);
            final String assetFileName = config.mAssetFileName != null ? config.mAssetFileName : name;

            // Lists the folder from resolveWorkingDirectory(name), or the asset root when that
            // result is null.
            String[] files = config.mContext.getAssets().list(directory != null ? directory : "");
            List<String> resources = JSAArrayUtil.filter(files, new JSAArrayUtil.FilterFunction<String>() {

                @Override
                public boolean filter(String item) {
                    // This is a prefix match: with the asset name app.db, both app.db.1 and
                    // app.db.12 are kept, as is any other listed asset whose name begins with
                    // app.db.
                    return item.startsWith(assetFileName);
                }
            });

            if (resources.size() == 0) {
                result = null;
            } else {
                // Pieces are joined in number order: the shorter name first, so "app.db.2" comes
                // before "app.db.10".
                Collections.sort(resources, new Comparator<String>() {

                    @Override
                    public int compare(String a, String b) {
                        // Names of equal length fall back to string order, so app.db.3 comes
                        // before app.db.7.
                        return (a.length() != b.length()) ? a.length() - b.length() : a.compareTo(b);
                    }
                });

                SQLiteDatabase database = wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
                database.close();
                // The pieces are written in the sorted order, so the joined file is only correct
                // when that order matches the split.
                JSAFileUtil.copySplitAssetFile(config.mContext, JSAArrayUtil.toArray(resources, String.class), config.mContext.getDatabasePath(name).getPath());

                result = wrapper.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
            }
        } catch (IOException e) {
            result = null;
            JSALogUtil.e("error copying split database asset", e, JSASQLiteOpenHelper.class);
        }

        return result;
    }
}
