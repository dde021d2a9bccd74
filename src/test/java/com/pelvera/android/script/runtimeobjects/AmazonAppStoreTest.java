package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.scripting.vbscript.XoneVBSVariable;

/**
 * The AmazonAppStore script object: without the store it refuses to buy, and with the store
 * present (the SDK's stand-in behind it) nothing is ever paid for.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonAppStoreTest {
    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        // A debuggable build runs scripts interpreted (no dex compiler on the JVM). As in a new
        // process, no Rhino context factory or app context cached for an earlier app.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (Field cached : new Field[]{XOneJavascript.class.getDeclaredField("xoneContextFactory"),
                com.pelvera.android.utils.Utils.class.getDeclaredField("appContext")}) {
            cached.setAccessible(true);
            cached.set(null, null);
        }
        XOneJavascript.reset();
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

    @Test
    public void storeAnswersUnpaid() throws Exception {
        assertEquals(Boolean.FALSE, run("javascript", "createObject('AmazonAppStore').isAmazonAppStoreInstalled();"));
        try {
            run("javascript", "createObject('AmazonAppStore').purchase('gold');");
            fail("bought without a store");
        } catch (Exception e) {
            assertTrue(e.toString(), e.getMessage().contains("Amazon App Store is not installed"));
        }

        PackageInfo store = new PackageInfo();
        store.packageName = AmazonAppStore.AMAZON_APP_STORE_PACKAGE_NAME;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);

        assertEquals("true|NOT_SUPPORTED|NOT_SUPPORTED|false", String.valueOf(run("javascript",
                "var s = createObject('AmazonAppStore');\n"
                + "[s.isAmazonAppStoreInstalled(), s.purchase('gold').requestStatus, s.getUserData().requestStatus,\n"
                + " s.isSandboxMode()].join('|');")));

        XoneVBSVariable res = new XoneVBSVariable("res", null, appData);
        run("vbscript", "Set s = CreateObject(\"AmazonAppStore\")\nSet r = s.Purchase(\"gold\")\nres = r.RequestStatus\n", "res", res);
        assertEquals("NOT_SUPPORTED", String.valueOf(res.getValue()));
        try {
            run("javascript", "createObject('AmazonAppStore').purchase('');");
            fail("empty product bought");
        } catch (IllegalArgumentException expected) {
            // the product is checked before the store is asked
        }
    }
}
