/*
 * Swaps Robolectric's check on service intents in ContextImpl for one that defers to Robolectric's
 * own rejection only when the app targets Lollipop or later; for a lower target the check is
 * skipped, so a bind by action alone succeeds.
 */
package com.norrenex.exptvphone;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android refuses an implicit service intent only for apps that target API 21
 * or later (ContextImpl.validateServiceIntent); this app targets 16 and binds its service by
 * action. Robolectric refuses it always, so this shadow keeps Android's rule.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Read from the running application on every call, so the rule follows whatever
		// targetSdkVersion the test's manifest gives.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
