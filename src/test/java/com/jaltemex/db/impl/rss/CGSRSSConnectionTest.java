package com.jaltemex.db.impl.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import xone.runtime.core.CXoneRSSConnectionData;
import xone.runtime.core.DemoApp;

/**
 * The feed connection reads an RSS feed served from this machine; the WHERE clause of a query
 * goes to the feed as its query string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CGSRSSConnectionTest {
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss version=\"2.0\"><channel>"
            + "<title>Demo news</title>"
            + "<item><title>First</title><link>http://127.0.0.1/1</link><description>One</description>"
            + "<pubDate>Mon, 15 Jan 2024 10:00:00 GMT</pubDate><guid>n1</guid></item>"
            + "<item><title>Second</title><link>http://127.0.0.1/2</link><description>Two</description></item>"
            + "</channel></rss>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String lastQuery;
    private XoneConnectionData conn;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            lastQuery = ex.getRequestURI().getQuery();
            boolean known = ex.getRequestURI().getPath().equals("/news.xml");
            byte[] body = (lastQuery != null && lastQuery.contains("broken") ? "<rss><channel><item>" : FEED)
                    .getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known)
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            ex.close();
        });
        server.start();
        String node = "<connection name=\"rss\" connstring=\"provider=xone remote provider;progid=CGSRSS.CProxy;data source=http://127.0.0.1:"
                + server.getAddress().getPort() + "/news.xml\"/>";
        conn = DemoApp.connect(tmp.getRoot(), null, node);
    }

    @After
    public void tearDown() {
        conn.Terminate();
        server.stop(0);
    }

    @Test
    public void readsFeedItemsAsRowsAndReportsBadFeeds() throws Exception {
        assertTrue(conn instanceof CXoneRSSConnectionData);
        ResultSet rs = conn.CreateRecordset("SELECT * FROM news WHERE (category='local news')");
        assertEquals("category=local+news", lastQuery);
        assertTrue(rs.next());
        assertEquals("First", rs.getValue("title", 1));
        // The date is re-written in RFC 822 form (local zone): the same instant.
        assertEquals(1705312800000L, new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                .parse(rs.getString("pubDate")).getTime());
        assertEquals("n1", rs.getString("guid"));
        assertEquals(1, rs.getInt("ID"));
        assertTrue(rs.next());
        assertEquals("Two", rs.getValue("description", 1));
        // Columns come from the first item: the second has no date.
        assertNull(rs.getValue("pubDate", 0));
        assertEquals(2, rs.getInt("ID"));
        assertFalse(rs.next());
        rs.close();

        try {
            conn.CreateRecordset("SELECT * FROM news WHERE (mode='broken')");
            fail("malformed feed accepted");
        } catch (org.xml.sax.SAXException expected) {
            // the parser's error reaches the caller
        }
    }

    @Test
    public void readsFeedDatesUnderNonEnglishLocale() throws Exception {
        java.util.Locale previous = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("es", "ES"));
        try {
            ResultSet rs = conn.CreateRecordset("SELECT * FROM news WHERE (category='local')");
            assertTrue(rs.next());
            assertEquals(1705312800000L, new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                    .parse(rs.getString("pubDate")).getTime());
            rs.close();
        } finally {
            java.util.Locale.setDefault(previous);
        }
    }

    @Test
    public void readsUtf8FeedText() throws Exception {
        java.io.File feed = tmp.newFile("utf8.xml");
        java.nio.file.Files.write(feed.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<item><title>Año nuevo en Málaga</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8));

        assertEquals("Año nuevo en Málaga", SaxFeedParser.parse(feed.getPath()).get(0).getHashMap().get("title"));
    }
}
