/*
 * Builds a tree of XoneDataLayout nodes that places a collection's properties into groups, frames,
 * rows and columns, keeping only the properties whose visibility shares a bit with a mask. build
 * walks the collection's properties in order. It creates one group node under the root for each
 * distinct "group" value, gives each property a row/column position and attaches its disable-edit
 * and disable-visible formulas. It then puts the property in its group, or in a frame (nested
 * frames allowed) through addPropToFrame. A ManualResetEvent plus a boolean flag report readiness,
 * so waitUntilReady blocks until build or cloneComplete has run. clone makes a filtered copy for
 * another mask, and static helpers search the tree by field name.
 */
package com.pelvera.layout;

import android.text.TextUtils;

import com.pelvera.exceptions.FormulaParseException;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;

import xone.utils.ManualResetEvent;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Instances are filled either by build (and rebuild) or by clone; until one of them finishes,
 * waitUntilReady blocks.
 */
public class XoneViewLayoutV2 {
    //Returns the child layout at the given ordered position
    public static XoneDataLayout getElementPosition(XoneDataLayout layout, int index){
        // Position follows the order of getOrderedKeys; a null layout or an index at or past
        // size() yields null instead of a lookup.
        if(layout==null || index >= layout.size())return null;
        String strKey = layout.getOrderedKeys().get(index);
        return layout.get(strKey);        
    }
    //Propiedad que muestra el color de fondo del la vista
    private String m_strColorViewField = null;

    /**
     * Copied as-is by clone; this class does not read it anywhere else.
     */
    public String DateFromField = null;
    
    public String DateToField = null;
        
    //Campos usados como subject
    private List<String> m_lstSubjectFields = new ArrayList<>();    

    //Collection que contiene la vista
    private IXoneCollection m_coll;
    
    //IXone Object que contiene la vista
    private IXoneObject m_obj;
    
    //Visibility mask 
    private int m_nMask;
    
    //Root layout
    private XoneDataLayout m_rootDocument = new XoneDataLayout(null, true, false, false);

    /**
     * The copy keeps a top-level node only if its visibility shares a bit with nMask, e.g.
     * visibility 6 (binary 110) with mask 1 is dropped, with mask 2 kept. The copy gets no owner
     * collection or mask and is marked ready at once.
     */
    public XoneViewLayoutV2 clone(int nMask) {
        XoneViewLayoutV2 ret = new XoneViewLayoutV2();
        ret.setColorViewField(m_strColorViewField);
        ret.DateFromField = DateFromField;
        ret.DateToField = DateToField;
        for (String strField : m_lstSubjectFields)
            ret.getSubjectFieldNames().add(strField);
        for (String strPropName : m_rootDocument.getOrderedKeys()) {
            XoneDataLayout rootLayout = m_rootDocument.get(strPropName);
            if ((rootLayout.getVisibility() & nMask) != 0) {
                XoneDataLayout cloneLayout = rootLayout.clone(nMask);
                // Clones left with neither child nor floating layouts are discarded, so groups
                // emptied by the narrower mask disappear from the copy.
                if (cloneLayout.size() > 0 || cloneLayout.getFloatingLayouts().size() > 0){
                    ret.getRootLayout().put(strPropName, cloneLayout);
                }
            }
        }
        ret.cloneComplete();
        return ret;
    }
    
    /**
     * Resetting the flag and event before replacing the root makes waitUntilReady block again
     * until the new build ends; it reuses the collection and mask of the last build, so build must
     * have run first.
     */
    public void rebuild() throws Exception {
        m_bReady = false;
        m_ready.reset();                        
        m_rootDocument = new XoneDataLayout(null, true, false, false);
        build(m_coll, m_nMask);
    }

    public void build(IXoneCollection coll, int nMask) throws Exception {
        try{
            m_coll = coll;
            m_nMask = nMask;
            XoneDataLayout childLayout = null;
            String strLastGroup = null;
            String strFrame = null;
            // Rows start at 1 but the first kept property always bumps the row (strLastGroup is
            // still null), so the first property lands at row 2, column 1.
            int nRows = 1;
            int nCols = 1;
            for (int i = 0; i < coll.getPropertyCount(); i++) {

                String strPropName = coll.PropertyName(i);
                //Check nVisibility
                int nVisibilityMask = NumberUtils.SafeToInt(coll.PropVisibility(strPropName));
                // Only bits present in both the property's visibility and the requested mask
                // survive; a result of 0 means the property is not shown for this mask.
                nVisibilityMask = nVisibilityMask & nMask;
                if (nVisibilityMask == 0) continue;
                String strGroup = coll.FieldPropertyValue(strPropName, "group");
                // Non-numeric or empty group values give 1 here. Properties with an empty group
                // are never added to the tree and do not touch the row, column or last-group
                // tracking.
                int nGroup = NumberUtils.SafeToInt(strGroup, 1);
                //Add layout group if does not exists
                if (!StringUtils.IsEmptyString(strGroup)) {
                    XoneDataLayout layoutGroup = null;
                    //Check if group already exists
                    if (!m_rootDocument.containsKey(strGroup)) {                                                
                        // Group nodes use row and column 0; the visibility of -1 has every bit
                        // set, so clone's mask test keeps a group for any non-zero mask.
                        XonePropData grpProp = new XonePropData(strGroup, strGroup, 0, 0);
                        //Add group
                        layoutGroup = new XoneDataLayout(grpProp, true, false, false, true, StringUtils.ParseBoolValue(m_coll.CollPropertyValue("paging-enable"), false));

                        //Siempre se debe mostrar el grupo
                        grpProp.setVisibility(-1);

                        //Add layout group at root
                        m_rootDocument.addLayout(strGroup, layoutGroup);
                        //Revisar propiedades de grupos si es que existen                        
                        String strExpression = m_coll.GroupPropertyValue(strGroup, "disableedit");
                        // A formula is attached only when AddFormula reports success, and it is
                        // then fetched from getFormulas by the trimmed expression text.
                        if (!StringUtils.IsEmptyString(strExpression)) {
                            if (m_coll.AddFormula(strExpression)) {
                                IFormulaParser formula = m_coll.getFormulas().get(strExpression.trim());
                                grpProp.setDisableEdit(formula);
                            }
                        }
                        strExpression = m_coll.GroupPropertyValue(strGroup, "disablevisible");
                        if (!StringUtils.IsEmptyString(strExpression)) {
                            if (m_coll.AddFormula(strExpression)) {
                                IFormulaParser formula = m_coll.getFormulas().get(strExpression.trim());
                                grpProp.setDisableVisible(formula);
                            }
                        }
                    } else {
                        // Group-level formulas are read only when the group is first created;
                        // later properties of the same group reuse that node.
                        layoutGroup = m_rootDocument.get(strGroup);
                    }

                    String strFrameName = m_coll.FieldPropertyValue(strPropName, "frame");
                    //Check if prop is in frame                                
                    boolean bIsInFrame = false;

                    // bIsInFrame becomes true only when a frame name is given and a frame node
                    // with that name exists.
                    if (!StringUtils.IsEmptyString(strFrameName)) {
                        //Verify if frame exists
                        bIsInFrame = m_coll.NodeExists("frame", strFrameName);
                    }
                    // newline defaults to true, so a property shares the previous row only when
                    // newline is explicitly false.
                    boolean bIsNewLine = StringUtils.ParseBoolValue(m_coll.FieldPropertyValue(strPropName, "newline"), true);
                    //if new line or brfoe propery is not on same group
                    if (bIsNewLine || !strGroup.equals(strLastGroup) || (!StringUtils.IsEmptyString(strFrameName) && !strFrameName.equals(strFrame))) {
                        // A new row starts when newline is true, the group changed, or a different
                        // non-empty frame is named. Example: A (group 1, newline true) gets row 2
                        // col 1, then B (group 1, newline false, same frame) gets row 2 col 2.
                        nRows += 1;
                        nCols = 1;
                    } else {
                        if (childLayout != null) {
                            // childLayout still holds the previous property's layout here, and it
                            // is marked horizontal because it now shares its row.
                            childLayout.setHorizontalLayout(true);
                        }
                        nCols += 1;
                    }
                    // Remembering group and frame lets the next property decide whether it may
                    // continue this row.
                    strLastGroup = strGroup;
                    strFrame = strFrameName;

                    // The row and column just computed are stored with the property name, title
                    // and parsed group number.
                    XonePropData dataLayout = new XonePropData(strPropName, coll.PropertyTitle(strPropName), nRows, nCols, nGroup, 0);
                    childLayout = new XoneDataLayout(dataLayout, false, false, false);

                    // The masked visibility is stored, not the raw value, so later clone calls
                    // test only the bits kept by this build.
                    dataLayout.setVisibility(nVisibilityMask);

                    //Revisar propiedades de field si es que existen
                    String strExpressionProp = m_coll.FieldPropertyValue(strPropName, "disableedit");
                    if (!StringUtils.IsEmptyString(strExpressionProp)) {
                        if (m_coll.AddFormula(strExpressionProp)) {
                            IFormulaParser formula = m_coll.getFormulas().get(strExpressionProp.trim());
                            dataLayout.setDisableEdit(formula);
                        }
                    }
                    strExpressionProp = m_coll.FieldPropertyValue(strPropName, "disablevisible");
                    if (!StringUtils.IsEmptyString(strExpressionProp)) {
                        boolean bAdded = false;

                        // Only this formula's parse failure is wrapped; a failing disableedit
                        // formula propagates the original exception unchanged.
                        try {
                            bAdded = m_coll.AddFormula(strExpressionProp);
                        } catch (Exception ex) {
                            StringBuilder strError = new StringBuilder("Error parsing formula.");
                            strError.append("\nIn collection: ");
                            strError.append(m_coll.getName());

                            if (!TextUtils.isEmpty(strPropName)) {
                                strError.append("\nIn property: ");
                                strError.append(strPropName);
                            }

                            if (!TextUtils.isEmpty(strExpressionProp)) {
                                strError.append("\nFormula: ");
                                strError.append(strExpressionProp);
                            }

                            // The message lists the collection name, plus the property and formula
                            // text when they are non-empty.
                            throw new FormulaParseException(strError, ex);
                        }

                        if (bAdded) {
                            IFormulaParser formula = m_coll.getFormulas().get(strExpressionProp.trim());
                            dataLayout.setDisableVisible(formula);
                        }
                    }
                    //Revisar si existe frame                    
                    if (StringUtils.IsEmptyString(strFrameName)) {
                        layoutGroup.addLayout(strPropName, childLayout);
                    } else {
                        //search frame in layout
                        if (bIsInFrame) {
                            //Agregar propiedad al frame adecuado
                            addPropToFrame(layoutGroup, coll, strFrameName, childLayout);
                        } else {
                            // A frame name with no matching frame node is ignored, and the
                            // property goes straight into its group.
                            layoutGroup.addLayout(strPropName, childLayout);
                        }
                    }
                }

            }
            // Readiness is signalled only after every property has been placed, so waiters never
            // see a partly built tree on success.
            m_bReady = true;
            m_ready.set();
        } catch (InterruptedException ex) {
            // An interruption is rethrown without signalling, so waitUntilReady callers keep
            // blocking.
            throw ex;
        } catch (Exception ex) {
            // Other failures still mark the view ready so waiters wake up, but the tree may hold
            // only the properties placed before the error.
            m_bReady = true;
            m_ready.set();
            throw ex;
        }

    }
    
    /**
     * Sets the horizontal flag on both the property data and the layout node; a null layout (no
     * previous sibling) is ignored.
     */
    private void setHorizontalLayout(XoneDataLayout layout) {
        if (layout == null) return;
        layout.getPropData().setHorizontalLayout(true);
        layout.setHorizontalLayout(true);
    }

    /**
     * Walks the parent's ordered keys comparing by reference and returns the entry just before
     * layout. It yields null when layout has no parent, is the first entry, or is not among the
     * parent's keyed children.
     */
    private XoneDataLayout findPreviousLayout(XoneDataLayout layout) {
        if (layout.getParent() == null) return null;
        //Search in parent layout
        XoneDataLayout layoutParent = layout.getParent();
        XoneDataLayout layoutPrev = null;
        for (String strField : layoutParent.getOrderedKeys()) {
            XoneDataLayout currLayout = layoutParent.get(strField);
            if (currLayout == layout) {
                return layoutPrev;
            }
            layoutPrev = currLayout;
        }
        return null;
    }

    //Search inside layout using a cache hast map
    public static XoneDataLayout findLayoutWithCache(XoneDataLayout layout, String fieldName) {
        if (!layout.isContainer() || TextUtils.isEmpty(fieldName)) return null;

        boolean isCached = layout.getCachedChildLayout().containsKey(fieldName);
        
        if (isCached){
            return layout.getCachedChildLayout().get(fieldName);
        }
        
        XoneDataLayout ret = findLayout(layout, fieldName);
        
        // The second containsKey check keeps an entry already in the cache from being overwritten.
        if (ret != null && !layout.getCachedChildLayout().containsKey(fieldName)) {
            layout.getCachedChildLayout().put(fieldName, ret);
        }
        return ret;
    }
    
    //Search inside layout
    public static XoneDataLayout findLayout(XoneDataLayout layout_, String fieldName) {
        // Non-container nodes return null at once, so a property leaf is found only through the
        // map key of the container that holds it.
        if (!layout_.isContainer() || TextUtils.isEmpty(fieldName)) return null;
        //Check if layout is a property layout
        if (layout_.getPropData()!=null && layout_.getPropData().getPropName() != null && layout_.getPropData().getPropName().equals(fieldName)) 
            return layout_;                
        //search in child layouts
        if (layout_.containsKey(fieldName)) 
            return layout_.get(fieldName);
        // Direct children are checked before floating ones, and both before any recursion, so a
        // shallow match wins over a deeper one with the same name.
        if (layout_.getFloatingLayouts().containsKey(fieldName)) 
            return layout_.getFloatingLayouts().get(fieldName);        
                
        // Depth-first over regular children first, then floating ones; the first hit found is
        // returned.
        for (XoneDataLayout layoutChild : layout_.values()) {
            XoneDataLayout retLayout = findLayout(layoutChild, fieldName);
            if (retLayout != null) 
                return retLayout;            
        }
        for (XoneDataLayout layoutChild : layout_.getFloatingLayouts().values()) {
            XoneDataLayout retLayout = findLayout(layoutChild, fieldName);
            if (retLayout != null)
                return retLayout;            
        }
        return null;
    }

    /**
     * Climbs until the parent has no parent of its own, returning the ancestor that sits directly
     * under the topmost node; a top-level node or the top itself is returned unchanged.
     */
    public static XoneDataLayout findFirstFrameLayout(XoneDataLayout layout) {
        XoneDataLayout parent = layout.getParent();
        if (parent == null) 
            return layout;
        if (parent.getParent() == null) 
            return layout;
        return  findFirstFrameLayout(parent);
    }

    /**
     * Counts through values() in iteration order and compares by reference; -1 means layoutFind is
     * not a direct child.
     */
    public static int getLayoutPosition(XoneDataLayout layout, XoneDataLayout layoutFind) {
        int nPos = -1;
        for (XoneDataLayout currLayout : layout.values()) {
            nPos += 1;
            if (layoutFind == currLayout) 
                return nPos;            
        }
        return -1;
    }

    /**
     * Null collection, group or child makes this a no-op. Nested frames are created on demand by
     * recursing toward the parent frame before the child is added.
     */
    private void addPropToFrame(XoneDataLayout rootLayout, IXoneCollection coll, String frameName, XoneDataLayout childLayout) throws Exception {
    
        if (coll == null || rootLayout == null || childLayout == null) 
            return;
        //get frame parent and add layout to it
        String frameParent = coll.NodePropertyValue("frame", frameName, "frame");
        boolean isInParent = false;
        // A parent frame is used only if its node exists and it is not the frame itself, which
        // keeps the recursion from looping on a self-reference.
        if (!StringUtils.IsEmptyString(frameParent)) {
            isInParent = coll.NodeExists("frame", frameParent);
            if (!isInParent) 
                frameParent = "";
            //Check frame parent in not the same
            if (frameParent.equals(frameName)) {
                frameParent = "";
            }
        }

        //Add frame to parent layout if not exists            
        boolean isFloat = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", frameName, "floating"), false);
        boolean isScroll = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", frameName, "scroll"), false);

        //Check if the child starts a new line
        String strPropName = childLayout.getPropData().getPropName();
        boolean isNewLine = false;
        // A nested frame being placed reads newline from its frame node, while a field reads it
        // from its field properties; both default to true.
        if (childLayout.isContainer()) {
            isNewLine = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", strPropName, "newline"), true);
        } else {
            isNewLine = StringUtils.ParseBoolValue(coll.FieldPropertyValue(strPropName, "newline"), true);
        }
        //search frame in layout
        XoneDataLayout frameLayout = findLayout(rootLayout, frameName);

        if (frameLayout == null) {            
            // A group node's name is parsed as its number; otherwise the group number stored on
            // the node's data is reused, and 0 is used when there is no data.
            int nGroup = 0;
            if (rootLayout.getPropData() != null) {
                if (rootLayout.isGroup()) {
                    nGroup = NumberUtils.SafeToInt(rootLayout.getPropData().getPropName());
                } else {
                    nGroup = rootLayout.getPropData().getGroup();
                }
            }
            XonePropData frameData = new XonePropData(frameName, frameName, 0, 0, nGroup, 0);
            // Frames get every visibility bit so that clone's mask test never drops them on their
            // own account.
            frameData.setVisibility(-1);
            String strExpressionProp = coll.NodePropertyValue("frame", frameName, "disableedit");
            if (!StringUtils.IsEmptyString(strExpressionProp)) {
                if (coll.AddFormula(strExpressionProp)) {
                    IFormulaParser formula = coll.getFormulas().get(strExpressionProp.trim());
                    frameData.setDisableEdit(formula);
                }
            }
            strExpressionProp = coll.NodePropertyValue("frame", frameName, "disablevisible");
            if (!StringUtils.IsEmptyString(strExpressionProp)) {
                if (coll.AddFormula(strExpressionProp)) {
                    IFormulaParser formula = coll.getFormulas().get(strExpressionProp.trim());
                    frameData.setDisableVisible(formula);
                }
            }

            //Create frame layout
            frameLayout = new XoneDataLayout(frameData, true, isFloat, isScroll);
            // When the frame has a parent frame, the recursive call creates or finds that parent
            // and inserts this frame into it.
            if (!StringUtils.IsEmptyString(frameParent)) {
                //Add the new frame to its parent frame
                addPropToFrame(rootLayout, coll, frameParent, frameLayout);
            } else if (rootLayout.getPropData().getPropName().equals("##MAINFRAME##")) {
                //Main frame
                addPropToFrame(rootLayout, coll, "##MAINFRAME##", frameLayout);
            } else {
                //Add frame to rootDocument
                if (isFloat) {
                    // Floating frames go into a separate map and take no part in row placement or
                    // horizontal marking.
                    rootLayout.addFloatingLayout(frameName, frameLayout);
                } else {
                    rootLayout.addLayout(frameName, frameLayout);
                    // If the child wanted a new line, the new frame's own newline setting decides
                    // instead. The resulting value is also used for the child below.
                    if (frameLayout.isContainer() && isNewLine) {
                        isNewLine = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", frameName, "newline"), true);
                    }
                    //Mark horizontal layout
                    if (!isNewLine) {
                        // A frame that continues the row marks the sibling before it as
                        // horizontal.
                        XoneDataLayout layoutPrev = findPreviousLayout(frameLayout);
                        setHorizontalLayout(layoutPrev);
                    }
                }
            }

        }
            
        //Add property to frame layout
        if (!frameLayout.containsKey(strPropName)) {
            //Add property Layout to frame
            frameLayout.addLayout(childLayout.getPropData().getPropName(), childLayout);
            // Duplicate names in the same frame are skipped. Otherwise a child that does not start
            // a new line marks its previous sibling as horizontal, in the same way build does for
            // properties directly in a group.
            if (!isNewLine) {
                XoneDataLayout rootPrev = findPreviousLayout(childLayout);
                setHorizontalLayout(rootPrev);
            }
        }
    }

    //Manual event
    private ManualResetEvent m_ready = new ManualResetEvent(false);
    private boolean m_bReady;

    public IXoneCollection getOwnerCollection() {
        return m_coll;
    }

    public int getVisibilityMask() {
        return m_nMask;
    }

    public boolean getIsReady() {
        return m_bReady;
    }

    public String getColorViewField() {
        return m_strColorViewField;
    }

    public void setColorViewField(String value) {
        m_strColorViewField = value;
    }
    
    public List<String> getSubjectFieldNames() {
        return m_lstSubjectFields;
    }
    public XoneDataLayout getRootLayout() {
        return m_rootDocument;
    }

    public IXoneObject getHost() {
        return m_obj;
    }

    /**
     * The host is stored here and passed on to the current root tree; a later rebuild creates a
     * new root that has not received it.
     */
    public void setHost(IXoneObject value) throws InterruptedException {
        XoneDataLayout rootDocument = m_rootDocument;
        m_obj = value;
        rootDocument.setHost(value);
    }

    //Add a subject field
    public void AddSubjectField(String value) {
        // Adds under a lock on the list itself and ignores names already present.
        synchronized (m_lstSubjectFields) {
            if (!m_lstSubjectFields.contains(value)) {
                m_lstSubjectFields.add(value);
            }
        }
    }
    
    public XoneDataLayout findFieldLayout(String fieldName){
        return m_rootDocument.findFieldLayout(fieldName);
    }
    public void removeFieldLayout(String fieldName){
        m_rootDocument.removeFieldLayout(fieldName);
    }
    /**
     * Returns at once after build finished or failed with a non-interrupt exception, or after
     * cloneComplete; after rebuild it blocks until the new build ends.
     */
    public void waitUntilReady() throws InterruptedException {
        m_ready.waitOne();
    }

    /**
     * Clones are filled synchronously inside clone, so they are marked ready as soon as copying
     * ends.
     */
    private void cloneComplete() {
        m_bReady = true;
        m_ready.set();
    }
}
