/*
 * Holds the display state of one list cell, built either from a data object or, for a grid header,
 * from a collection. The object constructor reads the collection's cell-* properties for
 * background color, height and border styling. populateGridPropData fills mapValues with raw field
 * values, mapBaseCss with one CSS object per listed property, and mapFrameCss with each frame and
 * its parent frames. The string and object getters read mapValues and fall back to cached text
 * boxes only when mapValues was never created. Many IXoneObject members forward to the owning
 * collection or the wrapped data object, and others return fixed values.
 */
package com.pelvera.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.layout.XoneLayout;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ListItemProperties implements Filterable, IXoneObject, IListItem, IDynamicLayout {

	/**
	 * Both constructors set this to 0 and nothing here changes it, so getId returns 0 and getID
	 * never returns it.
	 */
	private long nId;
	/**
	 * Object id string: the object's id, "0" for a header built from a collection, or null when
	 * there is no source.
	 */
	private String sId;
	private String sCollectionName;
	/**
	 * Null for collection-built headers and for a null object; every method that forwards to the
	 * collection needs it non-null.
	 */
	private IXoneCollection dataCollection;
	private XoneLayout dataLayout;
	/**
	 * Null for collection-built headers; bind and bindVbscript check for this, while the script
	 * and event methods call it directly and so need an object-built item.
	 */
	private final IXoneObject dataObject;
	
	//Color to be used for the item background
	private String sColorView;
	
	/**
	 * Stays -1 unless the object has an empty id string, in which case its position in the owner
	 * collection is used.
	 */
	private int nIndex;
	/**
	 * -1 for a null object, -2 when cell-height is empty, otherwise the parsed dimension; the
	 * header constructor leaves it 0.
	 */
	private int nHeight;
	
	//Indicates this ListItem is a grid header
	private boolean bIsGridHeader;

	private String sGroupWidth;
	private String sGroupHeight;

	//Taken from Collection
	private int nBorderColor;
	private int nBorderWidth;

	private int nSelectedBorderColor;
	private int nSelectedBorderWidth;

	private boolean bAutoRefreshFlag;
	
	private boolean bIsSelected;

	/**
	 * The three maps are created lazily on first insert, so each stays null when nothing was
	 * added.
	 */
	private Hashtable<String, XoneCSSBaseObject> mapBaseCss;
	/**
	 * Keys carry the "##FRAME##" prefix so frame names are kept apart from property names.
	 */
	private Hashtable<String, XoneCSSBaseObject> mapFrameCss;
	private Hashtable<String, Object> mapValues;
	
	/**
	 * A non-null obj must have an owner collection, because its name, properties and index are
	 * read from it. Header CSS data is built only when bIsGridViewHeader is true, and
	 * propGroupsLength is passed on as the width argument of each CSS object.
	 */
	public ListItemProperties(int parentWidth, IXoneObject obj, List<PropData> lstPropData, int propGroupsLength, boolean bIsGridViewHeader) throws Exception {

		this.dataObject = obj;

		bIsSelected = false;
		nIndex = -1;
		nId = 0L;
		sId = null;

		if (obj == null) {
			dataCollection = null;
			sId = null;
			nHeight = -1;
		} else {
			dataCollection = obj.getOwnerCollection();
			sCollectionName = dataCollection.getName();
			sId = obj.GetObjectIdString();
		
			if (TextUtils.isEmpty(sId)) {
				//No object id, fall back to the position in the collection
				nIndex = dataCollection.ObjectIndex(obj);
			}
		
			// bIsGridHeader is not set by this constructor, so it stays false here.
			if (bIsGridViewHeader) {
				populateGridPropData(obj, lstPropData, propGroupsLength);
			}
		
			//Now we search for column colorview
			IXmlNode colorNode = dataCollection.GetNode("prop", "colorview", "true");
			// The colorview node's name attribute names the field to read; the cast means that
			// field must hold a String or null.
			if (colorNode != null) {
				String sColVal = (String) obj.get(colorNode.getAttrValue("name"));
				setColorView(sColVal);
			}
			
			// Falls back to cell-bgcolor when there is no colorview column or its value is empty.
			if (TextUtils.isEmpty(sColorView)) {
				setColorView(dataCollection.CollPropertyValue("cell-bgcolor"));
			}	

			String sRowDefHeight = dataCollection.CollPropertyValue("cell-height");
			
			if (TextUtils.isEmpty(sRowDefHeight)) {
				nHeight = -2;
			} else {
				// Relative sizes are resolved against parentWidth.
				nHeight = Utils.getDimensionFromString(sRowDefHeight, parentWidth);
			}

			String sColorStr = dataCollection.CollPropertyValue("cell-border-color");
			// When cell-border-color is empty, nBorderColor keeps its default of 0;
			// Color.parseColor throws IllegalArgumentException on text it cannot parse.
			if (!TextUtils.isEmpty(sColorStr)) {
				nBorderColor = Color.parseColor(sColorStr);
			}

			//Default is 2
			nBorderWidth = Utils.getIntegerValue(dataCollection.CollPropertyValue("cell-border-width"), 2);
			
			//Another Default
			nSelectedBorderColor = Color.BLUE;
			
			sColorStr = dataCollection.CollPropertyValue("cell-selected-border-color");
			if (!TextUtils.isEmpty(sColorStr)) {
				nSelectedBorderColor = Color.parseColor(sColorStr);
			}

			//Default is 2
			nSelectedBorderWidth = NumberUtils.SafeToInt(dataCollection.CollPropertyValue("cell-selected-border-width"), 2);

			// "100%" and "-2" are passed as the fallback values for the width and height strings.
			sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(obj.getOwnerCollection().CollPropertyValue("width"), "100%");
			sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(obj.getOwnerCollection().CollPropertyValue("height"), "-2");
		}	
	}

	//Builds a header item from a collection
	public ListItemProperties(IXoneCollection sourceColl, List<PropData> lstPropData, int propGroupsLength, boolean bIsGridViewHeader) throws Exception {

		this.dataObject = null;
		// Must be assigned before populateGridPropData, which passes it into every XoneCSSTextBox
		// it builds.
		bIsGridHeader = bIsGridViewHeader;
		bIsSelected = false;
		nIndex = -1;
		nId = 0L;
		sId = null;

		if (sourceColl == null) {
			sId = null;
		} else {
			sCollectionName = sourceColl.getName();
			sId = "0";

			// sourceColl is typed IXoneCollection, so the collection overload runs and only text
			// boxes are added.
			populateGridPropData(sourceColl, lstPropData, propGroupsLength);
			
			//Only set a color view when the collection has a colorview property
			IXmlNode colorNode = sourceColl.getProperties().SelectSingleNode("prop", "colorview", "true");
			// Without a colorview property sColorView stays null; with one, the header is given
			// black.
			if (colorNode == null) {
				return;
			}

			setColorView("#000000");
		}		
	}

	@Override
	public void setAutoRefreshFlag(boolean bAutoRefreshFlag) {
		this.bAutoRefreshFlag = bAutoRefreshFlag;
	}

	@Override
	public boolean getAutoRefreshFlag() {
		return bAutoRefreshFlag;
	}

	@Override
	public String getCollName() {
		return sCollectionName;
	}

	/**
	 * Returns null for an empty name, or when no item has been added yet.
	 */
	@Override
	public XoneCSSBaseObject getItem(String sPropName) {
		if (TextUtils.isEmpty(sPropName)) {
			return null;
		}
		if (mapBaseCss == null) {
			return null;
		}
		return mapBaseCss.get(sPropName);
	}

	@Override
	public XoneCSSBaseObject getFrameItem(String sPropName) {
		if (mapFrameCss == null) {
			return null;
		}

		// Uses the same prefixed key that addFrameItem writes.
		String sFrameKey = "##FRAME##" + sPropName;

		if (TextUtils.isEmpty(sPropName)) {
			return null;
		}

		if (mapFrameCss.containsKey(sFrameKey)) {
			return mapFrameCss.get(sFrameKey);
		}

		return null;
	}

	@Override
	public String getsID() {
		return sId;
	}

	@Override
	public long getId(){
		return nId;
	}

	/**
	 * Prefers the id string; a header built from a collection gives "0", and null is returned when
	 * neither id is set.
	 */
	public Object getID() {
		if (sId != null) {
			return sId;
		}
		if (nId > 0) {
			return nId;
		}
		return null;
	}

	@Override
	public void setColorView(String sCol) {
		sColorView =sCol;
	}

	@Override
	public String getColorView() {
		return sColorView;
	}

	@Override
	public void setIsSelected(boolean bSelVal) {
		bIsSelected = bSelVal;
	}

	@Override
	public boolean isSelected() {
		return bIsSelected;
	}

	@Override
	public int getIndex() {
		return nIndex;
	}

	public void setIndex(int nVal) {
		nIndex = nVal;
	}

	public void setLayout(XoneLayout nLayout) {
		dataLayout = nLayout;
	}

	@Override
	public int getCellHeight(Context context, int parentWidth, int parentHeight, int defaultHeight) {
		return 0;
	}

	@Override
	public int getBorderColor() {
		return nBorderColor;
	}

	@Override
	public int getSelectedBorderColor() {
		return nSelectedBorderColor;
	}

	@Override
	public int getBorderWidth() {
		return nBorderWidth;
	}

	@Override
	public int getSelectedBorderWidth() {
		return nSelectedBorderWidth;
	}

	@Override
	public int getCellHeight() {
		return nHeight;
	}

	@Override
	public String getGroupWidth() {
		return sGroupWidth;
	}

	@Override
	public String getGroupHeight() {
		return sGroupHeight;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public String FieldPropertyValue(String propName, String attrName) throws Exception {
		return dataCollection.FieldPropertyValue(propName, attrName);
	}

	@Override
	public String FieldPropertyValue(String propName, String attrName, boolean useCollProperties) throws Exception {
		return dataCollection.FieldPropertyValue(propName, attrName, useCollProperties);
	}

	@Override
	public String NodePropertyValue(String sPropName, String sAttrName, String sDefaultValue) throws Exception {
		return dataCollection.NodePropertyValue(sPropName, sAttrName, sDefaultValue);		
	}

	@Override
	public String NodePropertyValue(String sPropName, String sAttrName, String sDefaultValue, boolean useProperties) throws Exception {
		return dataCollection.NodePropertyValue(sPropName, sAttrName, sDefaultValue);
	}

	@Override
	public String PropertyTitle(String sPropName) throws Exception {
		return dataCollection.PropertyTitle(sPropName);
	}

	@Override
	public Object getVariables(String sName) {
		return dataCollection.getVariables(sName);
	}

	@Override
	public void setVariables(String sName, Object objVal) {
		dataCollection.setVariables(sName, objVal);
	}

	@Override
	public void putVariables(String sName, Object val) {
	}

	/**
	 * When mapValues exists but lacks the key, "" is returned without checking the text boxes. A
	 * header built from a collection has no mapValues, so it reads XoneCSSTextBox.getValue
	 * instead.
	 */
	@Override
	public String GetRawStringField(String sFldName) {
		//Two kinds of values are allowed:
		//1- using ListItemProperties native DataSource (mapValues)
		//2- The cached textBox (which is loaded as first phase)
		if (mapValues != null) {
			if (mapValues.containsKey(sFldName)) {
				return StringUtils.SafeToString(mapValues.get(sFldName));
			}
		} else {
			XoneCSSBaseObject textItem = getItem(sFldName);
			if (textItem instanceof XoneCSSTextBox) {
				return ((XoneCSSTextBox) textItem).getValue();
			}
		}
		return "";
	}

	@Override
	public Object get(String sFldName) {
		if (mapValues != null) {
			if (mapValues.containsKey(sFldName)) {
				return mapValues.get(sFldName);
			}
		} else {
			XoneCSSBaseObject textItem = getItem(sFldName);
			if (textItem instanceof XoneCSSTextBox) {
				return ((XoneCSSTextBox) textItem).getOriginalValue();
			}
		}
		return null;
	}

	@Override
	public void ClearCaches() {
	}
	
	@Override
	public boolean Save() {
		return true;
	}

	@Override
	public void SetFieldPropertyValue(String sPropName, String sAttrName, String sAttrProp) {
	}

	@Override
	public String PrepareSqlString(String sql) {
		return null;
	}

	@Override
	public String PropertyGroup(String sFldName) {
		return null;
	}

	@Override
	public IXoneCollection getOwnerCollection() {
		return dataCollection;
	}

	@Override
	public IXmlNode GetNode(String sNodeName) {
		return dataCollection.GetNode(sNodeName);
	}

	@Override
	public boolean FieldExists(String sFieldName) throws Exception {
		return dataCollection.FieldExists(sFieldName);
	}

	@Override
	public boolean ExecuteNode(IXmlNode dataNode, Object[] args) {
		return false;
	}

	@Override
	public boolean ExecuteNode(String sCacheName) {
		return true;
	}

	@Override
	public boolean ExecuteNode(String sCacheName, Object[] args) {
		return false;
	}

	@Override
	public long GetLong(String sKey) {
		if (mapValues == null) {
			return 0L;
        }
		if (mapValues.containsKey(sKey)) {
			return NumberUtils.SafeToLong(mapValues.get(sKey));
		}
		return 0L;
	}

	@Override
	public double GetDblVal(String sKey) {
		if (mapValues == null) {
			return 0d;
        }
		if (mapValues.containsKey(sKey)) {
			return NumberUtils.SafeToDouble(mapValues.get(sKey));
		}
		return 0d;
	}

	@Override
	public IXoneApp getOwnerApp() {
		return dataCollection.getOwnerApp();
	}

	@Override
	public String GetObjectIdString() {
		return sId;
	}

	@Override
	public boolean getDirty() {
		return false;
	}

	@Override
	public boolean isDisabled(String sFldName) {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isHidden(String sFldName) {
		return false;
	}

	@Override
	public <T> T DoRunScript(IXmlNode dataNode, Object[] argsArray) throws Exception {
		return this.dataObject.DoRunScript(dataNode, argsArray);
	}

	@Override
	public <T> T DoRunScriptFunction(EventHolder dataHolder, Object[] argArray) throws Exception {
		return this.dataObject.DoRunScriptFunction(dataHolder, argArray);
	}

	@Override
	public <T> T DoRunScriptFunction(CharSequence objTarget, CharSequence dataFunctionName, CharSequence objArgs, Object[] argArray) throws Exception {
		return this.dataObject.DoRunScriptFunction(objTarget, dataFunctionName, objArgs, argArray);
	}

	@Override
	public Object GetPropertyValue(String sKey) {
		if (mapValues == null) {
			return null;
        }
		if (mapValues.containsKey(sKey)) {
			return mapValues.get(sKey);
		}
		return null;
	}

	@Override
	public int GetRawNumberField(String sKey) {
		if (mapValues == null) {
			return 0;
        }
		if (mapValues.containsKey(sKey)) {
			return NumberUtils.SafeToInt(mapValues.get(sKey));
		}
		return 0;
	}

	@Override
	public void SetPropertyValue(String sKey, Object objVal) {
	}

	@Override
	public void put(String key, Object objVal) {
	}

	@Override
	public void put(String key, long nVal) {
	}

	@Override
	public List<String> GetAllContentNames() {
		return new ArrayList<>();
	}

	@Override
	public IXmlNodeList GetNodeList(String sNodeName, String sPropName, String sPropValue, boolean bMatchSubstring) {
		return null;
	}

	@Override
	public IXoneCollection Contents(int nIndex) {
		return null;
	}

	@Override
	public IXoneCollection Contents(String sIndex) {
		return null;
	}

	@Override
	public List<IXoneCollection> GetAllContents() {
		return new ArrayList<>();
	}

	@Override
	public void ClearContents() {
	}

	@Override
	public XoneLayout getLayout() {
		return dataLayout;
	}
	
	@Override
	public void bind(final boolean updateView, final Object... scriptArgs) {
		if(dataObject == null) {
			Utils.DebugLog("XOneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
		} else {
			dataObject.bind(updateView, scriptArgs);
		}
	}

	@Override
	public void bindVbscript(final boolean updateView, final String expression, final String colorview,
			final String scripts) {
		if(dataObject == null) {
			Utils.DebugLog("XOneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
		} else {
			dataObject.bindVbscript(updateView, expression, colorview, scripts);
		}
	}

	@Override
	public EventHolderList getEventCallback(String sEventName, String sFilter) {
		return dataObject.getEventCallback(sEventName, sFilter);
	}

	@Override
	public EventHolderList getEventCallback(String sEventName) {
		return dataObject.getEventCallback(sEventName);
	}

	//Returns the wrapped data object
	@Override
	public IXoneObject getRealDataObject() {
		return dataObject;
	}

	@Override
	public Hashtable<String, Object> getEvaluatedAttrs() {
		return null;
	}

	@Override
	public Hashtable<String, XoneEvalData> getFormulas() {
		return null;
	}

	@Override
	public Object getOldItem(String name) {
		return null;
	}

	private static boolean isImageItem(String sDataType) {
		// sDataType must be non-null; "IMG" and "PH" both map to XoneCSSImage.
		return (sDataType.equals("IMG") || sDataType.equals("PH"));
	}

	/**
	 * For each property, stores its current value and a CSS object picked by field type, then
	 * registers its frame chain. The order of lstPropData sets insertion order only; a repeated
	 * property name overwrites the earlier entry in both maps.
	 */
	private void populateGridPropData(IXoneObject xoneObj, List<PropData> lstPropData, int defaultParentWidth) throws Exception {
		
		for (PropData prop : lstPropData) {

			String sPropName = prop.getPropName();
			String sFrameName = xoneObj.FieldPropertyValue(sPropName, "frame");
			String sDataType = xoneObj.FieldPropertyValue(sPropName, "type");
			
			Object objVal = xoneObj.get(sPropName);
			// Hashtable rejects null values, so a missing field value is stored as "".
			if (objVal == null) {
				addValue(sPropName, "");
			} else {
				addValue(sPropName, objVal);
			}

			//Add new CSS style properties object to our list
			if (isImageItem(sDataType)) {
				addItem(sPropName, new XoneCSSImage(xoneObj, sPropName, defaultParentWidth));
			} else if (sDataType.startsWith("D")) {
				XoneCSSDateBox dateBox = new XoneCSSDateBox(sPropName, sFrameName, sDataType, defaultParentWidth);
				addItem(sPropName, dateBox);
				dateBox.loadCssTextBox(xoneObj);
			} else {
				XoneCSSTextBox textBox = new XoneCSSTextBox(sPropName, sFrameName, sDataType, defaultParentWidth);
				addItem(sPropName, textBox);
				textBox.loadCssTextBox(xoneObj);
			}
			
			// Only properties with a frame attribute add entries to mapFrameCss.
			if (!TextUtils.isEmpty(sFrameName)) {
				populateFrameData(xoneObj, sFrameName, defaultParentWidth);
			}
		}
	}

	private void addValue(String sPropName, Object objVal) {
		if (mapValues == null) {
			mapValues = new Hashtable<>();
		}
		mapValues.put(sPropName, objVal);
	}

	/**
	 * Registers the frame, then follows the parent name read from the frame node. A chain A → B
	 * therefore stores both A and B, and frames already present are skipped by addFrameItem.
	 */
	private void populateFrameData(IXoneObject obj, String sFrameName, int defaultParentWidth) throws Exception {
		addFrameItem(obj, sFrameName, defaultParentWidth);

		//Check if the frame has a parent frame and fetch it also
		String sFrameParent = obj.NodePropertyValue("frame", sFrameName, "frame");
		if (!TextUtils.isEmpty(sFrameParent)) {
			populateFrameData(obj, sFrameParent, defaultParentWidth);
		}
	}
	
	/**
	 * Builds header text boxes from collection metadata alone; no field values are stored, so
	 * mapValues stays null.
	 */
	private void populateGridPropData(IXoneCollection xoneObj, List<PropData> lstPropData,int defaultParentWidth) throws Exception {
		
		for (PropData prop : lstPropData) {
			String sPropName = prop.getPropName();
			XoneCSSTextBox baseColObj = new XoneCSSTextBox(xoneObj, sPropName, defaultParentWidth, bIsGridHeader);
			addItem(sPropName, baseColObj);
		}
	}
	
	private void addFrameItem(IXoneObject obj, String sFrameName, int defaultParentWidth) throws Exception {
		String sFrameKey = "##FRAME##" + sFrameName;

		if (mapFrameCss == null) {
			mapFrameCss = new Hashtable<>();
		}
		
		// The first frame object created for a name is kept, and later calls for the same name do
		// nothing.
		if (mapFrameCss.containsKey(sFrameKey)) {
			return;
		}
		
		XoneCSSFrame cssFrameAlign = new XoneCSSFrame(obj, sFrameName, defaultParentWidth);
		mapFrameCss.put(sFrameKey, cssFrameAlign);
	}

	/**
	 * Returns the object previously stored under sKey, or null if there was none. A null propObj
	 * stores nothing and also returns null.
	 */
	public XoneCSSBaseObject addItem(String sKey, XoneCSSBaseObject propObj) {
		if (propObj != null) {
			if (mapBaseCss == null) {
				mapBaseCss = new Hashtable<>();
			}
			return mapBaseCss.put(sKey, propObj);
		}
		return null;
	}
}
