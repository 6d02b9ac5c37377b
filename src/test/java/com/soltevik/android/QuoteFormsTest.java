/*
 * Robolectric tests of the two quote forms: GetQuoteActivity posts LEAD and
 * WhatsMyCarWorthActivity posts VALUATION. Both load a year, make and model cascade from the
 * server, offer a scan button that looks up a VIN, show validation toasts, and end with a
 * confirmation dialog whose OK closes the form. TestApp records each request so the tests can
 * check its fields.
 */
package com.soltevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuoteFormsTest {

	private MainActivity main;

	@Before
	public void start() throws Exception {
		main = TestApp.startMain();
		// Saved contact details prefill the forms' name, phone, email and zip fields.
		TestApp.saveContact(1);
	}

	private GetQuoteActivity openQuote() {
		main.findViewById(R.id.getQuote).performClick();
		return TestApp.next(main, GetQuoteActivity.class).get();
	}

	private static Spinner spinner(Activity form, int id) {
		return (Spinner) form.findViewById(id);
	}

	/**
	 * Reads every adapter entry, including the leading prompt such as "Make...", so whole lists
	 * can be compared.
	 */
	private static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			items.add((String) spinner.getAdapter().getItem(i));
		}
		return items;
	}

	private static void pick(Activity form, String year, String make, String model) throws Exception {
		TestApp.choose(spinner(form, R.id.year), year);
		TestApp.choose(spinner(form, R.id.make), make);
		TestApp.choose(spinner(form, R.id.model), model);
		// The wait lets the last choice's replies arrive before the caller checks lists or
		// submits.
		TestApp.await("the replies", TestApp::quiet);
	}

	/** Checks the confirmation's title, then its OK closes the form. */
	private static void confirm(Activity form, String title) throws Exception {
		// The dialog appears only after the post's reply, hence the wait before reading it.
		TestApp.await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		// OK is pressed through the positive button, and the form finishes after that rather than
		// at once.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.await("the form to close", form::isFinishing);
	}

	@Test
	public void quotePostsALeadWithEveryFieldAndItsConfirmationClosesTheForm() throws Exception {
		GetQuoteActivity form = openQuote();
		assertEquals("Ann Lee", ((EditText) form.findViewById(R.id.name)).getText().toString());
		pick(form, "2013", "FORD", "FUSION");
		// The make list holds only makes for the chosen year, and the model list only models for
		// the chosen make.
		assertEquals(Arrays.asList("Make...", "FORD", "HONDA"), items(spinner(form, R.id.make)));
		assertEquals(Arrays.asList("Model...", "FUSION", "ESCAPE"), items(spinner(form, R.id.model)));
		form.findViewById(R.id.getQuoteButton).performClick();
		confirm(form, "Request For A Quote Submitted.");

		Map<String, String> lead = TestApp.sent("LEAD").get(0);
		assertEquals("Ann Lee", lead.get("name"));
		assertEquals("(555) 123-4567", lead.get("phone"));
		assertEquals("12345", lead.get("zipcode"));
		assertEquals("Internet", lead.get("reference"));
		// No scan was made, so vin is posted empty.
		assertEquals("", lead.get("vin"));
		assertEquals("2013 FORD FUSION", lead.get("year") + " " + lead.get("make") + " " + lead.get("model"));
	}

	@Test
	public void whatsMyCarWorthPostsAValuationWithMileageAndCondition() throws Exception {
		// This form is built directly rather than opened from a tile. Its lists still rely on the
		// MainActivity started in @Before.
		WhatsMyCarWorthActivity form = Robolectric.buildActivity(WhatsMyCarWorthActivity.class).setup().get();
		pick(form, "2014", "TOYOTA", "CAMRY");
		assertEquals(Arrays.asList("Make...", "HONDA", "TOYOTA"), items(spinner(form, R.id.make)));
		assertEquals(Arrays.asList("Model...", "CAMRY"), items(spinner(form, R.id.model)));
		((EditText) form.findViewById(R.id.mileage)).setText("52000");
		TestApp.choose(spinner(form, R.id.conditions), "Good");
		form.findViewById(R.id.getValuation).performClick();
		confirm(form, "Request For A Valuation Submitted.");

		Map<String, String> valuation = TestApp.sent("VALUATION").get(0);
		assertEquals("ann@example.com", valuation.get("email"));
		assertEquals("2014 TOYOTA CAMRY", valuation.get("year") + " " + valuation.get("make") + " " + valuation.get("model"));
		assertEquals("52000", valuation.get("mileage"));
		assertEquals("Good", valuation.get("condition"));
	}

	@Test
	public void aScannedVinSelectsItsCarAndAnUnknownOneShowsTheServersError() throws Exception {
		GetQuoteActivity form = openQuote();
		TestApp.await("the replies", TestApp::quiet);
		form.findViewById(R.id.scan).performClick();
		// Scan starts an activity for result with the scanner's SCAN action, and the test answers
		// it with a SCAN_RESULT extra.
		ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1HGCR2F30EA000001"));
		// The lookup is done once no replies are pending and MainActivity.barcode is empty. The
		// spinners then show the scanned car with the lists for its year and make.
		TestApp.await("the scanned car", () -> TestApp.quiet() && MainActivity.barcode.isEmpty());
		assertEquals("2014", spinner(form, R.id.year).getSelectedItem());
		assertEquals("HONDA", spinner(form, R.id.make).getSelectedItem());
		assertEquals("ACCORD", spinner(form, R.id.model).getSelectedItem());
		assertEquals(Arrays.asList("Make...", "HONDA", "TOYOTA"), items(spinner(form, R.id.make)));
		assertEquals(Arrays.asList("Model...", "ACCORD", "CIVIC"), items(spinner(form, R.id.model)));

		form.findViewById(R.id.scan).performClick();
		scan = shadowOf(form).getNextStartedActivityForResult();
		// For an unknown VIN, the server's error text is shown as a toast, and barcode is left
		// empty.
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NOSUCHVIN"));
		TestApp.await("the error", () -> ShadowToast.getTextOfLatestToast().startsWith("Error"));
		assertEquals("Error: No vehicle found for VIN NOSUCHVIN", ShadowToast.getTextOfLatestToast());
		assertEquals("", MainActivity.barcode);
	}

	/** A scan whose lookup fails; picking a car by hand afterwards must still reload makes and models. */
	private static void scanFailsThenPickByHand(Activity form) throws Exception {
		TestApp.await("the replies", TestApp::quiet);
		form.findViewById(R.id.scan).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
		// serverFails is turned on only after the scan intent is captured, so only the VIN lookup
		// fails. It is turned off again before picking.
		TestApp.serverFails(true);
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1HGCR2F30EA000001"));
		TestApp.await("the failed lookup", TestApp::quiet);
		TestApp.serverFails(false);
		// After the failed lookup, picking by hand must still find each year, make and model.
		pick(form, "2013", "FORD", "ESCAPE");
	}

	@Test
	public void afterAFailedVinLookupBothFormsStillCascade() throws Exception {
		scanFailsThenPickByHand(openQuote());
		// Both forms go through the same failure, one after the other.
		scanFailsThenPickByHand(Robolectric.buildActivity(WhatsMyCarWorthActivity.class).setup().get());
	}

	@Test
	public void aValuationThatCannotBeSentSaysSoAndKeepsTheForm() throws Exception {
		WhatsMyCarWorthActivity form = Robolectric.buildActivity(WhatsMyCarWorthActivity.class).setup().get();
		pick(form, "2014", "HONDA", "CIVIC");
		((EditText) form.findViewById(R.id.mileage)).setText("52000");
		TestApp.choose(spinner(form, R.id.conditions), "Fair");
		TestApp.serverFails(true);
		form.findViewById(R.id.getValuation).performClick();
		// A failed post shows a fixed error toast and leaves the form open for another try.
		TestApp.await("the failed post", TestApp::quiet);
		assertEquals("Error: The request could not be sent.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void withoutTheScannerAppScanOffersTheLinkToIt() throws Exception {
		// checkActivities(true) makes starting an activity that nothing resolves fail, so scan
		// falls back to the dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WhatsMyCarWorthActivity form = Robolectric.buildActivity(WhatsMyCarWorthActivity.class).setup().get();
		form.findViewById(R.id.scan).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App Needed", shadowOf(dialog).getTitle().toString());
		Spanned message = (Spanned) shadowOf(dialog).getMessage();
		// The message is Spanned, and its first URLSpan points at the scanner app's package.
		URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
		assertTrue(links[0].getURL().contains("com.google.zxing.client.android"));
	}

	@Test
	public void anEmptyFieldGivesItsToastAndPostsNothing() throws Exception {
		GetQuoteActivity form = openQuote();
		((EditText) form.findViewById(R.id.zip)).setText("");
		pick(form, "2013", "HONDA", "ACCORD");
		// With the prefilled zip cleared, validation stops the submit with the zip toast.
		form.findViewById(R.id.getQuoteButton).performClick();
		assertEquals("Please enter your zip code.", ShadowToast.getTextOfLatestToast());
		TestApp.await("the replies", TestApp::quiet);
		assertTrue(TestApp.sent("LEAD").isEmpty());
	}
}
