/*
 * Checks plain HttpClient against the backend's echo endpoints. Every request gains an rjhmlsow
 * query parameter of digits, joined with ? or with & when the URL already has a query. Byte posts
 * go as application/octet-stream. Uploads send the file as an "attachement" part, or fail with
 * 7011 when the file is absent.
 */
package com.caldazo.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.Header;
import org.junit.Test;

public class HttpClientTest extends WithBackend {

	private final HttpClient client = new HttpClient(true);

	@Test
	public void getAddsRjhmlsowWithQuestionMarkOrAmpersand() {
		// seen[0] is read right after each get with no Looper idling, so the test counts on the
		// handler having run by the time get returns.
		String[] seen = new String[1];
		StringResponseHandler handler = new StringResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				seen[0] = responseString;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				seen[0] = "failure " + statusCode;
			}
		};
		client.get(context, base + "/plain", null, handler);
		assertTrue(seen[0], seen[0].matches("(?s)GET /plain\\?rjhmlsow=\\d+\n.*"));
		client.get(context, base + "/plain?a=1", null, handler);
		// An existing query keeps its parameters, and the digits parameter is appended after &.
		assertTrue(seen[0], seen[0].matches("(?s)GET /plain\\?a=1&rjhmlsow=\\d+\n.*"));
	}

	@Test
	public void postSendsBytesAsOctetStream() throws Exception {
		Answer answer = new Answer();
		client.post(context, base + "/bytes", null, new byte[] { 1, 2, 3, 4, 5, 6, 7 }, answer);
		String text = answer.await().text;
		assertTrue(text, text.startsWith("POST /bytes?rjhmlsow="));
		assertTrue(text, text.contains("\nContent-type: application/octet-stream\n"));
		// The body reaches the server byte for byte; the backend reports its length, here 7.
		assertTrue(text, text.endsWith("\nbody-length: 7\n"));
	}

	@Test
	public void uploadSendsAttachementOrFailsWith7011() throws Exception {
		File file = new File(folder, "up.txt");
		Files.write(file.toPath(), new byte[1234]);
		Answer answer = new Answer();
		client.upload(context, base + "/upload", null, file, answer);
		assertTrue(answer.await().text, answer.text.startsWith("attachement up.txt 1234\n"));

		Answer missing = new Answer();
		client.upload(context, base + "/upload", null, new File(folder, "none.txt"), missing);
		// A missing file ends in EXCEPTION_UPLOAD_FILE_NOT_FOUND, code 7011, passed as the failure
		// status.
		assertEquals(HttpClient.EXCEPTION_UPLOAD_FILE_NOT_FOUND, missing.await().status);
	}
}
