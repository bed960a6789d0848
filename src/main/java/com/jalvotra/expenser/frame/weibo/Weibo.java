/*
 * Handles two microblog providers behind one abstract class. createWeibo picks a subclass by
 * source system, and the subclass supplies the authorize page URL. getAccessToken reads the token
 * from the redirect URL that the login page lands on, and post uploads text with one image through
 * the shared multipart sender upload. Token, secret and expiry are written straight into the
 * WeiboData passed in, and nothing here saves them.
 */
package com.jalvotra.expenser.frame.weibo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 微博操作辅助类：OAuth2 授权（implicit grant，授权页跳到回调地址时从地址里取 token）和发带图片的微博。
 * 授权结果写进构造时传入的 WeiboData。
 */
public abstract class Weibo {
	/** 授权后的回调地址，和 LoginActivity 的一样 */
	protected static final String REDIRECT_URL = "http://auth.example/user/weiboauth.htm";

	/**
	 * Kept by reference, so token changes land in the caller's object.
	 */
	protected WeiboCenter.WeiboData mData;
	/**
	 * Set only by readParams, so it stays null until getAccessToken succeeds on this instance.
	 */
	protected String mUserId;

	protected Weibo(WeiboCenter.WeiboData data) {
		mData = data;
	}

	/**
	 * 1 新浪, 2 腾讯, 其他返回 null
	 */
	public static Weibo createWeibo(WeiboCenter.WeiboData data) {
		// A null data throws NullPointerException here.
		switch (data.mSourceSystem) {
		case 1:
			return new SinaWeibo(data);
		case 2:
			return new TencentWeibo(data);
		}
		return null;
	}

	/**
	 * 授权页地址
	 */
	public abstract String getAuthorizeURL() throws UnsupportedEncodingException;

	/**
	 * 发一条带图片的微博，失败抛异常
	 */
	public abstract void post(String text, InputStream image) throws Exception;

	/**
	 * 从授权后跳到的回调地址取参数
	 */
	protected abstract void readParams(Map<String, String> params);

	/**
	 * 在 UI 线程调用，只解析地址不联网。不是回调地址返回 false；回调地址上没有 access_token
	 * （如用户拒绝）时抛出带错误说明的异常，由 WeiboLogin 显示。
	 */
	public boolean getAccessToken(String url) throws Exception {
		if (!url.startsWith(REDIRECT_URL)) {
			return false;
		}
		// token 在 # 之后，错误在 ? 之后
		Map<String, String> params = new HashMap<String, String>();
		// Splitting on ?, # and & yields every name=value pair, whether it sits in the query or in
		// the fragment; e.g. "#access_token=abc&expires_in=3600&uid=7" gives three pairs, and the
		// i > 0 test skips the empty piece before "#". When a name repeats, its last value wins.
		for (String pair : url.substring(REDIRECT_URL.length()).split("[?#&]")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
						URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		String token = params.get("access_token");
		if (token == null) {
			String error = params.get("error_description");
			// When neither error field is present, the exception message is null.
			throw new Exception(error != null ? error : params.get("error"));
		}
		// The token is stored before expires_in is parsed, so a missing or non-numeric expires_in
		// throws NumberFormatException after the token has already been written.
		mData.mToken = token;
		// expires_in 是秒数，存的是到期时刻（秒）
		mData.mExpireTime = System.currentTimeMillis() / 1000
				+ Long.parseLong(params.get("expires_in"));
		// Runs last, after the token and expiry are set, so subclasses only add the user id and
		// the secret.
		readParams(params);
		return true;
	}

	public String getToken() {
		return mData.mToken;
	}

	public String getTokenSecret() {
		return mData.mTokenSecret;
	}

	/**
	 * Seconds since the epoch, not milliseconds.
	 */
	public long getExpireTime() {
		return mData.mExpireTime;
	}

	public String getUserId() {
		return mUserId;
	}

	/**
	 * multipart/form-data 上传，图片放在 pic 字段。非 200 抛异常，返回应答正文。
	 */
	protected static String upload(String url, Map<String, String> fields, InputStream image)
			throws IOException {
		String boundary = "----weibo" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			StringBuilder sb = new StringBuilder();
			// Fields are written in the map's iteration order, and the LinkedHashMaps of both
			// subclasses keep the order in which fields were added.
			for (Map.Entry<String, String> field : fields.entrySet()) {
				sb.append("--").append(boundary).append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"").append(field.getKey())
						.append("\"\r\n\r\n");
				sb.append(field.getValue()).append("\r\n");
			}
			sb.append("--").append(boundary).append("\r\n");
			// The image is always the last part, named pic, and is labelled as JPEG whatever the
			// stream holds.
			sb.append("Content-Disposition: form-data; name=\"pic\"; filename=\"pic.jpg\"\r\n");
			sb.append("Content-Type: image/jpeg\r\n\r\n");
			out.write(sb.toString().getBytes("UTF-8"));
			byte[] buf = new byte[4096];
			int len;
			// Copies until read returns -1; the image stream is not closed here and stays with the
			// caller.
			while ((len = image.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// The boundary followed by "--" marks the end of the multipart body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		} finally {
			// Closing the output in finally ends the request body even when reading the image
			// fails, and the exception still propagates.
			out.close();
		}

		int code = conn.getResponseCode();
		// An error reply is read from the error stream so that its body can go into the exception
		// message; getErrorStream may return null, which the check below allows.
		InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
		}
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " " + body.toString("UTF-8"));
		}
		return body.toString("UTF-8");
	}

	/**
	 * 新浪微博 OAuth2，没有 token secret
	 */
	private static class SinaWeibo extends Weibo {
		private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

		SinaWeibo(WeiboCenter.WeiboData data) {
			super(data);
		}

		@Override
		public String getAuthorizeURL() throws UnsupportedEncodingException {
			// response_type=token asks for the token to come back in the redirect URL, which
			// getAccessToken parses.
			return "http://api.weibo.com/oauth2/authorize?client_id=" + APP_KEY
					+ "&redirect_uri=" + URLEncoder.encode(REDIRECT_URL, "UTF-8")
					+ "&response_type=token&display=mobile";
		}

		@Override
		protected void readParams(Map<String, String> params) {
			mUserId = params.get("uid");
			// This flow has no secret, so any old value is replaced by "".
			mData.mTokenSecret = "";
		}

		@Override
		public void post(String text, InputStream image) throws Exception {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("access_token", mData.mToken);
			fields.put("status", text);
			upload("http://api.weibo.com/2/statuses/upload.json", fields, image);
		}
	}

	/**
	 * 腾讯微博 OAuth2。接口调用除 access_token 外还要 openid，WeiboData 里没有别的地方放，
	 * 所以 openid 存在 token secret 里，同时也是用户 id。
	 */
	private static class TencentWeibo extends Weibo {
		private static final String APP_KEY = "YOUR_TENCENT_APP_KEY";

		TencentWeibo(WeiboCenter.WeiboData data) {
			super(data);
		}

		@Override
		public String getAuthorizeURL() throws UnsupportedEncodingException {
			return "http://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=" + APP_KEY
					+ "&response_type=token&redirect_uri=" + URLEncoder.encode(REDIRECT_URL, "UTF-8")
					+ "&wap=2";
		}

		@Override
		protected void readParams(Map<String, String> params) {
			// The openid doubles as the user id and, stored as the token secret, is saved with the
			// rest of WeiboData and read back by post.
			mUserId = params.get("openid");
			mData.mTokenSecret = mUserId;
		}

		@Override
		public void post(String text, InputStream image) throws Exception {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("oauth_consumer_key", APP_KEY);
			fields.put("access_token", mData.mToken);
			fields.put("openid", mData.mTokenSecret);
			fields.put("clientip", "127.0.0.1");
			fields.put("oauth_version", "2.a");
			fields.put("scope", "all");
			fields.put("format", "json");
			fields.put("content", text);
			// 腾讯出错时也是 HTTP 200，看 ret
			JSONObject json = new JSONObject(upload("http://open.t.qq.com/api/t/add_pic", fields, image));
			// optInt gives 0 when ret is missing, so a reply without ret counts as success.
			if (json.optInt("ret") != 0) {
				throw new Exception(json.optString("msg"));
			}
		}
	}
}
