/*
 * Checks HttpFileDownloader, which saves the backend's 400000-byte file to disk, through a
 * Recorder that keeps the percent reports and how the transfer ended. download runs one transfer,
 * either with start on the calling thread or with startAsync while idling the main Looper until a
 * terminal callback. The tests cover a fresh save, completing a partly written file from its
 * current length, a write failure and a save path that cannot be opened.
 */
package com.caldazo.commons.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HttpFileDownloaderTest extends WithBackend {

	/** Keeps the progress and how the download ended. */
	private static class Recorder implements HttpFileDownloader.Handler {
		final List<Integer> progress = new ArrayList<Integer>();
		volatile boolean ended;
		boolean prepared;
		DownloadException failure;

		public void onPrepared(long fileSize) {
			prepared = true;
		}

		public void onStarted(long startPos, long endPos) {
		}

		public void onProgress(int percent) {
			progress.add(percent);
		}

		public void onSuccess(long totalLength, long downLength) {
			ended = true;
		}

		public void onFailure(DownloadException exception) {
			failure = exception;
			ended = true;
		}

		public void onCancelled(long totalLength, long downLength) {
			ended = true;
		}
	}

	/**
	 * Each call builds a new Recorder and downloader, so the two passes of the loops below share
	 * no state.
	 */
	private Recorder download(File save, boolean async) throws Exception {
		Recorder recorder = new Recorder();
		HttpFileDownloader downloader = new HttpFileDownloader(recorder);
		downloader.setDataSource(base + "/files/data.bin", save);
		if (async) {
			downloader.startAsync();
			idleUntil(() -> recorder.ended);
		} else {
			downloader.start();
		}
		return recorder;
	}

	@Test
	public void startAndStartAsyncSaveTheFile() throws Exception {
		for (boolean async : new boolean[] { false, true }) {
			File save = new File(folder, "copy-" + async + ".bin");
			Recorder recorder = download(save, async);
			// Progress is reported once per 184320-byte block as a truncated percentage. 184320 /
			// 400000 = 46.08 gives 46, 368640 / 400000 = 92.16 gives 92, and the end gives 100.
			assertEquals(Arrays.asList(46, 92, 100), recorder.progress);
			assertArrayEquals(served, Files.readAllBytes(save.toPath()));
		}
	}

	@Test
	public void partialFileIsCompletedFromItsLength() throws Exception {
		File save = new File(folder, "partial.bin");
		Files.write(save.toPath(), Arrays.copyOf(served, 300000));
		// The existing 300000 bytes are kept and only the remaining 100000 are fetched. That fits
		// in one block, so the only progress report is 100.
		assertEquals(Arrays.asList(100), download(save, false).progress);
		assertArrayEquals(served, Files.readAllBytes(save.toPath()));
	}

	@Test
	public void failedWriteFailsWith7010() throws Exception {
		for (boolean async : new boolean[] { false, true }) {
			// /dev/full opens but every write fails, so the download ends with
			// EXCEPTION_BLOCK_SAVE_EXCEPTION, code 7010, before any progress.
			Recorder recorder = download(new File("/dev/full"), async);
			assertEquals(HttpClient.EXCEPTION_BLOCK_SAVE_EXCEPTION, recorder.failure.getCode());
			assertTrue(recorder.progress.isEmpty());
		}
	}

	@Test
	public void unopenableSavePathFailsWith7006BeforeAnyRequest() throws Exception {
		// A save path in a missing directory cannot be opened. That fails with
		// EXCEPTION_FILE_NOT_FOUND, code 7006, before onPrepared and before any request.
		Recorder recorder = download(new File(folder, "no-such-dir/copy.bin"), false);
		assertEquals(HttpClient.EXCEPTION_FILE_NOT_FOUND, recorder.failure.getCode());
		assertTrue(!recorder.prepared && recorder.progress.isEmpty());
	}
}
