/*
 * Collects a user's contact details and a vehicle year, make, model and maximum mileage, then
 * sends them to the server as one alert request. Make and model choices are loaded from the server
 * in a chain: choosing a year loads its makes, and loading or choosing a make loads its models.
 * Each list lives in a pair of parallel static lists on MainActivity, one holding display text and
 * one holding the value sent back to the server. When an intent extra names a position in
 * AlertsActivity.alerts, that alert is edited in place and its year, make and model are reselected
 * once their lists arrive. The fields shownYear and shownMake record which lists are already
 * loaded, so repeated listener calls do not refetch them.
 */
package com.soltevik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AddAlertActivity extends Activity {

	/**
	 * In create mode this is a fresh Alert whose index is 0; in edit mode it is replaced by the
	 * very object held in AlertsActivity.alerts, so submitting changes that shared entry.
	 */
	Alert alert = new Alert();
	boolean editMode = false;
	/**
	 * Holds value-list entries rather than display text, because these strings are placed directly
	 * into the make and model request URLs.
	 */
	private String selectedYear = "";
	private String selectedMake = "";
	/**
	 * Holds the year and make whose lists were last parsed successfully. They start empty, so the
	 * first load for any non-empty selection always sends a request.
	 */
	private String shownYear = "";
	private String shownMake = "";
	Spinner yearSpinner = null;
	Spinner makeSpinner = null;
	Spinner modelSpinner = null;
	
	
	/**
	 * This view is used to add and edit alerts. If an alert is supplied from another activity, it ends up in edit mode. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_alert);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		final Spinner refSpinner = (Spinner) findViewById(R.id.references);
		yearSpinner = (Spinner) findViewById(R.id.year);
		makeSpinner = (Spinner) findViewById(R.id.make);
		modelSpinner = (Spinner) findViewById(R.id.models);
		Button submit = (Button) findViewById(R.id.submit);
		final EditText name = (EditText) findViewById(R.id.name);
		final EditText phone = (EditText) findViewById(R.id.phone);
		final EditText email = (EditText) findViewById(R.id.email);
		final EditText zip = (EditText) findViewById(R.id.zip);
		final EditText mileage = (EditText) findViewById(R.id.mileage);
		
		
		
		// The submit check further down rejects phone text shorter than 14 characters; a formatted
		// ten-digit number such as (555) 123-4567 is exactly 14 characters long.
		phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());	
		
		
		//This section checks for bundled information in the activity, and goes into edit mode if needed
		if (getIntent().getExtras() != null) {
			// The value -1 means no alert was passed. AlertsActivity puts the tapped row's
			// position under this key.
			if (getIntent().getExtras().getInt("alert", -1) != -1) {
				// The position indexes the same sorted list that AlertsActivity displayed, so row
				// i maps to alerts.get(i).
				alert = AlertsActivity.alerts.get(getIntent().getExtras().getInt("alert", 0));
				editMode = true;
			}
		}
		
		//This section sets up the reference and year spinners
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, MainActivity.references);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		refSpinner.setAdapter(adapter);
		
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, MainActivity.years);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(yearAdapter);
		selectedYear = MainActivity.yearsValue.get(yearSpinner.getSelectedItemPosition());
		
		
		//This method is called whenever a new year is selected, whether from edit or create mode. It updates the makes with new values.
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// The position can index yearsValue because that list runs parallel to
				// MainActivity.years, which backs this spinner.
				selectedYear = MainActivity.yearsValue.get(position);
				fillMakes(false);		
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		
			
			
		});
		
		
		//This method is called whenever a new make is selected, whether from edit or create mode. It updates the models with new values.
		makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// makesValue is rebuilt in step with makes inside fillMakes, so a spinner position
				// maps to the matching value.
				selectedMake = MainActivity.makesValue.get(position);
				fillModels(false);
								
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		
			
			
		});
		
		
		// The chosen model is only read when the form is submitted, so nothing happens on
		// selection.
		modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		
		//If edit mode, populate the various spinners 
		if (editMode) {
			name.setText(alert.name);
			phone.setText(alert.phone);
			email.setText(alert.email);
			zip.setText(alert.zip);
			refSpinner.setSelection(MainActivity.references.indexOf(alert.reference));
			yearSpinner.setSelection(MainActivity.yearsValue.indexOf(alert.year));
			// These are assigned here instead of waiting for the listeners, because the listeners
			// only fire later, after layout, while fillMakes(true) below needs the alert's values
			// now.
			selectedYear = alert.year;
			selectedMake = alert.make;
			// Marking the year and make as shown makes the listeners' own fillMakes(false) and
			// fillModels(false) calls no-ops, so they cannot reload the lists and lose the
			// reselected make and model.
			shownYear = selectedYear;
			shownMake = selectedMake;
			// The true flag bypasses the shown-year guard. It loads the makes for the alert's
			// year, selects the alert's make, and then chains to fillModels(true) to restore the
			// model.
			fillMakes(true);
			mileage.setText(alert.mileage);
			
			
		} else {
			//get the saved info if create mode
			MainActivity.getSavedInfo(name, phone, email, zip, refSpinner);
			//fill makes and models for the current selection
			fillMakes(false);
			fillModels(false);
		}
		
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			//This is where the total check for correct information is done. If it passes, it saves the entered info and sends the information to the server. 
			@Override
			public void onClick(View v) {
				// The checks run in order. Only the first failing field produces a toast, and
				// nothing is saved or sent until every check passes.
				if (name.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "Please enter your name.", Toast.LENGTH_LONG).show();
				} else if (phone.getText().toString().equals("") || phone.getText().toString().length() < 14) {
					Toast.makeText(getApplicationContext(), "Please enter your phone number.", Toast.LENGTH_LONG).show();
				} else if (email.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "Please enter your e-mail.", Toast.LENGTH_LONG).show();
				} else if (zip.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "Please enter your zip code.", Toast.LENGTH_LONG).show();
				} else if (refSpinner.getSelectedItem().toString().equals("Select...")) {
					Toast.makeText(getApplicationContext(), "Please select how you heard about us.", Toast.LENGTH_LONG).show();
				} else if (yearSpinner.getSelectedItem().toString().equals("Year...") || makeSpinner.getSelectedItem().toString().equals("Make...") || modelSpinner.getSelectedItem().toString().equals("Model...")) {
					Toast.makeText(getApplicationContext(), "Please select year, make and model.", Toast.LENGTH_LONG).show();
				} else if (mileage.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "Please enter the maximum mileage.", Toast.LENGTH_LONG).show();
				} else {
					// Stores the contact fields so that create mode can prefill them next time
					// through MainActivity.getSavedInfo.
					MainActivity.saveInfo(name, phone, email, zip, refSpinner);
					alert.name = name.getText().toString();
					alert.phone = phone.getText().toString();
					alert.email = email.getText().toString();
					alert.zip = zip.getText().toString();
					alert.reference = refSpinner.getSelectedItem().toString();
					// Year, make and model store the entries of the *Value lists, which edit mode
					// looks up and sends again.
					alert.year = MainActivity.yearsValue.get(yearSpinner.getSelectedItemPosition());
					alert.make = MainActivity.makesValue.get(makeSpinner.getSelectedItemPosition());
					alert.model = MainActivity.modelsValue.get(modelSpinner.getSelectedItemPosition());
					alert.mileage = mileage.getText().toString();
					// The alert's index goes into the request as its key. The screen closes only
					// when the request succeeds; no failure handler is set, so on failure the form
					// simply stays open.
					HTTPHelper.get(alert.toURL(), new RequestParams(), new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(String response) {
							finish();
						}
						
							
					});					
				}
			}
		});
	}
	
	//This populates the makes spinner based on the year selected.
	public void fillMakes(final boolean editLoad) {
		// The list is refetched only when the year has changed since the last successful load, or
		// when an edit load forces it.
		if (!(shownYear.equals(selectedYear)) || editLoad) {
		HTTPHelper.get("https://www.leasing-dealer.example/ilead.php?request=YMM-MAKE&year=" + selectedYear, new RequestParams(), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				
				// Both lists are reset with a placeholder at position 0 ("Make..." shown, "NONE"
				// as value), which keeps display and value positions aligned.
				MainActivity.makes.clear();
				MainActivity.makesValue.clear();
				MainActivity.makes.add("Make...");
				MainActivity.makesValue.add("NONE");
				
				ArrayAdapter<String> makeAdapter = new ArrayAdapter<String>(AddAlertActivity.this, android.R.layout.simple_spinner_item, MainActivity.makes);
				makeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// The spinner shows only the placeholder until parsing finishes. If the response
				// is too short, that placeholder is all the user gets.
				makeSpinner.setAdapter(makeAdapter);
				
					// The makes are taken from the fourth comma-separated field, as
					// semicolon-separated display:value pairs. For example, "a,b,c,Ford:F;Kia:K"
					// adds Ford and Kia with the values F and K. A shorter response leaves
					// shownYear unchanged, so the next call tries again.
					if (response.split(",").length >= 4) {	
						Log.v("URLResponse", response.split(",")[3]);
						String makeArray[] = response.split(",")[3].split(";");
						
						for(int i = 0; i < makeArray.length; i++) {
							String item = makeArray[i].split(":")[0];
							// An entry with no colon makes the [1] index throw
							// ArrayIndexOutOfBoundsException inside this callback.
							String value = makeArray[i].split(":")[1];
							MainActivity.makes.add(item);
							MainActivity.makesValue.add(value);
						}
						
						// The spinner is given a new adapter built over the now-filled list, so it
						// shows the added makes.
						ArrayAdapter<String> makeAdapter2 = new ArrayAdapter<String>(AddAlertActivity.this, android.R.layout.simple_spinner_item, MainActivity.makes);
						makeAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						makeSpinner.setAdapter(makeAdapter2);
						
						if (editLoad) {
							// The make is looked up by its stored value, not its display text,
							// because alerts keep value-list entries.
							makeSpinner.setSelection(MainActivity.makesValue.indexOf(alert.make));
						}
						
						shownYear = selectedYear;		
						
					// Models are loaded only after the makes are in place. The edit flag passes
					// through so the alert's model is reselected too.
					fillModels(editLoad);	
					}
				
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				e.printStackTrace();
			}
		});
		}
		
	}
	
	//This populates the models spinner based on the make and year selected.
	public void fillModels(final boolean editLoad) {
		// The same guard as in fillMakes, keyed on the make. With both selectedMake and shownMake
		// empty, a non-edit call sends nothing.
		if (!(shownMake.equals(selectedMake)) || editLoad) {
		
		// The make value is URL-encoded because it comes from server data and may contain spaces;
		// the year is appended as is.
		HTTPHelper.get("https://www.leasing-dealer.example/ilead.php?request=YMM-MODEL&year=" + selectedYear + "&make=" + Uri.encode(selectedMake), 
				new RequestParams(), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				// The lists are reseeded with "Model..." and "NONE" at position 0, keeping both
				// positions aligned exactly as for makes.
				MainActivity.models.clear();
				MainActivity.modelsValue.clear();
				MainActivity.models.add("Model...");
				MainActivity.modelsValue.add("NONE");
					
				ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(AddAlertActivity.this, android.R.layout.simple_spinner_item, MainActivity.models);
				modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				modelSpinner.setAdapter(modelAdapter);
				
									
					// The response uses the same layout as the makes response: the fourth comma
					// field holds semicolon-separated display:value pairs.
					if (response.split(",").length >= 4) {	
						
						Log.v("URLResponse", response.split(",")[3]);
						String modelArray[] = response.split(",")[3].split(";");
						
						for(int i = 0; i < modelArray.length; i++) {
							String item = modelArray[i].split(":")[0];
							String value = modelArray[i].split(":")[1];
							MainActivity.models.add(item);
							MainActivity.modelsValue.add(value);
						}
						
						ArrayAdapter<String> modelAdapter2 = new ArrayAdapter<String>(AddAlertActivity.this, android.R.layout.simple_spinner_item, MainActivity.models);
						modelAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						modelSpinner.setAdapter(modelAdapter2);
						
						if (editLoad) {
							// The model is selected by its stored value so the edited alert's
							// model is shown again.
							modelSpinner.setSelection(MainActivity.modelsValue.indexOf(alert.model));
						}
						
						shownMake = selectedMake;			
					}
				
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				e.printStackTrace();
			}
		});
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_alert, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean handled = true;
		
		switch (item.getItemId()) {
		
		case R.id.action_remove_alert:
			
			// Asks the server to delete the alert by its index key, and closes the screen only on
			// success.
			HTTPHelper.get(alert.toDeleteURL(), new RequestParams(), new AsyncHttpResponseHandler() {				
				@Override
				public void onSuccess(String response) {
					finish();
				}
			});
			break;
		
		case android.R.id.home:
		     // Finishes this screen and explicitly starts AlertsActivity, whose onResume then
		     // syncs the list from the server.
		     finish();
		     Intent goBack = new Intent();
		     goBack.setClass(this, AlertsActivity.class);
		     startActivity(goBack);
		     break;
		
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
