// Stand-in for the SDK's ad network (sendreq.aspx, sendreqcache.aspx, regclick.aspx and the art
// hosts), which is an ad service and is not rebuilt, and a small working replacement for the IP
// lookup at ip-api.com/json. It answers from stubs/adserver/offers.tsv, art/ and locations.tsv,
// on 127.0.0.1 ports 80 and 443; stubs/hosts points the SDK's host names here.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {
	private static final String ART = "http://www.mediahub.example/imgsjar/";
	private static final File DIR = new File(System.getProperty("adserver.dir", "stubs/adserver"));

	/** One request as received: host, path, over https or not, form fields, and the ad answer it got (or null). */
	public static final class Request {
		public final String host, path;
		public final boolean secure;
		public final Map<String, String> fields, answer;

		Request(String host, String path, boolean secure, Map<String, String> fields, Map<String, String> answer) {
			this.host = host;
			this.path = path;
			this.secure = secure;
			this.fields = fields;
			this.answer = answer;
		}
	}

	private static final List<Request> requests = new CopyOnWriteArrayList<>();
	private static final List<String> clicks = new CopyOnWriteArrayList<>();
	private static final AtomicInteger reqids = new AtomicInteger(5000);
	private static final Map<String, Integer> turns = new HashMap<>();
	private static List<String[]> locations;
	private static boolean started;

	private AdServer() {}

	/** Starts both listeners once; returns when they listen. */
	public static synchronized void start() throws Exception {
		if (started) return;
		locations = table(System.getProperty("adserver.locations", new File(DIR, "locations.tsv").getPath()));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(DIR, "adserver.p12"))) {
			keys.load(in, "adserver".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "adserver".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", AdServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "adserver");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		started = true;
	}

	/** Every request received so far, oldest first. */
	public static List<Request> requests() {
		return requests;
	}

	/** The ids that regclick.aspx received, oldest first. */
	public static List<String> clicks() {
		return clicks;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		Map<String, String> fields = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> answer = null;
		int status = 200;
		byte[] body;
		if (path.endsWith("/sendreq.aspx") || path.endsWith("/sendreqcache.aspx")) {
			answer = offer(path.endsWith("/sendreqcache.aspx") ? "Video" : fields.get("adtype"), fields);
			body = json(answer);
		} else if (path.endsWith("/regclick.aspx")) {
			clicks.add(fields.get("id"));
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/json")) {
			body = json(locate(ex.getRemoteAddress().getAddress().getHostAddress()));
		} else {
			File file = new File(new File(DIR, "art"), path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile() && !Arrays.asList(System.getProperty("adserver.missing", "").split(",")).contains(file.getName())) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		}
		requests.add(new Request(host, path, ex instanceof HttpsExchange, fields, answer));
		System.out.println("adserver: " + status + " " + ex.getRequestMethod() + " " + host + path
				+ (fields.isEmpty() ? "" : " " + fields) + (answer == null ? "" : " -> " + answer));
		ex.sendResponseHeaders(status, Boolean.getBoolean("adserver.chunked") ? 0 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The named test or video offer, else the next offer in turn that serves the ad type. The
	 * catalogue is read for each request, so a run can name another one meanwhile.
	 */
	private static synchronized Map<String, String> offer(String adtype, Map<String, String> fields) throws IOException {
		List<String[]> offers = table(System.getProperty("adserver.offers", new File(DIR, "offers.tsv").getPath()));
		String[] offer = find(offers, fields.get("testoffer"));
		if (offer == null && "Video".equals(adtype)) offer = find(offers, fields.get("videooffer"));
		if (offer == null) {
			List<String[]> serving = new ArrayList<>();
			for (String[] o : offers) {
				if (Arrays.asList(o[1].split(",")).contains(adtype)) serving.add(o);
			}
			if (!serving.isEmpty()) offer = serving.get((turns.merge(adtype, 1, Integer::sum) - 1) % serving.size());
		}
		Map<String, String> a = new LinkedHashMap<>();
		boolean video = offer != null && !offer[3].isEmpty();
		String id = offer == null ? "" : offer[0];
		a.put("error", offer == null ? "1" : "0");
		a.put("reqid", offer == null ? "" : String.valueOf(reqids.incrementAndGet()));
		a.put("offer", id);
		a.put("lnktrk", offer == null ? "" : "http://www.mediahub.example/track/" + id);
		a.put("lnkimg", offer == null ? "" : ART + "il" + id + "." + offer[2]);
		a.put("lnktype", offer == null ? "" : offer[3]);
		a.put("genvideo", offer == null ? "" : "genvid" + id);
		a.put("gendescr", offer == null ? "" : offer[4]);
		a.put("lnkvideo", video ? ART + "v" + id + ".mp4" : "");
		a.put("lnkbutton", offer == null ? "" : offer[7]);
		a.put("lnkico", video ? ART + "ico" + id + ".png" : "");
		a.put("rate", offer == null ? "" : offer[5]);
		a.put("download", offer == null ? "" : offer[6]);
		a.put("extvideo", video ? "mp4" : "");
		return a;
	}

	private static String[] find(List<String[]> offers, String id) {
		for (String[] o : offers) {
			if (o[0].equals(id)) return o;
		}
		return null;
	}

	/** As ip-api.com answers: success with the table's country and city, else a failure. */
	private static Map<String, String> locate(String address) {
		Map<String, String> a = new LinkedHashMap<>();
		long ip = ipv4(address);
		for (String[] range : locations) {
			if (ip >= ipv4(range[0]) && ip <= ipv4(range[1])) {
				// A match answers only status, countryCode, city and query, where ip-api.com's
				// success answer also carries fields such as country, region, lat, lon, timezone
				// and isp.
				a.put("status", "success");
				a.put("countryCode", range[2]);
				a.put("city", range[3]);
				a.put("query", address);
				return a;
			}
		}
		// Any address outside the table's ranges, public or not, gets "private range" here;
		// ip-api.com gives that message only for private addresses, uses others such as "reserved
		// range" or "invalid query", and looks public addresses up.
		a.put("status", "fail");
		a.put("message", "private range");
		a.put("query", address);
		return a;
	}

	private static long ipv4(String address) {
		String[] parts = address.split("\\.");
		if (parts.length != 4) return -1;
		long ip = 0;
		for (String part : parts) ip = ip * 256 + Integer.parseInt(part);
		return ip;
	}

	private static List<String[]> table(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] row = line.split("\t", -1);
			for (int i = 0; i < row.length; i++) {
				if (row[i].equals("-")) row[i] = "";
			}
			rows.add(row);
		}
		return rows;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static byte[] json(Map<String, String> map) {
		StringBuilder s = new StringBuilder("{");
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (s.length() > 1) s.append(',');
			s.append('"').append(e.getKey()).append("\":\"")
					.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return s.append('}').toString().getBytes(StandardCharsets.UTF_8);
	}
}
