package nz.co.meldavia.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Statements shared by the database table classes.
 */
public abstract class JSADbBase {

	/**
	 * @param db the database
	 * @param tableName the table to drop
	 * @param mustExist true to fail when there is no such table, false to do nothing then
	 */
	public static void dropTable(SQLiteDatabase db, String tableName, boolean mustExist) {
		db.execSQL("DROP TABLE " + (mustExist ? "" : "IF EXISTS ") + tableName);
	}
}
