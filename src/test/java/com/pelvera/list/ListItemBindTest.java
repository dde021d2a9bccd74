package com.pelvera.list;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Hashtable;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListItemBindTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XoneApplication app;

    @Before
    public void loadDemoApp() throws Exception {
        app = DemoApp.open(tmp.newFolder("app_demo"));
    }

    @After
    public void close() throws Exception {
        DemoApp.close(app);
    }

    @Test
    public void bindVbscriptOnARowBindsAVbscriptHandler() throws Exception {
        XoneDataCollection clientes = app.GetCollection("Clientes");
        clientes.LoadAll();
        XoneDataObject obj = clientes.get(0);
        ListItemCached cached = new ListItemCached(new Hashtable<>(), new Hashtable<>(), 0, obj, new ArrayList<>());
        ListItemProperties props = new ListItemProperties(0, obj, new ArrayList<>(), 0, false);

        cached.bindVbscript(false, "NOMBRE", "onchange", "a = 1");
        props.bindVbscript(false, "SALDO", "onchange", "b = 2");

        assertEquals("vbscript:a = 1", String.valueOf(cached.getEventCallback("onchange", "NOMBRE").get(0).getFunctionText()));
        assertEquals("vbscript:b = 2", String.valueOf(props.getEventCallback("onchange", "SALDO").get(0).getFunctionText()));
    }
}
