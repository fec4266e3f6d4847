// Stands in for the app's backend server: JSON API, uploads, web pages and the offline package, state in memory.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Backend {
	static final int CONFIG_VERSION = 1, OFFLINE_VERSION = 1, LOGIN_REQUIRED = 9930101;
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	interface Route {
		Object handle(Req r);
	}

	static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static final class Req {
		final Map<String, String> p;
		final Map<String, String> cookies;
		final Map<String, byte[]> files;
		final List<String> setCookies = new ArrayList<>();
		Accounts.User user;
		String msg = "成功";

		Req(Map<String, String> p, Map<String, String> cookies, Map<String, byte[]> files) {
			this.p = p;
			this.cookies = cookies;
			this.files = files;
		}

		boolean has(String k) {
			return p.containsKey(k);
		}

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int i(String k, int def) {
			try {
				return Integer.parseInt(s(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		int page() {
			return Math.max(1, i("page", 1));
		}

		Accounts.User user() {
			if (user == null) {
				throw new Refused(LOGIN_REQUIRED, "请先登录");
			}
			return user;
		}
	}

	private final HttpServer server;
	private final String base;
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<String, byte[]> blobs = new HashMap<>();
	private final Map<String, String> blobTypes = new HashMap<>();
	final Accounts accounts;
	final Cars cars;
	final Questions questions;
	final Partners partners;
	final Content content;

	private Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		cars = new Cars(this);
		accounts = new Accounts(this);
		questions = new Questions(this);
		partners = new Partners(this);
		content = new Content(this);
		putBlob("offline/offline-" + OFFLINE_VERSION + ".zip", zipOffline(Paths.get("stubs/server/offline")), "application/zip");
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public static Backend start(int port) {
		try {
			return new Backend(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String baseUrl() {
		return base;
	}

	public synchronized String smsCode(String mobile, int type) {
		return accounts.smsCode(mobile, type);
	}

	/** The uid a device token was last registered under (0 when logged out), or null if none is. */
	public synchronized Integer device(String token) {
		return accounts.devices.get(token);
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	public static void main(String[] args) {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(b.baseUrl());
	}

	void on(String path, Route r) {
		routes.put(path, r);
	}

	String resourceUrl() {
		return base + "offline/offline-" + OFFLINE_VERSION + ".zip";
	}

	String putBlob(String path, byte[] data, String type) {
		synchronized (blobs) {
			blobs.put(path, data);
			blobTypes.put(path, type);
		}
		return base + path;
	}

	JsonObject load(String file) {
		try (InputStream in = Backend.class.getResourceAsStream("/backend/data/" + file)) {
			if (in == null) {
				throw new IllegalStateException("missing data file " + file);
			}
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	<T> T load(String file, Class<T> type) {
		return GSON.fromJson(load(file), type);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return map;
	}

	static Refused refuse(String msg) {
		return new Refused(1, msg);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (page - 1) * size);
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static boolean hasNext(List<?> all, int page, int size) {
		return page * size < all.size();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			Route route = routes.get(path);
			if (route != null) {
				api(ex, route);
				return;
			}
			byte[] blob;
			String type;
			synchronized (blobs) {
				blob = blobs.get(path);
				type = blobTypes.get(path);
			}
			if (blob == null && path.startsWith("img/") && path.endsWith(".png")) {
				blob = png(path.hashCode());
				type = "image/png";
			}
			if (blob == null && path.startsWith("web/")) {
				String html;
				synchronized (this) {
					html = content.web(path.substring(4), query(ex.getRequestURI().getRawQuery()));
				}
				if (html != null) {
					blob = html.getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				}
			}
			if (blob == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, type, blob);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, Route route) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> params = query(ex.getRequestURI().getRawQuery());
		Map<String, byte[]> files = new HashMap<>();
		String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (ctype.startsWith("multipart/form-data")) {
			multipart(body, ctype.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, files);
		} else {
			params.putAll(query(new String(body, StandardCharsets.UTF_8)));
		}
		Map<String, String> cookies = new HashMap<>();
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String c : header.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0) {
					cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
				}
			}
		}
		Req r = new Req(params, cookies, files);
		Map<String, Object> out;
		synchronized (this) {
			r.user = accounts.session(cookies.get("sid"));
			Object data;
			int code = 0;
			try {
				data = route.handle(r);
			} catch (Refused e) {
				data = m();
				code = e.code;
				r.msg = e.getMessage();
			}
			out = m("error", m("code", code, "msg", r.msg), "data", data,
					"config", m("config_version", CONFIG_VERSION, "offline_version", OFFLINE_VERSION, "resource_url", resourceUrl()));
		}
		for (String c : r.setCookies) {
			ex.getResponseHeaders().add("Set-Cookie", c);
		}
		send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			if (next < 0 || start >= body.length) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				files.put(name, value);
			} else {
				params.put(name, new String(value, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] zipOffline(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (!Files.isDirectory(dir)) {
				System.err.println("offline package folder not found: " + dir.toAbsolutePath());
			} else {
				try (Stream<Path> walk = Files.walk(dir)) {
					for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
						zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
						zip.write(Files.readAllBytes(f));
						zip.closeEntry();
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	/** A 32x32 solid-colour PNG, the colour taken from the seed. */
	static byte[] png(int seed) {
		int size = 32;
		byte[] raw = new byte[size * (size * 3 + 1)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int o = y * (size * 3 + 1) + 1 + x * 3;
				raw[o] = (byte) (0x40 | seed >> 16);
				raw[o + 1] = (byte) (0x40 | seed >> 8);
				raw[o + 2] = (byte) (0x40 | seed);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int4(out, data.length);
		out.writeBytes(t);
		out.writeBytes(data);
		int4(out, (int) crc.getValue());
	}

	private static void int4(ByteArrayOutputStream out, int v) {
		out.writeBytes(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
	}
}
