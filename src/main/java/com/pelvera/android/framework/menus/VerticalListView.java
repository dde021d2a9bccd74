package com.pelvera.android.framework.menus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.listeners.OnOneOffItemClickListener;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import java.util.ArrayList;

/**
 * One page of the vertical wizard: the submenus of a menu entry as a list. A click opens the
 * entry's collection through the main entry, once until the wizard re-arms the list.
 */
public class VerticalListView extends ListView {

	private final MenuParentItem menuParentItem;

	public VerticalListView(Context context, MenuParentItem menuParentItem) {
		super(context);
		this.menuParentItem = menuParentItem;
		ArrayList<MenuParentItem> lstItems = menuParentItem.getMenuList();
		if (lstItems == null)
			lstItems = new ArrayList<>();
		final ArrayList<MenuParentItem> lstMenuItems = lstItems;
		setAdapter(new VerticalListViewAdapter(context, lstMenuItems));
		setOnItemClickListener(new OnOneOffItemClickListener() {
			@Override
			protected void onOneOffItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < 0 || position >= lstMenuItems.size()) {
					reset();
					return;
				}
				MenuItemData itemData = lstMenuItems.get(position).getParentMenu();
				mainEntry entry = xoneApp.get().getMainEntry();
				if (itemData == null || entry == null) {
					reset();
					return;
				}
				Handler mainHandler = entry.getHandler();
				Message msg = mainHandler.obtainMessage();
				Bundle bundle = new Bundle();
				msg.what = 0x12C;
				bundle.putString("collname", itemData.getCollName());
				bundle.putInt("mode", itemData.getMode());
				bundle.putInt("mask", itemData.getMask());
				msg.setData(bundle);
				mainHandler.sendMessage(msg);
			}
		});
	}

	public MenuParentItem getMenuParentItem() {
		return menuParentItem;
	}
}
