/*
 * Replacement of the app's server for local runs and tests: an HTTP server on 127.0.0.1 that
 * answers NotaryActApi's calls on /ws/index.php, serves stored images under /ws/ and a card
 * update page under /android/cardupdate.
 */
package com.belnonex.ru.gdc.notaryact.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts and stops the server and turns HTTP requests into calls of {@link ApiMethods}. Form
 * requests carry "method" and "body"; multipart requests carry "method", "sessionID", an optional
 * "id_type" and the "image" file.
 */
public class NotaryActServer {

	/**
	 * System property the app reads the server's address from, e.g. http://127.0.0.1:8080/.
	 */
	public static final String PROPERTY = "notaryact.server";

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	private final HttpServer httpServer;

	private final ApiMethods api;

	private NotaryActServer(HttpServer httpServer, ApiMethods api) {
		this.httpServer = httpServer;
		this.api = api;
	}

	/**
	 * Starts a server with the seed data on 127.0.0.1; port 0 takes a free port.
	 */
	public static NotaryActServer start(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final NotaryActServer server = new NotaryActServer(httpServer, new ApiMethods());
		httpServer.createContext("/ws/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				server.handleWs(exchange);
			}
		});
		httpServer.createContext("/android/cardupdate", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				server.handleCardUpdate(exchange);
			}
		});
		httpServer.start();
		return server;
	}

	public int getPort() {
		return httpServer.getAddress().getPort();
	}

	/**
	 * The value for {@link #PROPERTY}: http://127.0.0.1:&lt;port&gt;/.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		httpServer.stop(0);
	}

	/**
	 * Makes a logged-in session's calls of the method get this answer; null gives the usual one back.
	 */
	public void answer(String method, JSONObject answer) {
		api.answer(method, answer);
	}

	/**
	 * The entries stored by AddRow, in the order they came.
	 */
	public List<JSONObject> getRows() {
		return api.getRows();
	}

	/**
	 * An image stored by AddImage or AddProfileImage, by the name handed back (without the
	 * "uploads/" of a profile image path); null when there is none.
	 */
	public byte[] getImage(String name) {
		return api.getImage(name);
	}

	private void handleWs(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && "/ws/index.php".equals(path)) {
				Map<String, String> fields = new HashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				byte[] body = readAll(exchange.getRequestBody());
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
					parseMultipart(body, contentType, fields, files);
				} else {
					parseForm(new String(body, ISO_8859_1), fields);
				}
				JSONObject answer = api.call(fields, files);
				send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF_8));
			} else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/ws/uploads/")) {
				String name = path.substring("/ws/uploads/".length());
				byte[] image = api.getImage(name);
				if (image == null) {
					send(exchange, 404, "text/plain", new byte[0]);
				} else {
					send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", image);
				}
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	/**
	 * The page WebBrowserActivity opens to update the card. The local server takes no payment, so
	 * the page reports no android_status and the account keeps its status.
	 */
	private void handleCardUpdate(HttpExchange exchange) throws IOException {
		String page = "<html><body><h3>Card update</h3>"
				+ "<p>The local server takes no card details; the subscription stays as it is.</p>"
				+ "</body></html>";
		send(exchange, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void parseForm(String body, Map<String, String> fields) throws IOException {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/**
	 * Text parts go to fields. A file part goes to files by its name.
	 */
	private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields,
			Map<String, byte[]> files) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		if (boundary.indexOf(';') >= 0) {
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		boundary = boundary.trim().replace("\"", "");
		byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		int pos = indexOf(body, ("--" + boundary).getBytes(ISO_8859_1), 0);
		if (pos < 0) return;
		pos += boundary.length() + 2;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headersStart = pos + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), headersStart);
			if (headersEnd < 0) return;
			String headers = new String(body, headersStart, headersEnd - headersStart, ISO_8859_1);
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (next < 0) return;
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				if (FILENAME.matcher(headers).find()) {
					files.put(name.group(1), data);
				} else {
					fields.put(name.group(1), new String(data, UTF_8));
				}
			}
			pos = next + delimiter.length;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) j++;
			if (j == pattern.length) return i;
		}
		return -1;
	}

	/**
	 * Starts the server on 127.0.0.1, on the port given as the first argument or 8080.
	 */
	public static void main(String[] args) throws IOException {
		NotaryActServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("NotaryAct server replacement listening on " + server.getUrl()
				+ " (run the app with -D" + PROPERTY + "=" + server.getUrl() + ")");
	}
}
