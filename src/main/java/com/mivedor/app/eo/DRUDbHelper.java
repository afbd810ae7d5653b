/*
 * Declares the drug database's schema version numbers and its one table. The constructor opens the
 * helper at CURRENT_SCHEMA_VERSION, and getTableMap maps the DRUDrug model class to a DRUDbDrug
 * table object built for the schema version it is given.
 */
package com.mivedor.app.eo;

import android.content.Context;

import com.mivedor.app.eo.database.table.DRUDbDrug;
import com.mivedor.app.eo.model.DRUDrug;

import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;

/**
@class DRUDbHelper
@desc A helper class for managing database versioning.
*/
public class DRUDbHelper extends JSATypedDbHelper
{
	public static final int SCHEMA_VERSION_3 = 3;
	public static final int SCHEMA_VERSION_2 = 2;
	public static final int SCHEMA_VERSION_1 = 1;
	public static final int FIRST_SCHEMA_VERSION = SCHEMA_VERSION_1;
	/**
	 * To move the schema forward, add a new constant and point CURRENT_SCHEMA_VERSION at it;
	 * FIRST_SCHEMA_VERSION stays at 1.
	 */
	public static final int CURRENT_SCHEMA_VERSION = SCHEMA_VERSION_3;

	public DRUDbHelper(Context context)
	{
		super(context, "static_drugs.db_3", null, CURRENT_SCHEMA_VERSION, true, "pill_reminder.db");
	}

	/**
	 * Gets the map that defines the tables and their classes
	 */
	@Override
	protected Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int db_schema_version)
	{
		// Each call builds a fresh map, so the table object always gets the schema version passed
		// in.
		Map<Class<?>, JSATypedDbBase<?>> tableMap = new HashMap<Class<?>, JSATypedDbBase<?>>();
		tableMap.put(DRUDrug.class, new DRUDbDrug(this, db_schema_version));
		return tableMap;
	}
}
