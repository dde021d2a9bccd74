/*
 * Stand-in support for the stand-in data servers (stubs/jsondataserver, stubs/xmlrpcserver,
 * stubs/soapserver, stubs/cgsproxyserver): not the vendor's code. A local HTTP server on a free port that sends back,
 * as UTF-8 text of one content type, the reply the server makes to each request.
 */
package sqlstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public abstract class StandInHttpServer {
	private final String contentType;
	private HttpServer server;

	protected StandInHttpServer(String contentType) {
		this.contentType = contentType;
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

	/** Writes the reply to the request into out and returns the HTTP status. */
	protected abstract int answer(HttpExchange ex, StringBuilder out) throws IOException;

	private void handle(HttpExchange ex) throws IOException {
		try {
			StringBuilder out = new StringBuilder();
			int status = answer(ex, out);
			byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", contentType);
			ex.sendResponseHeaders(status, data.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
		} finally {
			ex.close();
		}
	}
}
