package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**<div class="en">
 * Nodes reachable by name, such as the attributes of an element. It has no order, but items can
 * be walked by index. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/NamedNodeMap.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMNamedNodeMap extends BaseFunction implements NamedNodeMap, Wrapper {

	private final NamedNodeMap namedNodeMap;

	public XOneDOMNamedNodeMap(NamedNodeMap namedNodeMap) {
		this.namedNodeMap = namedNodeMap;
		XOneDOMNode.addJavascriptFunctions(this, XOneDOMNamedNodeMap.class);
	}

	@Override
	public Object unwrap() {
		return namedNodeMap;
	}

	@Override
	@ScriptAllowed
	public Node getNamedItem(String name) {
		return XOneDOMNode.wrap(namedNodeMap.getNamedItem(name));
	}

	@Override
	@ScriptAllowed
	public Node setNamedItem(Node arg) throws DOMException {
		return XOneDOMNode.wrap(namedNodeMap.setNamedItem(XOneDOMNode.toDOMNode(arg)));
	}

	@Override
	@ScriptAllowed
	public Node removeNamedItem(String name) throws DOMException {
		return XOneDOMNode.wrap(namedNodeMap.removeNamedItem(name));
	}

	@Override
	@ScriptAllowed
	public Node item(int index) {
		return XOneDOMNode.wrap(namedNodeMap.item(index));
	}

	@Override
	@ScriptAllowed
	public int getLength() {
		return namedNodeMap.getLength();
	}

	@Override
	@ScriptAllowed
	public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
		return XOneDOMNode.wrap(namedNodeMap.getNamedItemNS(namespaceURI, localName));
	}

	@Override
	@ScriptAllowed
	public Node setNamedItemNS(Node arg) throws DOMException {
		return XOneDOMNode.wrap(namedNodeMap.setNamedItemNS(XOneDOMNode.toDOMNode(arg)));
	}

	@Override
	@ScriptAllowed
	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		return XOneDOMNode.wrap(namedNodeMap.removeNamedItemNS(namespaceURI, localName));
	}

	@Override
	public Object get(int index, Scriptable start) {
		if (index >= 0 && index < namedNodeMap.getLength())
			return item(index);
		return super.get(index, start);
	}

	@Override
	public Object get(String name, Scriptable start) {
		if ("length".equals(name))
			return namedNodeMap.getLength();
		return super.get(name, start);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		if (namedNodeMap == null)
			return "DOMNamedNodeMap (empty)";
		return "DOMNamedNodeMap, " + getLength() + " nodes";
	}
}
