/*
 * Runs one request as a Task over HTTP POST. preAction checks the network. doAction builds the
 * headers, takes the body from an IEntityProvider or zip-encodes mRequest, then sends it. The
 * reply is decoded with the same per-task spice and segment size, filled into mResponseResult, and
 * then handed to the optional IParser. Failures are recorded as negative result codes: -1 for no
 * network or an empty request, -2 for a bad reply body, -3 for a non-200 status, -4 for a network
 * error, -5 for a timeout and -6 for local encoding or parsing. Every error handler first checks
 * isSucceeded, so the first error recorded is kept.
 */
package com.jalvotra.expenser.frame.task;

import com.jalvotra.expenser.frame.Config;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.R;
import com.jalvotra.expenser.frame.Register;
import com.jalvotra.expenser.frame.utils.Base64;
import com.jalvotra.expenser.frame.utils.ErrorHandler;
import com.jalvotra.expenser.frame.utils.NetWrapper;
import com.jalvotra.expenser.frame.utils.TranEncoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends Task {

	// 网络超时时间
	private static final int NET_TIMEOUT = 40000;

	/**
	 * The parser runs only after the server's errno showed success, and its return value becomes
	 * the task result.
	 */
	public interface IParser {
		public boolean parse(JSONObject resp, Response ret);// false 如果解析失败
	}

	/**
	 * When set, the provider supplies the body in place of the encoded mRequest and may also add
	 * its own headers.
	 */
	public interface IEntityProvider {
		public BaseMultiformEntity getEntity();
	}

	private String mUserName;
	private String mPassword; 
	/**
	 * A random UUID created per task; it is sent as X-spice and passed to both the encoder and the
	 * decoder, so each request and its reply share it.
	 */
	private String mSpice;
	private int mReqNo;
	/**
	 * One of 1024, 2048, 3072 or 4096, fixed at construction and also used for both encoding and
	 * decoding.
	 */
	private int mSegSize;

	private String mRequest;
	private Object mUserData;

	private IParser mParser;
	private IEntityProvider mEntityProvider;

	public String getRequest() {
		return mRequest;
	}

	public void setRequest(String request) {
		this.mRequest = request;
	}

	public void setUserData(Object userdata) {
		this.mUserData = userdata;
	}

	public Object getUserData() {
		return mUserData;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Widens the stored int request number to long.
	 */
	public long getRequestNo() {
		return mReqNo;
	}

	public void setRequestNo(int requestNo) {
		this.mReqNo = requestNo;
	}

	public String getSpice() {
		return mSpice;
	}

	public int getSegSize() {
		return mSegSize;
	}

	public void setEntityProvider(IEntityProvider ep) {
		this.mEntityProvider = ep;
	}

	public void setParser(IParser parser) {
		this.mParser = parser;
	}

	public HttpTask(int reqId) {
		this(reqId, false);
	}

	public HttpTask(int reqId, Boolean isasyn) {
		super(isasyn);
		this.mReqNo = reqId;
		this.mSpice = UUID.randomUUID().toString();
		// Math.random()*5 truncates to 0..4, and max(1, …) lifts 0 to 1, so 1024 is twice as
		// likely as each other size. For example 0.7 gives 3.5, then 3, then 3072, which is sent
		// as X-bufsize "3".
		this.mSegSize = Math.max(1, (int) (Math.random() * 5.0)) * 1024;
	}

	@Override
	public void setData(Object obj) {
		// Non-String data is ignored and leaves the current request unchanged.
		if (obj instanceof String) {
			mRequest = (String) obj;
		}
	}

	@Override
	protected boolean preAction() {
		if (super.preAction()) {
			// Runs only if the base preAction allowed the task; with no network it records -1 and
			// returns false, so the task stops before doAction.
			if (!NetWrapper.isNetworkAvailable()) {
				this.mResponseResult.result = -1;
				this.mResponseResult.note = Frame.getInstance().getAppContext().getString(R.string.netNoNetwork);
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * 初始化请求,返回true，如果请求数据创建成功
	 */
	@Override
	protected boolean doAction() {
		// Only the path is set here; send supplies the host from Frame.SITE_URL.
		HttpPost req = new HttpPost("/transfer");
		if (createHeaders(req)) {
			HttpEntity ent = null;
			// The provider takes precedence, so mRequest is ignored when a provider is set. A null
			// entity from either source ends the task without sending.
			if (mEntityProvider != null) {
				ent = mEntityProvider.getEntity();
			} else {
				ent = getEntity();
			}
			if (ent != null) {
				req.setEntity(ent);
				return send(req, NET_TIMEOUT);
			}
		}

		return false;
	}

	/**
	 * 创建头文件 参数req是一个请求类型
	 */
	private boolean createHeaders(HttpPost req) {
		if (req == null) {
			return false;
		}

		// Headers are built only while no earlier error is recorded; otherwise the method returns
		// false and nothing is sent.
		if (mResponseResult.isSucceeded()) {

			try {
				req.setHeader(new BasicHeader("Connection", "Keep-Alive"));
				req.setHeader(new BasicHeader("Content-Type", "application/octet-stream"));
				// 不接受服务端对内容再做压缩
				req.setHeader(new BasicHeader("Accept-Encoding", "identity"));

				req.setHeader(new BasicHeader("X-spice", mSpice));
				req.setHeader(new BasicHeader("X-bufsize", String.valueOf(mSegSize / 1024)));
				req.setHeader(new BasicHeader("X-reqver", Config.getInstance().getReqVersion()));
				req.setHeader(new BasicHeader("X-platform", Frame.PLATFORM));
				req.setHeader(new BasicHeader("X-mc", Config.getInstance().getMarketCode()));
				req.setHeader(new BasicHeader("X-reqno", String.valueOf(mReqNo)));
				// The provider's entity adds its own headers to the same request.
				if (mEntityProvider != null) {
					mEntityProvider.getEntity().buildHeaders(req);
				}

				// 登录认证头：未指定用户名密码时取已保存的账户
				String userName = null;
				String pwd = null;
				// Explicit credentials override the saved "accName" and "accPwd". The auth headers
				// are added only when both values are non-empty.
				if (mUserName != null) {
					userName = mUserName;
				} else {
					userName = Register.getRegister("accName");
				}

				if (mPassword != null) {
					pwd = mPassword;
				} else {
					pwd = Register.getRegister("accPwd");
				}

				if (userName != null && userName.length() > 0 && pwd != null
						&& pwd.length() > 0) {
					userName = userName.trim();
					pwd = pwd.trim();

					// X-user is "===" followed by the Base64 of the UTF-8 name bytes, while X-psw
					// carries the trimmed password as it is.
					StringBuffer sbuf = new StringBuffer("===").append(Base64
							.encode(userName.getBytes("utf-8")));
					req.setHeader(new BasicHeader("X-user", sbuf.toString()));
					req.setHeader(new BasicHeader("X-psw", pwd));
				}

				return true;
			} catch (UnsupportedEncodingException e) {
				ErrorHandler.printLog("HttpTask", "createHeader exception", e);
				if (mResponseResult.isSucceeded()) {
					mResponseResult.result = -6;
					mResponseResult.note = "您的设备不支持utf8编码. 请联系客服解决该问题!";
				}
			} catch (Exception e) {
				ErrorHandler.printLog("HttpTask", "createHeader exception", e);
				if (mResponseResult.isSucceeded()) {
					mResponseResult.result = -6;
					mResponseResult.note = Frame.getInstance().getAppContext().getString(R.string.unknownError);
				}
			}
		}

		return false;
	}

	/**
	 * 序列化请求数据，设置到req对象里
	 */
	private HttpEntity getEntity() {
		ByteArrayOutputStream bos = null;
		HttpEntity ent = null;

		// A null or empty request records -1 with a parameter error, and no body is built.
		if (mRequest != null && mRequest.length() > 0) {
			try {
				// Encoding uses the same spice and segment size that the headers announce.
				bos = TranEncoder.zipEncodeIntoStream(mRequest, mSpice,
						mSegSize);
				ent = new ByteArrayEntity(bos.toByteArray());

				return ent;
			} catch (Exception e) {
				ErrorHandler.printLog("HttpTask", "createEntity exception", e);
				if (mResponseResult.isSucceeded()) {
					String note = e.getMessage();
					if (note == null) {
						note = Frame.getInstance().getAppContext().getString(R.string.unknownError);
					}

					mResponseResult.result = -6;
					// The note carries the exception message, or the generic error text when the
					// message is null.
					mResponseResult.note = String.format("准备通信出错：%s！请联系示例应用客服", note);
				}
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (Exception e) {
				}
			}
		} else {
			mResponseResult.result = -1;
			mResponseResult.note = Frame.getInstance().getAppContext().getString(R.string.txtParamError);
		}

		return null;
	}

	/**
	 * 发送请求数据并接收处理结果
	 */
	private boolean send(HttpUriRequest request, int nTimeOut) {
		boolean ret = false;
		try {
			// The network is checked again because it may have dropped since preAction.
			if (!NetWrapper.isNetworkAvailable()) {
				HttpException exp = new HttpException(Frame
						.getInstance().getAppContext().getString(R.string.networkOffline));
				throw exp;
			}

			HttpResponse response = NetWrapper.setupHttpConnetion(URI.create(
					Frame.SITE_URL), request, nTimeOut);
			int nCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 records -3 with the code in the message, and the body is
			// not read.
			if (nCode != 200) {
				mResponseResult.result = -3;
				mResponseResult.note = Frame.getInstance().getAppContext()
						.getString(R.string.netfailedWithCode, nCode);
			} else {
				ret = receiveData(response);
			}
		} catch (HttpException herr) {
			if (mResponseResult.isSucceeded()) {
				// 处理异常
				mResponseResult.result = -4;
				mResponseResult.note = herr.getMessage();
				// 调用堆栈信息
				ErrorHandler.printCallStackInfo(herr);
			}
		} catch (Exception err) {
			if (mResponseResult.isSucceeded()) {
				// 这里处理所有的网络指令失败的反馈信息，在调试期间若出现错误返回调用堆栈信息，
				// 用以缩小排查问题的范围
				String errMsg = err.getMessage();
				// 超时单独提示，其余给出一个通用的反馈信息
				if (errMsg != null
						&& (errMsg.contains("time") && errMsg.contains("out") || errMsg
								.contains("超时"))) {
					mResponseResult.result = -5;
					mResponseResult.note = Frame.getInstance().getAppContext().getString(R.string.networkTimeout);
				} else {
					ErrorHandler.printLog("HttpTask", "send exception", err);
					mResponseResult.result = -4;
					mResponseResult.note = Frame.getInstance()
							.getAppContext().getString(R.string.netUnknownError);
				}
				ErrorHandler.printCallStackInfo(err);
			}
		}

		return ret;
	}

	/**
	 * 接收返回数据，并进行解压解密，解析
	 * 
	 * @param httpResponse
	 *            Http请求的返回对象，用以返回的数据内容
	 */
	private boolean receiveData(HttpResponse httpResponse) {

		InputStream is = null;
		ByteArrayOutputStream bos = null;
		boolean ret = false;
		if (httpResponse != null) {
			try {
				is = httpResponse.getEntity().getContent();
				bos = TranEncoder.decodeUnzipIntoStream(is,
						mSpice, mSegSize);
				ret = parse(bos);
			} catch (Exception e) {
				if (mResponseResult.isSucceeded()) {
					mResponseResult.result = -2;
					mResponseResult.note = Frame.getInstance()
							.getAppContext().getString(R.string.unknownError)
							+ e.getMessage();
				}
				ErrorHandler.printLog("HttpTask", "receive data failed", e);
			} finally {
				// 关闭输入输出流
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (Exception e) {
				}
			}
		}

		return ret;
	}

	/**
	 * 解析接收到的数据，构建Response中的数据部分成员
	 */
	private boolean parse(ByteArrayOutputStream bos) {
		if (bos != null) {
			try {
				// The decoded bytes are read as UTF-8 JSON. fillJSON takes the result from
				// "errno", and the parser runs only on success.
				String resp = bos.toString("utf-8");
				JSONObject obj = new JSONObject(resp);

				mResponseResult.fillJSON(obj);

				if (mResponseResult.isSucceeded() && mParser != null) {
					return mParser.parse(obj, mResponseResult);
				}

				// With no parser, success means errno was absent, null or 0.
				return mResponseResult.isSucceeded();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				if (mResponseResult.isSucceeded()) {
					mResponseResult.result = -6;
					mResponseResult.note = Frame.getInstance()
							.getAppContext().getString(R.string.unknownError);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (mResponseResult.isSucceeded()) {
					mResponseResult.result = -6;
					mResponseResult.note = Frame.getInstance()
							.getAppContext().getString(R.string.unknownError);
				}
			}
		}

		return false;
	}
}
