/*
 * Stand-in for the app's backend server, which can't be had here. It runs on the JDK's
 * com.sun.net.httpserver on this machine, over HTTP and HTTPS (key and certificate for localhost
 * and 127.0.0.1 in stubs/backend.p12), and computes every answer from the request:
 * - GET /files/NAME: the file NAME from the folder it is given, a Range of bytes=A-B or bytes=A-
 *   as 206 with that slice, without Range as 200 with the whole file; a missing file is 404;
 * - the encrypted API: a POST whose Content-Encoding names grip or deflafe, or whose body is an
 *   envelope; the answer is a JSON of what it found and of the request's headers, encoded the same
 *   way as the request;
 * - an upload (multipart POST): a line per part, "name filename size", then the text below;
 * - any other GET or POST: as text, the method, path and query, the headers and the body's length.
 */
package com.caldazo.stubs;

import com.caldazo.commons.crypto.Codec;
import com.caldazo.commons.utils.ByteUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class BackendServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final String GZIP = "grip";
	private static final String CIPHER = "deflafe";

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	private final String seedKey;

	/**
	 * Starts on 127.0.0.1 at the given port, 0 for any free one (see getPort()), serving the files
	 * of folder and decrypting the API with the seed key. The same answers come over HTTPS at a free
	 * port (see getTlsPort()), with the key store that javax.net.ssl.keyStore names.
	 */
	public BackendServer(int port, File folder, String seedKey) throws IOException {
		this.folder = folder;
		this.seedKey = seedKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try {
			tlsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		for (HttpServer each : new HttpServer[] { server, tlsServer }) {
			each.createContext("/", this::handle);
			each.setExecutor(executor);
			each.start();
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public int getTlsPort() {
		return tlsServer.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			Headers headers = exchange.getRequestHeaders();
			String type = String.valueOf(headers.getFirst("Content-Type"));
			String encoding = headers.getFirst("Content-Encoding");
			boolean post = "POST".equals(exchange.getRequestMethod());
			if (!post && path.startsWith("/files/")) {
				serveFile(exchange, new File(folder, path.substring("/files/".length())));
			} else if (post && type.startsWith("multipart/form-data")) {
				send(exchange, 200, (upload(type, body) + echo(exchange, body)).getBytes(StandardCharsets.UTF_8));
			} else if (post && (encoding != null || envelope(body) != null)) {
				api(exchange, path, encoding == null ? "" : encoding, body);
			} else {
				send(exchange, 200, echo(exchange, body).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// A client that aborts after the headers (the downloaders' length request) lands here.
			try {
				send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException ignored) {
				// the answer was under way already
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, ("no such file: " + file.getName()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		Matcher m = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
		if (m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				end = Math.min(end, Long.parseLong(m.group(2)));
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		byte[] slice = new byte[(int) (end - start + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(start);
			raf.readFully(slice);
		}
		send(exchange, status, slice);
	}

	/** Undoes the request's encoding, takes the envelope apart and answers encoded the same way. */
	private void api(HttpExchange exchange, String path, String encoding, byte[] body) throws Exception {
		byte[] data = body;
		if (encoding.contains(CIPHER)) {
			data = Codec.getInstance().decrypt(seedKey, data);
		}
		if (encoding.contains(GZIP)) {
			data = ByteUtils.gzipDecompress(data);
		}
		JSONObject answer = new JSONObject();
		answer.put("path", path);
		answer.put("headers", new JSONObject(exchange.getRequestHeaders()));
		Object[] env = envelope(data);
		if (env == null) {
			answer.put("text", new String(data, StandardCharsets.UTF_8));
		} else {
			JSONObject json = (JSONObject) env[0];
			answer.put("header", json.opt("header"));
			answer.put("body", json.opt("body"));
			answer.put("binaryLength", ((byte[]) env[1]).length);
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		if (encoding.contains(GZIP)) {
			out = ByteUtils.gzipCompress(out);
		}
		if (encoding.contains(CIPHER)) {
			out = Codec.getInstance().encrypt(seedKey, out);
		}
		if (!encoding.isEmpty()) {
			exchange.getResponseHeaders().set("Content-Encoding", encoding);
		}
		send(exchange, 200, out);
	}

	/**
	 * The envelope's JSON and binary tail, or null when data is none: the little-endian length of
	 * the rest, the little-endian length of the JSON, the JSON, then the binary.
	 */
	private static Object[] envelope(byte[] data) {
		if (data.length < 8) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int rest = buffer.getInt();
		int jsonLength = buffer.getInt();
		if (rest != data.length - 4 || jsonLength < 0 || jsonLength > rest - 4) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(new String(data, 8, jsonLength, StandardCharsets.UTF_8));
			return new Object[] { json, Arrays.copyOfRange(data, 8 + jsonLength, data.length) };
		} catch (Exception e) {
			return null;
		}
	}

	/** A line for each part: its name, its file name and its size. */
	private static String upload(String type, byte[] body) {
		String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
		String all = new String(body, StandardCharsets.ISO_8859_1);
		StringBuilder sb = new StringBuilder();
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String head = part.substring(0, headerEnd);
			int size = part.length() - headerEnd - 4 - (part.endsWith("\r\n") ? 2 : 0);
			sb.append(attribute(head, "name")).append(' ').append(attribute(head, "filename"))
					.append(' ').append(size).append('\n');
		}
		return sb.toString();
	}

	private static String attribute(String head, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : "";
	}

	private static String echo(HttpExchange exchange, byte[] body) {
		StringBuilder sb = new StringBuilder();
		sb.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
		for (Map.Entry<String, List<String>> e : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
			for (String value : e.getValue()) {
				sb.append(e.getKey()).append(": ").append(value).append('\n');
			}
		}
		sb.append("body-length: ").append(body.length).append('\n');
		return sb.toString();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
