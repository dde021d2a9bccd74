/*
 * Loads the menu tree from appwizard.xml and registers it with the application. call reports
 * progress to the load screen, checks the file, deserializes it, and for each "menus" node builds
 * a tree of items through createListMenu. It hands that tree and the node's user name/value pairs
 * to the app. Failures come out as LoadAppWizardException, and other exceptions are wrapped in it.
 */
package com.pelvera.android.framework.callables;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class LoadAppWizardCallable implements Callable<Void> {
	private static final String TAG = LoadAppWizardCallable.class.getSimpleName();
	private static final String APPWIZARD_FILE_NAME = "appwizard.xml";
	
	@Override
	public Void call() throws LoadAppWizardException {
		// Naming the thread lets this loader be told apart in thread dumps and logs.
		Thread.currentThread().setName(TAG);
		InputStream input = null;
		
		try {
			LoadAppActivity.sendLoadAppMessage(R.string.loadingmenu);
			
	    	final xoneApp app = xoneApp.get();
	    	final IXoneApp appData = xoneApp.getAppData();
	    	
			if(appData == null) {
				throw new LoadAppWizardException(
						"Error in loadAppWizard(), appData is not loaded yet");
			}
			
	    	final boolean encryptFiles = appData.isEncryptFiles();
			// The file name is put in its encrypted form when the app encrypts files, so the
			// existence check follows the same setting that LoadFile receives.
			final File fAppWizard = app.getFilePath(
						LocalizationUtils.getCryptoFormatFile(
								APPWIZARD_FILE_NAME, 
		                		encryptFiles));
			
			if(!fAppWizard.exists()) {
				throw new LoadAppWizardException(
						getString(R.string.no_entry_point_found));
			}			
    		if(fAppWizard.length() < 0) {
    			throw new LoadAppWizardException(
    					"Error, appwizard.xml size is 0");
    		}
    		
            final IXmlNode rootNodeAppWizard;
	        try {
		    	input = app.LoadFile(APPWIZARD_FILE_NAME, encryptFiles);		        
		    	final XmlDocument m_XmlDoc = XmlDocument.getInstance();
		    	m_XmlDoc.Deserialize(
		    			app,
		    			app.getExecutionPath(),
		    			input, 
		    			app.useTranslation());	    	
		        rootNodeAppWizard = m_XmlDoc.getRootNode();
	        }
	        finally {
	        	// The stream is closed even when deserializing throws.
	        	Utils.closeSafely(input);
	        }	        
	        if(rootNodeAppWizard == null) {
	        	throw new LoadAppWizardException(
	        			getString(R.string.error_loading) + 
	        					" " + 
	        					APPWIZARD_FILE_NAME + 
	        					"\n" + 
	        					"rootNodeAppWizard == null");
	        }
	        
	        final IXmlNodeList menusNodelist = 
	        		rootNodeAppWizard.SelectNodes("menus");
	        if(menusNodelist == null) {
	        	throw new LoadAppWizardException(
	        			getString(R.string.error_loading) + 
	        					" " + 
	        					APPWIZARD_FILE_NAME + 
	        					"\n" + 
	        					"menusNodeList == null");
	        }

	        final int iRootNodes = menusNodelist.count();
	        // A "menus" list with no nodes is treated as an error, not as an empty menu.
	        if (iRootNodes == 0) {
	        	throw new LoadAppWizardException(
	        			getString(R.string.error_loading) + 
	        					" " +
	        					APPWIZARD_FILE_NAME + 
	        					"\n" + 
	        					"No menu nodes defined");
	        }			
	
	        for (int i = 0; i < menusNodelist.count(); i++) {
	        	final IXmlNode menuNode = menusNodelist.get(i);	   
	        	final MenuParentItem aParentMenuItem = 
	        			createListMenu(menuNode);
	        	
				// A tree that came back null is not registered, and the loop goes on to the next
				// "menus" node.
				if(aParentMenuItem != null) {
					app.setMenusItem(
							aParentMenuItem,
							getUserProps(menuNode));
				}
			}
		}
		catch(LoadAppWizardException e) {
			// Rethrown as is so the generic handler below does not wrap it a second time.
			throw e;
		}
		catch(Exception e) {
			throw new LoadAppWizardException(e);
		}		
		return null;
	}
	
	/**
	 * Collects name/value attribute pairs from the children of the menu's "user" node, in document
	 * order, skipping any child whose name or value is empty or missing. Returns null, never an
	 * empty list, when there is no user node, no children or no usable pair.
	 */
	private static ArrayList<Pair<String, String>> getUserProps(
			final IXmlNode menu) {
		final IXmlNode userNode = menu.SelectSingleNode("user");
		if(userNode == null) {
			return null;
		}
		
		final IXmlNodeList userNodeList = userNode.getChildNodes();
		if(userNodeList == null) {
			return null;
		}
		
		int nUserNodes = userNodeList.count();
		if(nUserNodes == 0) {
			return null;
		}
		
		ArrayList<Pair<String, String>> result = null;
		for(int i = 0; i < userNodeList.count(); i++) {
			final IXmlNode currentUserNode = userNodeList.get(i);
			final String propertyName = 
					XmlUtils.GetNodeAttr(currentUserNode, "name");
			if(TextUtils.isEmpty(propertyName)) {
				continue;
			}
			
			final String propertyValue =
					XmlUtils.GetNodeAttr(currentUserNode, "value");
			if(TextUtils.isEmpty(propertyValue)) {
				continue;
			}
			
			if(result == null) {
				result = new ArrayList<Pair<String, String>>(); 
			}
			
			result.add(new Pair<String, String>(
					propertyName,
					propertyValue));
		}
		return result;
	}
	
	/**
	 * Builds a menu item for the node and, recursively, one child entry per "item" child node, so
	 * the nesting follows the XML. A node with no items gets an empty child list, and a null child
	 * makes the whole subtree null.
	 */
	private MenuParentItem createListMenu(final IXmlNode node) {
		MenuItemData aMenuItem = new MenuItemData(xoneApp.get(), node);
        IXmlNodeList itemsNodeList = node.SelectNodes("item");
        int nItems = itemsNodeList.count(); 
        if(nItems <= 0) {
        	return new MenuParentItem(aMenuItem, new ArrayList<MenuParentItem>());
        }

        ArrayList<MenuParentItem> listMenus = new ArrayList<MenuParentItem>();
    	for(int i = 0; i < nItems; i++) {
    		MenuParentItem childItem = 
    				createListMenu(itemsNodeList.get(i));
    		if(childItem == null) {
    			return null;
    		}
    		listMenus.add(childItem);
    	}
        return new MenuParentItem(aMenuItem, listMenus);
    }

	private String getString(final int stringId) {
		return xoneApp.get().getString(stringId);
	}
}
