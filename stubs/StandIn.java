/*
 * Stand-in for the hosts this program talks to, which can't be had here: Google sign-in
 * (ClientLogin), the Google Docs List API (resumable upload, feed query, delete) and the Amazon
 * shop (search page, item pages, cover images, served from stubs/catalog.tsv).
 * It is an HTTP proxy: stubs/jvm.options points the JVM's http and https proxy at it, and each
 * CONNECT ends in its own TLS (certificate in stubs/standin.p12, made by stubs/start).
 * Run: java stubs/StandIn.java <proxy port> <keystore> <store directory> <catalog>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers as Google sign-in, the Google Docs List API and the Amazon shop through a loopback
 * proxy. main loads the tab-separated catalog and the keystore, starts an HttpServer on a free
 * loopback port, and then hands each accepted proxy connection to tunnel on its own thread. handle
 * picks a handler by Host, path and method. Docs calls other than upload chunks must carry the
 * Authorization header with TOKEN, which is new on each run. Uploaded documents are stored as
 * store/<id>/<title>, and unfinished uploads wait under store/.sessions, found through the
 * in-memory sessions map.
 */
public class StandIn {
	static final String EMAIL = "reader@example.com";
	static final String PASSWORD = "bookshelf";
	static final String TOKEN = UUID.randomUUID().toString();
	static final String DOCS = "https://docs.google.com";
	static final String FEED = "/feeds/default/private/full/";
	static final String SESSION = "/feeds/upload/create-session/default/private/full";

	static File store;
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	static final List<String[]> catalog = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		store = new File(args[2]);
		new File(store, ".sessions").mkdirs();
		for (String line : Files.readAllLines(new File(args[3]).toPath())) {
			if (!line.startsWith("#") && !line.isBlank()) {
				catalog.add(line.split("\t"));
			}
		}
		char[] pass = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(KeyStore.getInstance(new File(args[1]), pass), pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", StandIn::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("stand-in listening on " + proxy.getLocalPort());
		for (;;) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, ssl, http.getAddress().getPort())).start();
		}
	}

	static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("connection closed");
			}
			head.write(b);
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Passes a proxy request to the HTTP side byte for byte. CONNECT ends here in TLS, and the one
	 * request that follows gets an absolute target (a path such as //feeds is kept) and
	 * "Connection: close".
	 */
	static void tunnel(Socket client, SSLContext ssl, int httpPort) {
		try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
			Socket from = client;
			String head = readHead(client.getInputStream());
			if (head.startsWith("CONNECT ")) {
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				from = ssl.getSocketFactory().createSocket(client, InputStream.nullInputStream(), true);
				String host = head.split(" ")[1].replaceAll(":\\d+$", "");
				String[] lines = readHead(from.getInputStream()).split("\r\n", 2);
				String[] request = lines[0].split(" ");
				head = request[0] + " http://" + host + request[1] + " " + request[2] + "\r\nConnection: close\r\n" + lines[1];
			}
			server.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = from.getInputStream();
			Thread up = new Thread(() -> {
				try {
					in.transferTo(server.getOutputStream());
					server.shutdownOutput();
				} catch (IOException ignore) {
				}
			});
			up.start();
			server.getInputStream().transferTo(from.getOutputStream());
			from.close();
			up.join();
		} catch (Exception e) {
			// the client went away
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			String method = ex.getRequestMethod();
			if (host.equals("www.google.com") && path.equals("/accounts/ClientLogin")) {
				clientLogin(ex);
			} else if (host.equals("docs.google.com") && method.equals("PUT") && path.equals(SESSION)) {
				// Chunks go to the session's URL without the token, as the Uploader sends them.
				chunk(ex);
			} else if (host.equals("docs.google.com")) {
				if (!("GoogleLogin auth=" + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					send(ex, 401, "text/plain", "Token invalid");
				} else if (method.equals("POST") && path.equals(SESSION)) {
					createSession(ex);
				} else if (method.equals("GET") && path.equals(FEED)) {
					feed(ex);
				} else if (method.equals("DELETE") && path.startsWith(FEED)) {
					delete(ex, path.substring(FEED.length()));
				} else {
					send(ex, 404, "text/plain", "Not found");
				}
			} else if (host.equals("www.amazon.co.jp") && path.equals("/s")) {
				search(ex);
			} else if (host.equals("www.amazon.co.jp") && path.startsWith("/dp/")) {
				item(ex, path.substring(4));
			} else if (host.equals("m.media-amazon.com") && path.startsWith("/images/I/")) {
				cover(ex, path.substring(10).replace(".jpg", ""));
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		}
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	static Map<String, String> query(String text) {
		Map<String, String> result = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return result;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Google sign-in: one account.
	static void clientLogin(HttpExchange ex) throws IOException {
		Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// Only the one fixed account can sign in here, and any other Email or Passwd gets
		// BadAuthentication, while the real service checks actual Google accounts.
		if (EMAIL.equals(form.get("Email")) && PASSWORD.equals(form.get("Passwd"))) {
			send(ex, 200, "text/plain", "SID=" + TOKEN + "\nLSID=" + TOKEN + "\nAuth=" + TOKEN + "\n");
		} else {
			send(ex, 403, "text/plain", "Error=BadAuthentication\n");
		}
	}

	// Google Docs: each document is a folder of the store holding one file named by its title.
	static void createSession(HttpExchange ex) throws IOException {
		String id = Long.toString(ids.incrementAndGet());
		String title = URLDecoder.decode(ex.getRequestHeaders().getFirst("Slug"), StandardCharsets.UTF_8);
		sessions.put(id, title);
		ex.getResponseHeaders().set("Location", DOCS + SESSION + "?upload_id=" + id);
		send(ex, 200, "text/plain", "");
	}

	static void chunk(HttpExchange ex) throws IOException {
		String id = query(ex.getRequestURI().getRawQuery()).get("upload_id");
		String title = id == null ? null : sessions.get(id);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		if (title == null || range == null || !range.matches("bytes \\d+-\\d+/\\d+")) {
			send(ex, 400, "text/plain", "Bad session or Content-Range");
			return;
		}
		String[] n = range.substring(6).split("[-/]");
		long from = Long.parseLong(n[0]), to = Long.parseLong(n[1]), total = Long.parseLong(n[2]);
		File part = new File(store, ".sessions/" + id);
		try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
			file.seek(from);
			file.write(ex.getRequestBody().readAllBytes());
		}
		if (to + 1 < total) {
			ex.getResponseHeaders().set("Range", "bytes=0-" + to);
			send(ex, 308, "text/plain", "");
			return;
		}
		sessions.remove(id);
		File doc = new File(store, id);
		doc.mkdirs();
		Files.move(part.toPath(), new File(doc, title).toPath());
		send(ex, 201, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\">" + entry(doc) + "</entry>");
	}

	static String entry(File doc) {
		File file = doc.listFiles()[0];
		return "<title>" + escape(file.getName()) + "</title><updated>"
				+ Instant.ofEpochMilli(file.lastModified()) + "</updated><link rel=\"self\" href=\""
				+ DOCS + FEED + doc.getName() + "\"/>";
	}

	static void feed(HttpExchange ex) throws IOException {
		String q = query(ex.getRequestURI().getRawQuery()).getOrDefault("q", "");
		String word = q.startsWith("title:") ? q.substring(6).toLowerCase() : q.toLowerCase();
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns=\"http://www.w3.org/2005/Atom\">");
		for (File doc : store.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."))) {
			File[] files = doc.listFiles();
			if (files.length == 1 && files[0].getName().toLowerCase().contains(word)) {
				b.append("<entry>").append(entry(doc)).append("</entry>");
			}
		}
		send(ex, 200, "application/atom+xml; charset=UTF-8", b.append("</feed>").toString());
	}

	static void delete(HttpExchange ex, String id) throws IOException {
		File doc = new File(store, id);
		File[] files = id.startsWith(".") ? null : doc.listFiles();
		if (files == null) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		for (File file : files) {
			file.delete();
		}
		doc.delete();
		send(ex, 200, "text/plain", "");
	}

	// Amazon shop. Catalog columns: ASIN, ISBN-10, title, authors (comma separated), price,
	// publisher, release date, cover colour, cover band colour.
	static void search(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
		// Only the stripbooks department gives results here, and any other i value, or none, gives
		// a page with no items, while Amazon also searches its other departments.
		if ("stripbooks".equals(q.get("i"))) {
			String[] words = q.getOrDefault("k", "").toLowerCase().trim().split("\\s+");
			for (String[] book : catalog) {
				String text = (book[2] + " " + book[3]).toLowerCase();
				boolean hit = true;
				for (String word : words) {
					hit &= text.contains(word);
				}
				if (hit) {
					b.append("<div class=\"s-result-item\" data-asin=\"").append(book[0])
							.append("\"><a class=\"a-link-normal\" href=\"/dp/").append(book[0]).append("\">")
							.append(escape(book[2])).append("</a></div>\n");
				}
			}
		}
		send(ex, 200, "text/html; charset=UTF-8", b.append("</body></html>").toString());
	}

	static String[] book(String asin) {
		for (String[] book : catalog) {
			if (book[0].equals(asin)) {
				return book;
			}
		}
		return null;
	}

	static void item(HttpExchange ex, String asin) throws IOException {
		String[] book = book(asin);
		if (book == null) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
				.append(escape(book[2])).append("</title></head><body>\n<span id=\"productTitle\">")
				.append(escape(book[2])).append("</span>\n");
		for (String author : book[3].split(",")) {
			b.append("<span class=\"author\"><a>").append(escape(author.trim())).append("</a></span>\n");
		}
		b.append(String.format("<span class=\"a-price\">￥%,d</span>%n", Integer.parseInt(book[4])))
				.append("<img id=\"landingImage\" src=\"https://m.media-amazon.com/images/I/").append(book[0])
				.append(".jpg\">\n<ul><li><b>出版社:</b> ").append(escape(book[5]))
				.append("</li><li><b>発売日:</b> ").append(escape(book[6]))
				.append("</li><li><b>ISBN-10:</b> ").append(book[1])
				.append("</li><li><b>ASIN:</b> ").append(book[0]).append("</li></ul>\n</body></html>");
		send(ex, 200, "text/html; charset=UTF-8", b.toString());
	}

	/** A cover in the book's colour with a band of its second colour across the middle. */
	static void cover(HttpExchange ex, String asin) throws IOException {
		String[] book = book(asin);
		if (book == null) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		// Covers are drawn here as a 240 by 360 block of one colour with a band of the second
		// colour from y 120 to 240, not the shop's real cover images.
		BufferedImage image = new BufferedImage(240, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(book[7]));
		g.fillRect(0, 0, 240, 360);
		g.setColor(Color.decode(book[8]));
		g.fillRect(0, 120, 240, 120);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", jpeg);
		send(ex, 200, "image/jpeg", jpeg.toByteArray());
	}
}
