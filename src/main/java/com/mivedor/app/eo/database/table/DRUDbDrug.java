/*
 * Builds search suggestions for a typed query over the drug table. getItemsForSearchQuery runs
 * three raw queries inside one read transaction: names that start with the query, names that
 * contain it, and rows whose stored double-metaphone code starts with the query's code. Each query
 * is capped at 15 rows, most popular first. The rows are then merged in that order into one
 * MatrixCursor, skipping names that are already in it. The _id, suggest_intent_data and
 * suggest_text_1 aliases match the column names Android search suggestions use.
 */
package com.mivedor.app.eo.database.table;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.eo.model.DRUDrug;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.commons.codec.language.DoubleMetaphone;

public class DRUDbDrug extends JSATypedDbBase<DRUDrug>
{
	public DRUDbDrug(JSATypedDbHelper context, int db_schema_version) 
	{
		super(context, DRUDrug.class, db_schema_version);
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

    /**
     * The raw SQL below uses this name as well as getTableName.
     */
    public static final String TABLE_NAME = "drug";

    /**
     * Returns a new in-memory cursor. Up to 15 prefix rows, 15 substring rows and 15 phonetic rows
     * give at most 45 rows.
     */
    public static Cursor getItemsForSearchQuery(String query)
    {
		// generate the phonetic representation of the query to search for
		DoubleMetaphone dm = new DoubleMetaphone();
		// Matching on this phonetic code lets a misspelled query still find names that sound
		// alike.
		String metaphone = dm.encode(query);
		if(DRUApplication.isDebugging())
			Log.i("DRU","Encoded '"+query+"' to: "+metaphone);

		// query relevant data using raw queries
		SQLiteDatabase db = DRUApplication.getDbHelper().getReadableDatabase();

		// All three reads share one transaction, and the finally block ends it even if a query
		// throws.
		db.beginTransaction();

		try
		{
			StringBuilder b = new StringBuilder();
			// The column order here is fixed: later code reads rows by index 0 to 5 and copies
			// them into results in this same order.
			b.append("SELECT _ROWID_ as _id,").append(DRUDrug.COLUMN_NAME).append(" as suggest_intent_data,").append(DRUDrug.COLUMN_NAME).append(" as suggest_text_1,").append(DRUDrug.COLUMN_NAME).append(",").append(DRUDrug.COLUMN_ID).append(",").append(DRUDrug.COLUMN_POPULARITY);
			b.append(" FROM ").append(DRUDbDrug.TABLE_NAME);
			b.append(" WHERE ").append(DRUDrug.COLUMN_NAME).append(" IS NOT NULL");
			b.append(" AND ").append(DRUDrug.COLUMN_NAME).append(" LIKE ?");
			b.append(" ORDER BY ").append(DRUDrug.COLUMN_POPULARITY).append(" DESC");
			b.append(" limit 15");
			
			if(DRUApplication.isDebugging())
			{
				JSALogUtil.logTime();
				Log.i("DRU","Start getting alpha first");
			}
			// For a query "asp" this binds "asp%", which matches only names beginning with "asp".
			// The query text is bound as a parameter, not pasted into the SQL.
			Cursor alphaFirst = db.rawQuery(b.toString(), new String[]{query+"%"});
			
			if(DRUApplication.isDebugging())
			{
				JSALogUtil.logTime();
				Log.i("DRU",b.toString());
				Log.i("DRU","Start getting alpha cursor");
			}
			// "%asp%" matches "asp" anywhere in the name, so it also returns the prefix matches
			// again. The names list filters out those repeats below.
			Cursor alpha = db.rawQuery(b.toString(), new String[]{"%"+query+"%"});
	
			if(DRUApplication.isDebugging())
			{
				Log.i("DRU",b.toString());
				JSALogUtil.logTime();
				Log.i("DRU","Start getting phonetic cursor");
			}
			
			b = new StringBuilder();
			b.append("SELECT _ROWID_ as _id,").append(DRUDrug.COLUMN_NAME).append(" as suggest_intent_data,").append(DRUDrug.COLUMN_NAME).append(" as suggest_text_1,").append(DRUDrug.COLUMN_NAME).append(",").append(DRUDrug.COLUMN_ID).append(",").append(DRUDrug.COLUMN_POPULARITY);
			b.append(" FROM ").append(DRUDbDrug.TABLE_NAME);
			b.append(" WHERE ").append(DRUDrug.COLUMN_NAME).append(" IS NOT NULL");
			b.append(" AND ").append(DRUDrug.COLUMN_DOUBLE_METAPHONE).append(" LIKE ?");
			b.append(" ORDER BY ").append(DRUDrug.COLUMN_POPULARITY).append(" DESC");
			b.append(" limit 15");
			Cursor phonetic = db.rawQuery(b.toString(),  new String[]{metaphone+"%"});
						
			b = new StringBuilder();
			b.append("SELECT _ROWID_ as _id,").append(DRUDrug.COLUMN_NAME).append(" as suggest_intent_data,").append(DRUDrug.COLUMN_NAME).append(" as suggest_text_1,").append(DRUDrug.COLUMN_NAME).append(",").append(DRUDrug.COLUMN_ID).append(",").append(DRUDrug.COLUMN_POPULARITY);
			b.append(" FROM ").append(DRUDbDrug.TABLE_NAME);
			b.append(" WHERE ").append(DRUDrug.COLUMN_NAME).append(" IS NOT NULL");
			b.append(" AND ").append(DRUDrug.COLUMN_DOUBLE_METAPHONE).append(" LIKE ?");
			b.append(" ORDER BY ").append(DRUDrug.COLUMN_POPULARITY).append(" DESC");
			b.append(" limit 15");
			
			if(DRUApplication.isDebugging())
			{
				Log.i("DRU",b.toString());
				JSALogUtil.logTime();
				Log.i("DRU","Start adding names");
			}
			// we need to keep track of the names returned so that they are able to be shown once in the final result set list
			List<String>names = new ArrayList<String>();
			if(alphaFirst.moveToFirst())
			{
				while(alphaFirst.isAfterLast() == false)
				{
					// The name is read here by column name, while the later passes compare index
					// 1. Both hold the same value, because suggest_intent_data is an alias of the
					// name column.
					names.add(alphaFirst.getString(alphaFirst.getColumnIndex(DRUDrug.COLUMN_NAME)));
					alphaFirst.moveToNext();
				}
			}
			
			if(DRUApplication.isDebugging())
			{
				JSALogUtil.logTime();
				Log.i("DRU","Start adding alphafirst");
			}
			MatrixCursor results = new MatrixCursor(new String[]{"_id","suggest_intent_data","suggest_text_1",DRUDrug.COLUMN_NAME,DRUDrug.COLUMN_ID,DRUDrug.COLUMN_POPULARITY});
			// The loop above left the cursor after the last row, so it has to be rewound before
			// the rows are copied.
			if(alphaFirst.moveToFirst())
			{
				while(alphaFirst.isAfterLast() == false)
				{
					results.addRow(new Object[]{alphaFirst.getInt(0),alphaFirst.getString(1), alphaFirst.getString(2), alphaFirst.getString(3), alphaFirst.getInt(4), alphaFirst.getInt(5)});
					alphaFirst.moveToNext();
				}
			}
			
			if(DRUApplication.isDebugging())
			{
				JSALogUtil.logTime();
				Log.i("DRU","Start adding alpha");
			}
			// iterate through the results, and for every name not found already, add it to the final resultset
			if(alpha.moveToFirst())
			{
				while(alpha.isAfterLast() == false)
				{
					// Any name already taken from alphaFirst, or from earlier alpha rows, is
					// skipped.
					if(names.contains(alpha.getString(1)) == false)
					{
						results.addRow(new Object[]{alpha.getInt(0),alpha.getString(1), alpha.getString(2), alpha.getString(3), alpha.getInt(4), alpha.getInt(5)});
						// Recording the name here also keeps the phonetic pass from adding it
						// again.
						names.add(alpha.getString(1));
					}
					alpha.moveToNext();
				}
			}
			
			if(DRUApplication.isDebugging())
			{
				JSALogUtil.logTime();
				Log.i("DRU","Start adding phonetics");
			}
			// When neither spelling query matched, a placeholder row goes in before the phonetic
			// rows. It carries the raw query as its name and the COLUMN_NO_DIRECT_SEARCH_RESULTS
			// marker as its id.
			if(results.getCount() == 0)
			{
				results.addRow(new Object[]{0,"", "", query, DRUDrug.COLUMN_NO_DIRECT_SEARCH_RESULTS, 0});
			}			
	
			if(phonetic.moveToFirst())
				while(phonetic.isAfterLast() == false)
				{
					// The names list is not updated here, because this is the last pass.
					if(names.contains(phonetic.getString(1)) == false)
						results.addRow(new Object[]{phonetic.getInt(0),phonetic.getString(1), phonetic.getString(2), phonetic.getString(3), phonetic.getInt(4), phonetic.getInt(5)});
					phonetic.moveToNext();
				}
			
			if(DRUApplication.isDebugging())
			{
				JSALogUtil.logTime();
				Log.i("DRU","Finish");
			}
			// The MatrixCursor holds its own rows, so it stays usable after the source cursors are
			// closed.
			alphaFirst.close();
			alpha.close();
			phonetic.close();
			// The transaction must be marked successful before returning, so that endTransaction
			// in the finally block commits it instead of rolling it back.
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
    }
}
