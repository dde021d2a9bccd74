package com.pelvera.android.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import com.pelvera.android.framework.xoneApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.pelvera.android.javascript.exceptions.XOneJavascriptException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * JavaScript run the way the app runs it: XoneApplication loaded with the demo app,
 * RunScript(description, "javascript", code, context), through XOneJavascript and Rhino.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XOneJavascriptTest {

    private XoneApplication appData;

    @Before
    public void setUp() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        // a debug build: scripts are interpreted instead of compiled to dex; and, as in a new
        // process, no Rhino context factory or app context cached for an earlier test's app
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (Field cached : new Field[] {XOneJavascript.class.getDeclaredField("xoneContextFactory"),
                com.pelvera.android.utils.Utils.class.getDeclaredField("appContext")}) {
            cached.setAccessible(true);
            cached.set(null, null);
        }
        XOneJavascript.reset();
        app.initAllApp();
        app.setAppName("demo");
        File exec = new File(app.getExecutionPath());
        new File(exec, "bd").mkdirs();
        for (String sName : new String[] {"license.ini", "app.ini", "mappings.xml", "bd/gestion.db"})
            Files.copy(new File("examples/demo", sName).toPath(), new File(exec, sName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        appData = (XoneApplication) app.appData();
        try (InputStream mappings = new FileInputStream(new File(exec, "mappings.xml"))) {
            appData.LoadConfigFile(app.getExecutionPath(), null, mappings, false, 1);
        }
    }

    private Object run(String sCode) throws Exception {
        ScriptContext ctx = new ScriptContext((XoneDataCollection) null);
        ctx.AddParam("greeting", "hello");
        return appData.RunScript("test", "javascript", sCode, ctx);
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
}
