/*
 * Exposes an org.w3c.dom.Element to Rhino scripts the same way the document wrapper does: it holds
 * one Element, forwards each Element and Node call to it, and wraps returned DOM objects in new
 * XOneDOM wrappers. It also implements Rhino's Wrapper, so unwrap hands Rhino the held Element
 * when a script passes this object into Java code. Construction stores the element and then
 * registers one function per script-allowed method, using a method list computed once per class
 * and shared by every instance.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**<div class="en">
 * General elements in XML contents DOM. Elements may consist from other nodes. 
 * This type is not external constructable.
 * This class is encapsulate methods from standard DomElement Java object. 
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Element.html'>Java API documentation</a> in case of doubt.
 * 
</div><div class="es">
 * Elementos generales en XML basados en el DOM. Pueden contener otros nodos internamente.
 * Este tipo no se puede construir desde el script.
 * Esta clase encapsula los métodos de la clase java DomElement.
 * En caso de dudas se puede leer la 
 * <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Element.html'>documentación del API de java</a>.
 * 
</div>
 */
@ScriptAllowed
public class XOneDOMElement extends BaseFunction implements Element, Wrapper {

	/**
	 * Computed once for XOneDOMElement and ScriptAllowed, separately from the document wrapper's
	 * list, so each class registers only its own annotated methods.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneDOMElement.class, ScriptAllowed.class);
	/**
	 * Final and set only in the constructor; every forwarding call and unwrap use this same
	 * Element.
	 */
	private final Element element;

	/** <div class='en'>Builds XOneDOMElement object from Java DOMElement entity object.
	 * </div>
	 * <div class='es'>Construye un objeto XOneDOMElement desde un objeto tipo DOMElement</div>
	 */
	public XOneDOMElement(Element documentElement) {
		// Set before addJavascriptFunctions, so the element is in place when this instance is
		// passed to each method wrapper.
		this.element = documentElement;
		addJavascriptFunctions();
	}

	@Override
	public Object unwrap() {
		// Returns the held Element itself, so Java code that receives this object from a script
		// acts on the same DOM node the wrapper forwards to.
		return element;
	}

	@Override
	@ScriptAllowed
	public String getTagName() {
		return element.getTagName();
	}

	@Override
	@ScriptAllowed
	public String getAttribute(String name) {
		// Per the DOM standard, an absent attribute reads as an empty string, not null, so use
		// hasAttribute to tell a missing attribute from an empty one.
		return element.getAttribute(name);
	}

	@Override
	@ScriptAllowed
	public void setAttribute(String name, String value) throws DOMException {
		// Replaces the value if the attribute exists and adds the attribute otherwise; the value
		// is stored as literal text, not parsed as markup.
		element.setAttribute(name, value);
	}

	@Override
	@ScriptAllowed
	public void removeAttribute(String name) throws DOMException {
		element.removeAttribute(name);
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr getAttributeNode(String name) {
		// Returns null when no such attribute exists.
		Attr attr = element.getAttributeNode(name);
		return attr == null ? null : new XOneDOMAttr(attr);
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr setAttributeNode(Attr newAttr) throws DOMException {
		// Per the DOM standard, the result is the attribute node that newAttr replaced under the
		// same name.
		return new XOneDOMAttr(element.setAttributeNode(newAttr));
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr removeAttributeNode(Attr oldAttr) throws DOMException {
		return new XOneDOMAttr(element.removeAttributeNode(oldAttr));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagName(String name) {
		// Searches only the descendants of this element, not the element itself, in document
		// order.
		return new XOneDOMNodeList(element.getElementsByTagName(name));
	}

	@Override
	@ScriptAllowed
	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		return element.getAttributeNS(namespaceURI, localName);
	}

	@Override
	@ScriptAllowed
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		element.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	@Override
	@ScriptAllowed
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		element.removeAttributeNS(namespaceURI, localName);
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
		Attr attr = element.getAttributeNodeNS(namespaceURI, localName);
		// A missing namespaced attribute also maps to null instead of a wrapper.
		return attr == null ? null : new XOneDOMAttr(attr);
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr setAttributeNodeNS(Attr newAttr) throws DOMException {
		return new XOneDOMAttr(element.setAttributeNodeNS(newAttr));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
		return new XOneDOMNodeList(element.getElementsByTagNameNS(namespaceURI, localName));
	}

	@Override
	@ScriptAllowed
	public boolean hasAttribute(String name) {
		return element.hasAttribute(name);
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
		return element.hasAttributeNS(namespaceURI, localName);
	}

	@Override
	@ScriptAllowed
	public XOneDOMTypeInfo getSchemaTypeInfo() {
		return new XOneDOMTypeInfo(element.getSchemaTypeInfo());
	}

	@Override
	@ScriptAllowed
	public void setIdAttribute(String name, boolean isId) throws DOMException {
		// Marking an attribute as an ID lets the owner document's getElementById find this element
		// by that attribute's value. Per the DOM standard, this throws DOMException if the element
		// has no such attribute.
		element.setIdAttribute(name, isId);
	}

	@Override
	@ScriptAllowed
	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		element.setIdAttributeNS(namespaceURI, localName, isId);
	}

	@Override
	@ScriptAllowed
	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		element.setIdAttributeNode(idAttr, isId);
	}

	@Override
	@ScriptAllowed
	public String getNodeName() {
		return element.getNodeName();
	}

	@Override
	@ScriptAllowed
	public String getNodeValue() throws DOMException {
		return element.getNodeValue();
	}

	@Override
	@ScriptAllowed
	public void setNodeValue(String nodeValue) throws DOMException {
		element.setNodeValue(nodeValue);
	}

	@Override
	@ScriptAllowed
	public short getNodeType() {
		return element.getNodeType();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getParentNode() {
		return new XOneDOMNode(element.getParentNode());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(element.getChildNodes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getFirstChild() {
		Node child = element.getFirstChild();
		// Null is passed through when the element has no children, so scripts can test the result
		// directly.
		return child == null ? null : new XOneDOMNode(child);
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getLastChild() {
		Node child = element.getLastChild();
		return child == null ? null : new XOneDOMNode(child);
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getPreviousSibling() {
		Node sibling = element.getPreviousSibling();
		// At either end of the sibling list, null is returned rather than a wrapper, so a script
		// can walk siblings until it gets null. getNextSibling follows the same rule.
		return sibling == null ? null : new XOneDOMNode(sibling);
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getNextSibling() {
		Node sibling = element.getNextSibling();
		return sibling == null ? null : new XOneDOMNode(sibling);
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes() {
		return new XOneDOMNamedNodeMap(element.getAttributes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocument getOwnerDocument() {
		// A new document wrapper is built on each call, and its constructor registers that
		// wrapper's script functions again.
		return new XOneDOMDocument(element.getOwnerDocument());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode insertBefore(Node newChild, Node refChild) throws DOMException {
		return new XOneDOMNode(element.insertBefore(newChild, refChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode replaceChild(Node newChild, Node oldChild) throws DOMException {
		return new XOneDOMNode(element.replaceChild(newChild, oldChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		return new XOneDOMNode(element.removeChild(oldChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		// Per the DOM standard, a newChild already in the tree is first removed from its old
		// place; the returned wrapper holds the node that was added.
		return new XOneDOMNode(element.appendChild(newChild));
	}

	@Override
	@ScriptAllowed
	public boolean hasChildNodes() {
		return element.hasChildNodes();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode cloneNode(boolean deep) {
		// With deep true the clone copies the whole subtree, and with deep false only the element
		// and its attributes. The clone has no parent until it is inserted.
		return new XOneDOMNode(element.cloneNode(deep));
	}

	@Override
	@ScriptAllowed
	public void normalize() {
		element.normalize();
	}

	@Override
	@ScriptAllowed
	public boolean isSupported(String feature, String version) {
		return element.isSupported(feature, version);
	}

	@Override
	@ScriptAllowed
	public String getNamespaceURI() {
		return element.getNamespaceURI();
	}

	@Override
	@ScriptAllowed
	public String getPrefix() {
		return element.getPrefix();
	}

	@Override
	@ScriptAllowed
	public void setPrefix(String prefix) throws DOMException {
		element.setPrefix(prefix);
	}

	@Override
	@ScriptAllowed
	public String getLocalName() {
		return element.getLocalName();
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributes() {
		return element.hasAttributes();
	}

	@Override
	@ScriptAllowed
	public String getBaseURI() {
		return element.getBaseURI();
	}

	@Override
	@ScriptAllowed
	public short compareDocumentPosition(Node other) throws DOMException {
		return element.compareDocumentPosition(other);
	}

	@Override
	@ScriptAllowed
	public String getTextContent() throws DOMException {
		// Per the DOM standard, joins the text of all descendant text nodes, leaving out comments
		// and processing instructions.
		return element.getTextContent();
	}

	@Override
	@ScriptAllowed
	public void setTextContent(String textContent) throws DOMException {
		// Removes every child and puts at most one text node holding the given string in their
		// place.
		element.setTextContent(textContent);
	}

	@Override
	@ScriptAllowed
	public boolean isSameNode(Node other) {
		return element.isSameNode(other);
	}

	@Override
	@ScriptAllowed
	public String lookupPrefix(String namespaceURI) {
		return element.lookupPrefix(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) {
		return element.isDefaultNamespace(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public String lookupNamespaceURI(String prefix) {
		return element.lookupNamespaceURI(prefix);
	}

	@Override
	@ScriptAllowed
	public boolean isEqualNode(Node arg) {
		return element.isEqualNode(arg);
	}

	@Override
	@ScriptAllowed
	public Object getFeature(String feature, String version) {
		return element.getFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return element.setUserData(key, data, handler);
	}

	@Override
	@ScriptAllowed
	public Object getUserData(String key) {
		return element.getUserData(key);
	}

	@Override
	@ScriptAllowed
	public String toString(){
		// Joins the DOM node type number, the name in brackets and the text content. An element
		// named item holding text abc gives "1[item]:abc", since ELEMENT_NODE is 1.
		return getNodeType() + "[" + getNodeName() + "]:" + getTextContent();
	}

	private void addJavascriptFunctions(){
		// With an empty method list, registration stops here.
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		for(Method method : lstScriptAllowedMethods){
			// Keyed by bare method name, so several listed methods with the same name collapse
			// into whichever is put last.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
		}
	}
}
