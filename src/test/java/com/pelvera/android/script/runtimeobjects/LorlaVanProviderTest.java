package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xone.runtime.core.DemoApp;

/**
 * The "lorlavan" payment provider of the PaymentManager script object, over the payment SDK's
 * stand-in: a payment started from a script on a live screen always ends in the onError callback,
 * never as paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DemoApp.App.class)
public class LorlaVanProviderTest extends DemoAppScripts {

    @Before
    public void prepare() throws Exception {
        assertTrue(appData.LogonUser("admin", "", "") != null);
        appData.setUserInterface(new XoneGlobalUI());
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

    @Test
    public void paymentTakesTheReferenceKeyOfTheResultObject() throws Exception {
        Robolectric.buildActivity(EditViewHyper.class,
                new Intent(app, EditViewHyper.class).putExtra("collname", "Clientes").putExtra("ID", "1")).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        run("var p = paymentManager.getProvider('lorlavan');\n"
                + "p.setupProvider({appLicense: 'LIC', appEnvironment: 'test', appFuc: '999008881', appTerminal: '1', appCurrency: '978'});\n"
                + "p.payment({orderNumber: 'A-18', referenceId: 'REF-2', productDescription: 'Gold', amount: '9.95',\n"
                + "  onResult: function (r) { appData.setGlobalMacro('##PAY##', 'PAID'); },\n"
                + "  onError: function (e) { appData.setGlobalMacro('##PAY##', 'UNPAID ' + e.internalCode); }});");
        String sResult = null;
        for (long end = System.currentTimeMillis() + 10000; sResult == null && System.currentTimeMillis() < end; Thread.sleep(20))
            sResult = appData.GetGlobalMacro("##PAY##");
        assertEquals("UNPAID NOT_AVAILABLE", sResult);
    }
}
