package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.evernote.android.job.JobConfig;
import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * The "lorlavan" payment provider of the PaymentManager script object, over the payment SDK's
 * stand-in: a payment started from a script on a live screen always ends in the onError callback,
 * never as paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LorlaVanProviderTest.App.class)
public class LorlaVanProviderTest {
    /** android-job's services are missing from the test manifest. */
    public static class App extends xoneApp {
        @Override public void onCreate() { JobConfig.setForceAllowApi14(true); super.onCreate(); }
    }

    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // scripts run interpreted
        for (Field cached : new Field[]{XOneJavascript.class.getDeclaredField("xoneContextFactory"),
                com.pelvera.android.utils.Utils.class.getDeclaredField("appContext")}) { // as in a new process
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
        assertEquals(0, appData.InitMasterData(new File(exec, "license.ini")));
        try (InputStream in = new FileInputStream(new File(exec, "mappings.xml"))) {
            appData.LoadConfigFile(exec.getAbsolutePath(), null, in, false, 1);
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize("sqlite:" + new File(exec, appData.getDataBasePath()).getAbsolutePath()));
        assertTrue(appData.LogonUser("admin", "", "") != null);
        appData.setUserInterface(new XoneGlobalUI());
    }

    @After
    public void close() throws Exception {
        appData.TerminateApp();
        DriverManager.disposeConnection(new File(app.getExecutionPath(), "bd/gestion.db"));
    }

    private Object run(String code) throws Exception {
        return appData.RunScript("test", "javascript", code, new ScriptContext((XoneDataObject) null));
    }

    @Test
    public void paymentStaysUnpaid() throws Exception {
        // Results go to the screen on view: a customer's edit view.
        Robolectric.buildActivity(EditViewHyper.class,
                new Intent(app, EditViewHyper.class).putExtra("collname", "Clientes").putExtra("ID", "1")).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getLastEditView() instanceof EditViewHyper);

        String sSetup = "var p = paymentManager.getProvider('lorlavan');\n"
                + "p.setupProvider({appLicense: 'LIC', appEnvironment: '%s', appFuc: '999008881', appTerminal: '1', appCurrency: '978'});\n";
        try {
            run(String.format(sSetup, "production"));
            fail("unknown environment accepted");
        } catch (Exception e) {
            assertTrue(e.toString(), e.toString().contains("Invalid app environment value production"));
        }

        run(String.format(sSetup, "test")
                + "p.payment({orderNumber: 'A-17', referencId: 'REF-1', productDescription: 'Gold', amount: '9.95',\n"
                + "  onResult: function (r) { appData.setGlobalMacro('##PAY##', 'PAID ' + r.authorizationCode); },\n"
                + "  onError: function (e) { appData.setGlobalMacro('##PAY##', 'UNPAID ' + e.internalCode + ' ' + e.amount.length); }});");
        String sResult = null;
        for (long end = System.currentTimeMillis() + 10000; sResult == null && System.currentTimeMillis() < end; Thread.sleep(20))
            sResult = appData.GetGlobalMacro("##PAY##");
        assertEquals("UNPAID NOT_AVAILABLE 0", sResult);

        // A payment without its reference is refused before the SDK is asked.
        try {
            run(String.format(sSetup, "test") + "p.payment({productDescription: 'Gold', amount: '1', onResult: function () {}, onError: function () {}});");
            fail("payment without reference accepted");
        } catch (Exception e) {
            assertTrue(e.toString(), e.toString().contains("Empty reference id number"));
        }
    }
}
