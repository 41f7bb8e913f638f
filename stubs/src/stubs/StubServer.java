package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN: a small HTTP server that stands in for the outside services the collectors talk to
 * (the MediaWiki hosts, toolserver.org, the trunk, Facebook and Twitter), none of which can be
 * reached here. The programs reach it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); it answers by the request's host, computing
 * every answer from the small data set in stubs/data.
 */
public class StubServer {

	private final HttpServer server;
	private final ServerSocket front;
	private final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		WikiStub.register(this);
		TwitterStub.register(this);
		FacebookStub.register(this);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestURI().getHost();
				if (host == null) {
					host = ex.getRequestHeaders().getFirst("Host");
				}
				HttpHandler handler = host == null ? null : hosts.get(host.replaceFirst(":\\d+$", ""));
				try {
					if (handler == null) {
						send(ex, 404, "text/plain", "no stand-in for host " + host);
					} else {
						handler.handle(ex);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", String.valueOf(e));
				}
			}
		});
		server.start();
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!front.isClosed()) {
					try {
						relay(front.accept());
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The clients send characters that a URI may not hold (a raw '|', say), which the JDK server
	 * refuses: the front socket escapes them in the request line, asks for one request per
	 * connection, and passes the bytes on both ways.
	 */
	private void relay(final Socket client) throws IOException {
		final Socket back = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
		final InputStream in = client.getInputStream();
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';) {
			line.append(c == '|' || c == '{' || c == '}' || c == '^' || c == '`' || c > 126
					? String.format("%%%02X", c) : String.valueOf((char) c));
		}
		back.getOutputStream().write((line.toString().trim() + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
		pump(in, back.getOutputStream(), back);
		pump(back.getInputStream(), client.getOutputStream(), client);
	}

	private static void pump(final InputStream in, final OutputStream out, final Socket closeAfter) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] b = new byte[8192];
				try {
					for (int n; (n = in.read(b)) > 0;) {
						out.write(b, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// the other side closed
				}
				try {
					closeAfter.close();
				} catch (IOException e) {
					// already closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void addHost(String host, HttpHandler handler) {
		hosts.put(host, handler);
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() throws IOException {
		front.close();
		server.stop(0);
	}

	public static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The query string's parameters, then those of a posted form body. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), params);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			parse(readBody(ex), params);
		}
		return params;
	}

	public static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void parse(String raw, Map<String, String> into) throws UnsupportedEncodingException {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/** A file of the stand-in's data set, stubs/data/NAME. */
	public static String data(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir", "stubs"), "data", name)),
				StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		new StubServer(port);
		System.out.println("stand-in listening on 127.0.0.1:" + port);
	}
}
