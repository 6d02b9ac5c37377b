/*
 * Robolectric tests of the NADA flow. The form's make, year, model and trim spinners load from the
 * server. NADAOptions toggles options through the server, keeping them in MainActivity.options and
 * optionsState. Valuation posts NADA-USEDPRICE and opens NADAValuation with the figures. The
 * @Before picks one car, so every test starts with a trim chosen and mileage entered.
 */
package com.soltevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NadaTest {

	private NADA form;

	/** Opens the valuation form from its tile, with saved contact details, and picks a 2013 Honda Accord LX. */
	@Before
	public void openAndPickACar() throws Exception {
		MainActivity main = TestApp.startMain();
		TestApp.saveContact(3);
		main.findViewById(R.id.NADA).performClick();
		form = TestApp.next(main, NADA.class).get();
		TestApp.await("the replies", TestApp::quiet);
		// Options starts disabled; it is enabled once a trim is chosen, as the first test checks.
		assertFalse(form.findViewById(R.id.options).isEnabled());
		TestApp.choose(spinner(R.id.make), "Honda");
		TestApp.choose(spinner(R.id.year), "2013");
		TestApp.choose(spinner(R.id.model), "Accord");
		TestApp.choose(spinner(R.id.trim), "LX Sedan 4D");
		TestApp.await("the replies", TestApp::quiet);
		((EditText) form.findViewById(R.id.mileage)).setText("40000");
	}

	private Spinner spinner(int id) {
		return (Spinner) form.findViewById(id);
	}

	private NADAValuation valuate() throws Exception {
		TestApp.choose(spinner(R.id.condition), "Average Trade-In");
		form.findViewById(R.id.getValuation).performClick();
		// The valuation request finishes later, so the wait is for the started activity rather
		// than for the click.
		TestApp.await("the valuation", () -> shadowOf(form).peekNextStartedActivity() != null);
		return TestApp.next(form, NADAValuation.class).get();
	}

	private static String text(NADAValuation valuation, int id) {
		return ((TextView) valuation.findViewById(id)).getText().toString();
	}

	private NADAOptions openOptions() throws Exception {
		form.findViewById(R.id.options).performClick();
		NADAOptions options = TestApp.next(form, NADAOptions.class).get();
		TestApp.await("the options", TestApp::quiet);
		return options;
	}

	private static ListView rows(NADAOptions options) {
		return (ListView) options.findViewById(R.id.nadaOptionsList);
	}

	private static void tap(NADAOptions options, int row) throws InterruptedException {
		// Clicking the child view at that position acts as the tap. The toggle waits for the
		// server's reply before any state is checked.
		rows(options).performItemClick(rows(options).getChildAt(row), row, row);
		TestApp.await("the new states", TestApp::quiet);
	}

	@Test
	public void valuationPostsTheChosenCodesAndShowsTheSevenFigures() throws Exception {
		assertTrue(form.findViewById(R.id.options).isEnabled());
		NADAValuation valuation = valuate();
		Map<String, String> sent = TestApp.sent("NADA-USEDPRICE").get(0);
		// The posted values are the codes the server paired with the chosen names, not the names
		// themselves.
		assertEquals("10 2013 101 1011", sent.get("makecode") + " " + sent.get("year") + " " + sent.get("modelcode") + " " + sent.get("trimcode"));
		assertEquals("Television", sent.get("reference"));
		assertTrue(form.isFinishing());

		assertEquals("2013 Honda Accord LX Sedan 4D", text(valuation, R.id.txtVehicle));
		assertEquals("Average Trade-In", text(valuation, R.id.txtCondition));
		assertEquals("$12,070", text(valuation, R.id.txtBasePrice));
		assertEquals("$0", text(valuation, R.id.txtOptionsPrice));
		assertEquals("-$2,000", text(valuation, R.id.txtMileage));
		// Total is base plus options plus mileage: 12,070 + 0 − 2,000 = 10,070.
		assertEquals("$10,070", text(valuation, R.id.txtTotal));
		assertEquals("Average Trade-In value of a 2013 Honda Accord LX Sedan 4D with 0 options on and 40,000 miles.",
				text(valuation, R.id.txtDescription));
		valuation.findViewById(R.id.closeButton).performClick();
		assertTrue(valuation.isFinishing());
	}

	@Test
	public void optionsToggleThroughTheServerKeepTheirStatesAndGoWithTheValuation() throws Exception {
		NADAOptions options = openOptions();
		assertEquals(Arrays.asList("Power Sunroof", "Navigation System", "Premium Sound", "Sound Upgrade"), MainActivity.options);
		tap(options, 0);
		assertTrue(rows(options).isItemChecked(0));
		// optionsState holds one string per option, in MainActivity.options order, and "1" marks
		// an option that is on.
		assertEquals(Arrays.asList("1", "0", "0", "0"), MainActivity.optionsState);
		options.finish();

		// Reopening the screen rebuilds the checks from the saved states.
		options = openOptions();
		assertTrue(rows(options).isItemChecked(0));
		assertFalse(rows(options).isItemChecked(1));
		options.finish();

		NADAValuation valuation = valuate();
		// picked joins each option's code and state as code:state, separated by semicolons.
		assertEquals("501:1;502:0;503:0;504:0", TestApp.sent("NADA-USEDPRICE").get(0).get("picked"));
		assertEquals("$500", text(valuation, R.id.txtOptionsPrice));
		// With the option on: 12,070 + 500 − 2,000 = 10,570.
		assertEquals("$10,570", text(valuation, R.id.txtTotal));
	}

	@Test
	public void anOptionOnDisablesTheOneItConflictsWithUntilItIsOff() throws Exception {
		NADAOptions options = openOptions();
		tap(options, 2);
		// Turning the third option on sets the fourth to "2" and disables its row. Turning it off
		// returns every state to "0".
		assertEquals(Arrays.asList("0", "0", "1", "2"), MainActivity.optionsState);
		assertTrue(rows(options).isItemChecked(2));
		assertFalse(rows(options).getChildAt(3).isEnabled());

		tap(options, 2);
		assertEquals(Arrays.asList("0", "0", "0", "0"), MainActivity.optionsState);
		assertFalse(rows(options).isItemChecked(2));
		assertTrue(rows(options).getChildAt(3).isEnabled());
	}

	@Test
	public void moreOptionsThanTheScreenShowsToggleAndComeBackChecked() throws Exception {
		TestApp.choose(spinner(R.id.trim), "EX-L Sedan 4D");
		NADAOptions options = openOptions();
		// There are fewer row views than options, yet the toggled row must come back checked and
		// enabled.
		assertTrue(rows(options).getChildCount() < MainActivity.options.size());
		tap(options, 1);
		assertEquals("1", MainActivity.optionsState.get(1));
		options.finish();

		options = openOptions();
		assertTrue(rows(options).isItemChecked(1));
		assertTrue(rows(options).getChildAt(1).isEnabled());
	}

	@Test
	public void aToggleThatFailsLeavesTheOptionAsItWasAndTheListUsable() throws Exception {
		NADAOptions options = openOptions();
		// With serverFails on, the toggle's request fails. The option stays off with state "0",
		// and the list stays enabled.
		TestApp.serverFails(true);
		tap(options, 0);
		assertTrue(rows(options).isEnabled());
		assertFalse(rows(options).isItemChecked(0));
		assertEquals("0", MainActivity.optionsState.get(0));
	}

	@Test
	public void aShortPhoneNumberGivesItsToastAndPostsNothing() throws Exception {
		((EditText) form.findViewById(R.id.phone)).setText("555-1234");
		TestApp.choose(spinner(R.id.condition), "Clean Retail");
		// A seven-digit number fails validation before any request is made.
		form.findViewById(R.id.getValuation).performClick();
		assertEquals("Please enter your phone number.", ShadowToast.getTextOfLatestToast());
		TestApp.await("the replies", TestApp::quiet);
		assertTrue(TestApp.sent("NADA-USEDPRICE").isEmpty());
	}
}
