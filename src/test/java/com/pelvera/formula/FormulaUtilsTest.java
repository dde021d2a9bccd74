package com.pelvera.formula;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/** Conditions as disableedit/disablevisible give them, on a new customer of the demo app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormulaUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XoneApplication app;
    private XoneDataObject customer;

    @Before
    public void loadDemoApp() throws Exception {
        app = DemoApp.open(tmp.newFolder("app_demo"));
        assertNotNull(app.LogonUser("admin", "", "Unknown user {0}"));
        customer = app.GetCollection("Clientes").CreateObject();
    }

    @After
    public void close() throws Exception {
        DemoApp.close(app);
    }

    @Test
    public void aConditionWithAnEmptyRightSideOrATrailingConnectiveIsEvaluated() throws Exception {
        assertTrue(FormulaUtils.evalFormula(customer, "TELEFONO="));
        assertTrue(FormulaUtils.evalFormula(customer, "TELEFONO='' and"));
    }
}
