package com.norrenex.exptvphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.norrenex.exptvphone.XMPPService.XMPPClientService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.PortalStub;

/**
 * The host's part of a run under Robolectric, what a phone would give the app: a device id, Wi-Fi
 * with its connectivity broadcast, the XMPP service's own binder for the intent the screens bind,
 * and the settings that point the portal and the XMPP server at this machine (the portal
 * stand-in is started here once).
 */
public class TestApp extends TVAtHandApp {
	public static final String DEVICE_ID = "860000000000001";
	public static String portalUrl;
	public static XMPPClientService service;

	@Override
	public void onCreate() {
		try {
			// The field is static, so the server starts once per JVM and every later application
			// instance reuses its URL.
			if (portalUrl == null)
				portalUrl = new PortalStub(new File("stubs/portal")).start();
		} catch (Exception e) {
			// A portal that cannot start aborts application creation and, with it, the test.
			throw new RuntimeException(e);
		}
		// The properties and the device id are set before super.onCreate, so they are already in
		// place while it runs.
		System.setProperty("tvportal.url", portalUrl);
		System.setProperty("xmpp.host", "127.0.0.1");
		shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		super.onCreate();
		service = Robolectric.setupService(XMPPClientService.class);
		// Binding an intent with this action now connects to the service created just above, not
		// to one Robolectric would resolve itself.
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(getPackageName() + ".XMPPService"),
				new ComponentName(this, XMPPClientService.class), service.onBind(null));
		setWifi(true);
	}

	/** Wi-Fi up or down, announced by the system's connectivity broadcast. */
	public void setWifi(boolean up) {
		// The last argument of newInstance marks the network connected or not, matching the
		// DISCONNECTED or CONNECTED state.
		shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the receivers of the broadcast before setWifi returns, so callers see its
		// effect at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, as the phone's main thread would, for at most 20 s. */
	public static void waitFor(BooleanSupplier done) {
		// The deadline is measured on the wall clock, not the simulated one.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets work on other threads, such as a download, progress between
				// idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
