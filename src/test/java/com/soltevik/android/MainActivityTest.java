/*
 * Checks MainActivity's start: it loads the reference, condition and year lists and the inventory
 * URL from the server, creates a device id and keeps it in prefs, and restores cached alerts.
 */
package com.soltevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsTheListsKeepsTheDeviceIdRestoresAlertsAndOpensTiles() throws Exception {
		MainActivity main = TestApp.startMain();
		assertEquals(Arrays.asList("Select...", "Internet", "Radio", "Television", "Friend or family"), MainActivity.references);
		assertEquals(Arrays.asList("Condition...", "Excellent", "Good", "Fair"), MainActivity.conditions);
		assertEquals(Arrays.asList("Year...", "2014", "2013", "2012"), MainActivity.years);
		assertEquals(MainActivity.years, MainActivity.yearsValue);
		assertEquals(TestApp.server.url() + "/inventory", MainActivity.iframeUrl);
		String id = MainActivity.prefs.getString("uuid", "");
		assertFalse(id.isEmpty());

		Alert alert = new Alert();
		alert.index = 3;
		alert.make = "FORD";
		ArrayList<Alert> stored = new ArrayList<Alert>();
		stored.add(alert);
		// One alert is written to the "Alerts" preference and the static list is emptied, so the
		// second start can only recover the alert from prefs.
		MainActivity.prefs.edit().putString("Alerts", ObjectSerializer.serialize(stored)).commit();
		AlertsActivity.alerts = new ArrayList<Alert>();

		TestApp.startMain();
		// The second start reuses the saved uuid instead of making a new one.
		assertEquals(id, MainActivity.android_id);
		assertEquals(1, AlertsActivity.alerts.size());
		assertEquals(3, AlertsActivity.alerts.get(0).index);
		assertEquals("FORD", AlertsActivity.alerts.get(0).make);

		main.findViewById(R.id.ezLease).performClick();
		TestApp.next(main, EZLeaseActivity.class);
	}
}
