package com.pelvera.db.impl.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * The contacts connection maps the fields id, name, phone and email onto the device's contacts
 * provider, played here by a small provider over an in-memory database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactsConnectionTest {
    /** Serves contacts, data/phones and data/emails like the device's contacts provider. */
    public static class FakeContactsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
            db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
            db.execSQL("INSERT INTO contacts VALUES (1, 'Ana Ruiz', 1), (2, 'Luis Gil', 0)");
            db.execSQL("INSERT INTO phones VALUES (1, '555 0101')");
            db.execSQL("INSERT INTO emails VALUES (1, 'ana@example.com'), (2, 'luis@example.com')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @Config(application = DemoApp.App.class)
    public void collectionListsEachContactsFields() throws Exception {
        Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        XoneApplication app = DemoApp.load(new String(Files.readAllBytes(Paths.get("examples/demo/mappings.xml")), StandardCharsets.UTF_8)
                .replace("entry-point=\"Clientes\"/>", "entry-point=\"Clientes\"><connection name=\"contacts\" connstring=\"provider=xone remote provider;"
                        + "progid=com.pelvera.db.impl.contacts.ContactsConnection\"/></app>")
                .replace("</collprops>", "<coll name=\"Contactos\" sql=\"SELECT id, name, phone, email FROM contacts\" idfieldname=\"id\" connection=\"contacts\">"
                        + "<prop name=\"id\" type=\"N\"/><prop name=\"name\" type=\"T\"/><prop name=\"phone\" type=\"T\"/><prop name=\"email\" type=\"T\"/></coll></collprops>"));
        try {
            XoneDataCollection coll = app.GetCollection("Contactos");
            coll.LoadAll();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < coll.getCount(); i++)
                for (String field : new String[] {"id", "name", "phone", "email"})
                    sb.append(coll.get(i).get(field)).append(field.equals("email") ? "\n" : "|");
            assertEquals("1|Ana Ruiz|555 0101|ana@example.com\n2|Luis Gil|null|luis@example.com\n", sb.toString());
        } finally {
            DemoApp.close(app);
        }
    }

    @Test
    public void queriesMappedContactFieldsAndReportsBadSql() throws Exception {
        Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        String node = "<connection name=\"contacts\" connstring=\"provider=xone remote provider;"
                + "progid=com.pelvera.db.impl.contacts.ContactsConnection\"/>";
        XoneConnectionData conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);

        ResultSet rs = conn.CreateRecordset("SELECT id, name, phone, email FROM contacts ORDER BY name DESC");
        assertTrue(rs.next());
        assertEquals("Luis Gil", rs.getValue("name", 1));
        assertNull(rs.getValue("phone", 1));
        assertEquals("luis@example.com", rs.getValue("email", 1));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("id"));
        assertEquals("555 0101", rs.getValue("phone", 1));
        assertEquals("ana@example.com", rs.getValue("email", 1));
        assertFalse(rs.next());
        rs.close();

        rs = conn.CreateRecordset("SELECT id, name FROM contacts WHERE name = 'Ana Ruiz'");
        assertTrue(rs.next());
        assertEquals(1L, rs.getValue("id", 0));
        assertFalse(rs.next());
        rs.close();

        try {
            conn.CreateRecordset("SELECT name FROM contacts WHERE city = 'x'");
            fail("bad column accepted");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no such column: city"));
        }
        conn.Terminate();
    }

    /** A value that holds a field's name inside a longer word keeps its text in the provider query. */
    @Test
    public void whereValueContainingAFieldNameIsNotRewritten() throws Exception {
        FakeContactsProvider provider = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        ReflectionHelpers.<SQLiteDatabase>getField(provider, "db").execSQL("INSERT INTO contacts VALUES (3, 'David Sidney', 0)");
        String node = "<connection name=\"contacts\" connstring=\"provider=xone remote provider;"
                + "progid=com.pelvera.db.impl.contacts.ContactsConnection\"/>";
        XoneConnectionData conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);

        ResultSet rs = conn.CreateRecordset("SELECT id, name FROM contacts WHERE name = 'David Sidney'");
        assertTrue(rs.next());
        assertEquals(3L, rs.getValue("id", 0));
        rs.close();
        conn.Terminate();
    }
}
