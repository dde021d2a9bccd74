package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**<div class="en">
 * Ordered list of DOM nodes. Lists from getElementsByTagName are live, so later changes of the tree
 * show up in them. Items are read with item(index) or list[index], and counted with getLength()
 * or list.length. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/NodeList.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMNodeList extends BaseFunction implements NodeList, Wrapper {

	private final NodeList nodeList;

	public XOneDOMNodeList(NodeList nodeList) {
		this.nodeList = nodeList;
		XOneDOMNode.addJavascriptFunctions(this, XOneDOMNodeList.class);
	}

	@Override
	public Object unwrap() {
		return nodeList;
	}

	/**
	 * Null past the end of the list.
	 */
	@Override
	@ScriptAllowed
	public Node item(int index) {
		return XOneDOMNode.wrap(nodeList.item(index));
	}

	@Override
	@ScriptAllowed
	public int getLength() {
		return nodeList.getLength();
	}

	@Override
	public Object get(int index, Scriptable start) {
		if (index >= 0 && index < nodeList.getLength())
			return item(index);
		return super.get(index, start);
	}

	@Override
	public boolean has(int index, Scriptable start) {
		return (index >= 0 && index < nodeList.getLength()) || super.has(index, start);
	}

	/**
	 * length follows the list, as it does for script arrays.
	 */
	@Override
	public Object get(String name, Scriptable start) {
		if ("length".equals(name))
			return nodeList.getLength();
		return super.get(name, start);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "DOMNodeList, " + getLength() + " nodes";
	}
}
