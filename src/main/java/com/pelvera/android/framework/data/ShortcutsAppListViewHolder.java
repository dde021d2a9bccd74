package com.pelvera.android.framework.data;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.AppLauncherAndShortcuts;
import com.pelvera.android.framework.R;
import com.pelvera.android.utils.IconCreationTask;
import com.pelvera.android.utils.Utils;

/**
 * Row of the shortcut list: icon and application name. A click creates the shortcut.
 */
public class ShortcutsAppListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private final AppLauncherAndShortcuts activity;
	private final ImageView vIcon;
	private final TextView vTitle;
	private IconCreationTask task;

	public ShortcutsAppListViewHolder(AppLauncherAndShortcuts activity) {
		super(new LinearLayout(activity));
		this.activity = activity;
		LinearLayout vRow = (LinearLayout) itemView;
		vRow.setOrientation(LinearLayout.HORIZONTAL);
		vRow.setGravity(Gravity.CENTER_VERTICAL);
		vRow.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int nPadding = (int) Utils.toPixels(activity, 8);
		vRow.setPadding(nPadding, nPadding, nPadding, nPadding);
		int nSize = (int) Utils.toPixels(activity, 48);
		vIcon = new ImageView(activity);
		vRow.addView(vIcon, new LinearLayout.LayoutParams(nSize, nSize));
		vTitle = new TextView(activity);
		vTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		vTitle.setPadding(nPadding, 0, 0, 0);
		vRow.addView(vTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		vRow.setOnClickListener(this);
	}

	public void setTask(IconCreationTask task) {
		this.task = task;
	}

	public void setTitle(String sTitle) {
		vTitle.setText(sTitle);
	}

	public void setIcon(Drawable icon) {
		vIcon.setImageDrawable(icon);
	}

	@Override
	public void onClick(View v) {
		if (task == null)
			return;
		boolean bOk;
		try {
			bOk = Utils.createAppShortcut(activity.getApplicationContext(), task.getIcon(), activity.getPackageName(), task.getAppName());
		} catch (Exception e) {
			e.printStackTrace();
			bOk = false;
		}
		Toast.makeText(activity, activity.getString(bOk ? R.string.creatingshortcutforapplication : R.string.errorcreatingshortcutforapplication, task.getAppName()), Toast.LENGTH_LONG).show();
	}
}
