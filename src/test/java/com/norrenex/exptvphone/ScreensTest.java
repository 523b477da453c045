/*
 * Drives single screens with Robolectric: home and the trial user, the VOD portal WebView whose
 * JavaScript bridge controls a VideoView, my zone's web pages, about, and the buttons shared
 * through SelectView. The app singleton holds the user name, the trial flag and the current
 * content, and each test sets or reads these as it goes. live waits for the channel list, back
 * sends the back key straight to onKeyDown, ok presses the latest dialog's positive button and
 * runs the main looper, and quit combines back and ok on HttpLive. next reads the intent an
 * activity started.
 */
package com.norrenex.exptvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.norrenex.exptvphone.HttpVODWebJs.WebJsMediaController;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home and the trial user, the VOD portal, my zone, about and SelectView's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final TVAtHandApp app = TVAtHandApp.getInstance();

	@Test
	public void homeOpensLoginOrEntersAsTrialUser() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.normallogin).performClick();
		assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Back from login returns to home.
		back(login);
		assertEquals(HomeActivity.class.getName(), next(login).getComponent().getClassName());

		home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.testlogin).performClick();
		// The trial button marks the user as a trial user and passes accountnumber as false. The
		// default of true makes a missing extra fail the check.
		assertTrue(app.isTrialUser());
		Intent intent = next(home);
		assertFalse(intent.getBooleanExtra(app.getPackageName() + ".accountnumber", true));
		HttpLive live = live(intent);
		// For a trial user, the push and pull buttons, PlayActivity's push button and my zone's
		// password button are all hidden.
		assertEquals(View.GONE, live.findViewById(R.id.pushImageButton).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.pullImageButton).getVisibility());
		Intent play = new Intent().putExtra(app.getPackageName() + ".PlayActivity.extras",
				new String[] { TestApp.portalUrl + "/live/cctv1.m3u8", "1", "high", "1" });
		assertEquals(View.GONE, Robolectric.buildActivity(PlayActivity.class, play).setup().get()
				.findViewById(R.id.pushButton).getVisibility());
		assertEquals(View.GONE, Robolectric.setupActivity(MyZoneActivity.class)
				.findViewById(R.id.revisePassword).getVisibility());
		// Quitting as a trial user returns to home.
		assertEquals(HomeActivity.class.getName(), quit(live).getComponent().getClassName());

		app.setUserName("alice");
		live = live(null);
		// Once a user name is set, quitting opens login instead.
		assertEquals(LoginActivity.class.getName(), quit(live).getComponent().getClassName());
	}

	@Test
	public void vodPortalDrivesTheVideo() {
		app.setUserName("alice");
		HttpVOD vod = Robolectric.setupActivity(HttpVOD.class);
		WebView web = (WebView) vod.findViewById(R.id.webjs);
		assertEquals("http://tvportal.example/phone/home.html", shadowOf(web).getLastLoadedUrl());
		// The portal page is loaded with extra headers for the device id, a device type of "5" and
		// the user name.
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals(TestApp.DEVICE_ID, headers.get("X-device-id"));
		assertEquals("5", headers.get("X-device-type"));
		assertEquals("alice", headers.get("X-user-id"));
		HttpVODWebJs.Media media = ((HttpVODWebJs) shadowOf(web).getJavascriptInterface("httpvod")).media;
		VideoView video = (VideoView) vod.findViewById(R.id.vodPlayView);

		String path = TestApp.portalUrl + "/vod/movie001.m3u8";
		// Starts movie001 at 5000. The video is shown full screen in landscape, and the app
		// records its URL, id and NPT, the NPT as the string "5000".
		play(media, path, 5000);
		assertTrue(video.isShown() && video.isPlaying());
		assertEquals(path, shadowOf(video).getVideoPath());
		assertTrue((vod.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, vod.getRequestedOrientation());
		assertEquals(path, app.mCurrentContentUrl);
		assertEquals("movie001", app.mCurrentContentId);
		assertEquals("5000", app.mCurrentNPT);
		assertEquals(5000, media.getCurrentTime());
		// Pausing stops playback but keeps the video shown.
		media.sendAction(WebJsMediaController.ACTION_PAUSE);
		TestApp.waitFor(() -> !video.isPlaying());
		assertTrue(video.isShown());
		// Stopping hides the video and clears the current content URL.
		media.sendAction(WebJsMediaController.ACTION_STOP);
		TestApp.waitFor(() -> !video.isShown());
		assertNull(app.mCurrentContentUrl);

		// the push popup of the page: no device online
		((HttpVODWebJs) shadowOf(web).getJavascriptInterface("httpvod")).screen_change("movie001", "0");
		assertEquals("请先选择设备", ShadowToast.getTextOfLatestToast());

		play(media, path, 0);
		// On completion the video is hidden and the page's onVodFinished is called.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertFalse(video.isShown());
		assertEquals("javascript:onVodFinished()", shadowOf(web).getLastLoadedUrl());

		play(media, path, 7000);
		// Back during playback hides the video, reports the position 7000 to the page, returns to
		// portrait and keeps the activity open.
		back(vod);
		assertFalse(video.isShown());
		assertEquals("javascript:onVodBreak(7000)", shadowOf(web).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, vod.getRequestedOrientation());
		assertFalse(vod.isFinishing());

		// the bridge stays with the portal's pages: another site opens in the browser
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Pages on the portal's host load in place (false). Other hosts return true and are
		// started as a view intent carrying the URL.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://tvportal.example/phone/list.html"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page.html"));
		assertEquals("http://other.example/page.html", next(vod).getDataString());

		// back before any page is there closes
		HttpVOD unloaded = Robolectric.setupActivity(HttpVOD.class);
		// An entry with a null URL is pushed into the history before back is pressed.
		shadowOf((WebView) unloaded.findViewById(R.id.webjs)).pushEntryToHistory(null);
		back(unloaded);
		assertTrue(unloaded.isFinishing());
	}

	@Test
	public void myZonePagesAndSwitchUser() {
		app.setUserName("alice");
		// HttpLive is opened first so that the test can later check that switching user finishes
		// it too.
		HttpLive live = live(null);
		MyZoneActivity zone = Robolectric.setupActivity(MyZoneActivity.class);
		WebView web = (WebView) zone.findViewById(R.id.SelfInfoAdvise);
		View password = zone.findViewById(R.id.revisePassword), number = zone.findViewById(R.id.editnumber);
		assertEquals(View.VISIBLE, password.getVisibility());

		// The password page is loaded with the X-user-id header. The web view replaces both
		// buttons until back restores them.
		password.performClick();
		assertEquals("http://service.example/scsp/userPwdEditServlet?returnUrl=../user/editPwd.html",
				shadowOf(web).getLastLoadedUrl());
		assertEquals("alice", shadowOf(web).getLastAdditionalHttpHeaders().get("X-user-id"));
		assertTrue(web.isShown());
		assertFalse(password.isShown() || number.isShown());
		back(zone);
		assertFalse(web.isShown());
		assertTrue(password.isShown() && number.isShown());

		// The home number page is loaded with the X-device-id header.
		number.performClick();
		assertEquals("http://service.example/scsp/modify/modifyHomeId.jsp", shadowOf(web).getLastLoadedUrl());
		assertEquals(TestApp.DEVICE_ID, shadowOf(web).getLastAdditionalHttpHeaders().get("X-device-id"));
		assertFalse(password.isShown() || number.isShown());
		back(zone);
		assertTrue(password.isShown() && number.isShown());

		// Confirming the switch opens home and finishes both this screen and HttpLive.
		zone.findViewById(R.id.switchUser).performClick();
		ok();
		assertEquals(HomeActivity.class.getName(), next(zone).getComponent().getClassName());
		assertTrue(live.isFinishing() && zone.isFinishing());
	}

	@Test
	public void selectViewButtonsOpenWhatTheyNameAndAboutCloses() {
		app.setUserName("alice");
		HttpLive live = live(null);
		assertEquals(View.VISIBLE, live.findViewById(R.id.pushImageButton).getVisibility());

		live.findViewById(R.id.live).performClick();
		assertEquals(HttpLive.class.getName(), next(live).getComponent().getClassName());
		live.findViewById(R.id.selfspace).performClick();
		assertEquals(MyZoneActivity.class.getName(), next(live).getComponent().getClassName());
		live.findViewById(R.id.vod).performClick();
		HttpVOD vod = Robolectric.buildActivity(HttpVOD.class, next(live)).setup().get();
		// The VOD screen opened from the button is built from the intent that button started.
		back(vod); // on the portal's home page back closes the screen
		assertTrue(vod.isFinishing());

		live.findViewById(R.id.about).performClick();
		AboutDialogActivity about = Robolectric.buildActivity(AboutDialogActivity.class, next(live)).setup().get();
		about.findViewById(R.id.shutdownButton).performClick();
		assertTrue(about.isFinishing());

		// no device online: a toast instead of the popups
		live.findViewById(R.id.pushImageButton).performClick();
		assertEquals("请先选择设备", ShadowToast.getTextOfLatestToast());
		live.findViewById(R.id.pullImageButton).performClick();
		assertEquals("无在线设备", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getLatestPopupWindow());
	}

	private static void play(HttpVODWebJs.Media media, String path, int seek) {
		media.setupVodPath(path);
		media.setContentId("movie001");
		media.seek(seek);
		media.sendAction(WebJsMediaController.ACTION_PLAY);
		// Waits until the app records a current content URL, which shows that playback has
		// started.
		TestApp.waitFor(() -> TVAtHandApp.getInstance().mCurrentContentUrl != null);
	}

	/** HttpLive as the user sees it once its channel list is there. */
	private static HttpLive live(Intent intent) {
		HttpLive live = Robolectric.buildActivity(HttpLive.class, intent).setup().get();
		// Returns only once the channel list adapter exists.
		TestApp.waitFor(() -> live.myExpandbleListView.getExpandableListAdapter() != null);
		return live;
	}

	/** OK in the latest dialog. */
	private static void ok() {
		// Idling the main looper after the click runs the work the click posted before the caller
		// asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void back(Activity activity) {
		// Calls onKeyDown directly with a down event for the back key.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Back on HttpLive, then OK in its quit dialog; returns the screen it opens. */
	private static Intent quit(HttpLive live) {
		back(live);
		ok();
		// HttpLive must have finished before the started intent is returned.
		assertTrue(live.isFinishing());
		return next(live);
	}
}
