/*
 * Stand-in for the JSON data server: not the vendor's code. Written from the client
 * (com.pelvera.db.json.JSONStatement / JSONResultSet): the client POSTs the SQL text as the body
 * (several sentences of a transaction joined by new lines) and reads back a JSON array of row
 * objects for a query, {"recordsaffected": n} for a write, or {"error": "text"} when it fails.
 * The sentences run on an in-memory store (stubs/sqlstore).
 */
package jsondataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import sqlstore.SqlTableStore;

public class JsonDataServer {
	private final SqlTableStore store;
	private HttpServer server;

	public JsonDataServer(SqlTableStore store) {
		this.store = store;
	}

	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (body.startsWith("sql="))
				body = URLDecoder.decode(body.substring(4), StandardCharsets.UTF_8);
			String reply;
			try {
				SqlTableStore.Result last = null;
				int affected = 0;
				for (String sql : body.split("\n")) {
					if (sql.isBlank())
						continue;
					last = store.execute(sql);
					if (last.rows == null)
						affected += last.affected;
				}
				if (last != null && last.rows != null)
					reply = rows(last);
				else
					reply = "{\"recordsaffected\":" + affected + "}";
			} catch (SqlTableStore.SqlError e) {
				reply = "{\"error\":" + quote(e.getMessage()) + "}";
			}
			byte[] data = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
		} finally {
			ex.close();
		}
	}

	private static String rows(SqlTableStore.Result result) {
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, Object> row : result.rows) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				sb.append(quote(e.getKey())).append(':');
				Object v = e.getValue();
				sb.append(v == null ? "null" : v instanceof Number ? v.toString() : quote(v.toString()));
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
