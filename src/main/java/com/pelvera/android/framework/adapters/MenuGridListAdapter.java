/*
 * Builds grid cells for a menu, one per MenuParentItem, each showing the parent menu's caption and
 * icon. Cells are inflated once and recycled. Every bind retags the cell with the item's
 * collection name and resets its text and icon. An icon with a path is loaded after layout, at the
 * ImageView's measured size, with the default icon resource as fallback.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;

import java.util.ArrayList;

public class MenuGridListAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<MenuParentItem> lstMenuParentItems;

    public MenuGridListAdapter(Context ctx, ArrayList<MenuParentItem> items)
    {
        context = ctx;
        lstMenuParentItems = items;
    }

    @Override
    public int getCount()
    {
        // A null list is treated as empty.
        if (lstMenuParentItems == null)
        {
            return 0;
        }

        return lstMenuParentItems.size();
    }

    @Override
    public Object getItem(int nPosition)
    {
        // Unlike getCount, there is no null check here, so a null list throws.
        return lstMenuParentItems.get(nPosition);
    }

    @Override
    public long getItemId(int nPosition)
    {
        return nPosition;
    }

    @Override
    public View getView(int nPosition, View convertView, ViewGroup parent)
    {
        if (lstMenuParentItems == null)
        {
            // With a null list this returns no view at all.
            return null;
        }

        final MenuItemData itemData = lstMenuParentItems.get(nPosition).getParentMenu();

        LinearLayout oContainer;
        if (convertView == null)
        {
            oContainer = (LinearLayout) View.inflate(context, R.layout.menus_gridmenuitem, null);
            // Tagged on both the new and recycled paths, so a reused cell always carries the
            // current item's collection name.
            oContainer.setTag(itemData.getCollName());
            // AbsListView params are used because the cell's parent is a grid list.
            oContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else
        {
            oContainer = (LinearLayout) convertView;
            oContainer.setTag(itemData.getCollName());
        }

        TextView vItemText = oContainer.findViewById(R.id.menusitemtext);
        vItemText.setText(itemData.getCaption());

        final ImageView vItemIcon = oContainer.findViewById(R.id.menusitemicon);
        final String sIconPath = itemData.getIconPath();

        if (TextUtils.isEmpty(sIconPath))
        {
            // Without a path the default icon is set at once, which also clears any icon left on a
            // recycled cell.
            vItemIcon.setImageResource(R.drawable.icon);
        }
        else
        {
            // Load once the view is laid out so its size is known
            vItemIcon.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Read inside the posted task, after layout, so the drawable is loaded at
                        // the icon's actual size.
                        int nIconWidth = vItemIcon.getWidth();
                        int nIconHeight = vItemIcon.getHeight();
                        Drawable drawIcon = xoneApp.get().loadExternalFixedDrawableFile(sIconPath, R.drawable.icon,
                                nIconWidth, nIconHeight, false);
                        vItemIcon.setImageDrawable(drawIcon);
                    }
                    catch (Exception e)
                    {
                        // On failure the icon keeps whatever image it already had.
                        e.printStackTrace();
                    }
                }
            });
        }

        return oContainer;
    }
}
