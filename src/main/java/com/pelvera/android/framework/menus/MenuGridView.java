/*
 * Shows the children of one MenuParentItem as a three-column grid and forwards taps to a Handler.
 * init must be called once after construction: it stores the list and handler, builds a
 * MenuGridListAdapter over the same list, and sets or clears the background. On a tap, onItemClick
 * packs the tapped child's collection name, mode and mask into a Message with arg1 300 and sends
 * it to the handler given to init.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.MenuGridListAdapter;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class MenuGridView extends GridView implements AdapterView.OnItemClickListener
{
	/**
	 * Background image path taken from the parent menu; when empty, init removes any background
	 * drawable.
	 */
	String sBackgroundImage;
	private Handler handler;
	/**
	 * The same list is passed to the adapter, so a click position indexes the item that was shown.
	 */
	private ArrayList<MenuParentItem> lstMenuParentItems;
	
	public MenuGridView(Context context) {
		super(context);
	}

	public MenuGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MenuGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public void init(MenuParentItem menuParentItem, Handler mainHandler)
	{
		lstMenuParentItems = menuParentItem.getMenuList();
		handler = mainHandler;
		sBackgroundImage = menuParentItem.getParentMenu().getImagenBKPath();
		setId(R.id.vertical_list_view);
		
		setNumColumns(3);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setVerticalSpacing((int) Utils.toPixels(getContext(), 4));
		setHorizontalSpacing((int) Utils.toPixels(xoneApp.get(), 4));

		MenuGridListAdapter adapter = new MenuGridListAdapter(getContext(), lstMenuParentItems);
		this.setAdapter(adapter);
		this.setOnItemClickListener(this);

		if(TextUtils.isEmpty(sBackgroundImage)) {					
			// setBackground exists only from API 16 (Jelly Bean); older versions use
			// setBackgroundDrawable instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				setBackground(null);
			else
				setBackgroundDrawable(null);
		}
		else{
			// The view size is only known after layout
			post(new Runnable() {

				@Override
				public void run()
				{
					try
					{
						int nWidth = getWidth();
						int nHeight = getHeight();
						Drawable background = xoneApp.get().loadExternalFixedDrawableFile(sBackgroundImage, 0, nWidth, nHeight, false);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							setBackground(background);
						else
							setBackgroundDrawable(background);
							
					} catch (Exception e) {
						// A load failure is only printed; the grid keeps the background it already
						// had.
						e.printStackTrace();
					}
				}
				
			});
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Without a handler from init there is nowhere to send the choice, so taps are ignored.
		if(handler == null)
			return;
		
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		MenuParentItem menuParentItem = lstMenuParentItems.get(position);
		MenuItemData parentMenu = null;
		
		if(menuParentItem != null)
			parentMenu = menuParentItem.getParentMenu();
		
		// A child with no parent menu data is skipped silently, and the obtained message is never
		// sent.
		if(parentMenu == null)
			return;

		msg.arg1 = 300;
		bundle.putString("collname", parentMenu.getCollName());
		bundle.putInt("mode", parentMenu.getMode());
		bundle.putInt("mask", parentMenu.getMask());	
		msg.setData(bundle);
	
		handler.sendMessage(msg);
	}
}
