/*
 * Saves a remote file to a local file on top of HttpBlockDownloader, resuming from the local
 * file's current length. prepare() opens the file for appending and sets the start offset to its
 * length. BlockHandlerImpl acts as the block downloader's handler: it appends each block, turns
 * the byte count into a percentage, closes the stream when the run ends and forwards every event
 * to this object's Handler. Running state lives only in the inner downloader, whose state also
 * guards the setters while a run is active.
 */
package com.caldazo.commons.http;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;

/**
 * HTTP文件下载器<br/>
 * <li>可提供断点续传下载</li>
 * <li>可以直接通过Handler得到下载本地文件</li>
 */
public class HttpFileDownloader implements Downloader {

    private static final String TAG = "HttpFileDownloader";

    /**
     * Adds onProgress, called after each written block with the whole-number percentage of the
     * file received so far.
     */
    public static interface Handler extends Downloader.Handler {
    	public void onProgress(int percent);
    }

    /** 存储下载的文件 */
    private File mSaveFile;
	/** 下载处理接口 */
	private HttpFileDownloader.Handler mHandler;
    /** 下载块处理适配类 */
    private HttpBlockDownloader mDownloader;
    /** 下载块处理接口 */
    private HttpBlockDownloader.Handler mBlockHandler;
	/** 输出流 */
    private OutputStream mOs;

    public HttpFileDownloader() {
        this(null);
    }

    /**
     * Http文件下载对象
     *
     * @param handler
     */
    public HttpFileDownloader(HttpFileDownloader.Handler handler) {
    	mHandler = handler;
    	mDownloader = new HttpBlockDownloader();
        mBlockHandler = new BlockHandlerImpl(this);
        // The inner downloader always reports to the adapter. The user's handler is reached only
        // through it, so it can be swapped with setHandler between runs.
        mDownloader.setHandler(mBlockHandler);
    }

    /**
     * 设置处理接口
     *
     * @param handler
     */
    public void setHandler(HttpFileDownloader.Handler handler) {
    	if(mDownloader.getState() != State.Started && mDownloader.getState() != State.Prepared){
    		this.mHandler = handler;
    	}
    }

    /**
     * 设置HTTP请求头
     * @param headers
     */
    public void setHeaders(Header[] headers){
    	mDownloader.setHeaders(headers);
    }

    /**
     * 返回处理接口
     * @return
     */
    public HttpFileDownloader.Handler getHandler() {
        return mHandler;
    }

    /**
     * 设置下载文件源以及本地存储文件<br>
     * 本地文件已存在时，从其现有长度处继续下载
     *
     * @param remoteUrl  下载地址
     * @param savefile  本地存储文件
     */
    public void setDataSource(String remoteUrl, File savefile) {
    	if (mDownloader.getState() == State.Started || mDownloader.getState() == State.Prepared) {
    		Log.w(TAG, "download task was started!");
            return;
        }
        this.mSaveFile = savefile;
        // The offset is left at 0 here; prepare() replaces it with the local file length right
        // before each start.
        this.mDownloader.setDataSource(remoteUrl, 0);
    }

    public Downloader.State getState(){
    	return mDownloader.getState();
    }

    /**
     * Example: an existing 1000-byte file gives offset 1000 and an append stream, so the new bytes
     * follow the old ones. A missing file starts at 0 and is created on open. setDataSource must
     * have been called first. If the file cannot be opened, the failure goes to the handlers
     * through fireFailure and false is returned.
     */
    protected boolean prepare(){
    	if (mDownloader.getState() == State.Started || mDownloader.getState() == State.Prepared) {
    		return false;
    	}
        long startPos = 0;
        if(mSaveFile.exists()) {
        	startPos = mSaveFile.length();
        	Log.d(TAG, new StringBuilder().append("file:[").append(mSaveFile.getAbsolutePath()).append("] exists. length:[").append(mSaveFile.length()).append("]").toString());
        }
        try {
        	mOs = new FileOutputStream(mSaveFile, true);
		} catch (FileNotFoundException e) {
			mDownloader.fireFailure(new DownloadException(HttpClient.EXCEPTION_FILE_NOT_FOUND, e));
			return false;
		}
        mDownloader.setStartPos(startPos);
        return true;
    }

    /**
     * 开始下载，同步方式
     */
    public void start() {
    	if(prepare())
    		mDownloader.start();
    }

    /**
     * 开始异步下载
     */
    public void startAsync() {
        // With startAsync the file is opened here, but the blocks are written by BlockHandlerImpl
        // on this caller's Looper thread, not on the download thread.
        if(prepare())
        	mDownloader.startAsync();
    }

    public void cancel() {
    	this.mDownloader.cancel();
	}

    public boolean isCancelled() {
		return this.mDownloader.isCancelled();
	}

    /**
     * The stream is closed but stays referenced; prepare() opens a new one for the next run.
     */
    protected void closeOutputStream() {
        if(mOs != null){
            try {
                mOs.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Requires prepare() to have opened the stream.
     */
    protected void write(byte[] buff) throws IOException {
    		mOs.write(buff);
    }

    /**
     * 下载块处理适配类实现，
     * <li>将块byte[]写入文件
     * <li>将进度转换为%百分比进度,可直接用于进度条
     */
    static class BlockHandlerImpl implements HttpBlockDownloader.Handler {

        private HttpFileDownloader mDownloader;

        public BlockHandlerImpl(HttpFileDownloader downloader) {
            this.mDownloader = downloader;
        }

		@Override
		public void onPrepared(long localFileLength) {
			this.mDownloader.getHandler().onPrepared(localFileLength);
		}

		@Override
		public void onStarted(long localFileLength, long remoteFileLength) {
			this.mDownloader.getHandler().onStarted(localFileLength, remoteFileLength);
		}

		@Override
		public void onBlock(byte[] buff, long totalLength, long downedLength, long startPos, long endPos, long blockLength) throws DownloadException {
            try {
                // A null block is skipped without writing or reporting progress.
                if(buff == null)
                    return;
                mDownloader.write(buff);
            }catch (IOException e){
                // start()'s catch turns this into onFailure, which closes the stream.
                throw new DownloadException(HttpClient.EXCEPTION_BLOCK_SAVE_EXCEPTION, e);
            }
			// Example: 368640 of 400000 bytes gives 92. totalLength is positive here because
			// start() only requests blocks while the count is below it.
			this.mDownloader.getHandler().onProgress((int)(downedLength * 100 / totalLength));
		}

		@Override
		public void onSuccess(long totalLength, long downLength) {
            // The file is closed before the user's onSuccess runs, so its content is complete when
            // that callback reads it.
            this.mDownloader.closeOutputStream();
			this.mDownloader.getHandler().onSuccess(totalLength, downLength);
		}

		@Override
		public void onFailure(DownloadException ex) {
            this.mDownloader.closeOutputStream();
			this.mDownloader.getHandler().onFailure(ex);
		}

		@Override
		public void onCancelled(long totalLength, long downLength) {
            this.mDownloader.closeOutputStream();
			this.mDownloader.getHandler().onCancelled(totalLength, downLength);
		}
    }
}
