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
	private final XonePropData propData;
	private final boolean bIsContainer;
	private final boolean bIsFloating;
	private boolean bIsScrollable;
	private final boolean bIsGroup;
	private final boolean bIsPaginated;
	private boolean bHorizontalLayout;
	private XoneDataLayout parent;
	private IXoneObject host;

	private final LinkedHashMap<String, XoneDataLayout> mapChildren = new LinkedHashMap<String, XoneDataLayout>();
	private final ArrayList<String> lstOrderedKeys = new ArrayList<String>();
	private final LinkedHashMap<String, XoneDataLayout> mapFloatingLayouts = new LinkedHashMap<String, XoneDataLayout>();
	private final Hashtable<String, XoneDataLayout> mapCachedChildLayout = new Hashtable<String, XoneDataLayout>();

	public XoneDataLayout(XonePropData propData, boolean bIsContainer, boolean bIsFloating, boolean bIsScrollable) {
		this(propData, bIsContainer, bIsFloating, bIsScrollable, false, false);
	}

	public XoneDataLayout(XonePropData propData, boolean bIsContainer, boolean bIsFloating, boolean bIsScrollable,
			boolean bIsGroup, boolean bIsPaginated) {
		this.propData = propData;
		this.bIsContainer = bIsContainer;
		this.bIsFloating = bIsFloating;
		this.bIsScrollable = bIsScrollable;
		this.bIsGroup = bIsGroup;
		this.bIsPaginated = bIsPaginated;
		if (propData != null) {
			bHorizontalLayout = propData.isHorizontalLayout();
		}
	}

	/**
	 * A copy of this node with only the children whose visibility shares a bit with nMask. Child
	 * containers left empty are dropped. The copy has no parent and no host.
	 */
	public XoneDataLayout clone(int nMask) {
		XoneDataLayout copy = new XoneDataLayout(propData, bIsContainer, bIsFloating, bIsScrollable, bIsGroup, bIsPaginated);
		copy.bHorizontalLayout = bHorizontalLayout;
		for (String sKey : lstOrderedKeys) {
			XoneDataLayout child = mapChildren.get(sKey);
			if ((child.getVisibility() & nMask) == 0) {
				continue;
			}
			XoneDataLayout childCopy = child.clone(nMask);
			if (child.isContainer() && childCopy.size() == 0 && childCopy.getFloatingLayouts().size() == 0) {
				continue;
			}
			copy.addLayout(sKey, childCopy);
		}
		for (Map.Entry<String, XoneDataLayout> entry : mapFloatingLayouts.entrySet()) {
			if ((entry.getValue().getVisibility() & nMask) != 0) {
				copy.addFloatingLayout(entry.getKey(), entry.getValue().clone(nMask));
			}
		}
		return copy;
	}

	public XonePropData getPropData() {
		return propData;
	}

	/**
	 * The visibility mask of the node; the root, which has no property, is visible for every mask.
	 */
	public int getVisibility() {
		return propData == null ? -1 : propData.getVisibility();
	}

	public boolean isContainer() {
		return bIsContainer;
	}

	public boolean isFloating() {
		return bIsFloating;
	}

	public boolean isScrollable() {
		return bIsScrollable;
	}

	public void setScrollable(boolean bIsScrollable) {
		this.bIsScrollable = bIsScrollable;
	}

	public boolean isGroup() {
		return bIsGroup;
	}

	public boolean isPaginated() {
		return bIsPaginated;
	}

	public boolean isHorizontalLayout() {
		return bHorizontalLayout;
	}

	public void setHorizontalLayout(boolean bHorizontalLayout) {
		this.bHorizontalLayout = bHorizontalLayout;
	}

	public XoneDataLayout getParent() {
		return parent;
	}

	public IXoneObject getHost() {
		return host;
	}

	/**
	 * Sets the object whose formulas decide the state of this node and of all nodes below it.
	 */
	public void setHost(IXoneObject host) {
		this.host = host;
		for (XoneDataLayout child : mapChildren.values()) {
			child.setHost(host);
		}
		for (XoneDataLayout child : mapFloatingLayouts.values()) {
			child.setHost(host);
		}
	}

	/**
	 * Adds a child at the end of the order, or replaces the child of the same key in its place.
	 */
	public void addLayout(String sKey, XoneDataLayout layout) {
		if (!mapChildren.containsKey(sKey)) {
			lstOrderedKeys.add(sKey);
		}
		mapChildren.put(sKey, layout);
		layout.parent = this;
		if (host != null && layout.host == null) {
			layout.setHost(host);
		}
		mapCachedChildLayout.clear();
	}

	public void put(String sKey, XoneDataLayout layout) {
		addLayout(sKey, layout);
	}

	public void addFloatingLayout(String sKey, XoneDataLayout layout) {
		mapFloatingLayouts.put(sKey, layout);
		layout.parent = this;
		if (host != null && layout.host == null) {
			layout.setHost(host);
		}
		mapCachedChildLayout.clear();
	}

	public boolean containsKey(String sKey) {
		return mapChildren.containsKey(sKey);
	}

	public XoneDataLayout get(String sKey) {
		return mapChildren.get(sKey);
	}

	public int size() {
		return mapChildren.size();
	}

	public List<String> getOrderedKeys() {
		return lstOrderedKeys;
	}

	/**
	 * The children in order.
	 */
	public Collection<XoneDataLayout> values() {
		return mapChildren.values();
	}

	public Map<String, XoneDataLayout> getFloatingLayouts() {
		return mapFloatingLayouts;
	}

	/**
	 * Field name to layout cache that XoneViewLayoutV2.findLayoutWithCache fills. Adding or
	 * removing children clears it.
	 */
	public Map<String, XoneDataLayout> getCachedChildLayout() {
		return mapCachedChildLayout;
	}

	/**
	 * Searches this node and everything below it, floating frames included.
	 */
	public XoneDataLayout findFieldLayout(String sFieldName) {
		if (StringUtils.IsEmptyString(sFieldName)) {
			return null;
		}
		if (propData != null && sFieldName.equals(propData.getPropName())) {
			return this;
		}
		XoneDataLayout found = mapChildren.get(sFieldName);
		if (found != null) {
			return found;
		}
		found = mapFloatingLayouts.get(sFieldName);
		if (found != null) {
			return found;
		}
		for (XoneDataLayout child : mapChildren.values()) {
			found = child.findFieldLayout(sFieldName);
			if (found != null) {
				return found;
			}
		}
		for (XoneDataLayout child : mapFloatingLayouts.values()) {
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
		XoneDataLayout owner = layout.parent;
		if (owner == null) {
			return;
		}
		for (Map.Entry<String, XoneDataLayout> entry : new ArrayList<Map.Entry<String, XoneDataLayout>>(owner.mapChildren.entrySet())) {
			if (entry.getValue() == layout) {
				owner.mapChildren.remove(entry.getKey());
				owner.lstOrderedKeys.remove(entry.getKey());
			}
		}
		for (Map.Entry<String, XoneDataLayout> entry : new ArrayList<Map.Entry<String, XoneDataLayout>>(owner.mapFloatingLayouts.entrySet())) {
			if (entry.getValue() == layout) {
				owner.mapFloatingLayouts.remove(entry.getKey());
			}
		}
		layout.parent = null;
		for (XoneDataLayout node = owner; node != null; node = node.parent) {
			node.mapCachedChildLayout.clear();
		}
	}

	/**
	 * True when the disableedit formula of this node, or of a frame or group holding it, is true
	 * for the host object.
	 */
	public boolean isDisabled() {
		if (propData != null && evaluateFlag(propData.getDisableEdit())) {
			return true;
		}
		return parent != null && parent.isDisabled();
	}

	/**
	 * True when the disablevisible formula of this node, or of a frame or group holding it, is
	 * true for the host object.
	 */
	public boolean isHidden() {
		if (propData != null && evaluateFlag(propData.getDisableVisible())) {
			return true;
		}
		return parent != null && parent.isHidden();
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
		IXoneObject hostObject = host;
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
