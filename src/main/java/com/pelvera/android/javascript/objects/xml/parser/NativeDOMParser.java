/*
 * Gives a Rhino JavaScript runtime a DOM parser object whose script-visible methods are the
 * annotated Java methods, registered as properties when each instance is built. Calling the object
 * as a function returns a new parser for the same app. parseFromString and parseFromFile each
 * build a namespace-aware DocumentBuilder. External entities resolve to empty content, and the
 * resulting Document is wrapped in an XOneDOMDocument. File parsing resolves the argument against
 * the app's name and execution path, and it records the file so toString can report it.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xone.utils.StringUtils;

@ScriptAllowed
public class NativeDOMParser extends BaseFunction  {

    /**
     * Computed once at class load and shared by every instance, so reflection is not repeated for
     * each parser.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(NativeDOMParser.class, ScriptAllowed.class);

    // Resolves every external entity to empty content so parsing never loads external resources
    private static final EntityResolver EMPTY_ENTITY_RESOLVER = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // A fresh empty reader is returned per lookup, so a DOCTYPE reference such as a SYSTEM
            // URI yields no content instead of a fetch.
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Set by parseFromFile before its checks, so it holds the last path attempted even when that
     * call then failed; read only by toString.
     */
    private File fXml;
    private IXoneAndroidApp app;

    public NativeDOMParser(IXoneAndroidApp app) {
        this.app = app;
        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new NativeDOMParser(app);
    }

    private void addJavascriptFunctions() {
        // With no annotated methods the object exposes nothing beyond BaseFunction's own
        // behaviour.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method objMethod : lstScriptAllowedMethods) {
            // Each method is exposed under its exact Java name, so scripts call parseFromString,
            // not the ParseFromString label used in error messages.
            ScriptableObject.putProperty(this, objMethod.getName(), new BaseFunctionJavaMethodWrapper(this, objMethod));
        }
    }

    public android.content.Context getContext() {
        // Works only when the app object is itself an Android Context; otherwise the cast throws
        // ClassCastException.
        return (android.content.Context) app;
    }

    // parseFromString(String xml) => XOneDOMDocument
    @ScriptAllowed
    public XOneDOMDocument parseFromString(Object... objArray)
            throws ParserConfigurationException, IOException, SAXException {
        String methodName = "ParseFromString";
        Utils.CheckNullParameters(methodName, objArray);
        Utils.CheckIncorrectParamCount(methodName, objArray, 1);
        // A null argument becomes null here and is then rejected by the isEmpty check together
        // with "".
        String sXmlString = StringUtils.SafeToString(objArray[0], null);
        if (TextUtils.isEmpty(sXmlString)) {
            throw new IllegalArgumentException(methodName + "(): Empty XML string argument");
        }
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps prefixes and namespace URIs separate on the parsed nodes,
        // which plain parsing would merge into the qualified name.
        dbFactory.setNamespaceAware(true);

        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        dBuilder.setEntityResolver(EMPTY_ENTITY_RESOLVER);
        ByteArrayInputStream byteXmlString = null;
        byte[] byteXml;
        // StandardCharsets exists only from API 19; the older branch uses the charset name, whose
        // checked UnsupportedEncodingException is an IOException already declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            byteXml = sXmlString.getBytes(StandardCharsets.UTF_8);
        } else {
            byteXml = sXmlString.getBytes( "UTF-8" );
        }
        try {
            byteXmlString = new ByteArrayInputStream(byteXml);
            Document doc = dBuilder.parse(byteXmlString);
            return new XOneDOMDocument(doc);
        } finally {
            // Runs whether parse returns or throws, so the stream is released on malformed XML
            // too.
            Utils.closeSafely(byteXmlString);
        }
    }

    // parseFromFile(String file) => XOneDOMDocument
    @ScriptAllowed
    public XOneDOMDocument parseFromFile(Object... objArray)
            throws ParserConfigurationException, IOException, SAXException {
        String methodName = "ParseFromFile";
        Utils.CheckNullParameters(methodName, objArray);
        Utils.CheckIncorrectParamCount(methodName, objArray, 1);
        String sFile = StringUtils.SafeToString(objArray[0], null);
        if (TextUtils.isEmpty(sFile)) {
            throw new IllegalArgumentException(methodName + "(): Empty XML file argument");
        }
        // An empty result means the path could not be resolved, which is reported apart from a
        // missing file.
        String sFileName = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sFile, false, 1);
        if (TextUtils.isEmpty(sFileName)) {
            throw new IllegalArgumentException(methodName + "(): Cannot obtain XML file path");
        }
        fXml = new File(sFileName);
        // The checks run in order so that each failure gets its own message: a missing path or a
        // non-file gives FileNotFoundException, and an unreadable file gives
        // IllegalStateException.
        if (!fXml.exists()) {
            throw new FileNotFoundException(methodName + "(): XML file " + fXml.getAbsolutePath() + " does not exist");
        }
        if (!fXml.isFile()) {
            throw new FileNotFoundException(methodName + "(): Path " + fXml.getAbsolutePath() + " is not a file");
        }
        if (!fXml.canRead()) {
            throw new IllegalStateException(methodName + "(): Cannot read XML file " + fXml.getAbsolutePath() + ", read permission not granted");
        }

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);

        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        dBuilder.setEntityResolver(EMPTY_ENTITY_RESOLVER);
        // Parsing straight from the File lets the parser read the encoding from the file's own
        // bytes or declaration.
        Document doc = dBuilder.parse(fXml);
        return new XOneDOMDocument(doc);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Before any parseFromFile call, only the bare name is printed.
        if (fXml != null) {
            return "NativeDomParser: " + fXml.getAbsolutePath();
        }
        return "NativeDomParser";
    }

}
