/*
 * Stand-in for the TV portal behind com.norrenex.exptvphone.utils.HttpUtils (the app reads its
 * address from the system property "tvportal.url"). It serves the data file portal.json and the
 * files/ folder of its data directory (stubs/portal) on a free loopback port and works out every
 * answer from that data, the request and the clock:
 *   GET /channels[?category=C]                 JSON array of channels (全部 or none: all)
 *   GET /channels/{id}/programs[?date=Y-M-D]   JSON {date, programs:[{broadcastStartAt, fullTitle}]}
 *   GET /channels/{id}/playing                 JSON {now:[one], future:[next three]}
 *   GET /channels/{id}/resources?userId=U      JSON [{type, url}]; 400 no user, 401 unknown, 403 not subscribed
 *   GET /deviceswitch/live?deviceType&deviceId&userId&channelId(=channel num)
 *   GET /deviceswitch/vod?deviceType&deviceId&userId&contentId&startNPT
 *                                              XML <deviceSwitch><result/>[<playUrl/>]</deviceSwitch>
 *   GET /errormessages                         JSON {updatedAt, messages:[{code, message, description}]}
 *   GET /ads                                   JSON [{name, backgrounds:[{url, releasedAt = height/width}]}]
 *   GET /files/{name}, /live/{id}/{type}, /vod/{contentId}/index.m3u8   the files
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalStub {
	private static final String JSON = "application/json; charset=utf-8";

	private final File dir;
	private final JSONObject data;
	private HttpServer server;
	private ExecutorService executor;
	private String base;

	/** @param dir the data directory: portal.json and files/ (stubs/portal in the project) */
	public PortalStub(File dir) throws IOException, JSONException {
		this.dir = dir;
		data = new JSONObject(new String(Files.readAllBytes(new File(dir, "portal.json").toPath()), "UTF-8"));
	}

	/** Starts the server on 127.0.0.1 and a free port. @return its base URL, e.g. http://127.0.0.1:PORT */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					answer(ex);
				} catch (Exception e) {
					send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		PortalStub stub = new PortalStub(new File(args.length > 0 ? args[0] : "stubs/portal"));
		System.out.println(stub.start());
	}

	private void answer(HttpExchange ex) throws Exception {
		String[] p = ex.getRequestURI().getPath().substring(1).split("/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		JSONObject ch = p.length > 1 ? find("id", p[1]) : null;
		if (p[0].equals("channels") && p.length == 1) {
			String category = q.get("category");
			JSONArray out = new JSONArray();
			for (JSONObject c : channels()) {
				if (category == null || category.equals("全部") || contains(c.getJSONArray("categories"), category))
					out.put(channelJson(c));
			}
			send(ex, 200, JSON, out);
		} else if (p[0].equals("channels") && p.length == 3 && ch != null) {
			if (p[2].equals("programs")) {
				LocalDate day = q.containsKey("date") ? LocalDate.parse(q.get("date")) : LocalDate.now();
				send(ex, 200, JSON, new JSONObject().put("date", day.toString())
						.put("programs", new JSONArray(programs(ch, day))));
			} else if (p[2].equals("playing")) {
				playing(ex, ch);
			} else if (p[2].equals("resources")) {
				resources(ex, ch, q.get("userId"));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} else if (p[0].equals("deviceswitch") && p.length == 2) {
			String[] r = p[1].equals("live") ? liveSwitch(q) : vodSwitch(q);
			send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><deviceSwitch><result>" + r[0]
					+ "</result>" + (r[1] == null ? "" : "<playUrl>" + r[1].replace("&", "&amp;") + "</playUrl>")
					+ "</deviceSwitch>").getBytes("UTF-8"));
		} else if (p[0].equals("errormessages") && p.length == 1) {
			send(ex, 200, JSON, data.getJSONObject("errorMessages"));
		} else if (p[0].equals("ads") && p.length == 1) {
			JSONArray out = new JSONArray();
			JSONArray ads = data.getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				JSONArray pics = ads.getJSONObject(i).getJSONArray("backgrounds");
				JSONArray backgrounds = new JSONArray();
				for (int j = 0; j < pics.length(); j++) {
					backgrounds.put(new JSONObject().put("url", base + "/files/" + pics.getString(j))
							.put("releasedAt", aspect(new File(dir, "files/" + pics.getString(j)))));
				}
				out.put(new JSONObject().put("name", ads.getJSONObject(i).getString("name")).put("backgrounds", backgrounds));
			}
			send(ex, 200, JSON, out);
		} else if (p[0].equals("files") && p.length == 2) {
			sendFile(ex, new File(dir, "files/" + p[1]));
		} else if (p[0].equals("live") && p.length == 3 && ch != null && contains(ch.getJSONArray("resources"), p[2])) {
			sendFile(ex, new File(dir, "files/" + data.getString("streamFile")));
		} else if (p[0].equals("vod") && p.length == 3 && data.getJSONObject("vod").has(p[1])) {
			sendFile(ex, new File(dir, "files/" + data.getString("streamFile")));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private JSONObject channelJson(JSONObject c) throws JSONException {
		String id = c.getString("id");
		return new JSONObject().put("id", id).put("num", c.getString("num")).put("name", c.getString("name"))
				.put("logoUrl", base + "/files/" + c.getString("logo")).put("categories", c.getJSONArray("categories"))
				.put("programsEndPoint", base + "/channels/" + id + "/programs")
				.put("resourcesEndPoint", base + "/channels/" + id + "/resources");
	}

	/** the channel's daily schedule dated on day */
	private List<JSONObject> programs(JSONObject ch, LocalDate day) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray schedule = ch.getJSONArray("schedule");
		for (int i = 0; i < schedule.length(); i++) {
			list.add(new JSONObject().put("broadcastStartAt", day + "T" + schedule.getJSONArray(i).getString(0) + ":00")
					.put("fullTitle", schedule.getJSONArray(i).getString(1)));
		}
		return list;
	}

	/** now: the last programme started by the clock; future: the next three (into tomorrow) */
	private void playing(HttpExchange ex, JSONObject ch) throws Exception {
		LocalDate today = LocalDate.now();
		List<JSONObject> list = programs(ch, today);
		list.addAll(programs(ch, today.plusDays(1)));
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
		int k = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getString("broadcastStartAt").compareTo(now) <= 0)
				k = i;
		}
		JSONArray nowList = new JSONArray();
		if (k >= 0)
			nowList.put(list.get(k));
		send(ex, 200, JSON, new JSONObject().put("now", nowList)
				.put("future", new JSONArray(list.subList(k + 1, Math.min(k + 4, list.size())))));
	}

	private void resources(HttpExchange ex, JSONObject ch, String user) throws Exception {
		int status = user == null || user.isEmpty() ? 400 : !knownUser(user) ? 401 : !subscribed(user, ch) ? 403 : 200;
		if (status != 200) {
			send(ex, status, "text/plain", new byte[0]);
			return;
		}
		JSONArray out = new JSONArray();
		JSONArray types = ch.getJSONArray("resources");
		for (int i = 0; i < types.length(); i++) {
			out.put(new JSONObject().put("type", types.getString(i))
					.put("url", base + "/live/" + ch.getString("id") + "/" + types.getString(i)));
		}
		send(ex, 200, JSON, out);
	}

	/** @return {result name, play URL or null} */
	private String[] liveSwitch(Map<String, String> q) throws JSONException {
		String user = q.get("userId");
		if (missing(q, "deviceType", "userId", "channelId"))
			return new String[] { "badParam", null };
		if (!knownUser(user))
			return new String[] { "nonAuthorization", null };
		JSONObject ch = find("num", q.get("channelId"));
		if (ch == null)
			return new String[] { "nonExsit", null };
		if (!subscribed(user, ch))
			return new String[] { "nonAuthorization", null };
		if (!contains(ch.getJSONArray("resources"), "hls"))
			return new String[] { "badContent", null };
		return new String[] { "success", base + "/live/" + ch.getString("id") + "/hls" };
	}

	private String[] vodSwitch(Map<String, String> q) throws Exception {
		String user = q.get("userId");
		String contentId = q.get("contentId");
		if (missing(q, "deviceType", "userId", "contentId"))
			return new String[] { "badParam", null };
		if (!knownUser(user))
			return new String[] { "nonAuthorization", null };
		if (!data.getJSONObject("vod").has(contentId))
			return new String[] { "nonExsit", null };
		String npt = q.containsKey("startNPT") && !q.get("startNPT").isEmpty() ? q.get("startNPT") : "0";
		return new String[] { "success", base + "/vod/" + URLEncoder.encode(contentId, "UTF-8")
				+ "/index.m3u8?startNPT=" + URLEncoder.encode(npt, "UTF-8") + "&userId=" + URLEncoder.encode(user, "UTF-8") };
	}

	private boolean knownUser(String user) throws JSONException {
		String prefix = data.getString("trialUserPrefix");
		return data.getJSONObject("users").has(user) || (user.startsWith(prefix) && user.length() > prefix.length());
	}

	/** a user's subscriptions; a trial user sees the free channels */
	private boolean subscribed(String user, JSONObject ch) throws JSONException {
		JSONObject users = data.getJSONObject("users");
		return users.has(user) ? contains(users.getJSONArray(user), ch.getString("id")) : ch.optBoolean("free");
	}

	private List<JSONObject> channels() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = data.getJSONArray("channels");
		for (int i = 0; i < a.length(); i++)
			list.add(a.getJSONObject(i));
		return list;
	}

	private JSONObject find(String key, String value) throws JSONException {
		for (JSONObject c : channels()) {
			if (c.getString(key).equals(value))
				return c;
		}
		return null;
	}

	private static boolean contains(JSONArray a, String s) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getString(i).equals(s))
				return true;
		}
		return false;
	}

	private static boolean missing(Map<String, String> q, String... keys) {
		for (String k : keys) {
			if (q.get(k) == null || q.get(k).isEmpty())
				return true;
		}
		return false;
	}

	/** height / width of a PNG, read from its IHDR chunk */
	private static String aspect(File png) throws IOException {
		RandomAccessFile f = new RandomAccessFile(png, "r");
		try {
			f.seek(16);
			int width = f.readInt();
			int height = f.readInt();
			return String.format(Locale.US, "%.2f", height / (float) width);
		} finally {
			f.close();
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	private void sendFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String name = f.getName();
		send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
				: "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, Object json) throws IOException {
		send(ex, status, type, json.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
