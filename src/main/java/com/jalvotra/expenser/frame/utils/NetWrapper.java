/*
 * Checks connectivity through the system ConnectivityManager and sends single HTTP requests with
 * Apache HttpClient. Each request builds its own client with one connection manager that is
 * registered only for the http scheme. The client uses one timeout for both connect and read and
 * honours the proxy system properties. The response comes back unread.
 */
package com.jalvotra.expenser.frame.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvotra.expenser.frame.Frame;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * 网络状态检查和HTTP请求发送
 */
public class NetWrapper {

	/**
	 * 判断是否有网络连接
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) Frame.getInstance().getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE); // 返回一个ConnectivityManager，如果连接服务不可用时就为null
		// getSystemService may return null, which counts as no network.
		if (manager != null) {
			// 返回提供有关主要网络信息的工具的集合，如果连接的话就返回NetworkInfo 集合，没有连接就返回null
			NetworkInfo[] info = manager.getAllNetworkInfo();
			if (info != null) {
				// Returns true as soon as any network reports CONNECTED, whatever its type.
				for (int i = 0; i < info.length; i++) {
					// 返回该网络的连接状态，如果网络通了就返回正确
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 向host所指的主机发送请求，端口取host的端口，没有则用协议默认端口
	 */
	public static HttpResponse setupHttpConnetion(URI host, HttpUriRequest req, int nTimeout) throws Exception {
		// URI.getPort returns -1 when the URI gives no port, and HttpHost takes -1 as the scheme's
		// default port.
		return setupHttpConnetion(host, req, nTimeout, host.getPort());
	}

	/**
	 * 向host所指的主机的port端口发送请求，req的地址可以是相对路径。连接和读取都限时nTimeout毫秒。
	 * 系统属性http.proxyHost/http.proxyPort给出代理时经代理发送。返回的应答内容未读，由调用者读取。
	 */
	public static HttpResponse setupHttpConnetion(URI host, HttpUriRequest req, int nTimeout, int port) throws Exception {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(nTimeout).setSocketTimeout(nTimeout).build();
		// 只注册http：HttpClient的https部分与系统自带的org.apache.http.conn.ssl类冲突
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
				.setDefaultRequestConfig(config)
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()));
		// The target comes from the URI's host and scheme plus the chosen port, so req may carry
		// only a path such as "/api/x".
		return builder.build().execute(new HttpHost(host.getHost(), port, host.getScheme()), req);
	}
}
