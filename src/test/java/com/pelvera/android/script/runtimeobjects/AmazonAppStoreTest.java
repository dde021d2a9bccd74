package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.DemoApp;
import xone.scripting.vbscript.XoneVBSVariable;

/**
 * The AmazonAppStore script object: without the store it refuses to buy, and with the store
 * present (the SDK's stand-in behind it) nothing is ever paid for.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonAppStoreTest extends DemoAppScripts {

    private Object run(String language, String code, Object... params) throws Exception {
        return DemoApp.run(appData, language, code, params);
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
