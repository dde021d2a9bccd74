package com.pelvera.layout;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xone.utils.StringUtils;

/**
 * One node of an edit layout tree: the root, a group, a frame or a field. Containers keep their
 * children in insertion order, and floating frames apart from them. The host object decides, by
 * its formulas, whether a node is disabled or hidden.
 */
public class XoneDataLayout {
    private final XonePropData m_propData;
    private final boolean m_bIsContainer;
    private final boolean m_bIsFloating;
    private boolean m_bIsScrollable;
    private final boolean m_bIsGroup;
    private final boolean m_bIsPaginated;
    private boolean m_bHorizontalLayout;
    private XoneDataLayout m_parent;
    private IXoneObject m_host;

    private final LinkedHashMap<String, XoneDataLayout> m_mapChildren = new LinkedHashMap<String, XoneDataLayout>();
    private final ArrayList<String> m_lstOrderedKeys = new ArrayList<String>();
    private final LinkedHashMap<String, XoneDataLayout> m_mapFloatingLayouts = new LinkedHashMap<String, XoneDataLayout>();
    private final Hashtable<String, XoneDataLayout> m_mapCachedChildLayout = new Hashtable<String, XoneDataLayout>();

    public XoneDataLayout(XonePropData propData, boolean bIsContainer, boolean bIsFloating, boolean bIsScrollable) {
        this(propData, bIsContainer, bIsFloating, bIsScrollable, false, false);
    }

    public XoneDataLayout(XonePropData propData, boolean bIsContainer, boolean bIsFloating, boolean bIsScrollable,
            boolean bIsGroup, boolean bIsPaginated) {
        m_propData = propData;
        m_bIsContainer = bIsContainer;
        m_bIsFloating = bIsFloating;
        m_bIsScrollable = bIsScrollable;
        m_bIsGroup = bIsGroup;
        m_bIsPaginated = bIsPaginated;
        if (propData != null) {
            m_bHorizontalLayout = propData.isHorizontalLayout();
        }
    }

    /**
     * A copy of this node with only the children whose visibility shares a bit with nMask. Child
     * containers left empty are dropped. The copy has no parent and no host.
     */
    public XoneDataLayout clone(int nMask) {
        XoneDataLayout copy = new XoneDataLayout(m_propData, m_bIsContainer, m_bIsFloating, m_bIsScrollable, m_bIsGroup, m_bIsPaginated);
        copy.m_bHorizontalLayout = m_bHorizontalLayout;
        for (String sKey : m_lstOrderedKeys) {
            XoneDataLayout child = m_mapChildren.get(sKey);
            if ((child.getVisibility() & nMask) == 0) {
                continue;
            }
            XoneDataLayout childCopy = child.clone(nMask);
            if (child.isContainer() && childCopy.size() == 0 && childCopy.getFloatingLayouts().size() == 0) {
                continue;
            }
            copy.addLayout(sKey, childCopy);
        }
        for (Map.Entry<String, XoneDataLayout> entry : m_mapFloatingLayouts.entrySet()) {
            if ((entry.getValue().getVisibility() & nMask) != 0) {
                copy.addFloatingLayout(entry.getKey(), entry.getValue().clone(nMask));
            }
        }
        return copy;
    }

    public XonePropData getPropData() {
        return m_propData;
    }

    /**
     * The visibility mask of the node; the root, which has no property, is visible for every mask.
     */
    public int getVisibility() {
        return m_propData == null ? -1 : m_propData.getVisibility();
    }

    public boolean isContainer() {
        return m_bIsContainer;
    }

    public boolean isFloating() {
        return m_bIsFloating;
    }

    public boolean isScrollable() {
        return m_bIsScrollable;
    }

    public void setScrollable(boolean bIsScrollable) {
        m_bIsScrollable = bIsScrollable;
    }

    public boolean isGroup() {
        return m_bIsGroup;
    }

    public boolean isPaginated() {
        return m_bIsPaginated;
    }

    public boolean isHorizontalLayout() {
        return m_bHorizontalLayout;
    }

    public void setHorizontalLayout(boolean bHorizontalLayout) {
        m_bHorizontalLayout = bHorizontalLayout;
    }

    public XoneDataLayout getParent() {
        return m_parent;
    }

    public IXoneObject getHost() {
        return m_host;
    }

    /**
     * Sets the object whose formulas decide the state of this node and of all nodes below it.
     */
    public void setHost(IXoneObject host) {
        m_host = host;
        for (XoneDataLayout child : m_mapChildren.values()) {
            child.setHost(host);
        }
        for (XoneDataLayout child : m_mapFloatingLayouts.values()) {
            child.setHost(host);
        }
    }

    /**
     * Adds a child at the end of the order, or replaces the child of the same key in its place.
     */
    public void addLayout(String sKey, XoneDataLayout layout) {
        if (!m_mapChildren.containsKey(sKey)) {
            m_lstOrderedKeys.add(sKey);
        }
        m_mapChildren.put(sKey, layout);
        layout.m_parent = this;
        if (m_host != null && layout.m_host == null) {
            layout.setHost(m_host);
        }
        m_mapCachedChildLayout.clear();
    }

    public void put(String sKey, XoneDataLayout layout) {
        addLayout(sKey, layout);
    }

    public void addFloatingLayout(String sKey, XoneDataLayout layout) {
        m_mapFloatingLayouts.put(sKey, layout);
        layout.m_parent = this;
        if (m_host != null && layout.m_host == null) {
            layout.setHost(m_host);
        }
        m_mapCachedChildLayout.clear();
    }

    public boolean containsKey(String sKey) {
        return m_mapChildren.containsKey(sKey);
    }

    public XoneDataLayout get(String sKey) {
        return m_mapChildren.get(sKey);
    }

    public int size() {
        return m_mapChildren.size();
    }

    public List<String> getOrderedKeys() {
        return m_lstOrderedKeys;
    }

    /**
     * The children in order.
     */
    public Collection<XoneDataLayout> values() {
        return m_mapChildren.values();
    }

    public Map<String, XoneDataLayout> getFloatingLayouts() {
        return m_mapFloatingLayouts;
    }

    /**
     * Field name to layout cache that XoneViewLayoutV2.findLayoutWithCache fills. Adding or
     * removing children clears it.
     */
    public Map<String, XoneDataLayout> getCachedChildLayout() {
        return m_mapCachedChildLayout;
    }

    /**
     * Searches this node and everything below it, floating frames included.
     */
    public XoneDataLayout findFieldLayout(String sFieldName) {
        if (StringUtils.IsEmptyString(sFieldName)) {
            return null;
        }
        if (m_propData != null && sFieldName.equals(m_propData.getPropName())) {
            return this;
        }
        XoneDataLayout found = m_mapChildren.get(sFieldName);
        if (found != null) {
            return found;
        }
        found = m_mapFloatingLayouts.get(sFieldName);
        if (found != null) {
            return found;
        }
        for (XoneDataLayout child : m_mapChildren.values()) {
            found = child.findFieldLayout(sFieldName);
            if (found != null) {
                return found;
            }
        }
        for (XoneDataLayout child : m_mapFloatingLayouts.values()) {
            found = child.findFieldLayout(sFieldName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Removes the layout of the field from the node that holds it, wherever it is below this
     * one.
     */
    public void removeFieldLayout(String sFieldName) {
        XoneDataLayout layout = findFieldLayout(sFieldName);
        if (layout == null || layout == this) {
            return;
        }
        XoneDataLayout owner = layout.m_parent;
        if (owner == null) {
            return;
        }
        for (Map.Entry<String, XoneDataLayout> entry : new ArrayList<Map.Entry<String, XoneDataLayout>>(owner.m_mapChildren.entrySet())) {
            if (entry.getValue() == layout) {
                owner.m_mapChildren.remove(entry.getKey());
                owner.m_lstOrderedKeys.remove(entry.getKey());
            }
        }
        for (Map.Entry<String, XoneDataLayout> entry : new ArrayList<Map.Entry<String, XoneDataLayout>>(owner.m_mapFloatingLayouts.entrySet())) {
            if (entry.getValue() == layout) {
                owner.m_mapFloatingLayouts.remove(entry.getKey());
            }
        }
        layout.m_parent = null;
        for (XoneDataLayout node = owner; node != null; node = node.m_parent) {
            node.m_mapCachedChildLayout.clear();
        }
    }

    /**
     * True when the disableedit formula of this node, or of a frame or group holding it, is true
     * for the host object.
     */
    public boolean isDisabled() {
        if (m_propData != null && evaluateFlag(m_propData.getDisableEdit())) {
            return true;
        }
        return m_parent != null && m_parent.isDisabled();
    }

    /**
     * True when the disablevisible formula of this node, or of a frame or group holding it, is
     * true for the host object.
     */
    public boolean isHidden() {
        if (m_propData != null && evaluateFlag(m_propData.getDisableVisible())) {
            return true;
        }
        return m_parent != null && m_parent.isHidden();
    }

    /**
     * The value the host already evaluated for this formula is used when there is one; otherwise
     * the formula is evaluated here.
     */
    private boolean evaluateFlag(IFormulaParser formula) {
        if (formula == null) {
            return false;
        }
        Object value = null;
        boolean bFound = false;
        IXoneObject hostObject = m_host;
        if (hostObject != null) {
            Hashtable<String, XoneEvalData> formulas = hostObject.getFormulas();
            String sSource = formula.getSourceText();
            if (formulas != null && sSource != null) {
                XoneEvalData evalData = formulas.get(sSource.trim());
                if (evalData != null && evalData.isEvaluated()) {
                    value = evalData.getValue();
                    bFound = true;
                }
            }
        }
        if (!bFound) {
            try {
                // The collection's formula is parsed once and keeps its ##FLD_## macros; it is
                // evaluated on a fresh parse of its text developed for the host object.
                final String sSource = formula.getSourceText();
                if (hostObject != null && sSource != null) {
                    final xone.runtime.core.FormulaParser parser = new xone.runtime.core.FormulaParser(null);
                    value = parser.ParseFormula(hostObject.PrepareSqlString(sSource)) < 0 ? null : parser.EvaluateFormula();
                } else
                    value = formula.EvaluateFormula();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        if (value instanceof FormulaToken) {
            value = ((FormulaToken) value).getRawTokenValue();
        }
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return StringUtils.ParseBoolValue(value.toString(), false);
    }
}
