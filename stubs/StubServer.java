// Stand-in for the app's outside servers (media.example, update-server.example, portal.example,
// www.account-host.example): one HTTP server on 127.0.0.1, reached as the app's HTTP proxy.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {
	/** Path and query of every request the portal received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private static final int MAX_USERS = 1000;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final byte[] mainXml, updateXml;
	private final String songHost, songPrefix, packagePath, packageVersion;
	private final Map<String, Integer> songSizes = new HashMap<String, Integer>();
	private final Map<String, List<Element>> songsBySinger = new HashMap<String, List<Element>>();
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();

	private StubServer() throws Exception {
		mainXml = Files.readAllBytes(new File("stubs/media.xml").toPath());
		updateXml = Files.readAllBytes(new File("stubs/update.xml").toPath());
		Element root = parse(mainXml);
		songHost = text(root, "s");
		String h = songHost.toLowerCase();
		songPrefix = h.startsWith("http://") ? h : "http://" + h;
		NodeList xs = root.getElementsByTagName("x");
		for (int i = 0; i < xs.getLength(); i++) {
			Element x = (Element) xs.item(i);
			String path = x.getAttribute("i");
			if (path.length() > 0 && songSizes.put(path, Integer.valueOf(x.getAttribute("l"))) == null) {
				songsBySinger.computeIfAbsent(x.getAttribute("a"), k -> new ArrayList<Element>()).add(x);
			}
		}
		Element update = parse(updateXml);
		packagePath = URI.create(text(update, "packageurl")).getPath();
		packageVersion = text(update, "version");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (RuntimeException e) {
				send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), 0, -1);
			} finally {
				ex.close();
			}
		});
		server.setExecutor(pool);
	}

	/** Starts the server and makes it the HTTP proxy of this JVM. */
	public static StubServer start() throws Exception {
		StubServer s = new StubServer();
		s.server.start();
		s.proxy(true);
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Sets or clears http.proxyHost / http.proxyPort, which android.net.Proxy and java.net read. */
	public void proxy(boolean on) {
		if (on) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port()));
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public void stop() {
		proxy(false);
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		URI u = ex.getRequestURI();
		String host = u.getHost() != null ? u.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = u.getPath();
		String where = host + path, song = ("http://" + where).startsWith(songPrefix) ? ("http://" + where).substring(songPrefix.length()) : "";
		if (where.equals("media.example/xmlDown.do")) {
			send(ex, 200, "text/xml; charset=UTF-8", mainXml, 0, mainXml.length);
		} else if (where.equals("media.example/search.do")) {
			Map<String, String> q = query(u.getRawQuery(), "GBK");
			List<Element> songs = songsBySinger.getOrDefault(q.get("searchKey"), Collections.<Element>emptyList());
			int from = Math.min(num(q.get("start"), 0), songs.size());
			int to = Math.min(songs.size(), from + num(q.get("count"), songs.size()));
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><s>").append(esc(songHost)).append("</s>");
			if (from < to) {
				sb.append("<p n=\"").append(esc(q.get("searchKey"))).append("\">");
				for (Element x : songs.subList(from, to)) {
					sb.append("<x n=\"").append(esc(x.getAttribute("n"))).append("\" i=\"").append(esc(x.getAttribute("i")))
						.append("\" l=\"").append(esc(x.getAttribute("l"))).append("\"/>");
				}
				sb.append("</p>");
			}
			byte[] b = sb.append("</r>").toString().getBytes(StandardCharsets.UTF_8);
			send(ex, 200, "text/xml; charset=UTF-8", b, 0, b.length);
		} else if (songSizes.containsKey(song)) {
			byte[] b = new byte[songSizes.get(song)];
			new Random(path.hashCode()).nextBytes(b);
			sendRange(ex, "audio/mpeg", b);
		} else if (where.equals("update-server.example/down/update.xml")) {
			send(ex, 200, "text/xml; charset=UTF-8", updateXml, 0, updateXml.length);
		} else if (where.equals("update-server.example" + packagePath)) {
			sendRange(ex, "application/vnd.android.package-archive", unsignedPackage());
		} else if (host.equals("portal.example") && (path.equals("/cms/install.php") || path.equals("/cms/feedback.php"))) {
			received.add(path + "?" + u.getRawQuery());
			Map<String, String> q = query(u.getRawQuery(), "UTF-8");
			String need = path.endsWith("install.php") ? q.get("installid") : q.get("feedback");
			result(ex, null, need != null && need.length() > 0 ? "SUCCESS" : "FAILED");
		} else if (where.equals("www.account-host.example/account/index.php")) {
			account(ex, query(u.getRawQuery(), "UTF-8"));
		} else {
			send(ex, 404, "text/plain", new byte[0], 0, 0);
		}
	}

	private void account(HttpExchange ex, Map<String, String> q) throws IOException {
		String action = String.valueOf(q.get("action")), name = q.get("username"), pw = q.get("password");
		String session = null, code;
		synchronized (users) {
			String user = q.get("sessionId") == null ? null : sessions.get(q.get("sessionId"));
			if (action.equals("logout")) {
				code = sessions.remove(String.valueOf(q.get("sessionId"))) != null ? "SUCCESS" : "NOLOGIN";
			} else if (action.equals("updpw")) {
				String pw2 = q.get("password2");
				if (user == null || !user.equals(name)) {
					code = "NOLOGIN";
				} else if (!users.get(user).equals(pw)) {
					code = "WRONGNP";
				} else if (pw2 == null || pw2.length() == 0) {
					code = "INCOMPLETE";
				} else {
					users.put(user, pw2);
					code = "SUCCESS";
				}
			} else if (!action.equals("login") && !action.equals("signup")) {
				code = "FAILED";
			} else if (name == null || name.length() == 0 || pw == null || pw.length() == 0) {
				code = "INCOMPLETE";
			} else if (action.equals("login")) {
				code = !users.containsKey(name) ? "NOUSER" : users.get(name).equals(pw) ? "SUCCESS" : "WRONGNP";
			} else {
				code = users.containsKey(name) ? "USERBEING" : users.size() >= MAX_USERS ? "FAILED" : "SUCCESS";
				if (code.equals("SUCCESS")) {
					users.put(name, pw);
				}
			}
			if (code.equals("SUCCESS") && !action.equals("logout") && !action.equals("updpw") && sessions.size() < MAX_USERS) {
				session = UUID.randomUUID().toString();
				sessions.put(session, name);
			}
		}
		result(ex, session, code);
	}

	private static void result(HttpExchange ex, String session, String body) throws IOException {
		byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>"
			+ (session == null ? "" : "<sessionId>" + session + "</sessionId>")
			+ "<body>" + body + "</body></result></response>").getBytes(StandardCharsets.UTF_8);
		send(ex, 200, "text/xml; charset=UTF-8", b, 0, b.length);
	}

	private static void sendRange(HttpExchange ex, String type, byte[] b) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null) {
			send(ex, 200, type, b, 0, b.length);
			return;
		}
		int from = -1, to = b.length - 1;
		if (range.matches("bytes=\\d{1,9}-\\d{0,9}")) {
			String[] r = range.substring(6).split("-", -1);
			from = Integer.parseInt(r[0]);
			if (r[1].length() > 0) {
				to = Math.min(to, Integer.parseInt(r[1]));
			}
		}
		if (from < 0 || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, "text/plain", b, 0, 0);
		} else {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
			send(ex, 206, type, b, from, to - from + 1);
		}
	}

	/** Sends len bytes of b from off; a HEAD request gets the headers only, with Content-Length. */
	private static void send(HttpExchange ex, int code, String type, byte[] b, int off, int len) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(len, 0)));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, len > 0 ? len : -1);
			if (len > 0) {
				ex.getResponseBody().write(b, off, len);
			}
		}
	}

	/** The update package: a zip naming the app and the version from update.xml, with no signer. */
	private byte[] unsignedPackage() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("package.txt"));
			zip.write(("com.project.mediacenter " + packageVersion + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw, String charset) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), charset), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), charset));
			}
		}
		return q;
	}

	private static int num(String s, int dflt) {
		return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : dflt;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static Element parse(byte[] xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(Element root, String tag) {
		return root.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
