/*
 * Stand-in for the JSON data server: not the vendor's code. Written from the client
 * (com.pelvera.db.json.JSONStatement / JSONResultSet): the client POSTs the SQL text as the body
 * (several sentences of a transaction joined by new lines) and reads back a JSON array of row
 * objects for a query, {"recordsaffected": n} for a write, or {"error": "text"} when it fails.
 * The sentences run on an in-memory store (stubs/sqlstore).
 */
package jsondataserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import sqlstore.SqlTableStore;
import sqlstore.StandInHttpServer;

public class JsonDataServer extends StandInHttpServer {
	private final SqlTableStore store;

	public JsonDataServer(SqlTableStore store) {
		super("application/json; charset=utf-8");
		this.store = store;
	}

	@Override
	protected int answer(HttpExchange ex, StringBuilder out) throws IOException {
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
		out.append(reply);
		return 200;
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
