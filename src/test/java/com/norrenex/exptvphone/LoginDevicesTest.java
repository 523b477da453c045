/*
 * Robolectric tests that drive LoginActivity through its fields and go button against a running
 * XMPP server. Set-top-box stubs sign in as extra resources of the same account. The helpers type
 * into a fresh activity, then wait either for the next started activity (logIn) or for a new toast
 * (refusal); TestApp.waitFor polls until a condition holds. After each test the stubs stop and the
 * service's connection closes, so tests never share a signed-in session.
 */
package com.norrenex.exptvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norrenex.exptvphone.XMPPService.FileCache;
import com.norrenex.exptvphone.XMPPService.IXMPPClientService;
import com.norrenex.exptvphone.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StbStub;

/** Log in, online devices, network state and the bundle choices, against the real XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class LoginDevicesTest {
	/**
	 * The application under test is the TestApp subclass, which provides setWifi and the static
	 * service used in signOff.
	 */
	private final TestApp app = (TestApp) TVAtHandApp.getInstance();
	private final List<StbStub> stbs = new ArrayList<StbStub>();
	private XMPPConnection bob;

	@After
	public void signOff() {
		for (StbStub stb : stbs)
			stb.stop();
		if (bob != null)
			bob.disconnect();
		((IXMPPClientService) TestApp.service.onBind(null)).getConnection().disconnect();
	}

	@Test
	public void logInOpensLiveOnlyWithNetworkAndIsRemembered() {
		app.setWifi(false);
		// The asserted values 4 and 5 are the states the app reports with wifi off and with wifi
		// on.
		assertEquals(4, app.getNetworkState());
		LoginActivity login = type("alice", "alicepw", true);
		login.findViewById(R.id.go).performClick();
		assertEquals("网络无连接", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, ShadowDialog.getShownDialogs().size()); // no wait dialog: no login

		app.setWifi(true);
		assertEquals(5, app.getNetworkState());
		assertEquals(HttpLive.class.getName(), logIn(login).getComponent().getClassName());

		// the next start fills in what was remembered
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("alice", ((EditText) again.findViewById(R.id.accounta)).getText().toString());
		assertEquals("alicepw", ((EditText) again.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.accountrecord)).isChecked());
	}

	@Test
	public void logInRefusesEmptyFieldsWrongPasswordAndExpiredTrial() {
		assertEquals("用户名不能为空", refusal(type("", "alicepw", false)));
		assertEquals("密码不能为空", refusal(type("alice", "", false)));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // no wait dialog: nothing sent

		assertEquals("无法登录XMPP服务器", refusal(type("alice", "wrongpw", false)));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Stores 60 used trial seconds, the whole allowance reckoned with in the next test, so the
		// trial account is refused before it connects.
		FileCache.writeFileInfo(app, 60);
		assertEquals("体验帐号已过期", refusal(type("xxxyyyyzzzzuuuu", "x", false)));

		// before the service is bound: the wait ends in a toast, and switching user does nothing
		shadowOf(app).declareActionUnbindable(app.getPackageName() + ".XMPPService");
		LoginActivity unbound = type("alice", "alicepw", false);
		assertEquals("登录失败(E5103)", refusal(unbound));
		// The wait dialog must be dismissed, not left showing, once the failed wait ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		unbound.findViewById(R.id.user).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks queued on the main looper by the confirmed switch, so any work it posted
		// executes within the test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trialTimeInUseIsCountedUntilItExpires() throws Exception {
		// With 55 of the 60 trial seconds already used, 5 seconds of online time remain.
		FileCache.writeFileInfo(app, 55);
		LoginActivity login = type("xxxyyyyzzzzuuuu", "trialpw", false);
		assertEquals(HttpLive.class.getName(), logIn(login).getComponent().getClassName());
		Thread.sleep(6000); // the last 5 of its 60 seconds, and one more
		TestApp.service.onDestroy(); // as Android ends the service
		assertFalse(((IXMPPClientService) TestApp.service.onBind(null)).getConnection().isConnected());
		// The same filled-in activity is now refused, showing that the time online was added to
		// the stored 55.
		assertEquals("体验帐号已过期", refusal(login));
	}

	@Test
	public void onlineDevicesFollowTheAccountsPresence() throws Exception {
		StbStub stb1 = stb("STB_1"); // online before the phone signs in
		Device box1 = new Device(stb1.getJid());
		// its presence comes right after the phone's first one: a listener added only after that
		// misses it about one sign-in in three, so sign in (and again, clearing the list) 8 times
		LoginActivity login = type("alice", "alicepw", false);
		for (int i = 0; i < 8; i++) {
			logIn(login);
			TestApp.waitFor(() -> app.getOnlineDeviceList().contains(box1));
		}

		// another user's resource telling the phone it is there
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, StbStub.DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		bob = new XMPPConnection(config);
		bob.connect();
		// A different account with the same resource name as the first box; only the user part of
		// the JID tells them apart.
		bob.login("bob", "bobpw", "STB_1");
		Presence hello = new Presence(Presence.Type.available);
		hello.setTo(app.getJid());
		bob.sendPacket(hello);

		StbStub stb2 = stb("STB_2"); // online after
		TestApp.waitFor(() -> app.getOnlineDeviceList().contains(new Device(stb2.getJid())));
		assertEquals(2, app.getOnlineDeviceList().size()); // not bob's, not the phone itself

		stb1.stop();
		// Polls because the box's unavailable presence arrives asynchronously.
		TestApp.waitFor(() -> !app.getOnlineDeviceList().contains(box1));
		assertEquals(1, app.getOnlineDeviceList().size());

		app.setWifi(false);
		assertEquals(4, app.getNetworkState());
		// Checked right after setWifi with no wait, so the list must be cleared synchronously when
		// the network is lost.
		assertTrue(app.getOnlineDeviceList().isEmpty());
	}

	@Test
	public void bundleChoicesAndTheSavedUsersJidSurviveARestart() {
		// Both a true and a false choice are stored, so the test shows both values survive.
		app.updateBundleMap("STB_1", true);
		app.updateBundleMap("STB_2", false);
		app.saveBundleMap();
		app.setBundleFlag(true);
		app.getSharedPreferences("Tvathand_Preferences", 0).edit().putString("USERNAME", "alice").commit();
		ReflectionHelpers.setStaticField(TVAtHandApp.class, "mDeviceId", null); // a new process
		app.onCreate(); // a restart restores from the preferences
		// The JID is rebuilt from the saved user name and the device id.
		assertEquals("alice@chat.tvservice.example/AndroidPhone_" + TestApp.DEVICE_ID, app.getJid());
		HashMap<String, Boolean> expected = new HashMap<String, Boolean>();
		expected.put("STB_1", true);
		expected.put("STB_2", false);
		assertEquals(expected, app.getBundleMap());
	}

	private StbStub stb(String resource) throws Exception {
		// Each stub signs in with the test account's credentials under the given resource and is
		// recorded so signOff can stop it.
		StbStub stb = new StbStub("127.0.0.1", 5222, "alice", "alicepw", resource);
		stbs.add(stb);
		return stb;
	}

	/** Clicks login and waits for the screen it opens. */
	private static Intent logIn(LoginActivity login) {
		// A one-element array lets the lambda hand back the intent it found, since a lambda can
		// only capture effectively final locals.
		Intent[] next = new Intent[1];
		login.findViewById(R.id.go).performClick();
		TestApp.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	private static LoginActivity type(String account, String password, boolean remember) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.accounta)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.accountrecord)).setChecked(remember);
		return login;
	}

	/** Clicks login and waits for the toast it answers with. */
	private static String refusal(LoginActivity login) {
		// Counting toasts before the click makes the wait ignore toasts from earlier steps; it
		// ends only when a new one appears.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.go).performClick();
		TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}
}
