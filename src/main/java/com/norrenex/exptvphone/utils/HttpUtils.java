/*
 * Blocking HTTP calls to the TV portal. Each call builds a URL from the portal address and
 * URL-encoded parameters, reads the whole body as UTF-8 and parses the JSON into model objects.
 * Most calls go through get, which logs and returns null for a non-200 answer or an I/O failure;
 * JSON errors are logged and also give null. getChannelUrl instead returns the status and fills
 * the caller's list. The device-switch calls parse XML into a DeviceSwitchHandler.
 */
package com.norrenex.exptvphone.utils;

import android.content.Context;
import android.util.Log;

import com.norrenex.exptvphone.TVAtHandApp;
import com.norrenex.exptvphone.model.Advertisement;
import com.norrenex.exptvphone.model.Channel;
import com.norrenex.exptvphone.model.Epg;
import com.norrenex.exptvphone.model.ErrorMessage;
import com.norrenex.exptvphone.model.Program;
import com.norrenex.exptvphone.model.Resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the TV portal. Its address is the system property "tvportal.url".
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	/**
	 * Used for both the connect and the read timeout, so a silent portal holds the caller up to 6
	 * s to connect and up to 6 s per stalled read.
	 */
	private static final int HTTP_TIMEOUT_MS = 6000;

	/**
	 * Read on every call, so changing the property takes effect on the next request.
	 */
	private static String portal() {
		return System.getProperty("tvportal.url", "http://tvportal.example");
	}

	/**
	 * A null value becomes an empty parameter rather than the text "null". Spaces become '+', e.g.
	 * "a b" gives "a+b".
	 */
	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(HTTP_TIMEOUT_MS);
		conn.setReadTimeout(HTTP_TIMEOUT_MS);
		return conn;
	}

	/**
	 * Buffers all bytes before decoding, so a multi-byte character split across two 1024-byte
	 * reads still decodes correctly.
	 */
	private static String read(HttpURLConnection conn) throws IOException {
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toString("UTF-8");
	}

	/**
	 * @return the body of a 200 answer, else null
	 */
	private static String get(String url) {
		try {
			HttpURLConnection conn = open(url);
			// Any status other than 200, including other 2xx codes, gives null.
			if (conn.getResponseCode() != 200) {
				Log.e(TAG, url + " answered " + conn.getResponseCode());
				return null;
			}
			return read(conn);
		} catch (IOException e) {
			Log.e(TAG, url + ": " + e);
			return null;
		}
	}

	private static ArrayList<Program> toPrograms(JSONArray array) throws JSONException {
		ArrayList<Program> list = new ArrayList<Program>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			list.add(new Program(o.getString("broadcastStartAt"), o.getString("fullTitle")));
		}
		return list;
	}

	/**
	 * Returns a map from code to message, or null when the portal can't be reached or any entry
	 * lacks code or message. description may be absent, because optString gives empty text. The
	 * updated date is stored in TVAtHandApp only after every entry parsed, so a bad answer leaves
	 * the stored date unchanged. With duplicate codes, the later entry wins.
	 */
	public static HashMap<String, ErrorMessage> getErrorMessages() {
		String body = get(portal() + "/errormessages");
		if (body == null)
			return null;
		try {
			JSONObject o = new JSONObject(body);
			String updatedAt = o.getString("updatedAt");
			JSONArray array = o.getJSONArray("messages");
			HashMap<String, ErrorMessage> map = new HashMap<String, ErrorMessage>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject m = array.getJSONObject(i);
				map.put(m.getString("code"), new ErrorMessage(m.getString("message"),
						m.optString("description"), updatedAt));
			}
			TVAtHandApp.setErrorMessageUpdatedDate(updatedAt);
			return map;
		} catch (JSONException e) {
			Log.e(TAG, "error messages: " + e);
			return null;
		}
	}

	/**
	 * @param category null for all channels
	 * @return null when the portal can't be reached
	 */
	public static ArrayList<Channel> getChannelList(Context context, String category) {
		// The category is added only when given, e.g. "news" requests "/channels?category=news".
		String body = get(portal() + "/channels"
				+ (category == null ? "" : "?category=" + enc(category)));
		if (body == null)
			return null;
		// A single channel missing any required field makes the whole list null, not just that
		// channel.
		try {
			JSONArray array = new JSONArray(body);
			ArrayList<Channel> list = new ArrayList<Channel>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				JSONArray c = o.getJSONArray("categories");
				ArrayList<String> categories = new ArrayList<String>();
				for (int j = 0; j < c.length(); j++) {
					categories.add(c.getString(j));
				}
				list.add(new Channel(o.getString("id"), o.getString("num"),
						o.getString("name"), o.getString("logoUrl"), categories,
						o.getString("programsEndPoint"), o.getString("resourcesEndPoint")));
			}
			return list;
		} catch (JSONException e) {
			Log.e(TAG, "channels: " + e);
			return null;
		}
	}

	public static ArrayList<Advertisement> getAdList(Context context) {
		String body = get(portal() + "/ads");
		if (body == null)
			return null;
		try {
			JSONArray array = new JSONArray(body);
			ArrayList<Advertisement> list = new ArrayList<Advertisement>();
			for (int i = 0; i < array.length(); i++) {
				// An ad with an empty backgrounds array is still added, with an empty picture
				// list.
				JSONArray b = array.getJSONObject(i).getJSONArray("backgrounds");
				ArrayList<Advertisement.Background> pics = new ArrayList<Advertisement.Background>();
				for (int j = 0; j < b.length(); j++) {
					pics.add(new Advertisement.Background(b.getJSONObject(j).getString("url"),
							b.getJSONObject(j).getString("releasedAt")));
				}
				list.add(new Advertisement(pics));
			}
			return list;
		} catch (JSONException e) {
			Log.e(TAG, "ads: " + e);
			return null;
		}
	}

	/**
	 * Fills channelUrlList with the stream resources of a channel when the answer is 200.
	 * @return the HTTP status, -1 when the portal can't be reached
	 */
	public static int getChannelUrl(String resourcesEndPoint, String userId,
			ArrayList<Resource> channelUrlList) {
		// Reports the status so a caller can tell a refusal by the portal from no connection (-1).
		// Entries are appended to channelUrlList rather than replacing it, and a non-200 answer
		// leaves the list untouched. If the body fails to parse partway, entries already added
		// stay while -1 is returned.
		try {
			HttpURLConnection conn = open(resourcesEndPoint + "?userId=" + enc(userId));
			int code = conn.getResponseCode();
			if (code == 200) {
				JSONArray array = new JSONArray(read(conn));
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					channelUrlList.add(new Resource(o.getString("type"), o.getString("url")));
				}
			}
			return code;
		} catch (IOException e) {
			Log.e(TAG, "resources: " + e);
			return -1;
		} catch (JSONException e) {
			Log.e(TAG, "resources: " + e);
			return -1;
		}
	}

	public static Epg getTodayEpgList(String programsEndPoint) {
		// The day comes from the device clock in its default time zone.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String body = get(programsEndPoint + "?date=" + today);
		if (body == null)
			return null;
		try {
			JSONObject o = new JSONObject(body);
			return new Epg(o.getString("date"), toPrograms(o.getJSONArray("programs")));
		} catch (JSONException e) {
			Log.e(TAG, "programs: " + e);
			return null;
		}
	}

	/**
	 * @return the programme on air ("now") and the ones after it ("future")
	 */
	public static HashMap<String, ArrayList<Program>> getPlayingList(String channelId) {
		String body = get(portal() + "/channels/" + enc(channelId) + "/playing");
		if (body == null)
			return null;
		try {
			// Both now and future must be present, even as empty arrays, or the whole answer gives
			// null.
			JSONObject o = new JSONObject(body);
			HashMap<String, ArrayList<Program>> map = new HashMap<String, ArrayList<Program>>();
			map.put("now", toPrograms(o.getJSONArray("now")));
			map.put("future", toPrograms(o.getJSONArray("future")));
			return map;
		} catch (JSONException e) {
			Log.e(TAG, "playing: " + e);
			return null;
		}
	}

	public static Program getNowPlayingProgram(String channelId) {
		HashMap<String, ArrayList<Program>> map = getPlayingList(channelId);
		// Null covers both no answer and an empty now list. When now has several entries, only the
		// first is returned.
		if (map == null || map.get("now").isEmpty())
			return null;
		return map.get("now").get(0);
	}

	/**
	 * Reports failure through the handler rather than a return value: a non-200 status or any
	 * exception, including an XML parse error, sets RESULT_CONNECTION_ERROR. A parse that fails
	 * after the result element was read still overwrites that result.
	 */
	private static void deviceSwitch(String url, DeviceSwitchHandler handler) {
		try {
			HttpURLConnection conn = open(url);
			if (conn.getResponseCode() != 200) {
				handler.setResult(DeviceSwitchHandler.RESULT_CONNECTION_ERROR);
				return;
			}
			InputStream is = conn.getInputStream();
			SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "device switch: " + e);
			handler.setResult(DeviceSwitchHandler.RESULT_CONNECTION_ERROR);
		}
	}

	/**
	 * Asks the portal for the play URL of a channel (by its number) on this device.
	 * @return true when the result is success
	 */
	public static boolean liveDeviceSwitch(String deviceType, String deviceId,
			String userId, String channelId, String homeId, String sessionId,
			String token, DeviceSwitchHandler handler) {
		// Null parameters are sent as empty values. A fresh handler is needed for each call,
		// because a new parse never clears a playUrl left from an earlier one.
		deviceSwitch(portal() + "/deviceswitch/live?deviceType=" + enc(deviceType)
				+ "&deviceId=" + enc(deviceId) + "&userId=" + enc(userId)
				+ "&channelId=" + enc(channelId) + "&homeId=" + enc(homeId)
				+ "&sessionId=" + enc(sessionId) + "&token=" + enc(token), handler);
		// Success is result index 0, meaning the answer's result text matched the first entry of
		// respCodeString.
		return handler.getResult() == 0;
	}

	/**
	 * Asks the portal for the play URL of a VOD content from startNPT on this device.
	 * @return true when the result is success
	 */
	public static boolean vodDeviceSwitch(String deviceType, String deviceId,
			String userId, String contentId, String startNPT, String homeId,
			String sessionId, String token, DeviceSwitchHandler handler) {
		// Same flow as the live call, with contentId and startNPT in place of channelId; startNPT
		// is sent as the given text.
		deviceSwitch(portal() + "/deviceswitch/vod?deviceType=" + enc(deviceType)
				+ "&deviceId=" + enc(deviceId) + "&userId=" + enc(userId)
				+ "&contentId=" + enc(contentId) + "&startNPT=" + enc(startNPT)
				+ "&homeId=" + enc(homeId) + "&sessionId=" + enc(sessionId)
				+ "&token=" + enc(token), handler);
		return handler.getResult() == 0;
	}
}
