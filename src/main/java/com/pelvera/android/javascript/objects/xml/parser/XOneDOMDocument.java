/*
 * Exposes an org.w3c.dom.Document to Rhino scripts by holding one Document and forwarding each
 * Document and Node call to it, with only toString building its own result. Calls that yield DOM
 * nodes, lists, maps or configuration wrap them in a new XOneDOM wrapper before returning, while
 * strings, booleans, shorts and plain Objects pass through unchanged. On construction each
 * instance stores its document and then puts a BaseFunctionJavaMethodWrapper, bound to itself,
 * under the name of each script-allowed method. The list of those methods is computed once per
 * class and shared by every instance.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**<div class="en">
 * Represents <a href='https://en.wikipedia.org/wiki/XML'>XML Document Object Model (DOM)</a>.
 * This type is not external constructable.
 * This class is encapsulate methods from standard DomDocument Java object. 
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Document.html'>Java API documentation</a> in case of doubt.
 * 
</div><div class="es">
 * Representa al <a href='https://en.wikipedia.org/wiki/XML'>Document Object Model (DOM) de XML</a>.
 * Este tipo no se puede construir desde el script.
 * Esta clase encapsula los métodos de la clase java DomDocument.
 * En caso de dudas se puede leer la 
 * <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Document.html'>documentación del API de java</a>.
 * 
</div>
 */
@ScriptAllowed
public class XOneDOMDocument extends BaseFunction implements Document {

	/**
	 * Built once, when the class is initialised, from WrapReflection for this class and the
	 * ScriptAllowed annotation. Every instance reads this same list in addJavascriptFunctions, so
	 * adding or removing ScriptAllowed on a method here changes what each new instance registers.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneDOMDocument.class, ScriptAllowed.class);
	/**
	 * Final and set only in the constructor; every forwarding call goes to this object, and
	 * toString is the one member that tests it for null.
	 */
	private final Document document;
	
	/** <div class='en'>Builds XOneDOMDocument object from Java DOMDocument entity object.
	 * </div>
	 * <div class='es'>Construye un objeto XOneDOMDocument desde un objeto tipo DOMDocument</div>
	 */
	public XOneDOMDocument(Document document){
		// Assigned before addJavascriptFunctions runs, so the document is already in place when
		// this instance is handed to each method wrapper.
		this.document = document;
		addJavascriptFunctions();
	}

	/** <div class='en'>Gets Java document object</div>
	 * <div class='es'>Recupera el objeto document de java</div>
	 */
	public Document getWrappedDocument(){
		// Returns the held Document itself rather than a new wrapper, so Java callers reach the
		// same DOM object that all the forwarding methods act on.
		return document;
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocumentType getDoctype() {
		// Each call builds a fresh wrapper, so two calls return distinct Java objects around the
		// same underlying node; the other wrapping methods here behave the same way.
		return new XOneDOMDocumentType(document.getDoctype());
	}

	@Override
	@ScriptAllowed
	public XOneDOMImplementation getImplementation() {
		return new XOneDOMImplementation(document.getImplementation());
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement getDocumentElement() {
		return new XOneDOMElement(document.getDocumentElement());
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement createElement(String tagName) throws DOMException {
		// The element is created by the held document, so it is owned by that document and can be
		// appended into it without importNode or adoptNode.
		return new XOneDOMElement(document.createElement(tagName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocumentFragment createDocumentFragment() {
		return new XOneDOMDocumentFragment(document.createDocumentFragment());
	}

	@Override
	@ScriptAllowed
	public XOneDOMText createTextNode(String data) {
		return new XOneDOMText(document.createTextNode(data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMComment createComment(String data) {
		return new XOneDOMComment(document.createComment(data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMCDATASection createCDATASection(String data) throws DOMException {
		return new XOneDOMCDATASection(document.createCDATASection(data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		return new XOneDOMProcessingInstruction(document.createProcessingInstruction(target, data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr createAttribute(String name) throws DOMException {
		return new XOneDOMAttr(document.createAttribute(name));
	}

	@Override
	@ScriptAllowed
	public XOneDOMEntityReference createEntityReference(String name) throws DOMException {
		return new XOneDOMEntityReference(document.createEntityReference(name));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagName(String tagName) {
		// Matches descendant elements with this tag name in document order; per the DOM standard,
		// the name "*" matches every element.
		return new XOneDOMNodeList(document.getElementsByTagName(tagName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode importNode(Node importedNode, boolean deep) throws DOMException {
		// Whatever kind of node the DOM returns, the result is wrapped as a plain XOneDOMNode
		// rather than a type-specific wrapper; adoptNode, renameNode, cloneNode and the
		// child-mutation methods below do the same.
		return new XOneDOMNode(document.importNode(importedNode, deep));
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		return new XOneDOMElement(document.createElementNS(namespaceURI, qualifiedName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		return new XOneDOMAttr(document.createAttributeNS(namespaceURI, qualifiedName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return new XOneDOMNodeList(document.getElementsByTagNameNS(namespaceURI, localName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement getElementById(String elementId) {
		// Per the DOM standard, an element is found here only if one of its attributes is marked
		// as an ID, for example through setIdAttribute on an element wrapper.
		return new XOneDOMElement(document.getElementById(elementId));
	}

	@Override
	@ScriptAllowed
	public String getInputEncoding() {
		return document.getInputEncoding();
	}

	@Override
	@ScriptAllowed
	public String getXmlEncoding() {
		return document.getXmlEncoding();
	}

	@Override
	@ScriptAllowed
	public boolean getXmlStandalone() {
		return document.getXmlStandalone();
	}

	@Override
	@ScriptAllowed
	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		document.setXmlStandalone(xmlStandalone);
	}

	@Override
	@ScriptAllowed
	public String getXmlVersion() {
		return document.getXmlVersion();
	}

	@Override
	@ScriptAllowed
	public void setXmlVersion(String xmlVersion) throws DOMException {
		document.setXmlVersion(xmlVersion);
	}

	@Override
	@ScriptAllowed
	public boolean getStrictErrorChecking() {
		return document.getStrictErrorChecking();
	}

	@Override
	@ScriptAllowed
	public void setStrictErrorChecking(boolean strictErrorChecking) {
		document.setStrictErrorChecking(strictErrorChecking);
	}

	@Override
	@ScriptAllowed
	public String getDocumentURI() {
		return document.getDocumentURI();
	}

	@Override
	@ScriptAllowed
	public void setDocumentURI(String documentURI) {
		document.setDocumentURI(documentURI);
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode adoptNode(Node source) throws DOMException {
		return new XOneDOMNode(document.adoptNode(source));
	}

	@Override
	@ScriptAllowed
	public DOMConfiguration getDomConfig() {
		// The declared return type stays DOMConfiguration, while the value is an
		// XOneDOMConfiguration around the document's own configuration.
		return new XOneDOMConfiguration(document.getDomConfig());
	}

	@Override
	@ScriptAllowed
	public void normalizeDocument() {
		document.normalizeDocument();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
		return new XOneDOMNode(document.renameNode(n, namespaceURI, qualifiedName));
	}

	@Override
	@ScriptAllowed
	public String getNodeName() {
		return document.getNodeName();
	}

	@Override
	@ScriptAllowed
	public String getNodeValue() throws DOMException {
		return document.getNodeValue();
	}

	@Override
	@ScriptAllowed
	public void setNodeValue(String nodeValue) throws DOMException {
		document.setNodeValue(nodeValue);
	}

	@Override
	@ScriptAllowed
	public short getNodeType() {
		return document.getNodeType();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getParentNode() {
		return new XOneDOMNode(document.getParentNode());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(document.getChildNodes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getFirstChild() {
		Node child = document.getFirstChild();
		// A document with no children yields null here rather than a wrapper around null, so
		// scripts can test the result directly.
		return child == null ? null : new XOneDOMNode(child);
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getLastChild() {
		Node child = document.getLastChild();
		// Same null rule as getFirstChild, applied to the last child.
		return child == null ? null : new XOneDOMNode(child);
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getPreviousSibling() {
		return new XOneDOMNode(document.getPreviousSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getNextSibling() {
		return new XOneDOMNode(document.getNextSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes() {
		return new XOneDOMNamedNodeMap(document.getAttributes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(document.getOwnerDocument());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode insertBefore(Node newChild, Node refChild) throws DOMException {
		return new XOneDOMNode(document.insertBefore(newChild, refChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode replaceChild(Node newChild, Node oldChild) throws DOMException {
		return new XOneDOMNode(document.replaceChild(newChild, oldChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		return new XOneDOMNode(document.removeChild(oldChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		// The DOM returns the appended node, which is wrapped anew. Per the DOM standard, a
		// Document accepts at most one element child, so appending a second element throws
		// DOMException.
		return new XOneDOMNode(document.appendChild(newChild));
	}

	@Override
	@ScriptAllowed
	public boolean hasChildNodes() {
		return document.hasChildNodes();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode cloneNode(boolean deep) {
		return new XOneDOMNode(document.cloneNode(deep));
	}

	@Override
	@ScriptAllowed
	public void normalize() {
		document.normalize();
	}

	@Override
	@ScriptAllowed
	public boolean isSupported(String feature, String version) {
		return document.isSupported(feature, version);
	}

	@Override
	@ScriptAllowed
	public String getNamespaceURI() {
		return document.getNamespaceURI();
	}

	@Override
	@ScriptAllowed
	public String getPrefix() {
		return document.getPrefix();
	}

	@Override
	@ScriptAllowed
	public void setPrefix(String prefix) throws DOMException {
		document.setPrefix(prefix);
	}

	@Override
	@ScriptAllowed
	public String getLocalName() {
		return document.getLocalName();
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributes() {
		return document.hasAttributes();
	}

	@Override
	@ScriptAllowed
	public String getBaseURI() {
		return document.getBaseURI();
	}

	@Override
	@ScriptAllowed
	public short compareDocumentPosition(Node other) throws DOMException {
		return document.compareDocumentPosition(other);
	}

	@Override
	@ScriptAllowed
	public String getTextContent() throws DOMException {
		return document.getTextContent();
	}

	@Override
	@ScriptAllowed
	public void setTextContent(String textContent) throws DOMException {
		document.setTextContent(textContent);
	}

	@Override
	@ScriptAllowed
	public boolean isSameNode(Node other) {
		return document.isSameNode(other);
	}

	@Override
	@ScriptAllowed
	public String lookupPrefix(String namespaceURI) {
		return document.lookupPrefix(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) {
		return document.isDefaultNamespace(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public String lookupNamespaceURI(String prefix) {
		return document.lookupNamespaceURI(prefix);
	}

	@Override
	@ScriptAllowed
	public boolean isEqualNode(Node arg) {
		return document.isEqualNode(arg);
	}

	@Override
	@ScriptAllowed
	public Object getFeature(String feature, String version) {
		return document.getFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// Per the DOM standard, returns the data previously stored under key, or null. The handler
		// is kept by the DOM and called on later clone, import, adopt, rename or delete of this
		// node.
		return document.setUserData(key, data, handler);
	}

	@Override
	@ScriptAllowed
	public Object getUserData(String key) {
		return document.getUserData(key);
	}

	@Override
	@ScriptAllowed
	public String toString(){
		
		// A null document gives a fixed placeholder text instead of a NullPointerException.
		if(document == null)
			return "DOMDocument (not loaded yet)";
		
		// For a document whose version reads "1.0", this yields "DOMDocument, XML version 1.0".
		return "DOMDocument, XML version " + document.getXmlVersion();
	}

	private void addJavascriptFunctions(){
		// An empty list ends registration at once.
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		for(Method method : lstScriptAllowedMethods){
			// Each property is keyed by the bare method name. If two listed methods share a name,
			// the later put replaces the earlier one, so scripts see only the last one in list
			// order.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
		}
	}
}
