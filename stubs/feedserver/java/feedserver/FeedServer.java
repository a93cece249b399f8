// Stand-in for the app's feed server, which can't be had here. It serves, from stubs/feedserver/data,
// the login XML of each business unit (guest over http, secure over https), the RSS feeds, their
// enclosures and images; checks account logins against data/users.properties (Basic auth or the
// form fields the app posts); and records each rating it is sent in the file that the system
// property feedserver.ratings names. The app reaches it through -Djdk.net.hosts.file and trusts its
// certificate through -Djavax.net.ssl.trustStore (see the README).
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer implements HttpHandler {
	private static boolean started;
	private final File data = new File(System.getProperty("feedserver.data", "stubs/feedserver/data"));

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Feed server stand-in on ports 80 and 443; Ctrl-C stops it.");
		Thread.currentThread().join();
	}

	/** Starts the server once per JVM; a server that already holds the ports is taken as this one. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		FeedServer handler = new FeedServer();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", handler);
			http.setExecutor(Executors.newCachedThreadPool(daemon()));
			http.start();

			char[] password = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("feedserver.keystore", "target/feedserver.p12"));
			try {
				keys.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);
			https.setExecutor(Executors.newCachedThreadPool(daemon()));
			https.start();
		} catch (BindException alreadyRunning) {
			// another copy of this server, loaded by another class loader of the same run
		}
		started = true;
	}

	private static java.util.concurrent.ThreadFactory daemon() {
		return runnable -> {
			Thread thread = new Thread(runnable, "feed-server");
			thread.setDaemon(true);
			return thread;
		};
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.endsWith("/wp-postratings.php")) {
				Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
				FileWriter log = new FileWriter(System.getProperty("feedserver.ratings", "target/ratings.log"), true);
				log.write("pid=" + query.get("pid") + " rate=" + query.get("rate") + "\n");
				log.close();
				send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/mobile/feed-")) {
				sendFile(exchange, "login/" + path.substring("/mobile/".length()).replace(".php", ".xml"), null);
			} else if (path.startsWith("/feeds/") || path.startsWith("/media/") || path.startsWith("/images/")) {
				sendFile(exchange, path.substring(1), null);
			} else if (path.startsWith("/ssecure/")) {
				String status = userStatus(exchange, body);
				if (status == null) {
					exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"feeds\"");
					send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/ssecure/mobile/feed.php")) {
					send(exchange, 200, "text/xml", ("<data><userstatus>" + status + "</userstatus></data>")
							.getBytes(StandardCharsets.UTF_8));
				} else if (path.startsWith("/ssecure/mobile/feed-")) {
					sendFile(exchange, "login/secure-" + path.substring("/ssecure/mobile/".length()).replace(".php", ".xml"), status);
				} else {
					sendFile(exchange, path.substring("/ssecure/".length()), null);
				}
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	/** The account's status when the request carries a user and password from users.properties. */
	private String userStatus(HttpExchange exchange, String body) throws IOException {
		String user = null;
		String password = null;
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			user = pair.substring(0, Math.max(0, pair.indexOf(':')));
			password = pair.substring(pair.indexOf(':') + 1);
		} else {
			Map<String, String> fields = form(body);
			user = fields.get("username");
			password = fields.get("password");
		}
		Properties users = new Properties();
		InputStream in = new FileInputStream(new File(data, "users.properties"));
		try {
			users.load(in);
		} finally {
			in.close();
		}
		String entry = user == null ? null : users.getProperty(user);
		if (entry == null || !entry.substring(0, entry.indexOf(',')).equals(password)) {
			return null;
		}
		return entry.substring(entry.indexOf(',') + 1);
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private void sendFile(HttpExchange exchange, String name, String userStatus) throws IOException {
		File file = new File(data, name);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		if (userStatus != null) {
			content = new String(content, StandardCharsets.UTF_8).replace("{userstatus}", userStatus).getBytes(StandardCharsets.UTF_8);
		}
		String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg";
		send(exchange, 200, type, content);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, content.length);
		OutputStream out = exchange.getResponseBody();
		out.write(content);
		out.close();
	}
}
