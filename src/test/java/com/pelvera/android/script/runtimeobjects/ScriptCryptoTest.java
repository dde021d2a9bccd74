package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The reserved script object crypto (Web Crypto random values) under the JavaScript engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class ScriptCryptoTest {
    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        // A debuggable build runs scripts interpreted (no dex compiler on the JVM); a new process
        // would also build a new Rhino context factory bound to this app.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Field factory = XOneJavascript.class.getDeclaredField("xoneContextFactory");
        factory.setAccessible(true);
        factory.set(null, null);
        app.initAllApp();
        app.setAppName("demo");
        File exec = new File(app.getExecutionPath());
        new File(exec, "bd").mkdirs();
        for (String name : new String[]{"license.ini", "app.ini", "mappings.xml", "bd/gestion.db"})
            Files.copy(new File("examples/demo", name).toPath(), new File(exec, name).toPath());
        appData = (XoneApplication) app.appData();
        appData.setDatemask("ymd");
        try (InputStream in = new FileInputStream(new File(exec, "license.ini"))) {
            assertEquals(0, appData.InitMasterData(in));
        }
        try (InputStream in = new FileInputStream(new File(exec, "mappings.xml"))) {
            appData.LoadConfigFile(exec.getAbsolutePath(), null, in, false, 1);
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize("sqlite:" + new File(exec, appData.getDataBasePath()).getAbsolutePath()));
    }

    @After
    public void close() throws Exception {
        appData.TerminateApp();
        DriverManager.disposeConnection(new File(app.getExecutionPath(), "bd/gestion.db"));
    }

    private Object run(String language, String code, Object... params) throws Exception {
        ScriptContext ctx = new ScriptContext((XoneDataObject) null);
        for (int i = 0; i < params.length; i += 2)
            ctx.AddParam((String) params[i], params[i + 1]);
        return appData.RunScript("test", language, code, ctx);
    }

    private void expect(Class<? extends Throwable> type, String text, String code) throws Exception {
        try {
            run("javascript", code);
            fail("no error from " + code);
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e) && (text == null || e.getMessage().contains(text)));
        }
    }

    @Test
    public void cryptoFillsIntegerTypedArraysAndMakesUuids() throws Exception {
        Object result = run("javascript", "var a = new Uint8Array(64);\n"
                + "var same = crypto.getRandomValues(a) === a, set = 0;\n"
                + "for (var i = 0; i < a.length; i++) if (a[i] != 0) set++;\n"
                + "var buf = new ArrayBuffer(16);\n"
                + "crypto.getRandomValues(new Uint32Array(buf, 8, 2));\n"
                + "var head = new Uint8Array(buf, 0, 8), tail = new Uint8Array(buf, 8, 8), h = 0, t = 0;\n"
                + "for (var i = 0; i < 8; i++) { h += head[i]; t += tail[i]; }\n"
                + "var u = crypto.randomUUID();\n"
                + "[same, set > 40, h, t > 0, /^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$/.test(u),\n"
                + " u != crypto.randomUUID()].join('|');");
        assertEquals("true|true|0|true|true|true", String.valueOf(result));

        expect(IllegalArgumentException.class, "Floating point", "crypto.getRandomValues(new Float32Array(4));");
        expect(IllegalArgumentException.class, "larger than", "crypto.getRandomValues(new Uint8Array(65537));");
        expect(IllegalArgumentException.class, "integer typed array", "crypto.getRandomValues([1, 2]);");
        expect(IllegalArgumentException.class, null, "crypto.getRandomValues();");
    }
}
