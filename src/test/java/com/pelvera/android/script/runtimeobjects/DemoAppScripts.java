package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * The demo app loaded afresh for each test that runs scripts on it, and the JavaScript that the
 * tests run on it.
 */
public abstract class DemoAppScripts {
    protected xoneApp app;
    protected XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        appData = DemoApp.load();
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    protected Object run(String code, Object... params) throws Exception {
        return DemoApp.run(appData, "javascript", code, params);
    }

    protected void expect(Class<? extends Throwable> type, String text, String code) throws Exception {
        DemoApp.expect(appData, type, text, code);
    }
}
