/*
 * Robolectric tests for the screens and jobs that read from the TV portal: merged error hints,
 * splash backgrounds cached for the next start, the live channel list with its programme guide,
 * the retry text when the portal cannot be reached, the play button, and PlayActivity's playing,
 * seeking and closing on error. Portal work finishes off the main thread, so each test polls with
 * TestApp.waitFor before it asserts. The static TVAtHandApp.hintInformation map supplies the
 * expected texts through hint(). openLive, play, extras and closedPort hold the steps the tests
 * share.
 */
package com.norrenex.exptvphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.norrenex.exptvphone.view.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The jobs resting on the TV portal (stand-in stubs/java/stubs/PortalStub.java, data stubs/portal). */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {

	@Test
	public void errorHintsMergePortalMessagesOverBuiltIn() {
		// E5601 being present is the sign that the portal's messages have been merged. After that,
		// E5202 and E5601 carry the portal's text, and E5101 keeps its built-in one.
		TestApp.waitFor(() -> TVAtHandApp.hintInformation.containsKey("E5601"));
		assertEquals("用户不存在，请致电00000咨询(E5202)", hint("E5202"));
		assertEquals("服务维护中，请稍后再试(E5601)", hint("E5601"));
		assertEquals("登录失败(E5101)", hint("E5101"));
	}

	/** A 320x470 screen (aspect 1.47): ad1 mid (1.33) not tall (1.78), ad2 tall not square (1.00), ad3 mid not square. */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void splashCachesBestFittingBackgroundsShownOnNextStart() {
		// Expected file for each slot, in slot order, following the aspect choices in the comment
		// above.
		String[] best = { "ad1_mid.png", "ad2_tall.png", "ad3_mid.png" };
		// The first start fetches the backgrounds and writes them to external storage as 0.png,
		// 1.png and 2.png.
		Robolectric.buildActivity(AdvertisementActivity.class).setup();
		// Waits until every slot file matches its expected file byte for byte.
		TestApp.waitFor(() -> cached(best));
		// A second start must show the cached files, one per child of the flipper.
		ViewFlipper next = Robolectric.buildActivity(AdvertisementActivity.class).setup().get()
				.findViewById(R.id.animation);
		// Expected width and height of each shown bitmap: 60x80 for slots 0 and 2, and 45x80 for
		// slot 1.
		int[][] sizes = { { 60, 80 }, { 45, 80 }, { 60, 80 } };
		for (int i = 0; i < 3; i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) next.getChildAt(i)).getDrawable()).getBitmap();
			assertArrayEquals(sizes[i], new int[] { shown.getWidth(), shown.getHeight() });
		}
	}

	@Test
	public void channelListShowsCategoriesChannelsAndTodaysGuide() throws InterruptedException {
		// Snapshot of the threads alive before the screen opens, so that refreshing(before) can
		// later pick out the thread HttpLive starts.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<HttpLive> controller = Robolectric.buildActivity(HttpLive.class).setup();
		HttpLive live = controller.get();
		// The adapter is set only once the channel list has loaded.
		TestApp.waitFor(() -> live.myExpandbleListView.getExpandableListAdapter() != null);
		HorizontalListView bar = live.findViewById(R.id.categorylayout);
		ListAdapter categories = bar.getAdapter();
		assertEquals(Arrays.asList("全部", "央视", "卫视", "上海"), Arrays.asList(categories.getItem(0),
				categories.getItem(1), categories.getItem(2), categories.getItem(3)));
		// Clicking position 2 selects 卫视, which narrows the list to two groups: 东方卫视 and 湖南卫视.
		bar.performItemClick(categories.getView(2, null, bar), 2, 2);
		ExpandableListView list = live.myExpandbleListView;
		ExpandableListAdapter channels = list.getExpandableListAdapter();
		assertEquals(2, channels.getGroupCount());
		// The row texts are only checked once now/next data for hunan exists.
		TestApp.waitFor(() -> live.nowPlayingProgramMap.containsKey("hunan"));
		View row = channels.getGroupView(0, false, null, list);
		assertEquals("东方卫视", text(row, R.id.Channel_name));
		assertEquals("湖南卫视", text(channels.getGroupView(1, false, null, list), R.id.Channel_name));
		// The channel icon is set as the view's background, and its bitmap is expected to be 48 px
		// wide.
		assertEquals(48, ((BitmapDrawable) row.findViewById(R.id.Channel_icon).getBackground()).getBitmap().getWidth());

		// two guides asked for at once each get their own channel's programmes
		ListView guide = channels.getChildView(0, 0, true, null, list).findViewById(R.id.todayepglist);
		ListView hunan = channels.getChildView(1, 0, true, null, list).findViewById(R.id.todayepglist);
		Thread.sleep(1000); // both fetched before the main thread shows either
		TestApp.waitFor(() -> guide.getAdapter() != null && hunan.getAdapter() != null);
		assertEquals(4, hunan.getAdapter().getCount());
		List<String> programmes = new ArrayList<String>();
		// Each guide row is trimmed and every run of three spaces is removed, so each entry reads
		// as the time followed directly by the title.
		for (int i = 0; i < guide.getAdapter().getCount(); i++)
			programmes.add(((TextView) guide.getAdapter().getView(i, null, guide)).getText().toString().trim()
					.replace("   ", ""));
		assertEquals(Arrays.asList("00:00午夜剧场", "07:00看东方", "12:00午间新闻", "19:30东方大剧院", "21:00综艺节目"),
				programmes);
		// now and next are neighbours in the guide (after the last comes tomorrow's first)
		int now = programmes.indexOf(text(row, R.id.NowProgram_name).replace("正在播放:", ""));
		assertTrue(text(row, R.id.NowProgram_name), now >= 0);
		// The next programme wraps around: if now is index 4 (21:00综艺节目), then (4 + 1) % 5 = 0
		// gives 00:00午夜剧场.
		assertEquals("稍后播出:" + programmes.get((now + 1) % programmes.size()), text(row, R.id.FutureProgram_name));

		// leaving the screen ends the now / next refresh once its wait is over
		Thread[] refresh = new Thread[1];
		// The one-element array lets the lambda keep the thread it found. Polling continues until
		// a new thread is seen sleeping inside an HttpLive inner class.
		TestApp.waitFor(() -> (refresh[0] = refreshing(before)) != null);
		// The screen is destroyed before the sleeping thread is woken.
		controller.pause().stop().destroy();
		refresh[0].interrupt(); // its 100 s are up
		refresh[0].join(5000);
		// The thread must have ended within 5 s of waking on a destroyed screen.
		assertFalse(refresh[0].isAlive());
	}

	@Test
	public void unreachablePortalShowsRetryText() throws IOException {
		// Points the portal at a loopback port with nothing listening, so every request fails to
		// connect.
		System.setProperty("tvportal.url", "http://127.0.0.1:" + closedPort());
		HttpLive live = Robolectric.buildActivity(HttpLive.class).setup().get();
		TextView text = live.findViewById(R.id.text);
		// Polls until the screen has written any message.
		TestApp.waitFor(() -> text.getText().length() > 0);
		assertEquals("暂无频道信息，请再次刷新(点击底部的直播按钮)", text.getText().toString());
	}

	@Test
	public void playButtonStartsFirstHlsResource() {
		HttpLive live = openLive();
		// A user name is set before pressing play.
		TVAtHandApp.getInstance().setUserName("alice");
		play(live, 0); // cctv1: mp4, then hls
		TestApp.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
		Intent started = shadowOf(live).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
		// The started PlayActivity gets the portal's hls URL for cctv1, followed by the fixed
		// fields "1", "0" and "1".
		assertArrayEquals(new String[] { TestApp.portalUrl + "/live/cctv1/hls", "1", "0", "1" },
				started.getStringArrayExtra(live.getPackageName() + ".PlayActivity.extras"));
	}

	@Test
	public void playButtonShowsHintWhenNoStream() {
		HttpLive live = openLive();
		// Waits for the merged hints so that hint() returns the portal's texts.
		TestApp.waitFor(() -> TVAtHandApp.hintInformation.containsKey("E5601"));
		// user, channel row (全部: cctv1, cctv5, dragon, hunan, shnews), hint
		Object[][] cases = { { "", 0, "E5201" }, { "mallory", 0, "E5202" }, { "alice", 1, "E5203" },
				{ "alice", 3, "E5203" } };
		for (Object[] c : cases) {
			TVAtHandApp.getInstance().setUserName((String) c[0]);
			// The toast count is taken before each click, so the wait notices a new toast even
			// when its text repeats the previous one.
			int toasts = ShadowToast.shownToastCount();
			play(live, (Integer) c[1]);
			TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(c[0] + " row " + c[1], hint((String) c[2]), ShadowToast.getTextOfLatestToast());
		}
		// None of the cases may start a player.
		assertNull(shadowOf(live).getNextStartedActivity());
	}

	@Test
	public void playActivityPlaysSeeksReplaysAndClosesOnError() throws IOException {
		// A VOD URL whose startNPT matches the third extra, 120.
		String vod = TestApp.portalUrl + "/vod/movie001/index.m3u8?startNPT=120&userId=alice";
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
				extras(vod, "movie001", "120", "0")).setup();
		VideoView video = controller.get().findViewById(R.id.VideoView);
		ShadowVideoView player = shadowOf(video);
		assertEquals(vod, player.getVideoPath());
		// A position of 120 shows the start NPT extra was applied as a seek.
		assertEquals(120, video.getCurrentPosition());

		String channel = TestApp.portalUrl + "/live/dragon/hls";
		controller.pause().newIntent(extras(channel, "20", "0", "1")).resume(); // as Android delivers it
		assertEquals(channel, player.getVideoPath());
		TVAtHandApp app = TVAtHandApp.getInstance();
		// A new channel intent also records its URL and id on the app singleton.
		assertEquals(channel + " 20", app.mCurrentChannelUrl + " " + app.mCurrentChannelId);
		String unresolved = "http://127.0.0.1:" + closedPort() + "/live/hunan/hls"; // played as given
		controller.pause().newIntent(extras(unresolved, "21", "0", "1")).resume();
		assertEquals(unresolved, player.getVideoPath());

		// Fires the player's error listener directly. The E5105 hint must be toasted, and the next
		// window focus gain finishes the activity.
		player.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(hint("E5105"), ShadowToast.getTextOfLatestToast());
		controller.windowFocusChanged(true);
		assertTrue(controller.get().isFinishing());
	}

	private static HttpLive openLive() {
		// Returns only once the channel list adapter exists, so play() can build group views.
		HttpLive live = Robolectric.buildActivity(HttpLive.class).setup().get();
		TestApp.waitFor(() -> live.myExpandbleListView.getExpandableListAdapter() != null);
		return live;
	}

	private static void play(HttpLive live, int group) {
		ExpandableListView list = live.myExpandbleListView;
		// The group view is built fresh from the adapter, and its play button is clicked.
		list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(R.id.playVideo)
				.performClick();
	}

	private static Intent extras(String... data) {
		// The extras travel as one String array under the package-qualified key that PlayActivity
		// reads.
		return new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
				.putExtra("com.norrenex.exptvphone.PlayActivity.extras", data);
	}

	private static int closedPort() throws IOException {
		// Binds an ephemeral loopback port and closes it at once. The returned port then has no
		// listener, so connecting to it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		return closed.getLocalPort();
	}

	/** A thread begun after before that waits in HttpLive's now / next refresh. */
	private static Thread refreshing(Set<Thread> before) {
		// Walks every live thread together with its stack.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			String stack = Arrays.toString(t.getValue());
			// A thread counts only if it is new since the snapshot and its stack shows both a
			// sleep and an HttpLive inner class.
			if (!before.contains(t.getKey()) && stack.contains(".sleep") && stack.contains("HttpLive$"))
				return t.getKey();
		}
		return null;
	}

	private static String hint(String code) {
		// Map.get returns null for an unknown code, so an unmerged hint makes this call throw.
		return TVAtHandApp.hintInformation.get(code).getMessage();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** each slot's file holds the expected background, byte for byte */
	private static boolean cached(String[] best) {
		// A missing or unreadable file throws IOException. That is reported as not cached, so
		// waitFor keeps polling.
		try {
			for (int i = 0; i < best.length; i++) {
				if (!Arrays.equals(Files.readAllBytes(new File("stubs/portal/files", best[i]).toPath()),
						Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), i + ".png").toPath())))
					return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
