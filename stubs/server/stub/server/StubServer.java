/*
 * Stand-in for the app's servers, which can't be had here: the one API the app spreads over eight
 * placeholder hosts (api.*.example, www.app-host.example), the SMS gateway behind getCode, and the
 * file host of pictures, APKs and the FAQ page. One small HTTP server on this machine (JDK
 * com.sun.net.httpserver + Gson); the host of a request does not matter, only its path. State is in
 * memory (Store), seeded from stubs/server/data.json (system property stub.data overrides the path);
 * files come from stubs/server/files/. Run by hand: java stub.server.StubServer [port] (default 8080).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

	/** 收到的一份崩溃报告（uploadError） */
	public static final class Report {
		public final String fileName, phone, text;

		Report(String fileName, String phone, String text) {
			this.fileName = fileName;
			this.phone = phone;
			this.text = text;
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mPool;
	private final Store mStore;
	private final Map<String, Integer> mCalls = new ConcurrentHashMap<String, Integer>();
	private volatile long mSlowMillis;

	private StubServer(HttpServer server, Store store) {
		mServer = server;
		mStore = store;
		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mPool);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** port 0 = a free loopback port */
	public static StubServer start(int port) {
		try {
			Store store = new Store(new File(System.getProperty("stub.data", "stubs/server/data.json")));
			return new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), store);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mPool.shutdownNow();
	}

	/** the last SMS code sent to the phone (what the gateway would deliver), or null */
	public String lastCode(String phone) {
		return mStore.lastCode(phone);
	}

	/** the personnalInfo Value of the account as JSON text, or null */
	public String userInfo(String phone) {
		return mStore.userInfo(phone);
	}

	public List<String> feedbacks(String phone) {
		return mStore.feedbacks(phone);
	}

	public List<Report> reports() {
		return mStore.reports();
	}

	/** the latest version checkUpdate answers against (data.json's "version" until set) */
	public void setVersion(int versionCode, boolean forceUpdate) {
		mStore.setVersion(versionCode, forceUpdate);
	}

	/** how many requests the interface (path without "/") has had */
	public int calls(String name) {
		return mCalls.getOrDefault(name, 0);
	}

	/** every reply waits this long first, as on a slow network (0 = none) */
	public void setSlow(long millis) {
		mSlowMillis = millis;
	}

	/** every session ends, as when the server's sessions time out: the next call gets 401 */
	public void expireSessions() {
		mStore.expireSessions();
	}

	public static void main(String[] args) {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[stub.server] listening on " + server.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			mCalls.merge(path.substring(1), 1, Integer::sum);
			if (mSlowMillis > 0) {
				Thread.sleep(mSlowMillis);
			}
			File file = Store.file(path);
			if (file != null && "GET".equals(ex.getRequestMethod())) {
				sendFile(ex, file);
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] upload = null;
			if (type != null && type.startsWith("multipart/form-data")) {
				upload = multipart(body, type, params);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			Store.Reply r = mStore.call(path.substring(1), params, upload, session(ex));
			if (r.cookie != null) {
				ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + r.cookie + "; Path=/");
			}
			send(ex, r.status, "application/json; charset=utf-8", mStore.json(r).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | InterruptedException e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8",
					("{\"Code\":500,\"Msg\":\"服务器内部错误\",\"Value\":null}").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static String session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("SESSION")) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static void parseForm(String s, Map<String, String> out) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** 按 boundary 拆 multipart：有 filename 的部分是上传的文件（返回其内容），其余的进 params */
	private static byte[] multipart(byte[] body, String type, Map<String, String> params) {
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int pos = text.indexOf(boundary);
		while (pos >= 0) {
			int start = pos + boundary.length();
			if (text.startsWith("--", start)) {
				break;
			}
			int headEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + boundary, headEnd + 4);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = text.substring(start, headEnd);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
			if (head.contains("filename=")) {
				file = content;
			} else {
				int n = head.indexOf("name=\"");
				if (n >= 0) {
					params.put(head.substring(n + 6, head.indexOf('"', n + 6)), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
		return file;
	}

	private static void sendFile(HttpExchange ex, File file) throws IOException {
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
