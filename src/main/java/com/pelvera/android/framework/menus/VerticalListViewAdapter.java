/*
 * Adapts a list of MenuParentItem to rows, each a menus_verticalmenuitem layout 64 dp tall showing
 * the child's caption and icon. The Context is held weakly, so getView returns null once it has
 * been collected. An icon with a path loads only after the row's icon view is laid out, so until
 * then a recycled row shows the image it already had.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VerticalListViewAdapter extends BaseAdapter
{
	private final WeakReference<Context> weakReferenceContext;
	
	private final ArrayList<MenuParentItem> lstMenuParentItem;

	public VerticalListViewAdapter(Context context, ArrayList<MenuParentItem> lstMenuParentItem)
	{
		this.weakReferenceContext = new WeakReference<Context>(context);
		this.lstMenuParentItem = lstMenuParentItem;
	}
	
	private Context getContext()
	{
		return this.weakReferenceContext.get();
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows instead of throwing.
		return lstMenuParentItem==null?0:lstMenuParentItem.size();
	}

	@Override
	public Object getItem(int position) {
		return lstMenuParentItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Context context = getContext();
		
		if(context == null)
			return null;
		
		if(lstMenuParentItem == null)
			return new RelativeLayout(context);

		MenuParentItem item = lstMenuParentItem.get(position);
		MenuItemData parentMenu = item.getParentMenu();
		RelativeLayout vChild;
		
		// New rows are inflated with no parent and given AbsListView params explicitly,
		// MATCH_PARENT wide and 64 dp converted to pixels tall; recycled rows keep those params
		// and only get their tag set to the current collection name.
		if(convertView == null)
		{
			vChild = (RelativeLayout) RelativeLayout.inflate(context, R.layout.menus_verticalmenuitem, null);
			vChild.setTag(parentMenu.getCollName());
		
			vChild.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 
				(int) Utils.toPixels(context.getApplicationContext(), 64)));
		}
		else
		{
			vChild = (RelativeLayout)convertView;
			vChild.setTag(parentMenu.getCollName());
		}
		
		TextView textView = vChild.findViewById(R.id.menusitemtext);
		textView.setText(parentMenu.getCaption());
		
		final ImageView vItemIcon = vChild.findViewById(R.id.menusitemicon);
		final String sIconPath = parentMenu.getIconPath();
		
		// An empty path shows the bundled icon at once; otherwise loading is deferred below.
		if(TextUtils.isEmpty(sIconPath))
			vItemIcon.setImageResource(R.drawable.icon);
		else
		{
			// Posted so the icon view's laid-out width and height are known and used as the target
			// size; sIconPath and vItemIcon are final so the Runnable can capture them.
			vItemIcon.post(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						int nWidth = vItemIcon.getWidth();
						int nHeight = vItemIcon.getHeight();
						
						Drawable drawable = xoneApp.get().loadExternalFixedDrawableFile(sIconPath,R.drawable.icon, nWidth, nHeight, false); 
						vItemIcon.setImageDrawable(drawable);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			});
		}
		
		return vChild;
	}

	
}
