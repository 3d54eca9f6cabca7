/*
 * Wraps the base HTTP client so every request carries device and identity headers, and POST bodies
 * are packed, optionally gzip-compressed, encrypted with the key named by mSeedKey, then sent to a
 * URL built from the app name and the managed domain. The Object-typed post packs form data with
 * EncodeHelper into a length-prefixed frame and hands the bytes to the byte[] post. That post
 * compresses, encrypts, tags Content-Encoding and holds a wake lock until the reply arrives. Its
 * inner handler reverses the steps according to the reply's Content-Encoding and forwards plain
 * bytes to the caller's handler. The seed key is captured when a request starts, while the
 * compress and encrypt flags are read again when its reply arrives.
 */
package com.caldazo.commons.http;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.caldazo.commons.Log;
import com.caldazo.commons.crypto.Codec;
import com.caldazo.commons.crypto.SecretSeed;
import com.caldazo.commons.utils.ByteUtils;
import com.caldazo.commons.utils.DeviceUtils;
import com.caldazo.commons.utils.Utils;
import com.caldazo.commons.utils.WakeLock;
import com.caldazo.sdk.DomainManager;
import com.caldazo.sdk.PhoneIdentifier;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于数据加解密的Http客户端
 * 
 */
public class CipherHttpClient extends HttpClient {
	private static final String TAG = "CipherHttpClient";
	/**
	 * When true, request bodies are gzip-compressed, and replies without a Content-Encoding header
	 * are decompressed.
	 */
	private boolean mNeedCompress = true;
	/**
	 * When true, request bodies are encrypted, and replies without a Content-Encoding header are
	 * decrypted.
	 */
	private boolean mNeedEncrypt = true;
	/**
	 * When false, post sends the raw bytes or string form of the data without the header/body JSON
	 * and the length frame.
	 */
	private boolean mNeedEncode = true;
	/**
	 * Sent as the app header and placed in the host or path by generatorUrl; an empty value only
	 * drops the app header.
	 */
	private String mAppName = Constants.DEFAULT_DOMAIN;
	// 可以设置使用到本client 的加密算法key
	// 这个key作为设置使用的密钥key使用
	private String mSeedKey;

	public CipherHttpClient() {
		super();
	}

	public CipherHttpClient(boolean useSynchronousMode) {
		super(useSynchronousMode);
	}

	/**
	 * http加密密钥key和密钥的对应关系的map
	 * 
	 * @param seedMap
	 */
	public void setSecretSeeds(Map<String, String> seedMap) {
		// The mapping goes to a static method of SecretSeed rather than being stored on this
		// client.
		SecretSeed.setSeed(seedMap);
	}

	/**
	 * 当前请求体的appname
	 * 
	 * @param appName
	 */
	public void setAppName(String appName) {
		mAppName = appName;
	}

	/**
	 * 设置当前请求里面key用到的密钥key,字符串使用,可以在setSecretSeeds找到对应的key
	 * 
	 * @param seedKey
	 *            a secrect seed key using for encrypt.
	 */
	public void setSeedKey(String seedKey) {
		// Read once when each byte[] post starts and reused to decrypt that request's reply.
		mSeedKey = seedKey;
	}

	/**
	 * 每次请求是否需要经过压缩发送,请求回来是否被压缩解码.默认true:需要压缩 真实压缩使用gzip
	 * 
	 * @param needCompress
	 */
	public void setCompress(boolean needCompress) {
		mNeedCompress = needCompress;
	}

	/**
	 * 每次请求是否需要经过加密发送,请求回来是否被解密.默认true:需要加密
	 * 
	 * @param needEncrypt
	 */
	public void setEncrypt(boolean needEncrypt) {
		this.mNeedEncrypt = needEncrypt;
	}

	/**
	 * 每次请求是否需要对数据格式经过封包处理.默认true:需要处理
	 * 
	 * @param needEncode
	 */
	public void setNeedEncode(boolean needEncode) {
		this.mNeedEncode = needEncode;
	}

	/**
	 * Get request
	 */
	@Override
	public RequestHandle get(Context context, String url, Header[] headers,
			ResponseHandlerInterface responseHandler) {
		// GET and upload only get the extra headers: their bodies are not packed, compressed or
		// encrypted, and the URL is passed on as given, unlike post.
		headers = getHeader(context, headers);
		return super.get(context, url, headers, null, responseHandler);
	}

	/**
	 * Get request
	 */
	@Override
	public RequestHandle get(Context context, String url, Header[] headers,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		headers = getHeader(context, headers);
		return super.get(context, url, headers, params, responseHandler);
	}

	/**
	 * Upload request
	 */
	@Override
	public void upload(Context context, String url, Header[] headers, File file,
			ResponseHandlerInterface responseHandler) {
		headers = getHeader(context, headers);
		super.upload(context, url, headers, file, responseHandler);
	}

	/**
	 * Post request
	 */
	public RequestHandle post(Context context, String url, Header[] headers,
			Map<String, Object> formData, byte[] binaryData,
			ResponseHandlerInterface responseHandler) {
		// The cast to Object routes the call to the protected post that packs the data; without
		// it, overload resolution would pick this method again.
		return post(context, url, headers, (Object) formData, binaryData,
				responseHandler);
	}

	/**
	 * Post request
	 */
	public RequestHandle post(Context context, String url, Header[] headers,
			JSONObject formData, byte[] binaryData,
			ResponseHandlerInterface responseHandler) {
		return post(context, url, headers, (Object) formData, binaryData,
				responseHandler);
	}

	/**
	 * Post request
	 */
	public RequestHandle post(Context context, String url, Header[] headers,
			String formData, byte[] binaryData,
			ResponseHandlerInterface responseHandler) {
		return post(context, url, headers, (Object) formData, binaryData,
				responseHandler);
	}

	/**
	 * data need to encode
	 * 
	 * @param context
	 * @param url
	 * @param headers
	 * @param data
	 *            {@link Map}, {@link JSONObject}, String or byte[]
	 * @param binaryData
	 * @param responseHandler
	 * @return
	 */
	protected RequestHandle post(Context context, String url, Header[] headers,
			Object data, byte[] binaryData,
			ResponseHandlerInterface responseHandler) {
		// This map becomes the "header" object inside the packed JSON, separate from the HTTP
		// headers built on the next line.
		Map<String, String> sysinfo = getSysinfo(context);
		Header[] allHeaders = getHeader(context, headers);
		EncodeHelper eh = new EncodeHelper();
		try {
			byte[] buff = null;
			if (mNeedEncode) {
				buff = eh.encode(sysinfo, data, binaryData);
			} else {
				// Without packing, a byte array goes as is, a Map becomes a JSONObject, anything
				// else uses toString; getBytes uses the platform default charset here, not
				// Constants.CHARSET, and binaryData is not sent.
				buff = data instanceof byte[] ? (byte[]) data : (data instanceof Map ? new JSONObject(
						(Map<?, ?>) data) : data).toString().getBytes();
			}
			return post(context, url, allHeaders, buff, responseHandler);
		} catch (UnsupportedEncodingException e) {
			// Packing errors reach the caller's handler as EXCEPTION_DATA with the caller's own
			// headers and an empty body, and null is returned instead of a handle.
			responseHandler.sendFailureMessage(EXCEPTION_DATA,
					headers, new byte[0], e);
		} catch (JSONException e) {
			responseHandler.sendFailureMessage(EXCEPTION_DATA,
					headers, new byte[0], e);
		}
		return null;
	}

	/**
	 * data has encode
	 */
	@Override
	public RequestHandle post(Context context, String url, Header[] headers,
			byte[] data, ResponseHandlerInterface responseHandler) {
		// Kept in a final local so the anonymous reply handler decrypts with the same key that
		// encrypted, even if setSeedKey is called before the reply.
		final String seedKey = mSeedKey;
		WakeLock wakeLock = WakeLock.getInstanceFor(context);
		try {
			if (Log.showBytes) {
				Log.d("Req Data O seedKey:" + seedKey,
						ByteUtils.binaryToHexString(data, true));
			}
			// Runs before compression and the wake lock, so a blank url throws into the catch
			// below, which reports the failure and returns null.
			String act_url = generatorUrl(context, mAppName, url);
			byte[] buff = data;
			// 1.如果需要压缩,进行压缩
			buff = mNeedCompress ? ByteUtils.gzipCompress(buff) : buff;
			if (Log.showBytes) {
				Log.d("Req Data G seedKey:" + seedKey,
						ByteUtils.binaryToHexString(buff, true));
			}
			// 2.如果需要加密,进行加密
			buff = mNeedEncrypt ? Codec.getInstance().encrypt(seedKey, buff)
					: buff;
			if (Log.showBytes) {
				Log.d("Req Data E seedKey:" + seedKey,
						ByteUtils.binaryToHexString(buff, true));
			}
			// 3.根据压缩和加密属性添加压缩和加密头
			headers = attachHeaders(headers, mNeedCompress, mNeedEncrypt);
			// Acquired only just before sending; every later path releases it: the success
			// finally, onFailure, or the outer catch if super.post throws.
			wakeLock.acquire();
			// The base client gets this wrapper, so the caller's handler receives only the
			// messages this wrapper sends on.
			return super.post(context, act_url, headers, buff,
					new BinaryResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] binaryData) {
							try {
								// These default to the client's current flags, and a
								// Content-Encoding header in the reply overrides both.
								boolean needDecrypt = mNeedEncrypt;
								boolean needUnzip = mNeedCompress;
								// 1.根据返回报文头,更新解密解压变量
								Header header = findHeader(headers,
										"Content-Encoding");
								if (header != null) {
									// Matching is by substring, so a value holding both constants,
									// as attachHeaders writes when both flags are set, enables
									// both steps, and a header with neither turns both off.
									needDecrypt = header.getValue().contains(
											Constants.CONTENT_ENCODING_CIPHER);
									needUnzip = header.getValue().contains(
											Constants.CONTENT_ENCODING_GZIP);
								}
								if (Log.showBytes) {
									Log.d("Resp Data E seedKey:",
											ByteUtils.binaryToHexString(
													binaryData, true));
								}
								// 2.如果服务器做过加解密
								byte[] repdata = needDecrypt ? Codec
										.getInstance().decrypt(seedKey,
												binaryData) : binaryData;
								if (Log.showBytes) {
									Log.d("Resp Data G seedKey:",
											ByteUtils.binaryToHexString(
													repdata, true));
								}
								// 3.如果服务器做过压缩解压
								repdata = needUnzip ? ByteUtils
										.gzipDecompress(repdata) : repdata;
								if (Log.showBytes) {
									Log.d("Resp Data O seedKey:",
											ByteUtils.binaryToHexString(
													repdata, true));
								}
								// Any error while decrypting or decompressing becomes a failure
								// with EXCEPTION_DATA and an empty body instead of a success.
								responseHandler.sendSuccessMessage(statusCode,
										headers, repdata);
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								responseHandler.sendFailureMessage(
										EXCEPTION_DATA, headers,
										new byte[0], e);
							} finally {
								wakeLock.release();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] binaryData, Throwable error) {
							// Transport failures are forwarded with the server's status, headers
							// and body untouched.
							responseHandler.sendFailureMessage(statusCode,
									headers, binaryData, error);
							wakeLock.release();
						}
					});
		} catch (Throwable e) {
			wakeLock.release();
			Log.e(TAG, e.getMessage(), e);
			responseHandler.sendFailureMessage(EXCEPTION_DATA,
					headers, new byte[0], e);
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// private methods
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * 编码类实现
	 */
	static class EncodeHelper {

		/**
		 * Picks a JSON wrapper by data type, serializes it in Constants.CHARSET, then frames it
		 * with the binary part; byte arrays skip the JSON step and are framed as is. A null data
		 * throws from toString, and Map values are cast to strings unchecked.
		 */
		protected byte[] encode(Map<String, String> header, Object data,
				byte[] binary) throws UnsupportedEncodingException,
				JSONException {
			JSONObject tmp = null;
			if (!(data instanceof byte[])) {
				if (data instanceof Map) {
					tmp = encode(header, (Map<String, String>) data);
				} else if (data instanceof JSONObject) {
					tmp = encode(header, (JSONObject) data);
				} else {
					// 普通的字符子串(也许是xml,也许是json,需要解包的时候再去解析)
					tmp = encode(header, data.toString());
				}
			}
			byte[] jstr = null;
			if (tmp != null) {
				jstr = tmp.toString().getBytes(Constants.CHARSET);
			} else {
				// data instanceof byte[]
				jstr = (byte[]) data;
			}
			return encode(jstr, binary);
		}

		/**
		 * Map,JSONObject,string 编码组装
		 * 
		 * @param header
		 * @param data
		 * @return
		 */
		protected JSONObject encode(Map<String, String> header,
				JSONObject data) throws JSONException,
				UnsupportedEncodingException {
			// Produces {"header": {...}, "body": data}; the Map overload converts to a JSONObject
			// and reuses this shape, while the String overload stores the body as a JSON string
			// value that the receiver must parse again.
			JSONObject json = new JSONObject();
			json.put("header", convertHeader(header));
			json.put("body", data);
			return json;
		}

		protected JSONObject encode(Map<String, String> header,
				Map<String, String> data) throws JSONException,
				UnsupportedEncodingException {
			return encode(header, new JSONObject(data));
		}

		protected JSONObject encode(Map<String, String> header, String data)
				throws JSONException, UnsupportedEncodingException {
			JSONObject json = new JSONObject();
			json.put("header", convertHeader(header));
			json.put("body", data);
			return json;
		}

		/**
		 * 加个二进制封装
		 * 
		 * @param bodyData
		 * @param binary
		 * @return
		 * @throws UnsupportedEncodingException
		 */
		protected byte[] encode(byte[] bodyData, byte[] binary)
				throws UnsupportedEncodingException {
			// The frame is little-endian: a 4-byte total, a 4-byte JSON length, the JSON bytes,
			// then the binary bytes; body_len counts the second int but not the first. Example: 10
			// JSON bytes and 6 binary bytes give body_len 20, a 24-byte buffer, first int 20 and
			// second int 10.
			int jstr_len = bodyData.length;
			int bin_len = (binary == null) ? 0 : binary.length;
			int body_len = jstr_len + bin_len + 4;
			ByteBuffer byteBuffer = ByteBuffer.allocate(body_len + 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(body_len);
			byteBuffer.putInt(jstr_len);
			byteBuffer.put(bodyData);
			if (bin_len != 0) {
				byteBuffer.put(binary);
			}
			// position equals the bytes written, which fills the allocation exactly; flip rewinds
			// so get copies from offset 0.
			byte[] buff = new byte[byteBuffer.position()];
			byteBuffer.flip();
			byteBuffer.get(buff, 0, buff.length);
			return buff;
		}

		private JSONObject convertHeader(Map<String, String> header) {
			// A null map gives an empty object, so the "header" key is always present.
			if (header == null) {
				return new JSONObject();
			}
			return new JSONObject(header);
		}
	}

	/**
	 * header
	 * 
	 * @param context
	 * @param headers
	 * @return
	 */
	public Header[] getHeader(Context context, Header[] headers) {
		// The order is fixed: app, device fields, identifier fields, network, then caller headers
		// last; duplicates are not removed, so a caller header with a built-in name appears twice.
		List<Header> rHeaders = new LinkedList<Header>();
		if (!TextUtils.isEmpty(mAppName)) {
			rHeaders.add(new HttpHeader("app", mAppName));
		}
		// 基本参数
		rHeaders.add(new HttpHeader("imei", DeviceUtils.getIMEI(context)));
		rHeaders.add(new HttpHeader("imsi", DeviceUtils.getIMSI(context)));
		rHeaders.add(new HttpHeader("screen", DeviceUtils.getScreen(context)));
		// identifier
		PhoneIdentifier identifier = PhoneIdentifier.getInstance();
		rHeaders.add(new HttpHeader("mid", identifier.getMid()));
		rHeaders.add(new HttpHeader("uuid", identifier.getUuid()));
		rHeaders.add(new HttpHeader("cid", identifier.getCid()));
		rHeaders.add(new HttpHeader("sid", identifier.getSid()));
		rHeaders.add(new HttpHeader("date", identifier.getDate()));
		// network type
		DeviceUtils.NetworkType type = DeviceUtils.getNetworkType(context);
		// The subtype name is preferred, with the type name as a fallback; no network header is
		// added when the type is null.
		if (type != null) {
			String network = type.getConnectivitySubTypeName();
			if (TextUtils.isEmpty(network)) {
				network = type.getConnectivityTypeName();
			}
			rHeaders.add(new HttpHeader("network", network));
		}

		if (headers != null) {
			for (Header header : headers) {
				rHeaders.add(new HttpHeader(header.getName(), header.getValue()));
			}
		}
		return rHeaders.toArray(new Header[] {});
	}

	/**
	 * 系统参数(手机相关,网络相关,app相关)
	 * 
	 * @param context
	 */
	private Map<String, String> getSysinfo(Context context) {
		// Identifier values overwrite same-named keys from DeviceUtils and pass through
		// Utils.blank, whereas getHeader uses them raw.
		Map<String, String> sysinfo = DeviceUtils.getAll(context);
		PhoneIdentifier identifier = PhoneIdentifier.getInstance();
		sysinfo.put("mid", Utils.blank(identifier.getMid()));
		sysinfo.put("uuid", Utils.blank(identifier.getUuid()));
		sysinfo.put("cid", Utils.blank(identifier.getCid()));
		sysinfo.put("sid", Utils.blank(identifier.getSid()));
		sysinfo.put("date", Utils.blank(identifier.getDate()));
		return sysinfo;
	}

	private Header[] attachHeaders(Header[] headers, boolean zip,
			boolean encryption) {
		// The GZIP constant alone when only zip is set, CIPHER alone when only encryption is set,
		// and GZIP, a comma, then CIPHER when both are set.
		String type = zip ? Constants.CONTENT_ENCODING_GZIP : "";
		if (encryption) {
			if (type.length() > 0) {
				type += ",";
			}
			type += Constants.CONTENT_ENCODING_CIPHER;
		}
		if (type.length() > 0) {
			// 在原有的header的基础上增加压缩和加密头
			List<Header> list = new LinkedList<Header>();
			// Copies into new HttpHeader objects, so the caller's array is not modified.
			if (headers != null) {
				for (Header header : headers) {
					list.add(new HttpHeader(header.getName(), header.getValue()));
				}
			}
			list.add(new HttpHeader("Accept-Encoding", type));
			list.add(new HttpHeader("Content-Encoding", type));
			headers = list.toArray(new Header[] {});
		}
		return headers;
	}

	private Header findHeader(Header[] headers, String name) {
		// The array must be non-null, and the name is compiled as a regex, so it must hold no
		// regex special characters to match literally; matching covers the whole name, ignores
		// case and returns the first hit.
		for (Header header : headers) {
			if (Pattern.compile(name, Pattern.CASE_INSENSITIVE).matcher(header.getName()).matches()) {
				return header;
			}
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////
	// other classes
	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 用于httpclient的header
	 * 
	 */
	static class HttpHeader implements Header {

		private String name;
		private String value;

		/**
		 * @param name
		 * @param value
		 */
		public HttpHeader(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		/**
		 * Returns null, so code that parses header elements cannot use these headers.
		 */
		@Override
		public HeaderElement[] getElements() throws ParseException {
			// unuse
			return null;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getValue() {
			return this.value;
		}

	}

	// ///////////////////////////////////////////////////////////////////////
	// other methods
	// ///////////////////////////////////////////////////////////////////////

	private String generatorUrl(Context context, String app, String url) {
		if (url == null || url.trim().length() == 0) {
			throw new IllegalStateException("Url is null!");
		}
		// 1.如果是http开头的url,直接返回,否则拼接url
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		// 2.如果传入的url不是绝对地址,则是相对地址,需要拼接.目前暂时只是拼接app.domain,其它暂时都当成相对地址
		String api = DomainManager.getInstance().getDomain(context);
		StringBuffer sb = new StringBuffer("https://");
		if (api.startsWith("ip:")) {
			// Only the text after the ip: prefix becomes the host, and the app name moves into the
			// path.
			sb.append(api.substring(api.indexOf("ip:") + 3));
			sb.append("/").append(app);//ip地址顺带加上应用标识
		} else {
			sb.append(app).append(".").append(api);
		}
		// A leading slash is added when missing, so the path joins the host correctly.
		url = url.startsWith("/") ? url : "/".concat(url);
		sb.append(url);
		return sb.toString();
	}
}
