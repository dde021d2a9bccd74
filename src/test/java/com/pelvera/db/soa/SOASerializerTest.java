package com.pelvera.db.soa;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * An order with two child collections, serialized as the request of a SOA call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SOASerializerTest {
    private static final String COLLS =
            "<coll name=\"Pedidos\" objname=\"pedidos\" idfieldname=\"NUMERO\">"
            + "<prop name=\"NUMERO\" type=\"T\"/>"
            + "<prop name=\"REFS\" type=\"Z\" contents=\"Refs\" remove-namespace=\"true\"/>"
            + "<prop name=\"LINEAS\" type=\"Z\" contents=\"Lineas\"/>"
            + "<contents name=\"Refs\" src=\"Refs\"/><contents name=\"Lineas\" src=\"Lineas\"/></coll>"
            + "<coll name=\"Refs\" objname=\"refs\" idfieldname=\"REF\"><prop name=\"REF\" type=\"T\"/></coll>"
            + "<coll name=\"Lineas\" objname=\"lineas\" idfieldname=\"REF\"><prop name=\"REF\" type=\"T\"/><prop name=\"CANTIDAD\" type=\"N\"/></coll>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XoneApplication app;
    private XoneDataObject pedido;

    @Before
    public void loadOrder() throws Exception {
        File appDir = tmp.newFolder("app_demo");
        app = new XoneApplication(null, RuntimeEnvironment.getApplication(), null);
        app.setAppPath(DemoApp.copy(appDir));
        File mappings = new File(appDir, "mappings.xml");
        String sMappings = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8);
        Files.write(mappings.toPath(), sMappings.replace("</collprops>", COLLS + "</collprops>").getBytes(StandardCharsets.UTF_8));
        DemoApp.open(app);

        pedido = app.GetCollection("Pedidos").CreateObject();
        pedido.put("NUMERO", "P1");
        XoneDataCollection refs = pedido.Contents("Refs");
        XoneDataCollection lineas = pedido.Contents("Lineas");
        for (String sRef : new String[] {"A1", "B2"}) {
            XoneDataObject ref = refs.CreateObject();
            ref.put("REF", sRef);
            refs.AddItem(ref);
            XoneDataObject linea = lineas.CreateObject();
            linea.put("REF", sRef);
            linea.put("CANTIDAD", 3);
            lineas.AddItem(linea);
        }
    }

    @After
    public void close() throws Exception {
        DemoApp.close(app);
    }

    @Test
    public void childCollectionWithOneFieldSendsItsValues() {
        SoapObject request = SOASerializer.getSoapObject(pedido, "urn:demo");
        assertEquals(Arrays.asList("A1", "B2"), request.getProperty("REFS"));
    }

    @Test
    public void removedNamespaceStaysWithItsField() {
        SoapObject request = SOASerializer.getSoapObject(pedido, "urn:demo");
        List<?> lineas = (List<?>) request.getProperty("LINEAS");
        assertEquals("urn:demo", ((SoapObject) lineas.get(0)).getNamespace());
        assertEquals("A1", ((SoapObject) lineas.get(0)).getProperty("REF"));
    }
}
