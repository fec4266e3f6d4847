package com.zalremex.gui.http;

import android.content.Context;

import com.zalremex.gui.CMApplication;
import com.zalremex.gui.sharedpreference.CMCacheHttpPreference;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 全局唯一的网络请求入口, 相对路径拼在 getBaseUrl() 后面
 */
public class CMHttpClient {

	private static CMHttpClient instance;

	private AsyncHttpClient client;

	private CMHttpClient() {
	}

	/**
	 * This is synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized CMHttpClient getInstance() {
		if (instance == null) {
			instance = new CMHttpClient();
		}
		return instance;
	}

	/**
	 * 每次调用都读取, 运行和测试用系统属性 api.base.url 指向别的服务器
	 */
	public static String getBaseUrl() {
		// The system property is read on each call, so changing it redirects later requests
		// without a restart.
		return System.getProperty("api.base.url", "http://api.service.example/");
	}

	/**
	 * This is synchronized because it lazily creates the client and also swaps its cookie store.
	 */
	private synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient() {
				// 每个请求用自己的 HttpContext (cookie 仍从共用的取): 共用一个时,
				// 同时发出的请求会拿到别的请求已释放的连接
				@Override
				protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext,
						HttpUriRequest request, String contentType, ResponseHandlerInterface handler, Context context) {
					// The fresh context wraps the shared one as its parent, so cookie lookups
					// still fall through to the shared store.
					return super.sendRequest(httpClient, new BasicHttpContext(httpContext), request, contentType,
							handler, context);
				}
			};
			client.setTimeout(20 * 1000);
			client.setUserAgent(getUserAgent());
		}
		// 页面登录后读、退出时清的都是持久化的cookie, 每次重新载入保持一致
		client.setCookieStore(new PersistentCookieStore(CMApplication.getInstance()));
		return client;
	}

	private String getUserAgent() {
		// The agent is built once and stored, so later calls just read the cached string.
		CMCacheHttpPreference cache = new CMCacheHttpPreference(CMApplication.getInstance());
		String agent = cache.getUserAgantString();
		if (Util.isEmpty(agent)) {
			// The result is the platform agent, or "Android" if the property is absent, followed
			// by the fixed suffix and the app version name.
			agent = System.getProperty("http.agent", "Android") + " 3/chemi/" + Util.getVersionName(true);
			cache.setUserAgantString(agent);
		}
		return agent;
	}

	public void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		// The base URL ends in a slash, so the path should not start with one. For example, "a/b"
		// becomes base plus "a/b".
		getClient().post(getBaseUrl() + path, params, handler);
	}

	public void postFile(String path, Map<String, File> files, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		try {
			// Each map key becomes the multipart field name for its file.
			for (Map.Entry<String, File> entry : files.entrySet()) {
				params.put(entry.getKey(), entry.getValue());
			}
		} catch (FileNotFoundException e) {
			// A missing file fails the whole upload through the handler with status 0, and no
			// request is sent.
			handler.sendFailureMessage(0, null, null, e);
			return;
		}
		getClient().post(getBaseUrl() + path, params, handler);
	}

	public void getFile(String url, BinaryHttpResponseHandler handler) {
		// The URL is used as given, and no base URL is prepended.
		getClient().get(url, handler);
	}

}
