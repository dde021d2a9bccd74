/*
 * Feeds a RecyclerView with one row per IconCreationTask, showing each task's app name and icon.
 * The adapter owns its task list, which is refilled through setData. Both holder creation and
 * binding push the task, its title and its icon into the holder.
 */
package com.pelvera.android.framework.adapters;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.AppLauncherAndShortcuts;
import com.pelvera.android.framework.data.ShortcutsAppListViewHolder;
import com.pelvera.android.utils.IconCreationTask;

import java.util.ArrayList;

public class ShortcutsAppListAdapter extends RecyclerView.Adapter<ShortcutsAppListViewHolder> {

    private final AppLauncherAndShortcuts activity;

    private final ArrayList<IconCreationTask> lstTasks;

    public ShortcutsAppListAdapter(AppLauncherAndShortcuts activity) {
        this.activity = activity;

        this.lstTasks = new ArrayList<>();
    }

    @NonNull
    @Override
    public ShortcutsAppListViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                         int viewType) {
        // The view type is used as a list index. This class does not override the view type, so
        // RecyclerView's default of 0 applies and a new holder starts with the first task's
        // content; onBindViewHolder then replaces it for the real position.
        IconCreationTask task = this.lstTasks.get(viewType);

        ShortcutsAppListViewHolder vh = new ShortcutsAppListViewHolder(activity);
        vh.setTask(task);
        vh.setTitle(task.getAppName());
        // The icon is decoded from the task's icon file path. Drawable.createFromPath returns null
        // when the file cannot be decoded.
        vh.setIcon(Drawable.createFromPath(task.getIcon().getAbsolutePath()));
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ShortcutsAppListViewHolder holder, int position) {
        IconCreationTask task = this.lstTasks.get(position);

        holder.setTask(task);
        holder.setTitle(task.getAppName());
        // Binding takes the drawable from the task, with the activity as context, instead of
        // re-reading the file path.
        holder.setIcon(task.getIconDrawable(this.activity));
    }

    @Override
    public int getItemCount() {
        return this.lstTasks.size();
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen here. No change notification is sent from this method.
     */
    public void setData(ArrayList<IconCreationTask> data) {
        this.lstTasks.clear();
        this.lstTasks.addAll(data);
    }
}
