/*
 * Checks under Robolectric that the launcher's ViewFlipper holds three children and that, once the
 * main looper advances three seconds, the ads screen has started HomeActivity.
 */
package com.norrenex.exptvphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsThreeAdsThenOpensHome() {
		AdvertisementActivity ads = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		assertEquals(3, ((ViewFlipper) ads.findViewById(R.id.animation)).getChildCount());
		// Runs the main-thread tasks due within three simulated seconds, with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(HomeActivity.class.getName(),
				shadowOf(ads).getNextStartedActivity().getComponent().getClassName());
	}
}
