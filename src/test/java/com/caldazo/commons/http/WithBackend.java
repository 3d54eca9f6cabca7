/*
 * Base class for the http tests. Before each test it creates a fresh temporary folder, fills
 * served from a fixed-seed Random and writes it there, starts a BackendServer on that folder with
 * seed key "k", and records the plain-HTTP base URL. After each test it stops the server.
 * Subclasses use these fields together with idleUntil and Answer to wait for callbacks that arrive
 * on the main Looper.
 */
package com.caldazo.commons.http;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.caldazo.stubs.BackendServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in on a free port, serving a 400000-byte file as /files/data.bin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithBackend {

	protected Context context;
	protected File folder;
	protected byte[] served;
	protected BackendServer server;
	protected String base;

	@Before
	public void startBackend() throws IOException {
		context = RuntimeEnvironment.getApplication();
		folder = Files.createTempDirectory("backend").toFile();
		served = new byte[400000];
		// Seed 7 gives the same bytes on every run, so a failing comparison reproduces.
		new Random(7).nextBytes(served);
		Files.write(new File(folder, "data.bin").toPath(), served);
		server = new BackendServer(0, folder, "k");
		base = "http://127.0.0.1:" + server.getPort();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** Idles the main Looper, where loopj and startAsync post their callbacks, until condition holds. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 20 seconds pass without the condition holding, rather than
			// returning with it still false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each idle runs whatever is queued on the main Looper so far, and the short sleep
			// lets worker threads post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Keeps what a request ended in. */
	static class Answer extends BinaryResponseHandler {
		volatile boolean done;
		/**
		 * Set by either callback: the success status, or the failure status such as 7005 or 7011.
		 * text is filled only on success and error only on failure.
		 */
		int status;
		String text;
		Throwable error;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			status = statusCode;
			text = new String(binaryData, StandardCharsets.UTF_8);
			done = true;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			status = statusCode;
			this.error = error;
			done = true;
		}

		Answer await() throws InterruptedException {
			idleUntil(() -> done);
			return this;
		}

		JSONObject json() throws Exception {
			await();
			// Fails the test if the request ended in onFailure, since text would then be null.
			// Otherwise it parses the server's echo.
			assertNull(error);
			return new JSONObject(text);
		}
	}
}
