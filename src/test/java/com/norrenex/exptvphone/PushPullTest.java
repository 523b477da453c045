package com.norrenex.exptvphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.webkit.WebView;

import com.norrenex.exptvphone.HttpVODWebJs.WebJsMediaController;
import com.norrenex.exptvphone.XMPPService.IXMPPClientService;
import com.norrenex.exptvphone.XMPPService.SwitchPlayACK;
import com.norrenex.exptvphone.adapter.DeviceAdapter;
import com.norrenex.exptvphone.view.HorizontalListView;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StbStub;

/** Push to and pull from set-top boxes (stand-in stubs/java/stubs/StbStub.java), being pushed to and pulled. */
@RunWith(RobolectricTestRunner.class)
public class PushPullTest {
	/**
	 * The full JID the boxes push and query to: the carol account on the box domain, with a
	 * resource made from AndroidPhone_ and the test device id.
	 */
	private static final String PHONE = "carol@" + StbStub.DOMAIN + "/AndroidPhone_" + TestApp.DEVICE_ID;
	private final TVAtHandApp app = TVAtHandApp.getInstance();
	private final String portal = TestApp.portalUrl;
	/**
	 * Boxes are added by signIn and stopped in signOut.
	 */
	private final List<StbStub> boxes = new ArrayList<StbStub>();
	/**
	 * Stays null until signIn binds the service, which is why signOut checks it.
	 */
	private IXMPPClientService xmpp;

	@After
	public void signOut() {
		for (StbStub box : boxes)
			box.stop();
		if (xmpp != null)
			xmpp.getConnection().disconnect();
	}

	@Test
	public void pushReachesCheckedOnlineBoxesFromEachScreen() throws Exception {
		signIn("STB_1", "STB_2");
		StbStub one = boxes.get(0), two = boxes.get(1);
		HttpLive live = Robolectric.buildActivity(HttpLive.class).setup().get();
		TestApp.waitFor(() -> live.myExpandbleListView.getExpandableListAdapter() != null);
		ExpandableListView list = live.myExpandbleListView;
		// Choosing shnews in 全部 and then switching to 卫视 checks that an earlier pick in another
		// category is not pushed; dragon, the first channel in 卫视, must be sent instead.
		list.performItemClick(list.getExpandableListAdapter().getGroupView(4, false, null, list), 4, 4); // shnews
		HorizontalListView bar = live.findViewById(R.id.categorylayout);
		bar.performItemClick(null, 2, 2); // 卫视: dragon first, no channel chosen in it
		live.findViewById(R.id.pushImageButton).performClick();
		DeviceListToBePushed popup = popup();
		assertTrue(popup.isShowing());
		DeviceAdapter devices = popup.getAdapter();
		// The rows start checked, and clicking STB_2's box unchecks it. Later push() calls assert
		// that this choice was kept.
		for (int i = 0; i < 2; i++) { // STB_2 unchecked
			View row = devices.getView(i, null, null);
			if (resource(devices, i).equals("STB_2"))
				row.findViewById(R.id.myCheckBox).performClick();
		}
		List<String> onMainThread = new ArrayList<String>(); // the stream lookup keeps the screen free
		// URLConnection asks the default ResponseCache before every request. This cache records
		// the URIs requested on the main looper and returns null, so each request still goes to
		// the network.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (Looper.myLooper() == Looper.getMainLooper())
					onMainThread.add(uri.toString());
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			ok(popup);
		} finally {
			// Cleared in finally so that the recording cache cannot outlive this push, even if the
			// push fails.
			ResponseCache.setDefault(null);
		}
		// An empty list means no HTTP lookup ran on the main thread while OK was handled.
		assertEquals(new ArrayList<String>(), onMainThread);
		// Box one receives the push within 5 s, with the portal's hls URL for dragon and channel
		// id 20.
		Map<String, String> got = one.nextPlayRequest(5000);
		assertEquals(portal + "/live/dragon/hls", got.get("channelUrl"));
		assertEquals("20", got.get("channelId"));
		// The unchecked state is kept in the app's map and in the BundleMap preferences. The
		// default of true makes a missing key fail the check.
		assertFalse(app.getBundleMap().get("STB_2"));
		assertFalse(app.getSharedPreferences("BundleMap", 0).getBoolean("STB_2", true));

		// PlayActivity: VOD with the current NPT, linear without; the checks are kept
		String vod = portal + "/vod/movie001/index.m3u8";
		// A VOD push carries URL, content id and NPT 120; the linear push that follows carries
		// only channel URL and id.
		push(play(vod, "movie001", "120", "0").findViewById(R.id.pushButton));
		got = one.nextPlayRequest(5000);
		assertEquals(vod + " movie001 120", got.get("contentUrl") + " " + got.get("contentId") + " " + got.get("startNPT"));
		push(play(portal + "/live/cctv1/hls", "1", "0", "1").findViewById(R.id.pushButton));
		got = one.nextPlayRequest(5000);
		assertEquals(portal + "/live/cctv1/hls 1", got.get("channelUrl") + " " + got.get("channelId"));

		// HttpVOD: the content id and NPT of the full-screen video
		HttpVOD page = Robolectric.setupActivity(HttpVOD.class);
		HttpVODWebJs.Media media = ((HttpVODWebJs) shadowOf((WebView) page.findViewById(R.id.webjs))
				.getJavascriptInterface("httpvod")).media;
		media.setupVodPath(portal + "/vod/movie002/index.m3u8");
		media.setContentId("movie002");
		media.seek(3000);
		media.sendAction(WebJsMediaController.ACTION_PLAY);
		// Playing is awaited until the app records movie002 as the current content, so that the
		// push reads its id and NPT 3000.
		TestApp.waitFor(() -> "movie002".equals(app.mCurrentContentId));
		push(page.findViewById(R.id.vodpush));
		got = one.nextPlayRequest(5000);
		assertEquals("movie002 3000", got.get("contentId") + " " + got.get("startNPT"));
		// Box two was unchecked, so nothing may arrive there within 0.5 s.
		assertNull(two.nextPlayRequest(500));

		// a failure answer from the other end (here another phone, with the hint's own text) is shown
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, StbStub.DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection phone = new XMPPConnection(config);
		phone.connect();
		phone.login("carol", "carolpw", "AndroidPhone_2");
		SwitchPlayACK failed = new SwitchPlayACK("nonExsit", "操作失败(E5301)");
		failed.setType(IQ.Type.RESULT);
		failed.setTo(PHONE);
		phone.sendPacket(failed);
		TestApp.waitFor(() -> "操作失败(E5301)".equals(ShadowToast.getTextOfLatestToast()));
		phone.disconnect();
	}

	@Test
	public void pullPlaysWhatTheBoxPlays() throws Exception {
		signIn("STB_1");
		StbStub box = boxes.get(0);
		HttpLive live = Robolectric.buildActivity(HttpLive.class).setup().get();
		// The box reports an stb.example address with id 20. The pulled extras carry the portal's
		// URL for that id instead, so the phone looks the address up by id.
		box.playChannel("http://stb.example/live/20", "20");
		assertArrayEquals(new String[] { portal + "/live/dragon/hls", "20", "0", "1" }, pull(live));
		// A VOD pull keeps the box's NPT, 300, and ends with "0" where a channel pull ends with
		// "1".
		box.playVod("http://stb.example/vod/movie002", "movie002", "300");
		assertArrayEquals(new String[] { portal + "/vod/movie002/index.m3u8", "movie002", "300", "0" }, pull(live));
	}

	@Test
	public void pushFromBoxIsAcknowledgedAndPlayedOrSought() throws Exception {
		signIn("STB_1");
		StbStub box = boxes.get(0);
		// pushChannel returns the IQ's packet id, and the acknowledgement must echo that id with
		// type result.
		String id = box.pushChannel(PHONE, "http://stb.example/live/20", "20");
		assertArrayEquals(new String[] { portal + "/live/dragon/hls", "20", "0", "1" }, extras(started()));
		IQ ack = answer(box);
		assertEquals(id + " result", ack.getPacketID() + " " + ack.getType());

		id = box.pushVod(PHONE, "http://stb.example/vod/movie001", "movie001", "60");
		Intent intent = started();
		assertArrayEquals(new String[] { portal + "/vod/movie001/index.m3u8", "movie001", "60", "0" }, extras(intent));
		ack = answer(box);
		// A VOD acknowledgement reports the start position back as currentNPT.
		assertEquals(id + " 60", ack.getPacketID() + " " + StbStub.fields(ack).get("currentNPT"));

		// the same content already playing: a seek, no new screen
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
		box.pushVod(PHONE, "http://stb.example/vod/movie001", "movie001", "90");
		TestApp.waitFor(() -> play.getPlayViewInstance().getCurrentPosition() == 90);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Without a start position, the seek goes to 0.
		box.pushVod(PHONE, "http://stb.example/vod/movie001", "movie001", null); // no start position
		TestApp.waitFor(() -> play.getPlayViewInstance().getCurrentPosition() == 0);

		// content the portal does not know: its failure code and text
		id = box.pushVod(PHONE, "http://stb.example/vod/movie999", "movie999", "0");
		ack = answer(box);
		Map<String, String> fields = StbStub.fields(ack);
		assertEquals(id, ack.getPacketID());
		assertEquals("nonExsit", fields.get("responseCode"));
		assertEquals(TVAtHandApp.hintInformation.get("E5301").getMessage(), fields.get("responseText"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pulledPhoneAnswersVodElseChannelElseError() throws Exception {
		signIn("STB_1");
		StbStub box = boxes.get(0);
		box.queryInfo(PHONE);
		// Before anything has played, a query is answered with an ERROR IQ.
		assertEquals(IQ.Type.ERROR, answer(box).getType());

		play(portal + "/live/dragon/hls", "20", "0", "1");
		box.queryInfo(PHONE);
		Map<String, String> info = StbStub.fields(answer(box));
		assertEquals(portal + "/live/dragon/hls 20", info.get("currentChannelUrl") + " " + info.get("currentChannelId"));

		// After a VOD play, the answer carries the content URL, id and NPT.
		play(portal + "/vod/movie001/index.m3u8", "movie001", "120", "0");
		box.queryInfo(PHONE);
		info = StbStub.fields(answer(box));
		assertEquals(portal + "/vod/movie001/index.m3u8 movie001 120",
				info.get("currentContentUrl") + " " + info.get("currentContentId") + " " + info.get("currentNPT"));
	}

	/** The boxes sign in first, then the phone as carol, as LoginActivity does; waits until the boxes are online. */
	private void signIn(String... resources) throws Exception {
		for (String r : resources)
			boxes.add(new StbStub("127.0.0.1", 5222, "carol", "carolpw", r));
		app.setUserName("carol");
		app.setPassword("carolpw");
		// The JID is set before binding, so the service already has it when it logs in.
		app.setJid("carol@" + StbStub.DOMAIN + "/" + app.getResourceSegment());
		// The test binds directly by calling onBind on the running service and casting the binder
		// it returns.
		xmpp = (IXMPPClientService) TestApp.service.onBind(null);
		// login returns a status text, and only 登录成功 counts as success.
		assertEquals("登录成功", xmpp.login("carol", "carolpw", TestApp.DEVICE_ID));
		// The online list must reach one entry per box before any test step runs.
		TestApp.waitFor(() -> app.getOnlineDeviceList().size() == resources.length);
	}

	private PlayActivity play(String... extras) {
		return Robolectric.buildActivity(PlayActivity.class,
				new Intent().putExtra(app.getPackageName() + ".PlayActivity.extras", extras)).setup().get();
	}

	/** Opens the push popup with the button, checks that STB_2 is still unchecked, presses OK. */
	private void push(View button) {
		button.performClick();
		DeviceListToBePushed popup = popup();
		assertTrue(popup.isShowing());
		DeviceAdapter devices = popup.getAdapter();
		for (int i = 0; i < 2; i++)
			assertEquals(!resource(devices, i).equals("STB_2"), devices.getmChecked().get(i));
		ok(popup);
	}

	/** Pull button, tap the one box; returns the extras of the PlayActivity started. */
	private String[] pull(HttpLive live) {
		live.findViewById(R.id.pullImageButton).performClick();
		// The pull popup is the latest PopupWindow, and its devices are listed in Tv_list; with
		// one box signed in, row 0 is that box.
		ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.Tv_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return extras(started());
	}

	private DeviceListToBePushed popup() {
		// Casting fails the test if the latest popup is not the push device list.
		return (DeviceListToBePushed) shadowOf(app).getLatestPopupWindow();
	}

	private static void ok(DeviceListToBePushed popup) {
		popup.getContentView().findViewById(R.id.enterDevicelist).performClick();
	}

	private static String resource(DeviceAdapter devices, int i) {
		// Keeps only the resource part of the JID, such as STB_2, which is how the boxes are told
		// apart.
		return StringUtils.parseResource(devices.mDeviceList.get(i).getJid());
	}

	private Intent started() {
		// The intent must name PlayActivity, or the assertion fails.
		TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private String[] extras(Intent intent) {
		return intent.getStringArrayExtra(app.getPackageName() + ".PlayActivity.extras");
	}

	/** The next answer the box receives, while the phone's main thread runs. */
	private static IQ answer(StbStub box) {
		// The one-element array lets the lambda hand back the IQ it received. nextAnswer is called
		// with 0 on each pass, so the waiting is left to waitFor.
		IQ[] got = new IQ[1];
		TestApp.waitFor(() -> {
			try {
				return (got[0] = box.nextAnswer(0)) != null;
			} catch (InterruptedException e) {
				// The lambda cannot throw a checked exception, so the interruption is wrapped.
				throw new RuntimeException(e);
			}
		});
		return got[0];
	}
}
