/*
 * Downloads a remote file as consecutive HTTP byte ranges of up to 184320 bytes each, and passes
 * every block to a Handler instead of storing it. start() works synchronously. It reports
 * onPrepared, fetches the total length with a GET, then requests ranges from the start offset
 * until the received count reaches that length, and ends with onSuccess, onCancelled or onFailure.
 * startAsync() runs the same start() on a new thread after wrapping the handler in
 * AsyncBlockHandler, which posts each callback as a Message so the wrapped handler runs on the
 * calling thread's Looper. While a run is Started or Prepared, mState blocks handler changes,
 * source changes and restarts.
 */
package com.caldazo.commons.http;

import android.os.Message;
import android.util.Log;

import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP分块下载器
 * <li>可提供断点续传下载</li>
 * <li>可以直接使用Handler操作下载块</li>
 */
public class HttpBlockDownloader implements Downloader {

    private static final String TAG = "HttpDownloader";

    /**
     * Callback type for start(). onBlock gets the block bytes, the total length, the running byte
     * count including this block, the requested half-open range startPos to endPos, and the actual
     * block length, which can differ from endPos minus startPos. A DownloadException thrown from
     * onBlock ends the run through start()'s catch as onFailure.
     */
    public interface Handler extends Downloader.Handler {
        public void onBlock(byte[] buff, long totalLength, long downedLength, long startPos, long endPos, long blockLength) throws DownloadException;
    }

    /** 块长度 */
    private static final long blockSize = 1024 * 180;
    /** 远程文件 */
    private String mRemoteUrl;
    /** 处理回调 */
    private Handler mHandler;
    /** 是否取消 */
    private volatile boolean mCancelled = false;
    /** 是否输出日志 */
    private boolean mShowLogs = true;
    /** 下载起始位置 */
    private long mStartPos;
    /** HTTP请求头 */
    private Header[] mHeaders;
    /** 总长度 */
    private long mTotalLength;
    /** 下载状态 */
    private Downloader.State mState = Downloader.State.Idle;

    /**
     * HTTP客户端
     */
    private org.apache.http.client.HttpClient mClient = null;

    /**
     * Leaves the handler null, so setHandler must be called before start(); otherwise start()
     * moves to Failure and throws IllegalStateException.
     */
    public HttpBlockDownloader() {
        this(null);
    }

    /**
     * HTTP文件下载组件构造函数，同步方式下载
     *
     * @param handler
     */
    public HttpBlockDownloader(Handler handler) {
        // One client serves the length request and every block request of every run on this
        // instance.
        mClient = createHttpClient();
        setHandler(handler);
    }

    /**
     * 设置处理接口
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        // Handler changes are ignored while the state is Started or Prepared.
        if(mState != State.Started && mState != State.Prepared){
            mHandler = handler;
        }
    }

    /**
     * 设置下载文件源以及下载偏移量<br>
     * 设置偏移量可以支持断点续传，但这个偏移量需调用者自行保证
     *
     * @param remoteUrl  下载地址
     * @param startPos  下载文件起始偏移量
     */
    public void setDataSource(String remoteUrl, long startPos) {
        if (mState == State.Started || mState == State.Prepared) {
            Log.w(TAG, "download task was started!");
            return;
        }
        mRemoteUrl = remoteUrl;
        setStartPos(startPos);
        // Resetting to Idle lets a downloader that ended in Completed, Failure or Stopped be
        // configured and started again.
        mState = State.Idle;
    }

    /**
     * 设置下载起始位
     * @param startPos
     */
    public void setStartPos(long startPos) {
        // Not range-checked here. start() treats a negative value as 0 and fails the run if the
        // value is above the remote length. HttpFileDownloader sets it from the local file length
        // just before starting.
        this.mStartPos = startPos;
    }

    /**
     * The array is applied to the length request and to every block request of later runs; any
     * Range entry in it is replaced by each block's own Range.
     */
    public void setHeaders(Header[] headers) {
        mHeaders = headers;
    }

    @Override
    public State getState() {
        return mState;
    }

    /**
     * 开始下载，同步方式
     */
    public void start() {
        // A second call while a run is active only logs and returns, so the run in progress is not
        // disturbed.
        if (mState == State.Started || mState == State.Prepared) {
            Log.w(TAG, "download task state incorrect!");
            return;
        }
        mState = State.Started;
        // A missing handler is the one error reported by throwing instead of through onFailure,
        // since there is no callback to call.
        if (mHandler == null) {
            mState = State.Failure;
            throw new IllegalStateException("not set hander!");
        }
        // A negative offset means downloading from the first byte.
        if (mStartPos < 0) {
            mStartPos = 0;
        }
        // startPos and downLength both begin at the resume offset, so downLength counts the bytes
        // already held plus those received. endPos is always reassigned before any request uses
        // it.
        long startPos = mStartPos, downLength = mStartPos, leftLength, endPos = mTotalLength;
        // Clearing the flag here means a cancel() made before this call has no effect on the run.
        this.mCancelled = false;
        mState = State.Prepared;
        // onPrepared runs before any network access, with the resume offset, while the state is
        // Prepared.
        this.mHandler.onPrepared(mStartPos);
        try {
            // Example: with an offset of 500 and a remote length of 400, the local data is longer
            // than the file and the run fails. A result of -1 (no 2xx status or no Content-Length)
            // fails the same way.
            mTotalLength = getRemoteFileLength(mClient);
            if (mTotalLength < 0 || mTotalLength < mStartPos) {
                mState = State.Failure;
                throw new DownloadException(HttpClient.EXCEPTION_FILE_LENGTH_INCORRECT, "File Size Exception:" + mTotalLength + " start position:" + mStartPos);
            }
            mState = State.Started;
            mHandler.onStarted(startPos, mTotalLength);
            while (downLength < mTotalLength) {
                startPos = downLength;
                // Cancellation is checked only between blocks, so a request already under way
                // finishes and its block is delivered before onCancelled.
                if (isCancelled()) {
                    mState = State.Stopped;
                    this.mHandler.onCancelled(mTotalLength, downLength);
                    return;
                }
                // Example with total 400000 and offset 0: the ranges are 0 to 184320, then 184320
                // to 368640. The last range is the remaining 31360 bytes, ending exactly at 400000
                // because leftLength is below blockSize.
                leftLength = mTotalLength - downLength;
                if (leftLength < blockSize) {
                    endPos = startPos + leftLength;
                } else {
                    endPos = startPos + blockSize;
                }
                // downLength advances by the bytes actually received, so after a short reply the
                // next range starts right after it. A 200 reply can carry the whole rest of the
                // file at once, which brings downLength to the total and ends the loop.
                byte[] buff = getRemoteContent(mClient, startPos, endPos);
                if(buff.length > 0){
                    downLength += buff.length;
                    mHandler.onBlock(buff, mTotalLength, downLength, startPos, endPos, buff.length);
                } else {
                    // No data (a non-2xx status) would ask for the same range again, so it fails.
                    throw new DownloadException(HttpClient.EXCEPTION_GET_BLOCK_EXCEPTION, "no data for range " + startPos + "-" + endPos);
                }
            }
            // Completed is set before onSuccess, so getState() already shows it inside the
            // callback.
            mState = State.Completed;
            this.mHandler.onSuccess(mTotalLength, downLength);
        } catch (DownloadException e) {
            // Errors from the length request, from block requests and from onBlock all end here,
            // and the state is set to Failure before the handler hears of it.
            mState = State.Failure;
            this.mHandler.onFailure(e);
        }
    }

    /**
     * 开始异步下载
     */
    public void startAsync() {
        // Same guard as start(), checked on the calling thread before any thread is created.
        if (mState == State.Started || mState == State.Prepared) {
            Log.w(TAG, "download task state incorrect!");
            return;
        }
        AsyncDownloaderTasker tasker = new AsyncDownloaderTasker(this);
        // The wrapper is built here on the calling thread, so its android.os.Handler binds to that
        // thread's Looper. The caller must therefore have a Looper, and the wrapped handler's
        // callbacks run there.
        AsyncBlockHandler handler = new AsyncBlockHandler(this.mHandler);
        // The state check above guarantees this assignment is not refused.
        setHandler(handler);
        // Returns at once; the outcome arrives later through the wrapped handler's callbacks.
        new Thread(tasker).start();
    }

    @Override
    public void cancel() {
        // Volatile so that the loop in start(), possibly on another thread, sees the change before
        // its next block.
        this.mCancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Reports a failure outside start(), such as an output file that could not be opened, by
     * calling the current handler directly on the calling thread.
     */
    protected void fireFailure(DownloadException ex) {
        mState = State.Failure;
        mHandler.onFailure(ex);
    }

    /**
     * 创建HttpClient对像
     * @return
     */
    protected org.apache.http.client.HttpClient createHttpClient() {
        // Connection timeout, read timeout, charset and user agent all come from Constants.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.REQUEST_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, Constants.SO_TIMEOUT);
        HttpProtocolParams.setContentCharset(httpParameters, Constants.CHARSET);
        HttpProtocolParams.setUserAgent(httpParameters, Constants.USER_AGENT);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        // Retries up to RETRY_COUNT times; with false it does not retry a request that was already
        // sent.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(Constants.RETRY_COUNT, false));
        return client;
    }

    /**
     * 设置GET请求对像
     * @param headers
     * @param url
     * @return
     */
    protected HttpGet createGet(Header[] headers, String url) {
        // setHeader replaces any earlier header of the same name, so when the array holds
        // duplicate names the last one wins.
        HttpGet get = new HttpGet(url);
        if (headers != null) {
            for (Header header : headers) {
                get.setHeader(header);
            }
        }
        return get;
    }

    /**
     * 取远程文件长度
     * @param client
     * @return 长度
     * @throws DownloadException
     */
    protected long getRemoteFileLength(org.apache.http.client.HttpClient client) throws DownloadException {
        // The length comes from the Content-Length of a full GET whose body is never read; abort()
        // then ends the request instead of downloading the file.
        if(mShowLogs)
            Log.d(TAG, "get file header from: " + mRemoteUrl);
        HttpGet request = null;
        long length = -1;
        try {
            request = createGet(mHeaders, mRemoteUrl);
            HttpResponse response = client.execute(request);
            int code = response.getStatusLine().getStatusCode();
            // A non-2xx status frees the connection and returns -1 without throwing. start() turns
            // that into EXCEPTION_FILE_LENGTH_INCORRECT.
            if (code < 200 || code >= 300) {
                request.abort();
                return length;
            }
            HttpEntity entity = response.getEntity();
            long tmpLength = entity.getContentLength();
            // A negative content length means the server did not state one, so -1 is returned and
            // start() rejects it.
            if (tmpLength >= 0) {
                length = tmpLength;
            }
            request.abort();
        } catch (Exception e) {
            // Errors are told apart only by text in the exception message. A message containing
            // Timeout or UnknownHostException gets its own code; anything else gets
            // EXCEPTION_FILE_LENGTH_INCORRECT with the exception as cause.
            String msg = e.getMessage();
            if (msg != null) {
                if (msg.contains("Timeout"))
                    throw new DownloadException(HttpClient.EXCEPTION_NETWORK_TIMEOUT, msg);
                else if (msg.contains("UnknownHostException"))
                    throw new DownloadException(HttpClient.EXCEPTION_NETWORK_UNKNOW_HOST, msg);
            }
            throw new DownloadException(HttpClient.EXCEPTION_FILE_LENGTH_INCORRECT, e);
        }
        return length;
    }

    /**
     * 读取块内容
     * @param client
     * @param startPos
     * @param endPos
     * @return 块数据
     * @throws DownloadException
     */
    protected byte[] getRemoteContent(org.apache.http.client.HttpClient client, long startPos, long endPos) throws DownloadException {
        // buildRange turns the loop's exclusive end into the inclusive end of the Range header.
        String range = buildRange(startPos, endPos);
        if(mShowLogs)
            Log.d(TAG, "get file content from: " + mRemoteUrl + "  range: " + range);
        HttpGet request = createGet(mHeaders, mRemoteUrl);
        // Set after createGet so it replaces any Range header from mHeaders.
        request.setHeader("Range", range);
        try {
            HttpResponse response = client.execute(request);
            int code = response.getStatusLine().getStatusCode();
            // Any 2xx body is read fully into memory and returned as the block. A 200 ignored the
            // Range and holds the whole file, so the bytes before startPos are dropped from it.
            if (code >= 200 && code < 300) {
                HttpEntity entity = response.getEntity();
                byte[] body = EntityUtils.toByteArray(entity);
                // Example: a 200 reply of 1000 bytes for startPos 300 returns bytes 300 to 999,
                // which is 700 bytes. If startPos is beyond the body, the result is empty and
                // start() treats it as a failed block. A 206 body is returned unchanged.
                return code == 200 && startPos > 0 ? Arrays.copyOfRange(body, (int) Math.min(startPos, body.length), body.length) : body;
            }
            request.abort();
        } catch (Exception e) {
            // Only an unknown-host message gets its own code here; timeouts and all other errors
            // become EXCEPTION_GET_BLOCK_EXCEPTION.
            String msg = e.getMessage();
            if(msg != null){
                if (msg.contains("UnknownHostException")) {
                    throw new DownloadException(HttpClient.EXCEPTION_NETWORK_UNKNOW_HOST, msg);
                }
            }
            throw new DownloadException(HttpClient.EXCEPTION_GET_BLOCK_EXCEPTION, e);
        }
        // A non-2xx status aborts the request, which frees the connection for the next one, and
        // gives an empty array, which start() turns into EXCEPTION_GET_BLOCK_EXCEPTION.
        return new byte[0];
    }

    /**
     * 建立字节格式，类似： bytes=0-100
     * @param startPos
     * @param endPos
     * @return
     */
    private static String buildRange(long startPos, long endPos) {
        // Example: startPos 0 and endPos 184320 give bytes=0-184319. When endPos is not above
        // startPos, the range is left open as bytes=N-, asking for everything from N.
        String sProperty = "bytes=" + startPos + "-";
        if (endPos > startPos) {
            sProperty += (endPos - 1);
        }
        return sProperty;
    }

    /**
     * 异步下载任务
     */
    private static class AsyncDownloaderTasker implements Runnable {

        /**
         * The downloader whose start() runs on the new thread.
         */
        private Downloader mLoader;

        public AsyncDownloaderTasker(Downloader loader) {
            this.mLoader = loader;
        }

        @Override
        public void run() {
            Log.d(TAG, "线程启动并运行" + Thread.currentThread().getName());
            // Runs the whole synchronous download on this worker thread; the callbacks it makes go
            // to the AsyncBlockHandler.
            mLoader.start();
        }
    }

    /**
     * 异步块下载接口实现类，
     */
    private static class AsyncBlockHandler implements HttpBlockDownloader.Handler {

        /**
         * One message code per callback. handleMessage switches on them and reads each obj as an
         * Object array in the order the callback packed it.
         */
        private static final int PREPARED_MESSAGE = 1;
        private static final int STARTED_MESSAGE = 2;
        private static final int SUCCESS_MESSAGE = 3;
        private static final int FAILURE_MESSAGE = 4;
        private static final int CANCEL_MESSAGE = 5;
        private static final int BLOCK_MESSAGE = 6;

        /**
         * The wrapped handler, called only from handleMessage on the Looper thread.
         */
        private HttpBlockDownloader.Handler mHandler;
        private android.os.Handler mAsyncHandler;
        /** What the wrapped onBlock threw in this run: the worker stops at its next block, and the
         * failure takes the place of later blocks and of success. */
        private volatile DownloadException mBlockError;

        public AsyncBlockHandler(HttpBlockDownloader.Handler handler) {
            this.mHandler = handler;
            // Built in the constructor, so messages go to the Looper of the thread that created
            // this wrapper.
            this.mAsyncHandler = new ResponderHandler(this);
        }

        @Override
        public void onPrepared(long localFileLength) {
            // onPrepared opens each run of start(), so a block error from an earlier run does not
            // carry over.
            mBlockError = null;
            sendMessage(obtainMessage(PREPARED_MESSAGE, new Object[]{localFileLength}));
        }

        @Override
        public void onStarted(long localFileLength, long remoteFileLength) {
            sendMessage(obtainMessage(STARTED_MESSAGE, new Object[]{localFileLength, remoteFileLength}));
        }

        @Override
        public void onSuccess(long totalLength, long downLength) {
            sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{totalLength, downLength}));
        }

        @Override
        public void onFailure(DownloadException ex) {
            sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{ex}));
        }

        @Override
        public void onCancelled(long totalLength, long downLength) {
            sendMessage(obtainMessage(CANCEL_MESSAGE, new Object[]{totalLength, downLength}));
        }

        @Override
        public void onBlock(byte[] buff, long totalLength, long downedLength, long startPos, long endPos, long blockLength) throws DownloadException {
            // Runs on the worker thread. An error recorded by the Looper thread is thrown here, so
            // start()'s catch ends the run with onFailure. Because delivery is asynchronous,
            // several more blocks may be requested and sent before this check sees the error.
            if (mBlockError != null) {
                throw mBlockError;
            }
            sendMessage(obtainMessage(BLOCK_MESSAGE, new Object[]{buff, totalLength, downedLength, startPos, endPos, blockLength}));
        }

        /**
         * Used to send a {@link Message} to handler.
         * @param message the message
         */
        protected void sendMessage(Message message) {
            // A message from an interrupted thread is dropped, so the wrapped handler never hears
            // of that callback.
            if (!Thread.currentThread().isInterrupted()) {
                mAsyncHandler.sendMessage(message);
            }
        }

        /**
         * Obtains a {@link Message} object to use.
         * @param responseMessage the message id
         * @param response the message data
         * @return message the message
         */
        protected Message obtainMessage(int responseMessage, Object response) {
            Message msg;
            if (mAsyncHandler == null) {
                msg = Message.obtain();
                if (msg != null) {
                    msg.what = responseMessage;
                    msg.obj = response;
                }
            } else {
                // Giving the message a target lets sendMessage route it to ResponderHandler, which
                // calls handleMessage below.
                msg = Message.obtain(mAsyncHandler, responseMessage, response);
            }
            return msg;
        }

        /**
         * Runs on the Looper thread, in the order the messages were sent. A message whose array is
         * null or too short is logged and skipped.
         */
        protected void handleMessage(Message msg) {
            Object[] response = (Object[]) msg.obj;
            switch (msg.what) {
                case PREPARED_MESSAGE:
                    if (response != null && response.length >= 1) {
                        mHandler.onPrepared((Long) response[0]);
                    } else {
                        Log.e(TAG, "PREPARED_MESSAGE didn't got enough params");
                    }
                    break;
                case STARTED_MESSAGE:
                    if (response != null && response.length >= 2) {
                        mHandler.onStarted((Long) response[0], (Long) response[1]);
                    } else {
                        Log.e(TAG, "STARTED_MESSAGE didn't got enough params");
                    }
                    break;
                case SUCCESS_MESSAGE:
                    // This covers a failing last block: the worker had no later onBlock call at
                    // which to throw, so it reached onSuccess.
                    if (mBlockError != null) {
                        mHandler.onFailure(mBlockError);
                    } else if (response != null && response.length >= 2) {
                        mHandler.onSuccess((Long) response[0], (Long) response[1]);
                    } else {
                        Log.e(TAG, "SUCCESS_MESSAGE didn't got enough params");
                    }
                    break;
                case FAILURE_MESSAGE:
                    if (response != null && response.length >= 1) {
                        // A block error thrown on the worker also arrives through this case, as
                        // the same exception.
                        mHandler.onFailure((DownloadException) response[0]);
                    } else {
                        Log.e(TAG, "FAILURE_MESSAGE didn't got enough params");
                    }
                    break;
                case CANCEL_MESSAGE:
                    if (response != null && response.length >= 2) {
                        mHandler.onCancelled((Long) response[0], (Long) response[1]);
                    } else {
                        Log.e(TAG, "CANCEL_MESSAGE didn't got enough params");
                    }
                    break;
                case BLOCK_MESSAGE:
                    // Blocks already queued behind a failed one are dropped, so the wrapped
                    // handler sees no data after the failure.
                    if (mBlockError != null) {
                        break;
                    }
                    if (response != null && response.length >= 6) {
                        try {
                            mHandler.onBlock((byte[]) response[0], (Long) response[1], (Long) response[2], (Long) response[3], (Long) response[4], (Long) response[5]);
                        } catch (DownloadException e) {
                            Log.e(TAG, "BLOCK_MESSAGE process error!");
                            // Stored in the volatile field for the worker to read at its next
                            // onBlock.
                            mBlockError = e;
                        }
                    } else {
                        Log.e(TAG, "BLOCK_MESSAGE didn't got enough params");
                    }
                    break;
            }
        }
    }

    /**
     * Handler for responses
     */
    private static class ResponderHandler extends android.os.Handler {
        /**
         * Receives every message posted by the wrapper and hands it back to it.
         */
        private final AsyncBlockHandler mResponder;

        ResponderHandler(AsyncBlockHandler responder) {
            this.mResponder = responder;
        }

        @Override
        public void handleMessage(Message msg) {
            mResponder.handleMessage(msg);
        }
    }
}
