package com.pelvera.android.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.DemoAppScripts;

import com.pelvera.android.javascript.exceptions.XOneJavascriptException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xone.runtime.core.DemoApp;

/**
 * JavaScript run the way the app runs it: XoneApplication loaded with the demo app,
 * RunScript(description, "javascript", code, context), through XOneJavascript and Rhino.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XOneJavascriptTest extends DemoAppScripts {

    private Object run(String sCode) throws Exception {
        return DemoApp.run(appData, "javascript", sCode, "greeting", "hello");
    }

    @Test
    public void scriptCallsJavaRuntimeObjectsAndSeesParameters() throws Exception {
        Object result = run("appData.setGlobalMacro('##FROMJS##', greeting + ' ' + appData.getAppName());\n"
                + "var n = 0; for (var i = 1; i <= 4; i++) n += i;\n"
                + "n;");
        assertEquals(10, ((Number) result).intValue());
        assertEquals("hello demo", appData.GetGlobalMacro("##FROMJS##"));
    }

    @Test
    public void xmlIsParsedEditedWithTheDomAndSerializedBack() throws Exception {
        Object result = run("var doc = new DOMParser().parseFromString('<list><item id=\"1\">a &amp; b</item></list>');\n"
                + "var item = doc.createElement('item');\n"
                + "item.setAttribute('id', '2');\n"
                + "item.appendChild(doc.createTextNode('c<d'));\n"
                + "doc.getDocumentElement().appendChild(item);\n"
                + "var items = doc.getElementsByTagName('item');\n"
                + "items.getLength() + '|' + items.item(0).getAttribute('id') + '|' + items.item(0).getTextContent()\n"
                + "  + '|' + new XMLSerializer().serializeToString(doc);");
        assertEquals("2|1|a & b|<list><item id=\"1\">a &amp; b</item><item id=\"2\">c&lt;d</item></list>", String.valueOf(result));
    }

    @Test
    public void promisesResolveAndRejectionsReachCatch() throws Exception {
        Object result = run("var out = [];\n"
                + "new Promise(function(resolve) { resolve(21); })\n"
                + "  .then(function(v) { return v * 2; })\n"
                + "  .then(function(v) { out.push(v); });\n"
                + "new Promise(function(resolve, reject) { reject('bad'); })\n"
                + "  .then(function(v) { out.push('not here'); })\n"
                + "  .catch(function(e) { out.push('caught ' + e); });\n"
                + "Promise.resolve(Promise.resolve(1)).then(function(v) { out.push(v); });\n"
                + "out.join(',');");
        assertEquals("42,caught bad,1", String.valueOf(result));
    }

    @Test
    public void scriptErrorsAreReportedWithTheirLine() throws Exception {
        try {
            run("var a = 1;\nnull.foo();\n");
            fail("a script error must be thrown");
        } catch (XOneJavascriptException e) {
            assertEquals(2, e.getLineNumber());
            assertTrue(e.getMessage(), e.getMessage().contains("null.foo();"));
        }
    }

    @Test
    public void domWalkEndsOnNullAndMissingAttributesAreNull() throws Exception {
        Object result = run("var doc = new DOMParser().parseFromString('<list><a/><b x=\"1\"/></list>');\n"
                + "var names = [];\n"
                + "for (var n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) names.push(n.getNodeName());\n"
                + "var a = doc.getElementsByTagName('a').item(0), b = doc.getElementsByTagName('b').item(0);\n"
                + "names.join(',') + '|' + (a.getFirstChild() == null) + '|' + (a.getLastChild() == null)\n"
                + "  + '|' + (b.getNextSibling() == null) + '|' + (a.getPreviousSibling() == null)\n"
                + "  + '|' + (b.getAttributeNode('y') == null) + '|' + b.getAttributeNode('x').getValue();");
        assertEquals("a,b|true|true|true|true|true|1", String.valueOf(result));
    }

    @Test
    public void signedTypedArraysConvertBackToBytes() {
        byte[] bytes = {1, -56, 127};
        assertArrayEquals(bytes, TypeConverter.toJava(TypeConverter.toJavascript(bytes)));
    }
}
