/*
 * Stand-in for the app's sync server, which cannot be had. It is a small working replacement written
 * from what the client in com.lanrovan.sync sends and parses: POST /transfer with the zipped, ciphered
 * <wac><wac-command request="N"> body, answered with <wac-response result note lastmodifytime> the same
 * way; attachment upload (multipart) and download; any other path serves a file of its data folder
 * (news.xml holds the news <k> items, versions.xml the <wac-version> entries, the rest are downloads).
 * Accounts, records, photos, feedback, activations and usage statistics live in memory.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.lanrovan.stubs.SyncServer -Dexec.arguments=8365,/path/to/data
 */
package com.lanrovan.stubs;

import com.lanrovan.util.CodecUtils;
import com.lanrovan.util.TextCodec;
import com.lanrovan.util.ZipUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SyncServer {
	/** Records that belong to a month (dated by ap, or by ai for budgets and travel plans). */
	private static final List<String> MONTH_TAGS = List.of("o", "p", "q", "bn", "bp", "cd");

	static final class Attachment {
		String fileName;
		byte[] data;
	}

	static final class Record {
		String xml;
		long modifyTime, yearMonth;
	}

	static final class User {
		String password, email;
		final Map<String, String> prefs = new ConcurrentHashMap<>();
		final Map<String, Record> records = new ConcurrentHashMap<>();
		final Map<String, Attachment> attachments = new ConcurrentHashMap<>();
	}

	private final HttpServer http;
	private final File dataDir;
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private long clock;
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
	public final List<String> activations = Collections.synchronizedList(new ArrayList<>());
	public final List<String> usage = Collections.synchronizedList(new ArrayList<>());

	private SyncServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		clock = System.currentTimeMillis() / 1000;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts a server on 127.0.0.1:port that serves and reads files in dataDir. */
	public static SyncServer start(int port, File dataDir) throws IOException {
		SyncServer server = new SyncServer(port, dataDir);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** The stored XML of a user's record, or null. */
	public String record(String user, String tag, String uuid) {
		User u = users.get(user);
		Record r = u == null ? null : u.records.get(tag + "/" + uuid);
		return r == null ? null : r.xml;
	}

	/** The stored bytes of a user's attachment, or null. */
	public byte[] attachment(String user, String uuid) {
		User u = users.get(user);
		Attachment a = u == null ? null : u.attachments.get(uuid);
		return a == null ? null : a.data;
	}

	/** A modify time in seconds that never repeats. */
	private synchronized long tick() {
		clock = Math.max(System.currentTimeMillis() / 1000, clock + 1);
		return clock;
	}

	private synchronized long now() {
		return clock;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ex.getRequestURI().getPath().equals("/transfer")) {
				transfer(ex, body);
			} else {
				File file = new File(dataDir, ex.getRequestURI().getPath()).getCanonicalFile();
				if (file.isFile() && file.getPath().startsWith(dataDir.getCanonicalPath())) {
					send(ex, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(ex, 404, new byte[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	/** The client's key: the fixed key XOR the user name's UTF-8 bytes (TransferTask.buildAuth). */
	private static byte[] keyFor(String name) {
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		return CodecUtils.xorBytes(CodecUtils.getKey(), 0, bytes.length, bytes);
	}

	/** XOR in 4096-byte blocks, the key restarting at each block; its own inverse. */
	private static byte[] cipher(byte[] data, byte[] key) {
		for (int off = 0; off < data.length; off += 4096) {
			CodecUtils.xorBytes(data, off, Math.min(4096, data.length - off), key);
		}
		return data;
	}

	private void transfer(HttpExchange ex, byte[] body) throws Exception {
		String name = "anonymous", password = null, userKey = null;
		String header = ex.getRequestHeaders().getFirst("Username");
		if (header != null && header.startsWith("===")) {
			name = new String(TextCodec.decode(header.substring(3)), StandardCharsets.UTF_8);
			password = ex.getRequestHeaders().getFirst("Password");
			userKey = name;
		} else if (ex.getRequestHeaders().getFirst("uid") != null) {
			userKey = "uid:" + ex.getRequestHeaders().getFirst("uid");
			users.putIfAbsent(userKey, new User());
		}
		byte[] key = keyFor(name);
		User user = userKey == null ? null : users.get(userKey);
		StringBuilder out = new StringBuilder();
		long modifyTime = -1;
		int result = 0;
		String note = "";

		if (password != null && user == null) {
			result = 50;
			note = "No such user: " + name;
		} else if (password != null && !password.equals(user.password)) {
			result = 51;
			note = "Wrong password";
		} else if (ex.getRequestHeaders().getFirst("X-ftype") != null) {
			uploadAttachments(ex, body, user);
		} else {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			ZipUtils.extractZip(new ByteArrayInputStream(cipher(body, key)), xml);
			Document doc = parse(xml.toByteArray());
			Element cmd = (Element) doc.getElementsByTagName("wac-command").item(0);
			int request = Integer.parseInt(cmd.getAttribute("request"));
			if (request == 14 && user != null) {
				Attachment att = user.attachments.get(text(cmd, "wac-id"));
				if (att != null) {
					ex.getResponseHeaders().set("X-Result", TextCodec.encode("0".getBytes(StandardCharsets.UTF_8)));
					ex.getResponseHeaders().set("X-Filename", TextCodec.encode(att.fileName.getBytes(StandardCharsets.UTF_8)));
					send(ex, 200, att.data);
					return;
				}
				result = 159;
				note = "The attachment is not on the server";
			} else if (request == 9) {
				String account = text(cmd, "wac-account");
				if (account.length() == 0 || users.containsKey(account)) {
					result = 52;
					note = account.length() == 0 ? "No user name" : "The user name is already taken: " + account;
				} else {
					User u = new User();
					u.password = text(cmd, "wac-pwd");
					u.email = text(cmd, "wac-email");
					users.put(account, u);
				}
			} else if (request == 11) {
				activations.add(text(cmd, "wac-imei"));
			} else if (request == 12) {
				for (Element s : children(cmd)) {
					usage.add(s.getAttribute("d") + " " + s.getAttribute("t") + " " + s.getAttribute("c"));
				}
			} else if (request == 4) {
				versions(ex, text(cmd, "wac-version"), out);
			} else if (user == null) {
				result = 50;
				note = "Log in first";
			} else if (request == 0) {
				int count = Integer.parseInt("0" + cmd.getAttribute("count").trim());
				for (int i = 0; i < count; i++) {
					out.append("<wac-uuid>").append(UUID.randomUUID()).append("</wac-uuid>");
				}
			} else if (request == 10) {
				for (Element p : children(cmd)) {
					user.prefs.put(p.getAttribute("key"), p.getTextContent());
				}
			} else if (request == 1) {
				store(user, cmd);
			} else if (request == 5 || request == 2) {
				// 5: basics changed since basemodifytime; 2: the records of <wac-data year month> changed since its lastmodifytime
				Element data = request == 2 ? (Element) cmd.getElementsByTagName("wac-data").item(0) : cmd;
				long since = Long.parseLong(data.getAttribute(request == 2 ? "lastmodifytime" : "basemodifytime")), ym = 0;
				if (request == 2) {
					ym = Long.parseLong(data.getAttribute("year")) * 100 + Long.parseLong(data.getAttribute("month"));
				}
				for (Record r : user.records.values()) {
					if (r.yearMonth == ym && r.modifyTime > since) {
						out.append(r.xml);
					}
				}
				if (request == 5) {
					for (Map.Entry<String, String> p : user.prefs.entrySet()) {
						out.append("<wac-prefer key=\"").append(p.getKey()).append("\">").append(p.getValue()).append("</wac-prefer>");
					}
				}
			} else if (request == 6) {
				modifyTime = news(Long.parseLong(cmd.getAttribute("basemodifytime")), out);
			} else if (request == 7) {
				feedback.add(text(cmd, "wac-feedback"));
			} else {
				result = 1;
				note = "Unknown request " + request;
			}
		}

		if (modifyTime < 0) {
			modifyTime = now();
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wac-response result=\"" + result + "\" note=\""
				+ escape(note) + "\" lastmodifytime=\"" + modifyTime + "\">" + out + "</wac-response>";
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("content"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		send(ex, 200, cipher(zipped.toByteArray(), key));
	}

	/** Request 1: every child record is kept by tag and uuid, month records under their year and month. */
	private void store(User user, Element cmd) throws Exception {
		long time = tick();
		for (Element e : children(cmd)) {
			Record r = new Record();
			r.xml = serialize(e);
			r.modifyTime = time;
			if (MONTH_TAGS.contains(e.getTagName())) {
				String ap = text(e, "ap");
				if (ap.length() > 0) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(Long.parseLong(ap) * 1000);
					r.yearMonth = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
				} else {
					r.yearMonth = Long.parseLong(text(e, "ai")) / 100;
				}
			}
			user.records.put(e.getTagName() + "/" + text(e, "r"), r);
		}
	}

	/** Request 6: the <k> items of news.xml when the file changed after the client's news time; returns the news time. */
	private long news(long since, StringBuilder out) throws Exception {
		File file = new File(dataDir, "news.xml");
		long time = file.isFile() ? file.lastModified() / 1000 : 0;
		if (time > since) {
			for (Element k : children(parse(Files.readAllBytes(file.toPath())).getDocumentElement())) {
				if (k.getTagName().equals("k")) {
					out.append(serialize(k));
				}
			}
		}
		return Math.max(since, time);
	}

	/** Request 4: the entries of versions.xml newer than the app's; a path gets this server's address. */
	private void versions(HttpExchange ex, String appVersion, StringBuilder out) throws Exception {
		File file = new File(dataDir, "versions.xml");
		if (!file.isFile()) {
			return;
		}
		for (Element v : children(parse(Files.readAllBytes(file.toPath())).getDocumentElement())) {
			if (compareVersions(v.getAttribute("ver"), appVersion) > 0) {
				if (v.getTextContent().startsWith("/")) {
					v.setTextContent("http://" + ex.getRequestHeaders().getFirst("Host") + v.getTextContent());
				}
				out.append(serialize(v));
			}
		}
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && x[i].length() > 0 ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && y[i].length() > 0 ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return Long.compare(p, q);
			}
		}
		return 0;
	}

	/** The multipart photo upload: parts id, ftype, bizid, then userfile, for each attachment; kept by id. */
	private static void uploadAttachments(HttpExchange ex, byte[] body, User user) {
		Matcher m = Pattern.compile("boundary=(\\S+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
		m.find();
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		Attachment att = new Attachment();
		String id = null;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0 && body.length > pos + delim.length + 1 && body[pos + delim.length] != '-') {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher n = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head);
			n.find();
			String value = new String(data, StandardCharsets.UTF_8);
			if (n.group(1).equals("id")) {
				id = value;
			} else if (n.group(1).equals("userfile") && id != null) {
				att.fileName = n.group(3);
				att.data = data;
				user.attachments.put(id, att);
				att = new Attachment();
				id = null;
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The text of the first direct child with this tag, or "". */
	private static String text(Element parent, String tag) {
		for (Element e : children(parent)) {
			if (e.getTagName().equals(tag)) {
				return e.getTextContent();
			}
		}
		return "";
	}

	private static String serialize(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8365;
		File dir = new File(args.length > 1 ? args[1] : ".");
		start(port, dir);
		System.out.println("Sync server stand-in on 127.0.0.1:" + port + ", data folder " + dir.getAbsolutePath());
	}
}
