/*
 * Holds one MenuParentItem for a LinearLayout-based menu container; subclasses such as
 * VerticalWizardView store it through setMenuParentItem and read it back through getMenuList to
 * build their content.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvera.android.framework.data.MenuParentItem;

public class MainWizardView extends LinearLayout
{
	/**
	 * Null until setMenuParentItem is called; getMenuList returns it unchanged.
	 */
	private MenuParentItem menuParentItem;
	
	public MainWizardView(Context context) {
		super(context);
	}

	public MainWizardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MainWizardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MainWizardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setMenuParentItem(MenuParentItem p) {
		menuParentItem = p;
	}
	
	public MenuParentItem getMenuList() {
		return menuParentItem;
	}
}
