/*
 * Drives CipherHttpClient against the local backend and checks, from the JSON or header text the
 * server echoes back, what reached it: the envelope's header and body, the length of the binary
 * tail, the request path and the identity headers. Before each test, setUpClient points relative
 * URLs at the backend's HTTPS port and fills PhoneIdentifier, the seed map and the app name. Each
 * request gets its own Answer and is waited on by idling the main Looper, where the callbacks
 * arrive.
 */
package com.caldazo.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldazo.sdk.DomainManager;
import com.caldazo.sdk.PhoneIdentifier;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class CipherHttpClientTest extends WithBackend {

	/**
	 * These are the header names every request must carry. The server's echo lists each header's
	 * values as an array, hence the getJSONArray(...).getString(0) checks below.
	 */
	private static final String[] IDENTITY = { "App", "Imei", "Imsi", "Screen", "Mid", "Uuid", "Cid", "Sid", "Date", "Network" };
	private final CipherHttpClient client = new CipherHttpClient();

	@Before
	public void setUpClient() {
		// A relative URL such as "url" is resolved against this domain. The "ip:HOST:PORT" form
		// here targets the backend's HTTPS port, not the plain port in base.
		DomainManager.getInstance().setDomain("ip:127.0.0.1:" + server.getTlsPort());
		PhoneIdentifier id = PhoneIdentifier.getInstance();
		id.setMid("mid-1");
		id.setUuid("uuid-1");
		id.setCid("cid-1");
		id.setSid("sid-1");
		id.setDate("20261216");
		// Seed key "k" is the same key WithBackend passes to the backend. The 7005 test swaps it
		// for a key missing from this map.
		client.setSecretSeeds(Collections.singletonMap("k", "secret of k"));
		client.setSeedKey("k");
		client.setAppName("APP");
	}

	@Test
	public void postPacksMapJsonAndStringWithBinary() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("q", "map");
		Answer fromMap = new Answer();
		// The six-argument post sends the map as the envelope body and the 3-byte array as its
		// binary tail; the server reports both back.
		client.post(context, "url", null, map, new byte[3], fromMap);
		JSONObject json = fromMap.json();
		assertEquals("map", json.getJSONObject("body").getString("q"));
		assertEquals(3, json.getInt("binaryLength"));
		// The app name is put in front of the relative path, so "url" arrives as /APP/url.
		assertEquals("/APP/url", json.getString("path"));
		assertEquals("mid-1", json.getJSONObject("header").getString("mid"));
		JSONObject headers = json.getJSONObject("headers");
		for (String name : IDENTITY) {
			assertTrue(name, headers.has(name));
		}
		assertEquals("APP", headers.getJSONArray("App").getString(0));
		assertEquals("sid-1", headers.getJSONArray("Sid").getString(0));

		Answer fromJson = new Answer();
		client.post(context, "url", null, new JSONObject().put("q", "json"), new byte[2], fromJson);
		assertEquals("json", fromJson.json().getJSONObject("body").getString("q"));
		assertEquals(2, fromJson.json().getInt("binaryLength"));

		Answer fromString = new Answer();
		// A leading slash is not doubled: "/url" also arrives as /APP/url. A null binary part is
		// allowed.
		client.post(context, "/url", null, "text", null, fromString);
		assertEquals("text", fromString.json().getString("body"));
		assertEquals("/APP/url", fromString.json().getString("path"));
	}

	@Test
	public void postOfEncodedBytesAddsNoSecondEnvelope() throws Exception {
		// This is a hand-built envelope: a little-endian int counting everything after it, a
		// little-endian int for the JSON length, the JSON, then the binary tail. This JSON is 33
		// bytes, so the first int is 4 + 33 + 2 = 39 and the buffer is 8 + 33 + 2 = 43 bytes.
		byte[] json = "{\"header\":{\"h\":\"1\"},\"body\":\"pre\"}".getBytes(StandardCharsets.UTF_8);
		ByteBuffer envelope = ByteBuffer.allocate(8 + json.length + 2).order(ByteOrder.LITTLE_ENDIAN);
		envelope.putInt(4 + json.length + 2).putInt(json.length).put(json).put(new byte[] { 9, 9 });
		Answer answer = new Answer();
		// The five-argument post with a byte array sends it as an envelope already packed. The
		// server finds this envelope's own header, body and 2-byte tail rather than a new envelope
		// wrapped around them.
		client.post(context, "raw", null, envelope.array(), answer);
		JSONObject found = answer.json();
		assertEquals("1", found.getJSONObject("header").getString("h"));
		assertEquals("pre", found.getString("body"));
		assertEquals(2, found.getInt("binaryLength"));
		assertEquals("grip,deflafe", found.getJSONObject("headers").getJSONArray("Content-encoding").getString(0));
	}

	@Test
	public void getAndUploadCarryIdentityAndOwnHeaders() throws Exception {
		Header[] own = { new BasicHeader("X-Own", "mine") };
		Answer got = new Answer();
		// get and upload take absolute URLs on the plain HTTP port. They are checked against the
		// raw header dump the backend returns, one "Name: value" line per header.
		client.get(context, base + "/echo", own, got);
		File file = new File(folder, "up.bin");
		Files.write(file.toPath(), new byte[10]);
		Answer uploaded = new Answer();
		client.upload(context, base + "/upload", own, file, uploaded);
		for (Answer answer : new Answer[] { got, uploaded }) {
			String text = answer.await().text;
			for (String name : IDENTITY) {
				assertTrue(name + " in " + text, text.contains("\n" + name + ": "));
			}
			assertTrue(text, text.contains("\nApp: APP\n") && text.contains("\nUuid: uuid-1\n"));
			// The caller's own header arrives alongside the identity headers. The dump prints
			// names with only the first letter capitalised, hence X-own.
			assertTrue(text, text.contains("\nX-own: mine\n"));
		}
		// The backend's upload answer starts with the part name, the file name and the byte count,
		// here 10.
		assertTrue(uploaded.text, uploaded.text.startsWith("attachement up.bin 10\n"));
	}

	@Test
	public void emptyUrlOrUnknownSeedKeyFailsWith7005() throws Exception {
		Answer emptyUrl = new Answer();
		// An empty URL and a seed key missing from the secret map both end in failure status 7005,
		// delivered to the handler rather than thrown.
		client.post(context, "", null, "x", null, emptyUrl);
		assertEquals(7005, emptyUrl.await().status);
		client.setSeedKey("unknown");
		Answer unknownKey = new Answer();
		client.post(context, "url", null, "x", null, unknownKey);
		assertEquals(7005, unknownKey.await().status);
	}

	@Test
	public void withoutCompressAndEncryptTheEnvelopeGoesPlain() throws Exception {
		// With both switches off the server reads the envelope as is, and no Content-encoding
		// header is sent.
		client.setCompress(false);
		client.setEncrypt(false);
		Answer answer = new Answer();
		client.post(context, "url", null, "plain", null, answer);
		JSONObject found = answer.json();
		assertEquals("plain", found.getString("body"));
		assertFalse(found.getJSONObject("headers").has("Content-encoding"));
	}

	@Test
	public void withoutEncodeTheDataGoesAsItsText() throws Exception {
		// Without encoding, the string goes alone instead of in an envelope, and the server
		// reports it under "text".
		client.setNeedEncode(false);
		Answer answer = new Answer();
		client.post(context, "url", null, "just text", null, answer);
		assertEquals("just text", answer.json().getString("text"));
	}

	@Test
	public void absoluteUrlIsKept() throws Exception {
		Answer answer = new Answer();
		// A URL that already names scheme and host is sent as given, with neither the app-name
		// prefix nor the configured domain.
		client.post(context, base + "/abs/path", null, "x", null, answer);
		assertEquals("/abs/path", answer.json().getString("path"));
	}
}
