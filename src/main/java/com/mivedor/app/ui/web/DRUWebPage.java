/*
 * Serializable description of a page: either a direct URL, or a name and drug id from which
 * DRUWebFragment builds a search URL, plus an optional icon.
 */
package com.mivedor.app.ui.web;

import com.mivedor.app.core.DRUApplication;

import java.io.Serializable;

public class DRUWebPage implements Serializable {

	private static final long serialVersionUID = -6713137392044316759L;
	
	public String name;
	public String drugId;
	public String url;
	public int iconResId;
	
	public DRUWebPage(String url) {
		this.url = url;
	}
	
	public DRUWebPage(String name, String drugId) {
		this.name = name;
		this.drugId = drugId;
	}
	
	public DRUWebPage(int nameResId, int urlResId, int iconResId) {
		// A zero resource id gives an empty string with no lookup, so a missing url is "" rather
		// than null and is loaded as given.
		this.name = (nameResId == 0) ? "" : DRUApplication.getContext().getString(nameResId);
		this.url = (urlResId == 0) ? "" : DRUApplication.getContext().getString(urlResId);
		this.iconResId = iconResId;
	}
	
}
