/*
 * Shows a dimmed, blurred-behind list of menu entries for the collection names passed in the
 * "notifycollections" string-list extra. onCreate resolves each name to a menu item by a
 * depth-first search of the current user's menu tree. It finishes at once when the extra is
 * missing or empty or no name resolves. Tapping a row opens that collection's list or edit screen,
 * hides the notification and closes this activity, while the hide button only closes it.
 */
package com.pelvera.android.framework.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.adapters.NotifyActivityAdapter;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import java.util.ArrayList;

import xone.utils.StringUtils;

public class XoneNotifyActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Filled by createMenuFromCollList in the order of the extra's names, skipping names with no
	 * menu match; onItemClick indexes it by row position.
	 */
	private ArrayList<MenuItemData> lstMenuItemData = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must come before setContentView, which runs later in this method; requesting a window
		// feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		try
		{
			setContentView(R.layout.notifylayout);
			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			WindowManager.LayoutParams lpAttrs = getWindow().getAttributes();
			// Strength of the FLAG_DIM_BEHIND dimming set next; 0.5 darkens what lies behind by
			// half.
			lpAttrs.dimAmount = 0.5f;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);			
		
			Intent i = getIntent();
			ArrayList<String> lstNotifyToGo = i.getStringArrayListExtra("notifycollections");
			if (lstNotifyToGo==null) {
				finish();
				return;
			}
			if (lstNotifyToGo.size()<=0) {
				finish();
				return;
			}
			
			createMenuFromCollList(lstNotifyToGo);
			if (lstMenuItemData==null) {
				finish();
				return;
			}
			if (lstMenuItemData.size()<=0) {
				finish();
				return;
			}
			
			Button btHide = (Button)findViewById(R.id.notifyhidebt);
			if (btHide!=null) {
				btHide.setOnClickListener(this);
			}
			
	        FrameLayout frame = (FrameLayout)findViewById(R.id.framelist);
	        if (frame!=null) {
	            ViewGroup.LayoutParams params = frame.getLayoutParams();
	            int iNumOfItems = lstMenuItemData.size();
	            // Height follows the item count but stops at three rows of 72 dp, so five items
	            // give 3 * 72 dp converted to pixels, and the list scrolls for the rest.
	            if (iNumOfItems>3) iNumOfItems=3;
	            params.height = (int)(iNumOfItems*Utils.toPixels(this, 72f));
	            frame.setLayoutParams(params);
	        }
			
		    ListView list = (ListView)findViewById(R.id.notifylist);
		    if (list!=null) {
		        list.setAdapter(new NotifyActivityAdapter(this, lstNotifyToGo, lstMenuItemData));
		        list.setOnItemClickListener(this);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.notifyhidebt) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MenuItemData item = lstMenuItemData.get(position);
		if (item==null) return;
		
		int iMode = item.getMode();
		int iMask = item.getMask();
		String sCollName = item.getCollName();
		
		Intent intent = new Intent("android.intent.action.MAIN");
		// Mode 0 opens the collection list; any other mode opens the edit screen with the
		// "newobject" extra set.
		if (iMode==0) {
			// LISTA
			intent.setClass(this, MainListCollectionActivity.class);
		} else {
			// MASK
			intent.setClass(this, EditViewHyper.class);
			intent.putExtra("newobject", true);
		}
		
		intent.putExtra("collname", sCollName);
		intent.putExtra("mode", iMode);
		intent.putExtra("mask", iMask);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification is hidden before the target starts, and finish then closes this popup.
		Utils.hideNotification(this);
		startActivity(intent);
		finish();
	}
	
	private void createMenuFromCollList(ArrayList<String> lstNotifyToGo) throws Exception {
		if (lstMenuItemData==null) {
			lstMenuItemData = new ArrayList<MenuItemData>();
		}
		
		xoneApp app = xoneApp.get();
		IXoneApp oAppData = xoneApp.getAppData();
		// Without app data the list stays empty, so onCreate finishes the activity.
		if (oAppData==null) return;
		
		for (int i=0;i<lstNotifyToGo.size();i++) {
			// The user's menu tree is fetched again for each name; a name with several matching
			// entries yields the first one found.
			MenuItemData oItemToAdd = findNodeFromColl(app.getMenusItem(oAppData.getUser()), lstNotifyToGo.get(i));
			if (oItemToAdd!=null) {
				lstMenuItemData.add(oItemToAdd);
			}
		}
		
	}
	
	// Recursively searches the menu tree for the entry of the given collection
	private MenuItemData findNodeFromColl(MenuParentItem oParentMenu, String sCollName) {
		if (oParentMenu==null) {
			return null;
		}
		
		ArrayList<MenuParentItem> lstChilds = oParentMenu.getMenuList();
		if (lstChilds==null) {
			return null;
		}
		for (int i=0;i<lstChilds.size();i++) {
			MenuParentItem oChild = lstChilds.get(i);
			if (oChild!=null) {
				// A child's own entry is checked before its descendants, giving a depth-first
				// pre-order search that stops at the first match.
				if (StringUtils.StringsAreEqual(sCollName, oChild.getParentMenu().getCollName())) {
					return oChild.getParentMenu();
				}
				MenuItemData oChildSearch = findNodeFromColl(oChild, sCollName);
				if (oChildSearch!=null) {
					return oChildSearch;
				}
			}
		}
		
		return null;
	}
}
