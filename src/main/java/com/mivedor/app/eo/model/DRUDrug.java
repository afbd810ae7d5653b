package com.mivedor.app.eo.model;

import java.io.Serializable;

import nz.co.meldavia.android.database.JSATypedDbBase;

/**
@class DRUDrug
@desc Defines a drug for the DRUDbDrug class database
*/
public class DRUDrug implements Serializable
{
	private static final long serialVersionUID = 6111951018360298591L;

	/**
	 * The unique identification primary key for the drug
	 */
	@JSATypedDbBase.DatabaseColumn(name=DRUDrug.COLUMN_ID, isPrimaryKey=true)
	public Integer id;
	public static final String COLUMN_ID = "ddc_id";

	/**
	 * The name of this drug
	 */
	@JSATypedDbBase.DatabaseColumn(name=DRUDrug.COLUMN_NAME)
	public String name;
	public static final String COLUMN_NAME = "drug";

	/**
	 * The popularity level of this drug
	 */
	@JSATypedDbBase.DatabaseColumn(name=DRUDrug.COLUMN_POPULARITY) 
	public Integer popularity;
	public static final String COLUMN_POPULARITY = "popularity";
	
	/**
	 * The phonetic encoding of the drug name, used for phonetic search matching.
	 */
	@JSATypedDbBase.DatabaseColumn(name=DRUDrug.COLUMN_DOUBLE_METAPHONE)
	public String doubleMetaPhone;
	public static final String COLUMN_DOUBLE_METAPHONE = "double_metaphone";
	
	/**
	 * The no search results column should be unique and not overlapping with any drug id in the table data
	 */
	public static final int COLUMN_NO_DIRECT_SEARCH_RESULTS = -1234567;
}
