/*
 * Runs as a test: it starts MainActivity against TestApp.server and prints each home tile's
 * caption. It also prints the device id, inventory URL and spinner lists that MainActivity loaded
 * into static fields, and asserts nothing.
 */
package com.soltevik.android;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=Launch opens the main screen against the stand-in server and
 * prints its tiles and the lists it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		MainActivity main = TestApp.startMain();
		System.out.println("Started " + main.getTitle() + " against the stand-in server at " + TestApp.server.url());
		int[] tiles = { R.id.ezLease, R.id.leaseReturnInventory, R.id.leaseReturnAlerts, R.id.getQuote, R.id.NADA,
				R.id.locations, R.id.privacyPolicy, R.id.about };
		for (int tile : tiles) {
			// Each tile is a ViewGroup whose first child is the TextView holding its caption.
			System.out.println("  [" + ((TextView) ((ViewGroup) main.findViewById(tile)).getChildAt(0)).getText() + "]");
		}
		System.out.println("Device id:  " + MainActivity.android_id);
		System.out.println("Inventory:  " + MainActivity.iframeUrl);
		System.out.println("References: " + MainActivity.references);
		System.out.println("Conditions: " + MainActivity.conditions);
		System.out.println("Years:      " + MainActivity.years);
	}
}
