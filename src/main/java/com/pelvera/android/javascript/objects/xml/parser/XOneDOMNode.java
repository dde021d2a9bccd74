package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**<div class="en">
 * Any node of an XML DOM tree. This type is not external constructable.
 * This class encapsulates the methods of the standard Java DOM Node object; nodes it hands out are
 * wrapped by their kind, so an element comes back as a DOMElement.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Node.html'>Java API documentation</a> in case of doubt.
</div><div class="es">
 * Cualquier nodo de un árbol DOM de XML. Este tipo no se puede construir desde el script.
 * Esta clase encapsula los métodos de la clase java Node.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMNode extends BaseFunction implements Node, Wrapper {

	/**
	 * ScriptAllowed methods of each wrapper class and its wrapper superclasses, collected once per
	 * class.
	 */
	private static final ConcurrentHashMap<Class<?>, ArrayList<Method>> mapScriptAllowedMethods = new ConcurrentHashMap<>();
	private final Node node;

	/** <div class='en'>Builds XOneDOMNode object from Java DOM Node object.</div>
	 * <div class='es'>Construye un objeto XOneDOMNode desde un objeto tipo Node</div>
	 */
	public XOneDOMNode(Node node) {
		this.node = node;
		addJavascriptFunctions(this, XOneDOMNode.class);
	}

	/** <div class='en'>Gets Java node object</div>
	 * <div class='es'>Recupera el objeto node de java</div>
	 */
	public Node getWrappedNode() {
		return node;
	}

	@Override
	public Object unwrap() {
		return node;
	}

	/**
	 * Registers the ScriptAllowed methods of the object's class and of its superclasses up to
	 * stopClass, keyed by method name.
	 */
	static void addJavascriptFunctions(ScriptableObject target, Class<?> stopClass) {
		Class<?> cls = target.getClass();
		ArrayList<Method> lstMethods = mapScriptAllowedMethods.get(cls);

		if (lstMethods == null) {
			lstMethods = new ArrayList<>();
			for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
				lstMethods.addAll(0, WrapReflection.SafeGetAnnotatedMethods(current, ScriptAllowed.class, false));
				if (current == stopClass)
					break;
			}
			mapScriptAllowedMethods.put(cls, lstMethods);
		}

		// Superclass methods come first, so a subclass method of the same name replaces them.
		for (Method method : lstMethods)
			ScriptableObject.putProperty(target, method.getName(), new BaseFunctionJavaMethodWrapper(target, method));
	}

	/**
	 * The Java DOM node behind a script node, so wrappers can be handed back to the Java DOM.
	 */
	public static Node toDOMNode(Node node) {
		if (node instanceof Wrapper) {
			Object wrapped = ((Wrapper) node).unwrap();
			if (wrapped instanceof Node)
				return (Node) wrapped;
		}
		if (node instanceof XOneDOMDocument)
			return ((XOneDOMDocument) node).getWrappedDocument();
		return node;
	}

	/**
	 * Wraps a Java DOM node in the wrapper of its kind. Null stays null.
	 */
	public static Node wrap(Node node) {
		if (node == null)
			return null;

		if (node instanceof XOneDOMNode || node instanceof XOneDOMElement || node instanceof XOneDOMDocument)
			return node;

		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				return new XOneDOMElement((Element) node);
			case Node.ATTRIBUTE_NODE:
				return new XOneDOMAttr((Attr) node);
			case Node.CDATA_SECTION_NODE:
				return new XOneDOMCDATASection((CDATASection) node);
			case Node.TEXT_NODE:
				return new XOneDOMText((Text) node);
			case Node.COMMENT_NODE:
				return new XOneDOMComment((Comment) node);
			case Node.PROCESSING_INSTRUCTION_NODE:
				return new XOneDOMProcessingInstruction((ProcessingInstruction) node);
			case Node.DOCUMENT_NODE:
				return new XOneDOMDocument((Document) node);
			case Node.DOCUMENT_TYPE_NODE:
				return new XOneDOMDocumentType((DocumentType) node);
			case Node.DOCUMENT_FRAGMENT_NODE:
				return new XOneDOMDocumentFragment((DocumentFragment) node);
			case Node.ENTITY_REFERENCE_NODE:
				return new XOneDOMEntityReference((EntityReference) node);
			default:
				return new XOneDOMNode(node);
		}
	}

	@Override
	@ScriptAllowed
	public String getNodeName() {
		return node.getNodeName();
	}

	@Override
	@ScriptAllowed
	public String getNodeValue() throws DOMException {
		return node.getNodeValue();
	}

	@Override
	@ScriptAllowed
	public void setNodeValue(String nodeValue) throws DOMException {
		node.setNodeValue(nodeValue);
	}

	@Override
	@ScriptAllowed
	public short getNodeType() {
		return node.getNodeType();
	}

	@Override
	@ScriptAllowed
	public Node getParentNode() {
		return wrap(node.getParentNode());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(node.getChildNodes());
	}

	@Override
	@ScriptAllowed
	public Node getFirstChild() {
		return wrap(node.getFirstChild());
	}

	@Override
	@ScriptAllowed
	public Node getLastChild() {
		return wrap(node.getLastChild());
	}

	@Override
	@ScriptAllowed
	public Node getPreviousSibling() {
		return wrap(node.getPreviousSibling());
	}

	@Override
	@ScriptAllowed
	public Node getNextSibling() {
		return wrap(node.getNextSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes() {
		// Only elements have attributes; other nodes give null.
		return node.getAttributes() == null ? null : new XOneDOMNamedNodeMap(node.getAttributes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocument getOwnerDocument() {
		return node.getOwnerDocument() == null ? null : new XOneDOMDocument(node.getOwnerDocument());
	}

	@Override
	@ScriptAllowed
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		return wrap(node.insertBefore(toDOMNode(newChild), toDOMNode(refChild)));
	}

	@Override
	@ScriptAllowed
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		return wrap(node.replaceChild(toDOMNode(newChild), toDOMNode(oldChild)));
	}

	@Override
	@ScriptAllowed
	public Node removeChild(Node oldChild) throws DOMException {
		return wrap(node.removeChild(toDOMNode(oldChild)));
	}

	@Override
	@ScriptAllowed
	public Node appendChild(Node newChild) throws DOMException {
		return wrap(node.appendChild(toDOMNode(newChild)));
	}

	@Override
	@ScriptAllowed
	public boolean hasChildNodes() {
		return node.hasChildNodes();
	}

	@Override
	@ScriptAllowed
	public Node cloneNode(boolean deep) {
		return wrap(node.cloneNode(deep));
	}

	@Override
	@ScriptAllowed
	public void normalize() {
		node.normalize();
	}

	@Override
	@ScriptAllowed
	public boolean isSupported(String feature, String version) {
		return node.isSupported(feature, version);
	}

	@Override
	@ScriptAllowed
	public String getNamespaceURI() {
		return node.getNamespaceURI();
	}

	@Override
	@ScriptAllowed
	public String getPrefix() {
		return node.getPrefix();
	}

	@Override
	@ScriptAllowed
	public void setPrefix(String prefix) throws DOMException {
		node.setPrefix(prefix);
	}

	@Override
	@ScriptAllowed
	public String getLocalName() {
		return node.getLocalName();
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributes() {
		return node.hasAttributes();
	}

	@Override
	@ScriptAllowed
	public String getBaseURI() {
		return node.getBaseURI();
	}

	@Override
	@ScriptAllowed
	public short compareDocumentPosition(Node other) throws DOMException {
		return node.compareDocumentPosition(toDOMNode(other));
	}

	@Override
	@ScriptAllowed
	public String getTextContent() throws DOMException {
		return node.getTextContent();
	}

	@Override
	@ScriptAllowed
	public void setTextContent(String textContent) throws DOMException {
		node.setTextContent(textContent);
	}

	@Override
	@ScriptAllowed
	public boolean isSameNode(Node other) {
		return node.isSameNode(toDOMNode(other));
	}

	@Override
	@ScriptAllowed
	public String lookupPrefix(String namespaceURI) {
		return node.lookupPrefix(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) {
		return node.isDefaultNamespace(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public String lookupNamespaceURI(String prefix) {
		return node.lookupNamespaceURI(prefix);
	}

	@Override
	@ScriptAllowed
	public boolean isEqualNode(Node arg) {
		return node.isEqualNode(toDOMNode(arg));
	}

	@Override
	@ScriptAllowed
	public Object getFeature(String feature, String version) {
		return node.getFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return node.setUserData(key, data, handler);
	}

	@Override
	@ScriptAllowed
	public Object getUserData(String key) {
		return node.getUserData(key);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		if (node == null)
			return "DOMNode (empty)";
		// Same form as DOMElement: node type, name and text, e.g. "3[#text]:hi".
		return getNodeType() + "[" + getNodeName() + "]:" + getTextContent();
	}
}
