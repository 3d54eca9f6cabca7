/*
 * Exercises HttpBlockDownloader against the backend's 400000-byte file through a Recorder handler.
 * Recorder logs each callback with the downloader state at that moment, gathers the delivered
 * bytes and notes the threads callbacks ran on. Its switches let a test cancel from a block,
 * delete the served file once the download starts, or swap the source during onPrepared.
 * Synchronous start is checked on the test thread and startAsync by idling the main Looper. The
 * tests also cover resuming from an offset, servers that drop Range, failure codes, retry after
 * failure and cancellation.
 */
package com.caldazo.commons.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

public class HttpBlockDownloaderTest extends WithBackend {

	/** Keeps each callback, the blocks' bytes and the state and thread that blocks saw. */
	private static class Recorder implements HttpBlockDownloader.Handler {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
		/**
		 * Must be set before start, because the callbacks read its state and may cancel it or
		 * change its source.
		 */
		HttpBlockDownloader downloader;
		boolean cancelOnBlock;
		File deleteOnStart;
		String sourceOnPrepared;
		/**
		 * Volatile because idleUntil polls it between Looper idles.
		 */
		volatile boolean ended;
		DownloadException failure;

		public void onPrepared(long fileSize) {
			threads.add(Thread.currentThread());
			if (sourceOnPrepared != null) {
				// Changing the source while the download is being prepared;
				// newSourceWhilePreparedIsIgnored expects the running download to keep its
				// original URL.
				downloader.setDataSource(sourceOnPrepared, 0);
			}
		}

		public void onStarted(long startPos, long endPos) {
			threads.add(Thread.currentThread());
			events.add("started " + startPos + "-" + endPos + " " + downloader.getState());
			if (deleteOnStart != null) {
				// Removing the served file here makes the following block requests fail, which is
				// how the 7009 test provokes an error.
				deleteOnStart.delete();
			}
		}

		public void onBlock(byte[] buff, long totalLength, long downedLength, long startPos, long endPos, long blockLength) {
			threads.add(Thread.currentThread());
			events.add(startPos + "-" + endPos + " " + downloader.getState());
			bytes.write(buff, 0, buff.length);
			if (cancelOnBlock) {
				// Cancelling from inside onBlock; the downloader must notice before requesting the
				// next block.
				downloader.cancel();
			}
		}

		public void onSuccess(long totalLength, long downLength) {
			threads.add(Thread.currentThread());
			events.add("success");
			ended = true;
		}

		public void onFailure(DownloadException exception) {
			threads.add(Thread.currentThread());
			failure = exception;
			ended = true;
		}

		public void onCancelled(long totalLength, long downLength) {
			threads.add(Thread.currentThread());
			events.add("cancelled");
			ended = true;
		}
	}

	private final Recorder recorder = new Recorder();

	private HttpBlockDownloader downloader(String name, long startPos) {
		HttpBlockDownloader downloader = new HttpBlockDownloader(recorder);
		// The recorder needs this reference before start so its callbacks can query and steer the
		// downloader.
		recorder.downloader = downloader;
		downloader.setDataSource(base + "/files/" + name, startPos);
		return downloader;
	}

	@Test
	public void startDeliversBlocksWhileStarted() {
		HttpBlockDownloader downloader = downloader("data.bin", 0);
		downloader.start();
		// Blocks are 184320 bytes each, so 400000 bytes split into 0-184320, 184320-368640 (2 ×
		// 184320) and a final 31360-byte block up to 400000. Every callback sees the Started state
		// until success.
		assertEquals(Arrays.asList("started 0-400000 Started", "0-184320 Started", "184320-368640 Started",
				"368640-400000 Started", "success"), recorder.events);
		assertArrayEquals(served, recorder.bytes.toByteArray());
		assertEquals(Downloader.State.Completed, downloader.getState());
	}

	@Test
	public void startAsyncCallsBackOnTheMainLooper() throws Exception {
		downloader("data.bin", 0).startAsync();
		idleUntil(() -> recorder.ended);
		assertEquals("success", recorder.events.get(recorder.events.size() - 1));
		assertArrayEquals(served, recorder.bytes.toByteArray());
		// Every callback, onPrepared included, ran on the main Looper's thread and on no other
		// thread.
		assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), recorder.threads);
	}

	@Test
	public void startPositionResumes() {
		downloader("data.bin", 368640).start();
		// Starting at 368640 skips the first two blocks, leaving one 31360-byte block.
		assertEquals(Arrays.asList("started 368640-400000 Started", "368640-400000 Started", "success"), recorder.events);
		assertArrayEquals(Arrays.copyOfRange(served, 368640, 400000), recorder.bytes.toByteArray());
	}

	@Test
	public void newSourceWhilePreparedIsIgnored() {
		recorder.sourceOnPrepared = base + "/files/missing.bin";
		downloader("data.bin", 0).start();
		assertEquals("success", recorder.events.get(recorder.events.size() - 1));
		assertArrayEquals(served, recorder.bytes.toByteArray());
	}

	@Test
	public void resumeFromAServerThatIgnoresRangesKeepsTheOffset() {
		HttpBlockDownloader downloader = new HttpBlockDownloader(recorder) {
			@Override
			protected org.apache.http.client.HttpClient createHttpClient() {
				DefaultHttpClient client = (DefaultHttpClient) super.createHttpClient();
				// Stripping the Range header imitates a server that ignores ranges and sends the
				// whole file. The downloader must still hand over only the bytes from 368640 on.
				client.addRequestInterceptor((request, context) -> request.removeHeaders("Range"));
				return client;
			}
		};
		recorder.downloader = downloader;
		downloader.setDataSource(base + "/files/data.bin", 368640);
		downloader.start();
		assertArrayEquals(Arrays.copyOfRange(served, 368640, 400000), recorder.bytes.toByteArray());
	}

	@Test
	public void missingFileFailsWith7008() {
		HttpBlockDownloader downloader = downloader("missing.bin", 0);
		downloader.start();
		// A file the server does not have fails before any block with
		// EXCEPTION_FILE_LENGTH_INCORRECT, code 7008.
		assertEquals(HttpClient.EXCEPTION_FILE_LENGTH_INCORRECT, recorder.failure.getCode());
		assertEquals(Downloader.State.Failure, downloader.getState());
	}

	@Test
	public void blockAnsweredWithAnErrorFailsWith7009AndAllowsARetry() throws Exception {
		File file = new File(folder, "data.bin");
		recorder.deleteOnStart = file;
		HttpBlockDownloader downloader = downloader("data.bin", 0);
		// This runs on its own thread so the 20-second join bounds the wait. The cancel after it
		// stops the download if it is still going.
		Thread run = new Thread(downloader::start);
		run.start();
		run.join(20000);
		downloader.cancel();
		assertEquals(HttpClient.EXCEPTION_GET_BLOCK_EXCEPTION, recorder.failure.getCode());
		assertEquals(Downloader.State.Failure, downloader.getState());
		recorder.deleteOnStart = null;
		Files.write(file.toPath(), served);
		// After Failure the same downloader can be started again, and with the file restored it
		// completes.
		downloader.start();
		assertEquals("success", recorder.events.get(recorder.events.size() - 1));
	}

	@Test
	public void cancelFromACallbackStopsBeforeTheNextBlock() {
		recorder.cancelOnBlock = true;
		HttpBlockDownloader downloader = downloader("data.bin", 0);
		downloader.start();
		// Cancelling in the first block delivers no further blocks, ends with onCancelled and
		// leaves the state Stopped.
		assertEquals(Arrays.asList("started 0-400000 Started", "0-184320 Started", "cancelled"), recorder.events);
		assertEquals(Downloader.State.Stopped, downloader.getState());
	}

	@Test
	public void startWithoutHandlerThrowsAndFails() {
		// A downloader built without a handler throws IllegalStateException from start and is left
		// in Failure.
		HttpBlockDownloader downloader = new HttpBlockDownloader();
		downloader.setDataSource(base + "/files/data.bin", 0);
		try {
			downloader.start();
			fail("no IllegalStateException");
		} catch (IllegalStateException expected) {
			assertEquals(Downloader.State.Failure, downloader.getState());
		}
	}
}
