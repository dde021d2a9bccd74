/*
 * Holds a read-only snapshot of one data object for a list row, built once by the constructor and
 * rebuilt by RefreshItemCache. Chosen field values are copied into a local table, CSS attributes
 * are evaluated into a per-item map, and row styling (colour, height, borders, group size) is read
 * from the owner collection's properties. Field reads are served from these caches. Property
 * metadata and variables are passed to the owner collection, while scripts, binding and event
 * lookups go to the wrapped object. Most IXoneObject mutators and persistence calls do nothing or
 * return fixed results.
 */
package com.pelvera.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.layout.XoneLayout;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ListItemCached implements Filterable, IXoneObject, IListItem, IDynamicLayout, IXoneCSSBaseObject {

    //----------------------------------------------------------
    private final IXoneCollection dataCollection;
    /**
     * The wrapped object; it stays fixed for the item's lifetime, even when RefreshItemCache is
     * given a different object.
     */
    private final IXoneObject dataObject;

    /**
     * nId and sId, together with nIndex, form the identity that getID reports, in the order sId,
     * then nId, then nIndex.
     */
    private long nId;
    private String sId;
    private String sColorView;
    private String sCollectionName;
    /**
     * nHeight is -1 when the collection sets no cell-height, and then sHeight holds the matching
     * "-1".
     */
    private int nHeight, nBorderColor, nBorderWidth, nSelectedBorderColor, nSelectedBorderWidth;
    private String sHeight;

    private boolean bIsSelected, bAutoRefreshFlag;
    private int nIndex;
    private XoneLayout dataLayout;
    /**
     * Field name to cached value; null values are stored as "" because a Hashtable rejects null
     * values.
     */
    private Hashtable<String, Object> lstValues;
    private Hashtable<String, XoneCSSBaseObject> lstBaseObjects;
    /**
     * Keys in this table carry the "##FRAME##" prefix that getFrameItem adds.
     */
    private final Hashtable<String, XoneCSSBaseObject> lstBaseObjectsFrame;
    private String sGroupWidth;
    private String sGroupHeight;

    /**
     * Filled by fillEvaluatedProps; FieldPropertyValue consults it before the collection.
     */
    private final MapEvaluatedAttributes mapEvaluatedAttributes = new MapEvaluatedAttributes();

    public ListItemCached(Hashtable<String, XoneCSSBaseObject> _lstBaseObjects,
                          Hashtable<String, XoneCSSBaseObject> _lstBaseObjectsFrame,
                          IXoneObject _dataObject,
                          List<PropData> lstAddProps,
                          int nParentSize) throws Exception {

        // Same as the other constructor, which takes nParentSize before the data object.
        this(_lstBaseObjects, _lstBaseObjectsFrame, nParentSize, _dataObject, lstAddProps);
    }

    public ListItemCached(Hashtable<String, XoneCSSBaseObject> _lstBaseObjects,
                          Hashtable<String, XoneCSSBaseObject> _lstBaseObjectsFrame,
                          int nParentSize,
                          IXoneObject _dataObject,
                          List<PropData> lstAddProps) throws Exception {

        dataObject = _dataObject;
        bIsSelected = false;
        nIndex = -1;
        lstValues = new Hashtable<>();
        // Each item gets its own shallow copies of the shared tables, so addItem on one row does
        // not add entries to the tables of other rows; the CSS objects themselves are still
        // shared.
        lstBaseObjects = (Hashtable<String, XoneCSSBaseObject>) _lstBaseObjects.clone();
        lstBaseObjectsFrame = (Hashtable<String, XoneCSSBaseObject>) _lstBaseObjectsFrame.clone();

        // With no data object, only the identity defaults and the -1 height are set; the
        // collection is null, and the colour, border and group-size fields keep their Java
        // defaults.
        if (_dataObject == null) {
            dataCollection = null;
            nId = 0;
            sId = null;
            nHeight = -1;
            sHeight = "-1";
        } else {

            dataCollection = _dataObject.getOwnerCollection();
            sCollectionName = dataCollection.getName();
            sId = _dataObject.GetObjectIdString();
            nId = 0;

            // An object without a string id is identified by its position in the collection, so
            // getID returns that index.
            if (TextUtils.isEmpty(sId))
                nIndex = _dataObject.getOwnerCollection().ObjectIndex(_dataObject);

            fillPropValues(_dataObject, lstAddProps);
            fillEvaluatedProps(_dataObject);

            // The first prop node marked colorview="true" names the field whose value becomes the
            // row colour; if that value is empty, cell-bgcolor is used instead.
            IXmlNode dataNode = _dataObject.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
            if (dataNode != null)
                setColorView((String) _dataObject.get(dataNode.getAttrValue("name")));

            if (TextUtils.isEmpty(sColorView))
                sColorView = _dataObject.getOwnerCollection().CollPropertyValue("cell-bgcolor");

            // For example, with no cell-height set, nHeight is -1 and sHeight is "-1"; otherwise
            // the value is resolved against nParentSize.
            sHeight = _dataObject.getOwnerCollection().CollPropertyValue("cell-height");
            if (TextUtils.isEmpty(sHeight)) {
                nHeight = -1;
                sHeight = "-1";
            } else
                nHeight = Utils.getDimensionFromString(sHeight, nParentSize);

            // Color.parseColor throws IllegalArgumentException for text it cannot parse; when the
            // property is empty, nBorderColor stays 0.
            String sAux = dataCollection.CollPropertyValue("cell-border-color");
            if (!TextUtils.isEmpty(sAux))
                nBorderColor = Color.parseColor(sAux);

            sAux = dataCollection.CollPropertyValue("cell-border-width");
            // Falls back to a width of 2 when the property gives no usable integer.
            nBorderWidth = Utils.getIntegerValue(sAux, 2);

            // Blue unless cell-selected-border-color is set.
            nSelectedBorderColor = Color.BLUE;
            sAux = dataCollection.CollPropertyValue("cell-selected-border-color");
            if (!TextUtils.isEmpty(sAux))
                nSelectedBorderColor = Color.parseColor(sAux);

            sAux = dataCollection.CollPropertyValue("cell-selected-border-width");
            nSelectedBorderWidth = NumberUtils.SafeToInt(sAux, 2);

            sAux = dataCollection.CollPropertyValue("width");
            // Group width defaults to "100%" and group height to "-2" when the collection does not
            // supply them.
            sAux = XoneCSS.getStringValueFromMultiplesValues(sAux, "100%");
            sGroupWidth = sAux;

            sAux = dataCollection.CollPropertyValue("height");
            sAux = XoneCSS.getStringValueFromMultiplesValues(sAux, "-2");
            sGroupHeight = sAux;
        }
    }

    //------------------------------------------------------------------------------------
    public void setAutoRefreshFlag(boolean _bAutoRefreshFlag) {
        bAutoRefreshFlag = _bAutoRefreshFlag;
    }

    public boolean getAutoRefreshFlag() {
        return bAutoRefreshFlag;
    }

    public void setLayout(XoneLayout _dataLayout) {
        dataLayout = _dataLayout;
    }

    @Override
    public void ClearCaches() {

    }

    @Override
    public void SetPropertyValue(String sPropName, Object newVal) {

    }

    @Override
    public void SetFieldPropertyValue(String inFieldName, String inField, String value) {

    }

    @Override
    public String PrepareSqlString(String sql) {
        return null;
    }

    @Override
    public String getCollName()
    {
        return sCollectionName;
    }

    public long getId() {
        return 0;
    }

    public String PropertyGroup(String inField) {
        return null;
    }

    @Override
    public String getPropFrame()
    {
        return null;
    }

    @Override
    public String getPropName()
    {
        return null;
    }

    @Override
    public String getPropType()
    {
        return null;
    }

    @Override
    public XoneCSSBaseObject getItem(String sName) {
        // An empty or null name gives null, without touching the table.
        return !TextUtils.isEmpty(sName) ? lstBaseObjects.get(sName) : null;
    }

    public XoneCSSBaseObject getFrameItem(String sName) {
        // For example, the name "title" looks up the key "##FRAME##title".
        String sFrameName = "##FRAME##" + sName;
        return !TextUtils.isEmpty(sName) && lstBaseObjectsFrame.containsKey(sFrameName) ? lstBaseObjectsFrame.get(sFrameName) : null;
    }

    /**
     * A null CSS object is ignored and returns null; otherwise the result is the object previously
     * stored under sKey, as Hashtable.put returns it, or null if there was none.
     */
    public XoneCSSBaseObject addItem(String sKey, XoneCSSBaseObject x) {
        if (x != null) {
            if (lstBaseObjects == null)
                lstBaseObjects = new Hashtable<>();
            return lstBaseObjects.put(sKey, x);
        } else {
            return null;
        }
    }

    @Override
    public Object getOldItem(String sName) {
        return null;
    }

    @Override
    public void put(String sName, long newVal) {

    }

    @Override
    public void put(String sName, Object newVal) {

    }

    public String getsID() {
        return sId;
    }

    /**
     * Clears the string id so getID can fall through to the numeric id; nIndex is kept and still
     * applies when the value is not above zero.
     */
    public void setID(Long _new_val) {
        sId = null;
        nId = _new_val;
    }

    /**
     * Resets the numeric id and the index so the string id alone identifies the item.
     */
    public void setID(String _new_val) {
        nIndex = -1;
        sId = _new_val;
        nId = 0;
    }

    /**
     * Works from the raw height text rather than nHeight, so the "-1" sentinel is passed through
     * to Utils for it to resolve against the given size and bounds.
     */
    public int getCellHeight(Context context, int nHeight, int nMin, int nMax) {
        return Utils.getDimensionFromString(context, sHeight, nHeight, nMin, nMax);
    }

    /**
     * For example, with sId null, nId 0 and nIndex 5, the result is the Integer 5; with sId "A7",
     * the result is "A7" whatever the other values are.
     */
    public Object getID() {
        //Devolvemos solo si tenemos que devolver opr ID, Index u Objeto...
        return !TextUtils.isEmpty(sId) ? sId : (nId > 0 ? (Object) nId : nIndex);
    }

    public void setColorView(String sValue) {
        sColorView = sValue;
    }

    public String getColorView() {
        return sColorView;
    }

    public void setIsSelected(boolean bValue) {
        bIsSelected = bValue;
    }

    public boolean isSelected() {
        return bIsSelected;
    }

    public int getIndex() {
        return nIndex;
    }

    public void setIndex(int nValue) {
        nIndex = nValue;
    }

    public int getBorderColor() {
        return nBorderColor;
    }

    public int getBorderWidth() {
        return nBorderWidth;
    }

    public int getSelectedBorderColor() {
        return nSelectedBorderColor;
    }

    public int getSelectedBorderWidth() {
        return nSelectedBorderWidth;
    }

    public int getCellHeight() {
        return nHeight;
    }

    public String getGroupWidth() {
        return sGroupWidth;
    }

    public String getGroupHeight() {
        return sGroupHeight;
    }

    public void ClearContents() {

    }

    public List<String> GetAllContentNames() {
        return new ArrayList<String>();
    }

    public List<IXoneCollection> GetAllContents() {
        return new ArrayList<IXoneCollection>();
    }

    public IXoneCollection Contents(String contentName) {
        return null;
    }

    public IXoneCollection Contents(int nIndex) {
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    //---------------------------------------------------------------------
    @Override
    public String FieldPropertyValue(String sFieldName, String sFieldProperty) throws Exception {

        String sReturn = "";
        // Evaluated per-row attributes take precedence, so an attribute that a CSS object updated
        // for this row overrides the collection-wide definition; anything else comes from the
        // collection.
        if (mapEvaluatedAttributes.size() > 0 && mapEvaluatedAttributes.containsAttribute(sFieldName, sFieldProperty))
            sReturn = StringUtils.SafeToString(mapEvaluatedAttributes.getAttributeValue(sFieldName, sFieldProperty));
        else
            sReturn = dataCollection.FieldPropertyValue(sFieldName, sFieldProperty);

        return sReturn;
    }

    @Override
    public String FieldPropertyValue(String sFieldName, String sFieldProperty, boolean bGetExpandedChanges) throws Exception {
        return dataCollection.FieldPropertyValue(sFieldName, sFieldProperty, bGetExpandedChanges);
    }

    @Override
    public String NodePropertyValue(String nodeName, String nodeAttr, String sFieldName) throws Exception {
        return dataCollection.NodePropertyValue(nodeName, nodeAttr, sFieldName);
    }

    @Override
    public String NodePropertyValue(String sChild, String sParent, String sParentAttr, boolean bGetExpandedChanges) throws Exception {
        return dataCollection.NodePropertyValue(sChild, sParent, sParentAttr);
    }

    @Override
    public String PropertyTitle(String propName) throws Exception {
        return dataCollection.PropertyTitle(propName);
    }

    @Override
    public Object getVariables(String varName) {
        return dataCollection.getVariables(varName);
    }

    public void putVariables(String varName, Object varValue) {

    }

    public void setVariables(String sKey, Object _new_val) {
        dataCollection.setVariables(sKey, _new_val);
    }

    @Override
    public boolean isHidden(String sField) {
        return false;
    }

    @Override
    public boolean isDisabled(String sField) {
        return false;
    }

    @Override
    public XoneLayout getLayout() {
        return dataLayout;
    }

    @Override
    public String GetRawStringField(String sField) {

        // lstValues is created in the constructor, so the lookup always goes through the cache;
        // fields that were not cached, including skipped binary types, read as "".
        if (lstValues != null) {//Si lo hemos rellenado, tiramos por ahí la lectura del campo
            if (lstValues.containsKey(sField))
                return StringUtils.SafeToString(lstValues.get(sField));
        } else {
            XoneCSSBaseObject item = getItem(sField);
            if (item instanceof XoneCSSTextBox)
                return ((XoneCSSTextBox) item).getValue();
        }

        return "";
    }

    @Override
    public Object get(String sField) {

        // A field that was never cached returns null, while a cached field whose value was null
        // returns "".
        if (lstValues != null) {//Si lo hemos rellenado, tiramos por ahí la lectura del campo
            if (lstValues.containsKey(sField))
                return lstValues.get(sField);
        } else {
            XoneCSSBaseObject item = getItem(sField);
            if (item instanceof XoneCSSTextBox)
                return ((XoneCSSTextBox) item).getOriginalValue();
        }

        return null;
    }

    @Override
    public IXoneCollection getOwnerCollection() {
        return dataCollection;
    }

    @Override
    public boolean FieldExists(String sField) {

        try {
            // Any exception from the collection is printed and the field is reported as missing.
            return dataCollection.FieldExists(sField);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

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
    public IXmlNode GetNode(String sField) {
        return dataCollection.GetNode(sField);
    }

    /**
     * Reads only the cache, returning null for fields that were not copied.
     */
    @Override
    public Object GetPropertyValue(String sField) {
        if (lstValues.containsKey(sField))
            return lstValues.get(sField);

        return null;
    }

    @Override
    public double GetDblVal(String sField) {
        // The numeric getters convert the cached value with NumberUtils and return 0 when the
        // field was not cached.
        if (lstValues.containsKey(sField))
            return NumberUtils.SafeToDouble(lstValues.get(sField));

        return 0;
    }

    @Override
    public long GetLong(String sField) {
        if (lstValues.containsKey(sField))
            return NumberUtils.SafeToLong(lstValues.get(sField));

        return 0;
    }

    @Override
    public int GetRawNumberField(String sField) {
        if (lstValues.containsKey(sField))
            return NumberUtils.SafeToInt(lstValues.get(sField));

        return 0;
    }

    @Override
    public Hashtable<String, XoneEvalData> getFormulas() {
        return null;
    }

    /**
     * @return the mapEvaluatedAttributes
     */
    @Override
    public MapEvaluatedAttributes getEvaluatedAttrs() {
        return mapEvaluatedAttributes;
    }

    @Override
    public boolean Save() {
        return true;
    }

    @Override
    public boolean getDirty() {
        return false;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public boolean ExecuteNode(IXmlNode itemNode, Object[] args) {
        return false;
    }

    @Override
    public boolean ExecuteNode(String sNodeList, Object[] args) {
        return false;
    }

    @Override
    public boolean ExecuteNode(String sNodeList) {
        return true;
    }

    @Override
    public <T> T DoRunScript(IXmlNode node, Object[] args) throws Exception {
        // Scripts run against the wrapped object, so they see its live fields, not this snapshot.
        return dataObject.DoRunScript(node, args);
    }

    @Override
    public <T> T DoRunScriptFunction(EventHolder eventHolder, Object[] args) throws Exception {
        return dataObject.DoRunScriptFunction(eventHolder, args);
    }

    @Override
    public <T> T DoRunScriptFunction(CharSequence content, CharSequence language, CharSequence functionName, Object[] args) throws Exception {
        return getRealDataObject().DoRunScriptFunction(content, language, functionName, args);
    }

    @Override
    public IXmlNodeList GetNodeList(String nodeName, String field, String fieldValue, boolean bGetExpandedChanges) {
        return null;
    }

    /**
     * Refreshes the caches in place from a possibly different object. lstValues is not cleared, so
     * fields that are no longer requested keep their old values. The border settings are read from
     * the collection captured at construction, while the other settings use _dataObject's owner
     * collection.
     */
    public void RefreshItemCache(IXoneObject _dataObject,
                                 List<PropData> lstAddProps,
                                 int nParentSize) throws Exception {


        sId = _dataObject.GetObjectIdString();
        nId = 0;

        // The index is updated only when the new object has no string id; otherwise the previous
        // nIndex is kept, though getID still prefers sId.
        if (TextUtils.isEmpty(sId))
            nIndex = _dataObject.getOwnerCollection().ObjectIndex(_dataObject);

        fillPropValues(_dataObject, lstAddProps);
        fillEvaluatedProps(_dataObject);

        IXmlNode dataNode = _dataObject.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
        // If no colorview node exists, sColorView keeps its previous value, so a colour from an
        // earlier refresh carries over instead of cell-bgcolor.
        if (dataNode != null)
            setColorView((String) _dataObject.get(dataNode.getAttrValue("name")));

        if (TextUtils.isEmpty(sColorView))
            sColorView = _dataObject.getOwnerCollection().CollPropertyValue("cell-bgcolor");

        sHeight = _dataObject.getOwnerCollection().CollPropertyValue("cell-height");
        if (TextUtils.isEmpty(sHeight)) {
            sHeight = "-1";
            nHeight = -1;
        } else
            nHeight = Utils.getDimensionFromString(sHeight, nParentSize);

        String sAux = dataCollection.CollPropertyValue("cell-border-color");
        // When the property is empty, nBorderColor keeps the value from before the refresh.
        if (!TextUtils.isEmpty(sAux))
            nBorderColor = Color.parseColor(sAux);

        sAux = dataCollection.CollPropertyValue("cell-border-width");
        nBorderWidth = Utils.getIntegerValue(sAux, 2);

        nSelectedBorderColor = Color.BLUE;
        sAux = dataCollection.CollPropertyValue("cell-selected-border-color");
        if (!TextUtils.isEmpty(sAux))
            nSelectedBorderColor = Color.parseColor(sAux);

        sAux = dataCollection.CollPropertyValue("cell-selected-border-width");
        nSelectedBorderWidth = NumberUtils.SafeToInt(sAux, 2);

        sAux = _dataObject.getOwnerCollection().CollPropertyValue("width");
        sAux = XoneCSS.getStringValueFromMultiplesValues(sAux, "100%");
        sGroupWidth = sAux;

        sAux = _dataObject.getOwnerCollection().CollPropertyValue("height");
        sAux = XoneCSS.getStringValueFromMultiplesValues(sAux, "-2");
        sGroupHeight = sAux;

    }

    @Override
    public void bind(boolean sync, Object... inOldValue) {
        // An item built without a data object logs the call and ignores it instead of forwarding
        // it.
        if (dataObject == null) {
            Utils.DebugLog("XOneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }

        dataObject.bind(sync, inOldValue);
    }

    @Override
    public void bindVbscript(boolean sync, String sNewVal, String sFieldName, String sFieldValue) {
        if (dataObject == null) {
            Utils.DebugLog("XOneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }
        dataObject.bindVbscript(sync, sNewVal, sFieldName, sFieldValue);
    }

    @Override
    public EventHolderList getEventCallback(String sEventType, String switcher) {
        return dataObject.getEventCallback(sEventType, switcher);
    }

    @Override
    public EventHolderList getEventCallback(String sEventType) {
        return dataObject.getEventCallback(sEventType);
    }

    @Override
    public IXoneObject getRealDataObject() {
        return dataObject;
    }

    /**
     * Each entry has the form "cssName:attrName" and is split at its first colon; for example
     * "title:color" asks the CSS object "title" to update attribute "color" for this row. Entries
     * without a colon are skipped, and so are CSS objects that cannot update grid attributes.
     */
    private void fillEvaluatedProps(IXoneObject dataObject) throws Exception{
        CopyOnWriteArraySet<String> lstAttributesToEvaluate = dataObject.getOwnerCollection().getEvaluatedAttributes();
        // A null set returns before the map is cleared, so entries from an earlier fill stay in
        // place.
        if (lstAttributesToEvaluate == null)
            return;

        mapEvaluatedAttributes.clear();
        for (String sWildcard : lstAttributesToEvaluate) {

            int nTwoPlace = sWildcard.indexOf(':');
            if (nTwoPlace < 0)
                continue;

            String sCssName = sWildcard.substring(0, nTwoPlace), sAttrName = sWildcard.substring(nTwoPlace+1);
            XoneCSSBaseObject dataObj = this.getItem(sCssName);
            if (dataObj instanceof IUpdatableCssObject)
                ((IUpdatableCssObject)dataObj).updateGridAttribute(mapEvaluatedAttributes, dataObject, sCssName, sAttrName);
        }
    }

    private void fillPropValues(IXoneObject dataObject, List<PropData> lstAddProps) throws Exception{
        Object fValue;

        for (PropData item: lstAddProps) {

            String fName = item.getPropName();
            String fType = dataObject.FieldPropertyValue(fName, "type");
            // A field with no declared type is treated as text ("T").
            if (TextUtils.isEmpty(fType)) fType = "T";

            // Types starting with "B", and the types "Z" and "TL", are never copied, so reads of
            // them fall back to the defaults of the cache lookups.
            if (fType.startsWith("B") || fType.equals("Z") || fType.equals("TL"))
                continue;//Si es binario o zum ni lo miramos

            fValue = dataObject.get(fName);
            // Stored as "" because Hashtable.put throws NullPointerException for a null value.
            if (fValue == null)
                lstValues.put(fName, "");
            else
                lstValues.put(fName, fValue);

        }
    }
}
