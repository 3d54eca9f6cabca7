/*
 * Runs one end-to-end session. It writes a random 400000-byte file into a temporary folder and
 * starts a BackendServer on that folder. It then sets domain, identity and seed, posts a form with
 * a five-byte binary tail, and downloads the file back to a copy. Each step clears the shared done
 * flag, starts asynchronously and spins idleUntilDone so that main-Looper callbacks run and set
 * the flag. The server is stopped in finally, whichever way the steps end.
 */
package com.caldazo.commons.http;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.caldazo.sdk.DomainManager;
import com.caldazo.sdk.PhoneIdentifier;
import com.caldazo.stubs.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library against the backend stand-in: an encrypted POST and a file download. Run it with
 * mvn -q test -Dtest=Example; it prints what came back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Set by whichever callback ends the current step and polled by idleUntilDone; it is cleared
	 * before each step so the first step's true does not end the second at once.
	 */
	private volatile boolean done;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("example").toFile();
		byte[] original = new byte[400000];
		new Random().nextBytes(original);
		Files.write(new File(dir, "data.bin").toPath(), original);
		// Port 0 asks for a free port. The third argument is the same seed key the client is given
		// below, with the same secret map entry.
		BackendServer server = new BackendServer(0, dir, "example");
		System.out.println("backend stand-in on ports " + server.getPort() + " (HTTP) and " + server.getTlsPort() + " (HTTPS)");
		try {
			// Relative URLs such as "api/hello" go to the HTTPS port through this domain, while
			// the download below uses the plain HTTP port directly.
			DomainManager.getInstance().setDomain("ip:127.0.0.1:" + server.getTlsPort());
			PhoneIdentifier id = PhoneIdentifier.getInstance();
			id.setMid("mid-1");
			id.setUuid("uuid-1");
			id.setCid("cid-1");
			id.setSid("sid-1");
			id.setDate("2026-12-16");
			CipherHttpClient client = new CipherHttpClient();
			client.setSecretSeeds(Collections.singletonMap("example", "example secret"));
			client.setSeedKey("example");
			client.setAppName("demo");
			Map<String, Object> form = new HashMap<String, Object>();
			form.put("user", "alice");
			form.put("action", "hello");
			done = false;
			// The form map becomes the envelope body and the five bytes its binary tail. Both
			// callbacks set done, so a failure ends the wait as promptly as a success.
			client.post(context, "api/hello", null, form, new byte[] { 1, 2, 3, 4, 5 }, new BinaryResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
					System.out.println("post answered " + statusCode + ": " + new String(binaryData, StandardCharsets.UTF_8));
					done = true;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					System.out.println("post failed " + statusCode + ": " + error);
					done = true;
				}
			});
			idleUntilDone();

			File copy = new File(dir, "copy.bin");
			// The handler only logs. Success, failure and cancellation each set done, so the wait
			// ends on any terminal callback.
			HttpFileDownloader downloader = new HttpFileDownloader(new HttpFileDownloader.Handler() {
				public void onPrepared(long fileSize) {
				}

				public void onStarted(long startPos, long endPos) {
					System.out.println("download started: " + startPos + " of " + endPos);
				}

				public void onProgress(int percent) {
					System.out.println("progress " + percent + "%");
				}

				public void onSuccess(long totalLength, long downLength) {
					System.out.println("download succeeded: " + downLength + " of " + totalLength + " bytes");
					done = true;
				}

				public void onFailure(DownloadException exception) {
					System.out.println("download failed " + exception.getCode() + ": " + exception.getMessage());
					done = true;
				}

				public void onCancelled(long totalLength, long downLength) {
					done = true;
				}
			});
			downloader.setDataSource("http://127.0.0.1:" + server.getPort() + "/files/data.bin", copy);
			done = false;
			downloader.startAsync();
			idleUntilDone();
			// This compares the whole saved copy with the random bytes written at the start, so a
			// truncated or shifted download shows as false.
			System.out.println("copy equals the original: " + Arrays.equals(original, Files.readAllBytes(copy.toPath())));
		} finally {
			server.stop();
		}
	}

	/**
	 * Waits at most 30 seconds. Unlike WithBackend.idleUntil it returns quietly on timeout instead
	 * of failing.
	 */
	private void idleUntilDone() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done && System.currentTimeMillis() < end) {
			// Each idle runs the callbacks the client and downloader have posted to the main
			// Looper so far; the sleep gives their worker threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
