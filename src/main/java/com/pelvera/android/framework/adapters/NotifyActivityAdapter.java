/*
 * Lists notification entries. The row count and items come from the collection-name list, while
 * each row's icon and caption come from the MenuItemData at the same index, so the two lists must
 * match in length and order. Each row reuses or inflates the notifyitem layout, loads a 48 dp icon
 * when a path is set, and sets the caption. Any exception produces an empty View.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class NotifyActivityAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<String> lstCollections;
    private final ArrayList<MenuItemData> lstMenuItemData;

    public NotifyActivityAdapter(Context context, ArrayList<String> coll, ArrayList<MenuItemData> menuData)
    {
        this.context = context;
        lstCollections = coll;
        lstMenuItemData = menuData;
    }

    @Override
    public int getCount()
    {
        // The count follows lstCollections only; if lstMenuItemData is shorter, the lookup in
        // getView throws and that row becomes an empty View.
        return lstCollections.size();
    }

    @Override
    public String getItem(int nPosition)
    {
        return lstCollections.get(nPosition);
    }

    @Override
    public long getItemId(int nPosition)
    {
        return nPosition;
    }

    @Override
    public View getView(int nPosition, View convertView, ViewGroup parent)
    {
        try
        {
            LinearLayout layRes;
            if (convertView == null)
            {
                layRes = (LinearLayout) View.inflate(context, R.layout.notifyitem, null);
            }
            else
            {
                layRes = (LinearLayout) convertView;
            }

            // Guards the inflate result; an empty View is shown instead.
            if (layRes == null)
            {
                return new View(context);
            }

            xoneApp application = xoneApp.get();
            // Rows without an icon path keep whatever background the reused layout already had.
            if (!TextUtils.isEmpty(lstMenuItemData.get(nPosition).getIconPath()))
            {
                ImageView oIconLink = layRes.findViewById(R.id.notification_item_image);
                if (oIconLink != null)
                {
                    // 48 dp is converted to pixels for both width and height, and ic_notify is the
                    // fallback resource.
                    Drawable dwImage = application.loadExternalFixedDrawableFile(
                            context,
                            lstMenuItemData.get(nPosition).getIconPath(),
                            R.drawable.ic_notify,
                             (int)Utils.toPixels(context, 48),
                            (int)Utils.toPixels(context, 48));
                    oIconLink.setBackgroundDrawable(dwImage);
                }
            }


            TextView oTextCaption = layRes.findViewById(R.id.notification_item_text);
            if (oTextCaption != null)
            {
                oTextCaption.setText(lstMenuItemData.get(nPosition).getCaption());
            }

            return layRes;
        }
        catch (Exception e)
        {
            // Any failure, such as an index past the end of lstMenuItemData, is printed and
            // replaced by an empty View.
            e.printStackTrace();
            return new View(context);
        }
    }
}
