package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PaymentManager script object on the demo app.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest extends DemoAppScripts {

    @Test
    public void aProviderIsFoundByItsClassName() throws Exception {
        assertEquals("LorlaVan PaymentManager provider script object.", String.valueOf(run(
                "String(paymentManager.getProvider('com.pelvera.android.script.runtimeobjects.LorlaVanProvider'));")));
    }
}
