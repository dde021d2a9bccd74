package xone.runtime.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Vector;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * The demo app's customers indexed in a full-text search table and searched by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseSearchHelperTest {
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
    public void searchTableOfOneFieldFindsTheObject() throws Exception {
        XoneDataCollection clientes = app.GetCollection("Clientes");
        clientes.LoadAll();
        Vector<XoneDataObject> vdata = new Vector<>();
        int nSecond = -1;
        for (int i = 0; i < clientes.getCount(); i++) {
            vdata.add(clientes.get(i));
            if ("Second customer".equals(clientes.get(i).get("NOMBRE")))
                nSecond = i;
        }
        CollectionHelpers.createVirtualDatabase(RuntimeEnvironment.getApplication(), "demo", "clientes_search",
                clientes, new String[] {"NOMBRE"}, vdata, 1);
        assertEquals(Collections.singletonList(nSecond),
                CollectionHelpers.doSearch(RuntimeEnvironment.getApplication(), "demo", "clientes_search", "Second"));
    }
}
