package com.pelvera.replicator;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

/**
 * Home screen widget with the last replicator state that RplLogger stores in the
 * "com.pelvera.replicator.shared" preferences: status 1 shows the progress text, status 2 the
 * error title and text.
 */
public class ReplicatorWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (appWidgetIds == null || appWidgetIds.length == 0)
			return;

		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("com.pelvera.replicator.shared",
				Context.MODE_PRIVATE);
		int nStatus = prefs.getInt("status", 0);
		String sData = prefs.getString("data", "");
		CharSequence sTitle;

		if (nStatus == 2) {
			sTitle = prefs.getString("title", context.getString(R.string.error_replicating_data));
		} else {
			sTitle = context.getText(R.string.labeliconreplicator);
		}

		for (int nWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.replicator_widget);
			views.setTextViewText(R.id.replicator_widget_title, sTitle);
			views.setTextViewText(R.id.replicator_widget_data, TextUtils.isEmpty(sData) ? "" : sData);
			appWidgetManager.updateAppWidget(nWidgetId, views);
		}
	}
}
