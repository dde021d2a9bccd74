package com.pelvera.android.framework.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

/**
 * The list of a collection opened from the menu or from a list button: the collection named by
 * the "collname" extra, with its header, filters, footer and paged loading. Opened to pick a
 * linked field's value ("isMapCollListExtended"), a tapped row gives its "mapfld" value back.
 */
public class MainListCollectionActivity extends MapCollListCollectionActivity {

	public String getCollectionName() {
		return getCollName();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
		if (!getIntent().getBooleanExtra("isMapCollListExtended", false) || bLongClickExecute || v == null || v.getTag() == null) {
			super.onItemClick(list, v, pos, id);
			return;
		}
		try {
			final IXoneObject row = xoneApp.getAppData().GetCollection(getCollName()).get((String) v.getTag());
			setResult(RESULT_OK, new Intent().putExtra("mapfld", StringUtils.SafeToString(row.get(getIntent().getStringExtra("mapfld")))));
			finish();
		} catch (Exception e) {
			handleError(e);
		}
	}
}
