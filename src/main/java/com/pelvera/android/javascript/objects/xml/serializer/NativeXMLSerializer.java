package com.pelvera.android.javascript.objects.xml.serializer;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.objects.xml.parser.XOneDOMDocument;
import com.pelvera.android.javascript.objects.xml.parser.XOneDOMNode;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Node;

/**<div class="en">
 * The script XMLSerializer: writes a DOM document or node, as DOMParser gives them, back to XML
 * text. new XMLSerializer().serializeToString(doc)
</div><div class="es">
 * El XMLSerializer del script: convierte un documento o nodo DOM de nuevo en texto XML.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class NativeXMLSerializer extends BaseFunction {

	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(NativeXMLSerializer.class, ScriptAllowed.class, false);
	private transient final IXoneAndroidApp app;

	public NativeXMLSerializer(IXoneAndroidApp app) {
		this.app = app;

		for (Method method : lstScriptAllowedMethods)
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
	}

	/**
	 * Calling the constructor function from script gives a new serializer bound to the same app.
	 */
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new NativeXMLSerializer(app);
	}

	// serializeToString(XOneDOMDocument or node) => String
	@ScriptAllowed
	public String serializeToString(Object... objArray) throws TransformerException {
		String methodName = "SerializeToString";
		Utils.CheckNullParameters(methodName, objArray);
		Utils.CheckIncorrectParamCount(methodName, objArray, 1);
		Node node = toDOMNode(objArray[0]);

		if (node == null)
			throw new IllegalArgumentException(methodName + "(): Argument is not a DOM node");

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// No XML declaration, as browsers write it: the text starts with the root element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	private static Node toDOMNode(Object value) {
		if (value instanceof XOneDOMDocument)
			return ((XOneDOMDocument) value).getWrappedDocument();

		if (value instanceof Wrapper)
			value = ((Wrapper) value).unwrap();

		if (value instanceof Node)
			return XOneDOMNode.toDOMNode((Node) value);

		return null;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "NativeXMLSerializer";
	}
}
