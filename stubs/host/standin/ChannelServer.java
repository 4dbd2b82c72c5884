/*
 * Stand-in for the servers the app calls, so that it runs here with no outside network: the
 * channel's web API (settings, programme guide, comments, user sign-on), the ad server, and plain
 * sign-in stand-ins for the VK and Facebook APIs. Every host name the app uses is pointed at
 * 127.0.0.1 by stubs/hosts; this answers on :80 and, for the https hosts, on :443 with the key
 * made at build time (target/standin.p12). Its data is in stubs/data. Started inside the JVM that
 * runs the app (tests, the launcher); a second start, in this JVM or another, is harmless.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ChannelServer {

	/** The secret that the app signs its sign-on requests with (Auth.authTVRain). */
	private static final String SECRET = "123";
	private static final int COMMENTS_PAGE_SIZE = 10;
	private static final String LOGIN_PATTERN = "\\d+\\.(vk|facebook|twitter)\\.com";

	private static boolean started;
	private static File data;
	private static final List<JSONObject> comments = new ArrayList<JSONObject>();
	private static final Map<String, String> userIds = new HashMap<String, String>();
	/** The user last signed on from each caller's address: the author of its comments. */
	private static final Map<String, String> authors = new HashMap<String, String>();

	private ChannelServer() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		data = new File(System.getProperty("standin.data", "stubs/data"));
		JSONArray seed = new JSONArray(read("comments.json"));
		for (int i = 0; i < seed.length(); i++) {
			addComment(seed.getJSONObject(i));
		}
		HttpServer http = HttpServer.create();
		HttpsServer https = HttpsServer.create();
		try {
			http.bind(new InetSocketAddress("127.0.0.1", 80), 0);
			https.bind(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException e) {
			started = true; // another JVM serves already
			return;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", ChannelServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		started = true;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
		String type = "text/plain; charset=UTF-8";
		int status = 200;
		byte[] body;
		try {
			switch (path) {
			case "/anderson/settings/":
				body = bytes(read("settings.json"));
				type = "application/json; charset=UTF-8";
				break;
			case "/export/current_program_name.txt":
				body = bytes(onAir().title);
				break;
			case "/export/tvprogram_generator/xmltv/xml/current_week.xml":
				body = bytes(xmltv());
				type = "text/xml; charset=UTF-8";
				break;
			case "/anderson/getcomments/":
				body = bytes(commentsPage(q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1));
				break;
			case "/api/addcomment/":
				body = bytes(postComment(caller, q.get("post_text")));
				break;
			case "/api/ip/":
				body = bytes(caller);
				break;
			case "/api/user/":
				body = bytes(signOn(caller, q));
				break;
			case "/method/users.get":
				body = bytes(vkUser(q.get("uid"), q.get("access_token")));
				break;
			case "/method/getCities":
				body = bytes(vkCity(q.get("cids")));
				break;
			case "/oauth/access_token":
				body = bytes(facebookToken(q.get("code")));
				break;
			case "/me":
				body = bytes(facebookMe(q.get("access_token")));
				break;
			default:
				File file = new File(data, path);
				if (path.startsWith("/ad/") && file.isFile()) {
					body = Files.readAllBytes(file.toPath());
					type = path.endsWith(".png") ? "image/png" : "text/xml; charset=UTF-8";
				} else {
					status = 404;
					body = bytes("not found");
				}
			}
		} catch (Exception e) {
			status = 500;
			body = bytes(String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- the programme guide: the list in programmes.txt laid over the current week

	static final class Programme {
		Date start;
		Date stop;
		String title;
	}

	static List<Programme> week() throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : read("programmes.txt").split("\n")) {
			if (!line.startsWith("#") && line.trim().length() != 0) {
				list.add(line.trim().split(" ", 2));
			}
		}
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		List<Programme> week = new ArrayList<Programme>();
		for (int day = 0; day < 7; day++) {
			Calendar next = (Calendar) c.clone();
			next.add(Calendar.DAY_OF_MONTH, 1);
			for (int i = 0; c.before(next); i++) {
				String[] entry = list.get(i % list.size());
				Programme p = new Programme();
				p.title = entry[1];
				p.start = c.getTime();
				c.add(Calendar.MINUTE, Integer.parseInt(entry[0]));
				p.stop = c.before(next) ? c.getTime() : next.getTime();
				week.add(p);
			}
			c = next;
		}
		return week;
	}

	static Programme onAir() throws IOException {
		long now = System.currentTimeMillis();
		for (Programme p : week()) {
			if (p.start.getTime() <= now && now < p.stop.getTime()) {
				return p;
			}
		}
		throw new IllegalStateException("nothing on air");
	}

	private static String xmltv() throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
		for (Programme p : week()) {
			sb.append("<programme start=\"").append(format.format(p.start))
					.append("\" stop=\"").append(format.format(p.stop))
					.append("\" channel=\"tvrain\"><title>").append(escape(p.title))
					.append("</title></programme>\n");
		}
		return sb.append("</tv>\n").toString();
	}

	// ---- comments

	private static synchronized void addComment(JSONObject comment) {
		int i = 0;
		String date = comment.optString("date_create");
		while (i < comments.size() && comments.get(i).optString("date_create").compareTo(date) > 0) {
			i++;
		}
		comments.add(i, comment);
	}

	private static synchronized String commentsPage(int page) {
		JSONArray result = new JSONArray();
		for (int i = (page - 1) * COMMENTS_PAGE_SIZE; i >= 0 && i < comments.size() && i < page * COMMENTS_PAGE_SIZE; i++) {
			result.put(comments.get(i));
		}
		return result.toString();
	}

	private static String postComment(String caller, String text) throws Exception {
		JSONObject answer = new JSONObject();
		String author;
		synchronized (ChannelServer.class) {
			author = authors.get(caller);
		}
		if (author == null) {
			answer.put("status", 403).put("comment", "Пользователь не авторизован");
		} else if (text == null || text.trim().length() == 0) {
			answer.put("status", 400).put("comment", "Пустой комментарий");
		} else {
			addComment(new JSONObject().put("author_name", author).put("post_title", "").put("post_text", text)
					.put("date_create", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			answer.put("status", 200);
		}
		return answer.toString();
	}

	// ---- sign-on at the channel: s is the base64 of the md5 hex of secret, time and address, then "="

	private static synchronized String signOn(String caller, Map<String, String> q) throws Exception {
		String t = q.get("t");
		String login = q.get("login");
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes(SECRET + t + caller))) {
			hex.append(String.format("%02x", b));
		}
		String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(hex.toString())) + "=";
		if (t == null || !expected.equals(q.get("s"))) {
			return "ERROR: wrong signature";
		}
		if (login == null || !login.matches(LOGIN_PATTERN)) {
			return "ERROR: unknown login";
		}
		if (!userIds.containsKey(login)) {
			userIds.put(login, String.valueOf(1000 + userIds.size()));
		}
		String name = q.get("name");
		authors.put(caller, name == null ? login : (name + " " + q.getOrDefault("lastname", "")).trim());
		return userIds.get(login);
	}

	// ---- plain sign-in stand-ins: one VK and one Facebook account; an empty token is refused

	private static String vkUser(String uid, String token) throws Exception {
		// Any non-empty token is accepted here, and the uid decides the answer: 1001 gets a fixed
		// profile, and every other uid gets a DELETED entry with city 0. The real VK API checks
		// the access token and returns the requested user's own profile.
		if (token == null || token.length() == 0) {
			return vkError();
		}
		JSONObject user = new JSONObject().put("uid", uid);
		if ("1001".equals(uid)) {
			user.put("first_name", "Анна").put("last_name", "Смирнова").put("city", 1);
		} else {
			user.put("first_name", "DELETED").put("last_name", "").put("city", 0);
		}
		return new JSONObject().put("response", new JSONArray().put(user)).toString();
	}

	private static String vkCity(String cid) throws Exception {
		// Only city id 1 is known here, and it is matched as the whole "cids" string, so a list of
		// several ids gives the error. The real VK getCities resolves each comma-separated city id
		// it is given.
		if (!"1".equals(cid)) {
			return vkError();
		}
		JSONObject city = new JSONObject().put("cid", 1).put("name", "Москва");
		return new JSONObject().put("response", new JSONArray().put(city)).toString();
	}

	private static String vkError() throws Exception {
		return new JSONObject().put("error", new JSONObject().put("error_code", 5)
				.put("error_msg", "User authorization failed: no access_token passed.")).toString();
	}

	private static String facebookToken(String code) throws Exception {
		// Any non-empty code is exchanged here, and the token is just "fb-" followed by the code.
		// The real Facebook /oauth/access_token also requires the app's client id, secret and
		// redirect URI, and refuses a code it did not issue.
		if (code == null || code.length() == 0) {
			return facebookError();
		}
		return "access_token=fb-" + code + "&expires=5183999";
	}

	private static String facebookMe(String token) throws Exception {
		// Any token that starts with "fb-" is accepted, so every code that passed facebookToken
		// signs in to the same fixed account with id 2002. The real Graph API /me answers with the
		// user the token belongs to.
		if (token == null || !token.startsWith("fb-")) {
			return facebookError();
		}
		return new JSONObject().put("id", "2002").put("name", "Борис Иванов").put("first_name", "Борис")
				.put("last_name", "Иванов").put("hometown", new JSONObject().put("name", "Санкт-Петербург"))
				.toString();
	}

	private static String facebookError() throws Exception {
		return new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
				.put("message", "An active access token must be used.")).toString();
	}

	// ---- helpers

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				String key = i < 0 ? pair : pair.substring(0, i);
				q.put(URLDecoder.decode(key, "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}
}
