/*
 * Stand-in for the replication server: not the vendor's code. The real server cannot be had; this
 * small one was written from the client's protocol code in com.pelvera.replicator (RplCommand,
 * BatchOperations, the Tcp/RestJson/WebSocket transports and the file transfer of
 * ReplicatorIntentFiles) and does the server's work on its own store (ReplicaStore).
 *
 * It listens on 127.0.0.1 only:
 *   HTTP port       POST /rsproxy/get_status.aspx  binary command (TcpTransport's HTTP mode)
 *                   POST any other path            JSON broker message (RestJsonTransport)
 *                   GET  /files/<name>             file download (ReplicatorIntentFiles by HTTP)
 *   TCP port        one binary command per connection (TcpTransport)
 *   WebSocket port  JSON broker messages as text frames (WebSocketTransport, WebSocketTransportV2)
 * The JSON messages are {"cmd":"rplcommand","transacid":..,"data":<Base64 command>} answered by
 * {"transacid":..,"result":true,"data":<Base64 answer>}, and {"cmd":"downloadFile","data":<Base64
 * file name>,"offset":..,"blocksize":..} answered with the file part and "eof".
 *
 * license.ini of a test app then points here, for example ServerADDR=127.0.0.1 with Port set to
 * the TCP port, ServerADDR=http://127.0.0.1:<http port> (TransportMode=restjson for JSON), or
 * ServerADDR=ws://127.0.0.1:<ws port>, and FileDownloadURL=http://127.0.0.1:<http port>/files.
 *
 * In a test: new ReplicaServer(0, dir).start(), read the ports, ... stop().
 */
package replicaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ReplicaServer {
	private static final String HOST = "127.0.0.1";
	private static final int MAX_COMMAND_SIZE = 64 * 1024 * 1024;

	private final ReplicaStore store;
	private final int nHttpPortWanted;
	private final int nTcpPortWanted;
	private final int nWsPortWanted;

	private HttpServer httpServer;
	private ServerSocket tcpServer;
	private JsonWebSocketServer wsServer;
	private ExecutorService executor;
	private volatile boolean bRunning;

	/**
	 * HTTP on nPort, TCP on nPort + 1, WebSocket on nPort + 2; with 0 each gets a free port. State
	 * and files are kept under fDataDir (store.bin and files/), or in memory and a temporary
	 * folder when it is null.
	 */
	public ReplicaServer(int nPort, File fDataDir) throws IOException {
		this(nPort, nPort == 0 ? 0 : nPort + 1, nPort == 0 ? 0 : nPort + 2,
				fDataDir == null ? null : new File(fDataDir, "store.bin"),
				fDataDir == null ? null : new File(fDataDir, "files"));
	}

	public ReplicaServer(int nPort) throws IOException {
		this(nPort, null);
	}

	public ReplicaServer(int nHttpPort, int nTcpPort, int nWsPort, File fStore, File fFilesDir) throws IOException {
		this.nHttpPortWanted = nHttpPort;
		this.nTcpPortWanted = nTcpPort;
		this.nWsPortWanted = nWsPort;
		if (fFilesDir == null) {
			fFilesDir = File.createTempFile("replicaserver", "files");
			if (!fFilesDir.delete() || !fFilesDir.mkdirs())
				throw new IOException("Cannot create " + fFilesDir);
			fFilesDir.deleteOnExit();
		}
		this.store = new ReplicaStore(fStore, fFilesDir);
	}

	public ReplicaStore getStore() {
		return store;
	}

	public synchronized void start() throws IOException {
		if (bRunning)
			return;
		executor = Executors.newCachedThreadPool();
		InetAddress address = InetAddress.getByName(HOST);

		try {
			httpServer = HttpServer.create(new InetSocketAddress(address, nHttpPortWanted), 0);
			httpServer.createContext("/rsproxy/", this::handleBinaryHttp);
			httpServer.createContext("/files/", this::handleFileHttp);
			httpServer.createContext("/", this::handleJsonHttp);
			httpServer.setExecutor(executor);
			httpServer.start();

			tcpServer = new ServerSocket(nTcpPortWanted, 50, address);
			Thread tcpThread = new Thread(this::acceptTcp, "ReplicaServer-tcp");
			tcpThread.setDaemon(true);

			wsServer = new JsonWebSocketServer(new InetSocketAddress(address, nWsPortWanted));
			wsServer.setReuseAddr(true);
			wsServer.start();
			if (!wsServer.started.await(10, TimeUnit.SECONDS) || wsServer.startError != null)
				throw new IOException("WebSocket server did not start", wsServer.startError);

			bRunning = true;
			tcpThread.start();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			stop();
			throw new IOException("Interrupted while starting", e);
		} catch (IOException | RuntimeException e) {
			stop();
			throw e;
		}
	}

	public synchronized void stop() {
		bRunning = false;
		if (httpServer != null) {
			httpServer.stop(0);
			httpServer = null;
		}
		if (tcpServer != null) {
			try {
				tcpServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			tcpServer = null;
		}
		if (wsServer != null) {
			try {
				wsServer.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			wsServer = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public boolean isRunning() {
		return bRunning;
	}

	public int getHttpPort() {
		return httpServer == null ? -1 : httpServer.getAddress().getPort();
	}

	public int getTcpPort() {
		return tcpServer == null ? -1 : tcpServer.getLocalPort();
	}

	public int getWebSocketPort() {
		return wsServer == null ? -1 : wsServer.getPort();
	}

	public String getHttpUrl() {
		return "http://" + HOST + ":" + getHttpPort();
	}

	public String getWebSocketUrl() {
		return "ws://" + HOST + ":" + getWebSocketPort();
	}

	/* ---- TCP ---- */

	private void acceptTcp() {
		ServerSocket server = tcpServer;
		while (bRunning && server != null && !server.isClosed()) {
			try {
				final Socket socket = server.accept();
				executor.execute(() -> handleTcp(socket));
			} catch (SocketException e) {
				// Closed by stop()
				return;
			} catch (Exception e) {
				if (bRunning)
					e.printStackTrace();
			}
		}
	}

	private void handleTcp(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(60000);
			byte[] request = RplMessage.readFrom(s.getInputStream(), MAX_COMMAND_SIZE);
			OutputStream os = s.getOutputStream();
			os.write(store.process(request));
			os.flush();
		} catch (IOException e) {
			if (bRunning)
				e.printStackTrace();
		}
	}

	/* ---- HTTP ---- */

	private void handleBinaryHttp(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] request = readAll(exchange.getRequestBody());
			send(exchange, 200, "binary/rcmd", store.process(request));
		} finally {
			exchange.close();
		}
	}

	private void handleFileHttp(HttpExchange exchange) throws IOException {
		try {
			String sPath = exchange.getRequestURI().getRawPath();
			String sName = URLDecoder.decode(sPath.substring(sPath.indexOf("/files/") + "/files/".length()), "UTF-8");
			byte[] data = "GET".equalsIgnoreCase(exchange.getRequestMethod()) ? store.readFile(sName, 0, -1) : null;
			if (data == null)
				send(exchange, 404, "text/plain", ("Not found: " + sName).getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 200, "application/octet-stream", data);
		} finally {
			exchange.close();
		}
	}

	private void handleJsonHttp(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String sBody = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			send(exchange, 200, "application/json", handleJson(sBody).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int nCode, String sType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", sType);
		exchange.sendResponseHeaders(nCode, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		long nTotal = 0;
		while ((n = is.read(buffer)) != -1) {
			nTotal += n;
			if (nTotal > MAX_COMMAND_SIZE)
				throw new IOException("Request too large");
			os.write(buffer, 0, n);
		}
		return os.toByteArray();
	}

	/* ---- JSON broker messages (REST and WebSocket) ---- */

	String handleJson(String sMessage) {
		Map<String, Object> answer = new LinkedHashMap<>();
		try {
			Map<String, Object> message = FlatJson.parse(sMessage);
			Object transacId = message.get("transacid");
			if (transacId != null)
				answer.put("transacid", transacId.toString());

			String sCommand = String.valueOf(message.get("cmd"));
			Object data = message.get("data");
			if (data == null) {
				fail(answer, "Missing data");
			} else if ("rplcommand".equals(sCommand)) {
				byte[] reply = store.process(Base64.getMimeDecoder().decode(data.toString()));
				answer.put("result", true);
				answer.put("data", Base64.getEncoder().encodeToString(reply));
			} else if ("downloadFile".equals(sCommand)) {
				String sName = new String(Base64.getMimeDecoder().decode(data.toString()), StandardCharsets.UTF_8);
				long nLength = store.getFileLength(sName);
				if (nLength < 0) {
					fail(answer, "File not found: " + sName);
				} else {
					long nOffset = toLong(message.get("offset"), 0);
					long nBlockSize = toLong(message.get("blocksize"), -1);
					byte[] part = store.readFile(sName, nOffset, nBlockSize);
					answer.put("result", true);
					answer.put("data", Base64.getEncoder().encodeToString(part));
					answer.put("eof", Math.max(0, nOffset) + part.length >= nLength);
				}
			} else {
				fail(answer, "Unknown command " + sCommand);
			}
		} catch (Exception e) {
			fail(answer, "Server error: " + e);
		}
		return FlatJson.write(answer);
	}

	private static void fail(Map<String, Object> answer, String sError) {
		answer.put("result", false);
		answer.put("error", sError);
	}

	private static long toLong(Object value, long nDefault) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value != null) {
			try {
				return Long.parseLong(value.toString().trim());
			} catch (NumberFormatException e) {
				return nDefault;
			}
		}
		return nDefault;
	}

	private final class JsonWebSocketServer extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);
		volatile Exception startError;

		JsonWebSocketServer(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			conn.send(handleJson(message));
		}

		@Override
		public void onMessage(WebSocket conn, ByteBuffer message) {
			// Binary frames carry nothing in this protocol
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null && started.getCount() > 0) {
				// The server socket could not be opened
				startError = ex;
				started.countDown();
			} else if (bRunning) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onStart() {
			started.countDown();
		}
	}

	/**
	 * java replicaserver.ReplicaServer <port> [data folder]: HTTP on port, TCP on port + 1,
	 * WebSocket on port + 2, state kept in the data folder (./replicaserver-data by default).
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: ReplicaServer <port> [data folder]");
			System.exit(2);
		}
		File fData = new File(args.length > 1 ? args[1] : "replicaserver-data");
		final ReplicaServer server = new ReplicaServer(Integer.parseInt(args[0]), fData);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Replica server stand-in on " + HOST + ": HTTP " + server.getHttpPort() + ", TCP "
				+ server.getTcpPort() + ", WebSocket " + server.getWebSocketPort() + ", data in " + fData.getAbsolutePath());
	}
}
