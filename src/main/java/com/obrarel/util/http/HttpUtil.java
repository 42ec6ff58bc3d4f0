/*
 * Runs HTTP requests on a pool of daemon threads and hands every callback to the main thread. Each
 * call registers an HttpHandler under a new numeric id in mHandlerMap and returns that id. The
 * final delivery removes the entry, and a cancelled handler both aborts its connection and
 * suppresses any callback not yet run. All requests pass through rewriteUrl and share one
 * in-memory cookie store, which open reads and connect fills. request sorts JSON replies into
 * success or failure by their Code field, while download streams a GET response to a file with
 * progress.
 */
package com.obrarel.util.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络请求:后台线程执行,回调在主线程;返回的 id 可用 mHandlerMap 取消
 */
public class HttpUtil {

	// 进行中的请求,回调送达后移除
	public static Map<String, HttpHandler> mHandlerMap = new ConcurrentHashMap<String, HttpHandler>();

	private static HttpUtil mInstance;
	// 全应用共用一个 cookie 存储(登录会话)
	private static final CookieManager mCookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * Ids start at "1" and increase for each request; the counter never resets within a process.
	 */
	private static final AtomicInteger mNextId = new AtomicInteger();
	private static final ExecutorService mPool = Executors.newCachedThreadPool(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtil");
			t.setDaemon(true);
			return t;
		}
	});

	private final Context mContext;

	private HttpUtil(Context context) {
		mContext = context;
	}

	public static synchronized HttpUtil getInstance(Context context) {
		if (mInstance == null) {
			// Only the first caller's Context is kept; later arguments are ignored.
			Context app = context.getApplicationContext();
			mInstance = new HttpUtil(app != null ? app : context);
		}
		return mInstance;
	}

	/**
	 * 设置了系统属性 server.url 时,请求发往 server.url + 原地址的路径和参数;否则原样返回
	 */
	public static String rewriteUrl(String url) {
		String server = System.getProperty("server.url");
		if (TextUtils.isEmpty(server) || url == null) {
			return url;
		}
		try {
			// getFile keeps path and query but drops scheme, host and fragment. With path and
			// query /a?b=1 and a server.url ending in a slash, the result is server.url without
			// that slash plus /a?b=1; a url with no path gets a lone slash.
			String file = new URL(url).getFile();
			if (server.endsWith("/")) {
				server = server.substring(0, server.length() - 1);
			}
			return server + (file.length() == 0 ? "/" : file);
		} catch (MalformedURLException e) {
			return url;
		}
	}

	public String get(String url, RequestListener<JSONObject> l) {
		return get(url, null, l);
	}

	public String get(String url, RequestParams params, RequestListener<JSONObject> l) {
		String query = params == null ? "" : RequestParams.encode(params.mParams);
		if (query.length() > 0) {
			// Parameters are appended with & when the url already holds a query, and with ?
			// otherwise.
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		return request("GET", url, null, l);
	}

	public String post(String url, RequestParams params, RequestListener<JSONObject> l) {
		// 复制一份,调用方之后可以继续修改自己的参数
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		// Null params give an empty form, which still goes through writeForm.
		if (params != null) {
			form.putAll(params.mParams);
		}
		return request("POST", url, form, l);
	}

	/**
	 * GET 下载到 targetPath
	 */
	public String download(final String url, final String targetPath, final RequestCallBack<File> cb) {
		final HttpHandler h = new HttpHandler();
		final String id = register(h);
		// onStart is posted with no id, so the handler stays registered until the final callback.
		deliver(h, null, new Runnable() {

			@Override
			public void run() {
				cb.onStart();
			}
		});
		mPool.execute(new Runnable() {

			@Override
			public void run() {
				final File file = new File(targetPath);
				int status = -1;
				String msg = null;
				boolean written = false;
				try {
					HttpURLConnection conn = open(h, url, "GET");
					status = connect(conn);
					if (status / 100 != 2) {
						msg = readText(conn, status);
						// The error body becomes the message; an empty body is replaced by "HTTP"
						// plus the status.
						if (msg.length() == 0) {
							msg = "HTTP " + status;
						}
					} else {
						File dir = file.getParentFile();
						if (dir != null) {
							dir.mkdirs();
						}
						final long total = conn.getContentLength();
						// Progress fires about every 1% of the length, but at most once per 8192
						// bytes: a total of 512,000 gives 5120, which is raised to 8192. An
						// unknown length (-1) reports every 65536 bytes.
						long step = total > 0 ? Math.max(total / 100, 8192) : 65536;
						long current = 0, reported = 0;
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(file);
						// Set once the file is opened, so any later failure deletes the partly
						// written file.
						written = true;
						try {
							byte[] buf = new byte[8192];
							int n;
							// Cancellation is checked before each read. cancel also disconnects,
							// which can end a blocked read with an IOException.
							while (!h.mCancelled && (n = in.read(buf)) != -1) {
								out.write(buf, 0, n);
								current += n;
								// The current == total check also reports the last chunk when it
								// ends between steps.
								if (current - reported >= step || current == total) {
									reported = current;
									final long now = current;
									deliver(h, null, new Runnable() {

										@Override
										public void run() {
											cb.onLoading(total, now, false);
										}
									});
								}
							}
						} finally {
							out.close();
							in.close();
						}
						// A cancelled transfer ends as a failure so the file is deleted; deliver
						// then drops the callback.
						if (h.mCancelled) {
							throw new IOException("cancelled");
						}
					}
				} catch (IOException e) {
					// Connection and stream errors report status -1, with the exception text as
					// the message.
					status = -1;
					msg = e.toString();
				}
				if (msg == null) {
					deliver(h, id, new Runnable() {

						@Override
						public void run() {
							cb.onSuccess(new ResponseInfo<File>(file));
						}
					});
				} else {
					// 不留下不完整的文件
					if (written) {
						file.delete();
					}
					final int code = status;
					final String error = msg;
					deliver(h, id, new Runnable() {

						@Override
						public void run() {
							cb.onFailure(code, error);
						}
					});
				}
			}
		});
		return id;
	}

	private String request(final String method, final String url, final Map<String, Object> form,
			final RequestListener<JSONObject> l) {
		final HttpHandler h = new HttpHandler();
		final String id = register(h);
		mPool.execute(new Runnable() {

			@Override
			public void run() {
				int status;
				String body;
				try {
					HttpURLConnection conn = open(h, url, method);
					if (form != null) {
						writeForm(conn, form);
					}
					// getResponseCode sends the request; for POST, writeForm has already written
					// the body.
					status = connect(conn);
					body = readText(conn, status);
				} catch (IOException e) {
					status = -1;
					body = e.toString();
				}
				// 2xx 且 Code 为 0 才算成功;其余都交给 onFailure
				JSONObject json = null;
				int code = status;
				// 200 with Code 0 calls onSuccess. 200 with Code 3 calls onFailure(3, body). 200
				// without Code, or with non-JSON, gives -1. A 404 passes 404 with the error body,
				// and an I/O error gives -1 with the exception text.
				if (status / 100 == 2) {
					try {
						JSONObject o = new JSONObject(body);
						code = o.optInt("Code", -1);
						if (code == 0) {
							json = o;
						}
					} catch (JSONException e) {
						code = -1;
					}
				} else if (status > 0 && body.length() == 0) {
					body = "HTTP " + status;
				}
				final JSONObject result = json;
				final int failCode = code;
				final String msg = body;
				deliver(h, id, new Runnable() {

					@Override
					public void run() {
						if (result != null) {
							l.onSuccess(result);
						} else {
							l.onFailure(failCode, msg);
						}
					}
				});
			}
		});
		return id;
	}

	private static String register(HttpHandler h) {
		String id = String.valueOf(mNextId.incrementAndGet());
		mHandlerMap.put(id, h);
		return id;
	}

	// 在主线程执行回调;已取消的请求不再回调。finishedId 不为空表示请求结束
	private static void deliver(final HttpHandler h, final String finishedId, final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// Removal runs on the main thread before the cancel check, so even a cancelled
				// request leaves the map at its final post.
				if (finishedId != null) {
					mHandlerMap.remove(finishedId);
				}
				// A cancel made on the main thread before this post runs suppresses the callback,
				// even when the work has already finished.
				if (!h.mCancelled) {
					callback.run();
				}
			}
		});
	}

	private static HttpURLConnection open(HttpHandler h, String url, String method) throws IOException {
		// A request cancelled before it starts never opens a connection.
		if (h.mCancelled) {
			throw new IOException("cancelled");
		}
		URL u = new URL(rewriteUrl(url));
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		// Stored so that cancel() on another thread can disconnect it.
		h.mConn = conn;
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod(method);
		// The store answers with a map whose Cookie entry lists the matching cookies, which are
		// sent joined by "; ".
		List<String> cookies = mCookies.get(cookieUri(u), Collections.<String, List<String>> emptyMap())
				.get("Cookie");
		if (cookies != null && !cookies.isEmpty()) {
			conn.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
		}
		return conn;
	}

	// 发出请求,保存返回的 cookie
	private static int connect(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		// All response headers are handed over, and the store picks out the cookie headers for
		// this url.
		mCookies.put(cookieUri(conn.getURL()), conn.getHeaderFields());
		return status;
	}

	private static URI cookieUri(URL u) throws IOException {
		try {
			// Query and fragment are dropped, so cookies are matched by scheme, host and path
			// only.
			return new URI(u.getProtocol(), u.getAuthority(), u.getPath(), null, null);
		} catch (URISyntaxException e) {
			throw new IOException(e.toString());
		}
	}

	private static void writeForm(HttpURLConnection conn, Map<String, Object> form) throws IOException {
		conn.setDoOutput(true);
		boolean multipart = false;
		for (Object value : form.values()) {
			// A single File value switches the whole form to multipart.
			multipart |= value instanceof File;
		}
		if (!multipart) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(RequestParams.encode(form).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return;
		}
		String boundary = "----obrarel" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			for (Map.Entry<String, Object> e : form.entrySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
				if (e.getValue() instanceof File) {
					File file = (File) e.getValue();
					head += "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream";
					out.write((head + "\r\n\r\n").getBytes("UTF-8"));
					// copy closes the file stream but leaves out open for the next part.
					copy(new FileInputStream(file), out);
				} else {
					out.write((head + "\r\n\r\n" + e.getValue()).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static String readText(HttpURLConnection conn, int status) throws IOException {
		// From status 400 on, the body comes from the error stream, which can be null.
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// Only the input is closed; the caller owns the output.
			in.close();
		}
	}

	/**
	 * 一个请求的句柄,cancel() 中止请求且不再回调
	 */
	public static class HttpHandler {

		/**
		 * Volatile because cancel may run on any thread while pool and main threads read these
		 * fields.
		 */
		private volatile boolean mCancelled;
		private volatile HttpURLConnection mConn;

		public void cancel() {
			mCancelled = true;
			HttpURLConnection conn = mConn;
			if (conn != null) {
				// Disconnecting makes a pending connect or read on the pool thread fail with an
				// IOException.
				conn.disconnect();
			}
		}
	}
}
