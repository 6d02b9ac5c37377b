/*
 * Robolectric tests of the alert screens. AlertsActivity syncs its rows from the server each time
 * it resumes, and AddAlertActivity both adds and edits alerts. openList runs before every test and
 * leaves the list open with its first sync answered. The tests drive the form as a user would,
 * then check the requests TestApp recorded, the rows shown, the static AlertsActivity.alerts and
 * the "Alerts" preference.
 */
package com.soltevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private MainActivity main;
	private ActivityController<AlertsActivity> controller;
	private AlertsActivity list;

	/** Starts the app with saved contact details and opens the alert list from its tile. */
	@Before
	public void openList() throws Exception {
		main = TestApp.startMain();
		TestApp.saveContact(2);
		main.findViewById(R.id.leaseReturnAlerts).performClick();
		controller = TestApp.next(main, AlertsActivity.class);
		list = controller.get();
		// The wait needs both conditions because the ALERT-LIST request is recorded before its
		// reply brings up the hint dialog.
		TestApp.await("the first sync", () -> TestApp.sent("ALERT-LIST").size() == 1
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	private ListView rows() {
		return (ListView) list.findViewById(R.id.alertList);
	}

	/** The list goes away and comes back, which syncs it, and shows that many rows. */
	private void comeBackTo(int count) throws InterruptedException {
		// Running the whole lifecycle again calls onResume, which sends another ALERT-LIST. The
		// wait is on the adapter count because rows change only when that reply is applied.
		controller.pause().stop().restart().start().resume();
		TestApp.await(count + " rows", () -> rows().getAdapter().getCount() == count);
	}

	private AddAlertActivity openAdd() {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		return TestApp.next(list, AddAlertActivity.class).get();
	}

	private static void pick(AddAlertActivity form, String year, String make, String model) throws Exception {
		// The year, make and model spinners are chosen in that order, each after the one before
		// it.
		TestApp.choose((Spinner) form.findViewById(R.id.year), year);
		TestApp.choose((Spinner) form.findViewById(R.id.make), make);
		TestApp.choose((Spinner) form.findViewById(R.id.models), model);
	}

	private static String text(AddAlertActivity form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString();
	}

	/** Adds an alert through the form, as a user would. */
	private void add(String year, String make, String model) throws Exception {
		AddAlertActivity form = openAdd();
		pick(form, year, make, model);
		((EditText) form.findViewById(R.id.mileage)).setText("40000");
		form.findViewById(R.id.submit).performClick();
		// Submit does not finish the form right away, so later steps wait for isFinishing before
		// going on.
		TestApp.await("the form to close", form::isFinishing);
	}

	@Test
	public void listSyncsOnResumeCachesItsRowsAndRemovesFromTheContextMenu() throws Exception {
		// With no alerts yet, this is the hint that openList waited for.
		assertEquals("To get started, press the + button at the top of the screen.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		add("2014", "HONDA", "CIVIC");
		add("2013", "FORD", "FUSION");
		// The added alerts appear only after the next sync, in the order they were added.
		comeBackTo(2);
		assertEquals("2014, HONDA, CIVIC", rows().getAdapter().getItem(0));
		assertEquals("2013, FORD, FUSION", rows().getAdapter().getItem(1));
		// The list also caches its alerts under the "Alerts" preference as a serialized ArrayList,
		// which ObjectSerializer reads back here.
		@SuppressWarnings("unchecked")
		ArrayList<Alert> cached = (ArrayList<Alert>) ObjectSerializer.deserialize(MainActivity.prefs.getString("Alerts", ""));
		assertEquals("FUSION", cached.get(1).model);

		// The server index is read before the delete so the ALERT-DELETE key can be matched to it.
		int first = AlertsActivity.alerts.get(0).index;
		// onContextItemSelected learns the row from getMenuInfo, so the item is overridden to
		// report position 0.
		list.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(rows().getChildAt(0), 0, 0);
			}
		});
		TestApp.await("the reload", () -> rows().getAdapter().getCount() == 1);
		assertEquals("2013, FORD, FUSION", rows().getAdapter().getItem(0));
		assertEquals(String.valueOf(first), TestApp.sent("ALERT-DELETE").get(0).get("key"));
	}

	@Test
	public void formPrefillsContactsCascadesAndAddsANewAlert() throws Exception {
		AddAlertActivity form = openAdd();
		assertEquals("Ann Lee", text(form, R.id.name));
		assertEquals("(555) 123-4567", text(form, R.id.phone));
		assertEquals("Radio", ((Spinner) form.findViewById(R.id.references)).getSelectedItem());
		pick(form, "2013", "FORD", "ESCAPE");
		((EditText) form.findViewById(R.id.mileage)).setText("30000");
		form.findViewById(R.id.submit).performClick();
		TestApp.await("the form to close", form::isFinishing);

		Map<String, String> sent = TestApp.sent("ALERT-ADD").get(0);
		// A new alert is sent with key "0". An edit sends the alert's own index, as the next test
		// checks.
		assertEquals("0", sent.get("key"));
		assertEquals(MainActivity.android_id, sent.get("uuid"));
		assertEquals("ann@example.com", sent.get("email"));
		assertEquals("Radio", sent.get("reference"));
		assertEquals("30000", sent.get("mileage"));
		comeBackTo(1);
		assertEquals("2013, FORD, ESCAPE", rows().getAdapter().getItem(0));
	}

	@Test
	public void tappingARowEditsThatAlertAndTheFormCanRemoveIt() throws Exception {
		add("2014", "HONDA", "ACCORD");
		comeBackTo(1);
		// Captured before the edit so the resubmitted ALERT-ADD can be matched to this key.
		int key = AlertsActivity.alerts.get(0).index;
		rows().performItemClick(rows().getChildAt(0), 0, 0);
		AddAlertActivity form = TestApp.next(list, AddAlertActivity.class).get();
		// The edit form loads its spinner lists from the server, so selections are checked once
		// TestApp.quiet holds.
		TestApp.await("the alert's lists", TestApp::quiet);
		assertEquals("ACCORD", ((Spinner) form.findViewById(R.id.models)).getSelectedItem());
		assertEquals("2014", ((Spinner) form.findViewById(R.id.year)).getSelectedItem());
		assertEquals("HONDA", ((Spinner) form.findViewById(R.id.make)).getSelectedItem());
		assertEquals("40000", text(form, R.id.mileage));

		((EditText) form.findViewById(R.id.mileage)).setText("45000");
		form.findViewById(R.id.submit).performClick();
		TestApp.await("the form to close", form::isFinishing);
		// ALERT-ADD entry 0 was the add and entry 1 is this edit.
		assertEquals(String.valueOf(key), TestApp.sent("ALERT-ADD").get(1).get("key"));
		comeBackTo(1);
		assertEquals("45000", AlertsActivity.alerts.get(0).mileage);

		rows().performItemClick(rows().getChildAt(0), 0, 0);
		AddAlertActivity again = TestApp.next(list, AddAlertActivity.class).get();
		TestApp.await("the alert's lists", TestApp::quiet);
		assertEquals("ACCORD", ((Spinner) again.findViewById(R.id.models)).getSelectedItem());
		again.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_alert));
		TestApp.await("the form to close", again::isFinishing);
		comeBackTo(0);
		assertTrue(AlertsActivity.alerts.isEmpty());
	}

	@Test
	public void leavingBeforeTheSyncAnswersShowsNoHint() throws Exception {
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		// The list resumes, which fires a second ALERT-LIST, and closes before the reply arrives.
		// No new hint may appear, so the latest dialog must still be the first one.
		controller.pause().stop().restart().start().resume();
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		TestApp.await("the sync", () -> TestApp.sent("ALERT-LIST").size() == 2 && TestApp.quiet());
		assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anEmptyFieldGivesItsToastAndSendsNothing() throws Exception {
		AddAlertActivity form = openAdd();
		((EditText) form.findViewById(R.id.name)).setText("");
		pick(form, "2014", "TOYOTA", "CAMRY");
		((EditText) form.findViewById(R.id.mileage)).setText("30000");
		// With the prefilled name cleared, submit stops at validation and shows the name toast.
		form.findViewById(R.id.submit).performClick();
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		// Waiting for quiet ensures no request was still in flight when ALERT-ADD is checked as
		// empty.
		TestApp.await("the replies", TestApp::quiet);
		assertTrue(TestApp.sent("ALERT-ADD").isEmpty());
	}
}
