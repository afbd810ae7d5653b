/*
 * Checks the typed database helper against a small Drug table mapped by annotated fields. Helper
 * opens a named database, copying it from an asset when one is found and otherwise creating tables
 * from the column fields of the classes that getTableMap returns. BrokenHelper adds a table with
 * no column fields, so recreating tables fails. count reads the drug row total that the import,
 * split-asset and recreate tests compare.
 */
package nz.co.meldavia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JSATypedDbHelperTest {

	/**
	 * Row type: each annotated field is a column, with ddc_id as the primary key.
	 */
	public static class Drug {
		@JSATypedDbBase.DatabaseColumn(name = "ddc_id", isPrimaryKey = true)
		public Integer id;
		@JSATypedDbBase.DatabaseColumn(name = "drug")
		public String name;
		@JSATypedDbBase.DatabaseColumn(name = "popularity")
		public Integer popularity;
	}

	static class DrugTable extends JSATypedDbBase<Drug> {
		DrugTable(JSATypedDbHelper helper, int version) {
			super(helper, Drug.class, version);
		}

		@Override
		public String getTableName() {
			return "drug";
		}
	}

	static class Helper extends JSATypedDbHelper {
		@SuppressWarnings("deprecation")
		Helper(String name, String assetFileName) {
			super(RuntimeEnvironment.getApplication(), name, null, 1, true, assetFileName);
		}

		@Override
		protected Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version) {
			Map<Class<?>, JSATypedDbBase<?>> map = new HashMap<Class<?>, JSATypedDbBase<?>>();
			map.put(Drug.class, new DrugTable(this, version));
			return map;
		}
	}

	/**
	 * Opens the asset database with the drug table plus a second table that cannot be created.
	 */
	static class BrokenHelper extends Helper {
		BrokenHelper() {
			super("recreated.db", "pill_reminder.db");
		}

		@Override
		protected Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version) {
			Map<Class<?>, JSATypedDbBase<?>> map = super.getTableMap(context, version);
			// a table with no column fields can't be created
			map.put(Object.class, new JSATypedDbBase<Object>(this, Object.class, version) {
				@Override
				public String getTableName() {
					return "broken";
				}
			});
			return map;
		}
	}

	/**
	 * Runs a COUNT query on the drug table and returns its single value; the first call opens the
	 * database, importing it when an asset is found.
	 */
	private static int count(Helper helper) {
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM drug", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void importsTheAssetDatabase() {
		Helper helper = new Helper("imported.db", "pill_reminder.db");
		// More than 20 rows shows that the asset's data arrived rather than an empty created
		// table.
		assertTrue(count(helper) > 20);
		assertEquals(1, helper.getReadableDatabase().getVersion());
	}

	@Test
	public void joinsAssetsStartingWithTheNameWhenNoSingleAssetHasIt() {
		// no asset is called "pill_reminder", so the pieces starting with it are joined
		Helper helper = new Helper("split.db", "pill_reminder");
		assertEquals(count(new Helper("whole.db", "pill_reminder.db")), count(helper));
	}

	@Test
	public void recreatingTablesReportsAFailedCreateAndKeepsTheRows() {
		BrokenHelper helper = new BrokenHelper();
		int rows = count(helper);
		// recreateTables returns false because the broken table fails, and the drug rows are still
		// there afterwards.
		assertFalse(helper.recreateTables());
		assertEquals(rows, count(helper));
	}

	@Test
	public void createsTheTableFromColumnFieldsWithoutAnAsset() {
		// No asset has this name, so the table is built from Drug's annotated fields.
		Helper helper = new Helper("created.db", "no_such_asset.db");
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("ddc_id", 7);
		values.put("drug", "Ibuprofen");
		values.put("popularity", 3);
		db.insertOrThrow("drug", null, values);

		Cursor cursor = helper.getTable(Drug.class).getAllItemsCursor(db, false);
		assertTrue(cursor.moveToFirst());
		// getAllItemsCursor returns the primary key column ddc_id under the name _id.
		assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		assertEquals("Ibuprofen", cursor.getString(cursor.getColumnIndexOrThrow("drug")));
		assertEquals(3, cursor.getInt(cursor.getColumnIndexOrThrow("popularity")));
		cursor.close();
	}
}
