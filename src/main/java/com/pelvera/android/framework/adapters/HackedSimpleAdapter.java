package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter for apps targeting Android 8 and newer: the rows are kept out of autofill, so the
 * system does not offer to fill (or save) the options of a choice list.
 */
public class HackedSimpleAdapter extends SimpleAdapter {

    public HackedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        return view;
    }
}
