package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.pelvera.db.commons.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads the example app (examples/demo) the way the framework's load task does: licence and
 * master data, mappings, the SQLite database with the "gen" prefix, then the autologon user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XoneApplicationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appDir;
    private XoneApplication app;

    @Before
    public void loadDemoApp() throws Exception {
        appDir = tmp.newFolder("app_demo");
        app = DemoApp.open(appDir);
        assertNotNull(app.LogonUser("admin", "", "Unknown user {0}"));
    }

    @After
    public void close() throws Exception {
        DemoApp.close(app);
    }

    @Test
    public void loadsTheDemoAppAndListsFilteredSortedCustomers() throws Exception {
        assertEquals("demo", app.getApplicationName());
        // Master data: the logon user and the company reached through its IDEMPRESA mapping.
        assertEquals("Administrator", app.getUser().get("NOMBRE"));
        assertEquals("Demo company", app.getCompany().get("NOMBRE"));

        XoneDataCollection clientes = app.GetCollection("Clientes");
        clientes.setFilter("SALDO >= 0");
        clientes.setSort("NOMBRE DESC");
        clientes.LoadAll();
        assertEquals(2, clientes.getCount());
        assertEquals("Second customer", clientes.get(0).get("NOMBRE"));
        assertEquals(120.5, (Double) clientes.get(1).get("SALDO"), 0.001);

        clientes.setFilter("SALDO > 100");
        clientes.LoadAll();
        assertEquals(1, clientes.getCount());
        assertEquals("555 0101", clientes.get(0).get("TELEFONO"));
    }

    @Test
    public void savesReadsBackAndDeletesAnObject() throws Exception {
        XoneDataCollection clientes = app.GetCollection("Clientes");
        int queued = count("SELECT COUNT(*) AS N FROM master_replica_queue");

        XoneDataObject obj = clientes.CreateObject();
        obj.put("NOMBRE", "Third customer");
        obj.put("SALDO", "75.25");
        assertTrue(obj.Save());
        assertTrue(obj.getId() > 2);
        // The replicating client queues each write for the replicator.
        assertEquals(queued + 1, count("SELECT COUNT(*) AS N FROM master_replica_queue"));

        XoneDataCollection fresh = clientes.CreateClone();
        XoneDataObject back = fresh.get(String.valueOf(obj.getId()));
        assertNotNull(back);
        assertEquals("Third customer", back.get("NOMBRE"));
        assertEquals(75.25, (Double) back.get("SALDO"), 0.001);
        assertEquals(35, back.GetRawStringField("ROWID").length());

        back.put("TELEFONO", "555 0103");
        assertTrue(back.Save());
        assertEquals(1, count("SELECT COUNT(*) AS N FROM gen_clientes WHERE TELEFONO = '555 0103'"));

        assertTrue(fresh.DeleteItem(back));
        assertEquals(0, count("SELECT COUNT(*) AS N FROM gen_clientes WHERE NOMBRE = 'Third customer'"));
        assertNull(clientes.CreateClone().get(String.valueOf(obj.getId())));

        // A table without a row id column: its replicated insert gives no key back, yet the object gets it.
        app.GetConnection().ExecuteSqlString("CREATE TABLE gen_notas (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, TEXTO TEXT)");
        com.pelvera.xml.XmlDocument doc = com.pelvera.xml.XmlDocument.getInstance();
        doc.Deserialize(RuntimeEnvironment.getApplication(), null, new ByteArrayInputStream(("<coll name=\"Notas\" objname=\"notas\" idfieldname=\"ID\">"
                + "<prop name=\"ID\" type=\"N\"/><prop name=\"TEXTO\" type=\"T\"/></coll>").getBytes(StandardCharsets.UTF_8)), true);
        XoneDataCollection notas = new XoneDataCollection(app, doc.getRootNode(), 1);
        assertTrue(notas.Load());
        XoneDataObject nota = notas.CreateObject();
        nota.put("TEXTO", "no row id");
        assertTrue(nota.Save());
        assertEquals(1L, nota.get("ID"));
    }

    @Test
    public void evaluatesFieldFormulaAndProperty() throws Exception {
        XoneDataCollection clientes = app.GetCollection("Clientes");
        clientes.setSort("ID");
        clientes.LoadAll();
        XoneDataObject first = clientes.get(0);

        // ext-formula: the field's SQL runs in the background and the notifier gets the value.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> value = new AtomicReference<>();
        app.setEvalNotifier((rowId, field, v) -> {
            if ("TOTAL".equals(field) && "1".equals(String.valueOf(rowId))) {
                value.set(v);
                done.countDown();
            }
        });
        assertTrue(app.PostFieldEvaluation(first, "TOTAL"));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(120.5, Double.parseDouble(String.valueOf(value.get())), 0.001);
        assertFalse(app.PostFieldEvaluation(first, "NOSUCHFIELD"));
        app.setEvalNotifier(null);

        // The disableedit property develops the object's field, then parses as a formula.
        String locked = first.FieldPropertyValue("SALDO", "disableedit");
        assertEquals("120.5 > 100", locked);
        assertTrue(clientes.AddFormula(locked));
        assertEquals(Boolean.TRUE, value(clientes.getFormulas().get(locked).EvaluateFormula()));
        String open = clientes.get(1).FieldPropertyValue("SALDO", "disableedit");
        assertTrue(clientes.AddFormula(open));
        assertEquals(Boolean.FALSE, value(clientes.getFormulas().get(open).EvaluateFormula()));
    }

    @Test
    public void linkedFieldReadsTheFieldOfTheObjectItsLinkPointsAt() throws Exception {
        // The user's IDEMPRESA maps to Empresas: a field linked to it reads that company's NOMBRE.
        XoneDataObject user = app.getUser();
        user.SetFieldPropertyValue("EMPRESA", "linkedto", "IDEMPRESA");
        user.SetFieldPropertyValue("EMPRESA", "linkedfield", "NOMBRE");
        assertEquals("Demo company", user.get("EMPRESA"));
    }

    @Test
    public void badLicenceMissingCollectionAndMalformedMappingsFail() throws Exception {
        try {
            app.GetCollection("NoSuchCollection");
            fail("missing collection loaded");
        } catch (XoneCollectionNotFoundException e) {
            assertEquals(-1024, e.getCode());
            assertEquals("NoSuchCollection", e.getCollectionName());
        }

        XoneApplication broken = new XoneApplication(null, RuntimeEnvironment.getApplication(), null);
        // A licence number must have 24 characters.
        assertEquals(-2, broken.InitMasterData(new ByteArrayInputStream("License=12345\n".getBytes(StandardCharsets.UTF_8))));
        byte[] bad = "<xone><app name=\"x\"><collprops></xone>".getBytes(StandardCharsets.UTF_8);
        try {
            broken.LoadConfigFile(appDir.getAbsolutePath(), null, new ByteArrayInputStream(bad), false, 1);
            fail("malformed mappings loaded");
        } catch (org.xmlpull.v1.XmlPullParserException expected) {
            // the parser names the mismatched tag
        }
    }

    @Test
    public void aCollsPropsAreItsOwnPropChildrenNamingTheirGroup() throws Exception {
        // A group node describes the group only: a prop written inside it is none of the coll's.
        byte[] xml = ("<coll name=\"Notas\" objname=\"notas\"><group name=\"General\" id=\"1\"><prop name=\"NESTED\"/></group>"
                + "<prop name=\"TEXTO\" group=\"1\"/></coll>").getBytes(StandardCharsets.UTF_8);
        com.pelvera.xml.XmlDocument doc = com.pelvera.xml.XmlDocument.getInstance();
        doc.Deserialize(RuntimeEnvironment.getApplication(), null, new ByteArrayInputStream(xml), true);
        XoneDataCollection notas = new XoneDataCollection(app, doc.getRootNode(), 1);
        assertTrue(notas.Load());
        assertEquals(1, notas.getPropertyCount());
        assertEquals("1", notas.FieldPropertyValue("TEXTO", "group"));
    }

    @Test
    public void companyListsHoldEveryAncestorAndAnOnlyChildsParent() throws Exception {
        // Demo company 1 is the top; 2 is its child and 3 is 2's child.
        app.GetConnection().ExecuteSqlString("INSERT INTO gen_empresas (ID, NOMBRE, IDPADRE) VALUES (2, 'Branch', 1)");
        app.GetConnection().ExecuteSqlString("INSERT INTO gen_empresas (ID, NOMBRE, IDPADRE) VALUES (3, 'Shop', 2)");
        assertTrue(app.LoadEnterprise("3"));
        assertEquals("3,2,1", app.getEntIdLevel());
        assertTrue(app.LoadEnterprise("2"));
        assertEquals("3,2", app.getEntIdColl());
    }

    @Test
    public void dateOnlyVariantToStringDropsTheTime() throws Exception {
        java.util.Date date = new java.util.GregorianCalendar(2024, java.util.Calendar.MARCH, 5, 14, 30).getTime();
        String sDate = app.VariantToString(date, 1);
        assertFalse(sDate, sDate.contains("00:00:00"));
        assertTrue(sDate, sDate.contains("2024"));
    }

    private static Object value(Object o) {
        return o instanceof com.pelvera.interfaces.FormulaToken ? ((com.pelvera.interfaces.FormulaToken) o).<Object>getRawTokenValue() : o;
    }

    private int count(String sql) throws Exception {
        ResultSet rs = app.GetConnection().CreateRecordset(sql);
        try {
            assertTrue(rs.next());
            return rs.getInt("N");
        } finally {
            rs.close();
        }
    }
}
