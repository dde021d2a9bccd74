package com.pelvera.android.framework.data;

import android.util.Pair;

import java.util.ArrayList;

/**
 * A menu entry with its submenus.
 */
public class MenuParentItem {

	private final MenuItemData parentMenu;
	private final ArrayList<MenuParentItem> lstMenuList;
	private ArrayList<Pair<String, String>> lstUserProps;

	public MenuParentItem(MenuItemData parentMenu, ArrayList<MenuParentItem> lstMenuList) {
		this.parentMenu = parentMenu;
		this.lstMenuList = lstMenuList;
	}

	public MenuItemData getParentMenu() {
		return parentMenu;
	}

	public ArrayList<MenuParentItem> getMenuList() {
		return lstMenuList;
	}

	public ArrayList<Pair<String, String>> getUserProps() {
		return lstUserProps;
	}

	public void setUserProps(ArrayList<Pair<String, String>> lstUserProps) {
		this.lstUserProps = lstUserProps;
	}
}
