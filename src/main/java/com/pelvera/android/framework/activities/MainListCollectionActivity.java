package com.pelvera.android.framework.activities;

/**
 * The list of a collection opened from the menu or from a list button: the collection named by
 * the "collname" extra, with its header, filters, footer and paged loading.
 */
public class MainListCollectionActivity extends MapCollListCollectionActivity {

	public String getCollectionName() {
		return getCollName();
	}
}
