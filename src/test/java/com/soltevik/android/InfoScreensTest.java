/*
 * Robolectric tests that open each information screen from its MainActivity tile. EZLeaseActivity
 * expands one section at a time. LeaseReturns loads the inventory URL and uses its web history for
 * back. The locations, privacy and about screens show their content and close on up.
 */
package com.soltevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	/**
	 * Each call starts MainActivity afresh, clicks the tile and returns the activity that
	 * TestApp.next builds from the launched intent.
	 */
	private static <T extends Activity> T open(int tile, Class<T> type) throws Exception {
		MainActivity main = TestApp.startMain();
		main.findViewById(tile).performClick();
		return TestApp.next(main, type).get();
	}

	private static void assertUpCloses(Activity screen) {
		// Checking false first proves that the up item, and not setup, finished the screen.
		assertFalse(screen.isFinishing());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void ezLeaseOpensOneSectionAtATime() throws Exception {
		EZLeaseActivity ez = open(R.id.ezLease, EZLeaseActivity.class);
		assertEquals(View.GONE, ez.findViewById(R.id.lowestRatesText).getVisibility());
		assertEquals("+", text(ez, R.id.lowestRatesPlus));

		ez.findViewById(R.id.lowestRates).performClick();
		assertEquals(View.VISIBLE, ez.findViewById(R.id.lowestRatesText).getVisibility());
		assertEquals("-", text(ez, R.id.lowestRatesPlus));

		// Opening a second section collapses the open one and resets its sign to "+", so at most
		// one section is open.
		ez.findViewById(R.id.advantages).performClick();
		assertEquals(View.GONE, ez.findViewById(R.id.lowestRatesText).getVisibility());
		assertEquals("+", text(ez, R.id.lowestRatesPlus));
		assertEquals(View.VISIBLE, ez.findViewById(R.id.advantagesText).getVisibility());
		assertEquals("-", text(ez, R.id.advantagesPlus));

		// Clicking the open section's header again closes it.
		ez.findViewById(R.id.advantages).performClick();
		assertEquals(View.GONE, ez.findViewById(R.id.advantagesText).getVisibility());
		assertEquals("+", text(ez, R.id.advantagesPlus));
		assertUpCloses(ez);
	}

	@Test
	public void leaseReturnsShowsTheInventoryAndBackWalksItsHistory() throws Exception {
		LeaseReturns returns = open(R.id.leaseReturnInventory, LeaseReturns.class);
		WebView page = returns.mWebview;
		// The page is the server's /inventory, the same URL that MainActivityTest expects in
		// MainActivity.iframeUrl.
		assertEquals(TestApp.server.url() + "/inventory", shadowOf(page).getLastLoadedUrl());

		// The shadow web view follows no links: the visit to a car's page is put in its history.
		shadowOf(page).pushEntryToHistory(TestApp.server.url() + "/inventory");
		shadowOf(page).pushEntryToHistory(TestApp.server.url() + "/inventory?car=1");
		// With two history entries, back goes back in the web view and the screen stays open. The
		// second back finishes the screen.
		returns.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(returns.isFinishing());
		returns.onBackPressed();
		assertTrue(returns.isFinishing());
	}

	@Test
	public void locationsShowsThreePhonesAndAddresses() throws Exception {
		LocationsActivity locations = open(R.id.locations, LocationsActivity.class);
		for (int id : new int[] { R.id.phone1, R.id.phone2, R.id.phone3, R.id.address1, R.id.address2, R.id.address3 }) {
			// Only non-empty text is checked, because the layout holds the numbers and addresses.
			assertFalse(text(locations, id).isEmpty());
		}
		assertUpCloses(locations);
	}

	@Test
	public void privacyPolicyShowsWhatTheAppSends() throws Exception {
		PrivacyPolicy policy = open(R.id.privacyPolicy, PrivacyPolicy.class);
		// getLastLoadData returns the HTML that PrivacyPolicy passed to loadData.
		String shown = shadowOf((WebView) policy.findViewById(R.id.privacyIframe)).getLastLoadData().data;
		assertTrue(shown.contains("device id"));
		assertUpCloses(policy);
	}

	@Test
	public void aboutShowsTheManifestVersion() throws Exception {
		AboutActivity about = open(R.id.about, AboutActivity.class);
		// The test build's manifest versionName, with the "Version " prefix that AboutActivity
		// adds.
		assertEquals("Version 1.0", text(about, R.id.appVersion));
		assertUpCloses(about);
	}
}
