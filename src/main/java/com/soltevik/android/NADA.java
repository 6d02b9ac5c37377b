/*
 * Collects contact details, a vehicle, its mileage and condition on one form, posts them as a
 * valuation request, and opens NADAValuation with the reply. The make, year, model and trim
 * spinners cascade: a selection stores the chosen code in a selected* field and fetches the next
 * list, and each successful fill calls the next fill. Every list lives in static label and code
 * lists on MainActivity. Each list starts with a placeholder at position 0 and adds labels and
 * codes in pairs, so a spinner position is also an index into the matching code list. On submit,
 * option codes and states are read from MainActivity's option lists and flattened into one field.
 */
package com.soltevik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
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

public class NADA extends Activity {

	/**
	 * These hold codes, not labels, taken from the matching *Value list by spinner position. They
	 * stay empty until a listener fires. The make, year and model codes are appended to the query
	 * strings of the later list requests.
	 */
	private String selectedMake = "";
	private String selectedYear = "";
	private String selectedModel = "";
	private String selectedTrim = "";
	private String selectedCondition = "";
	
	/**
	 * View references are bound in onCreate and read by the listeners and the HTTP callbacks, so
	 * they must be set before any fill request can complete.
	 */
	Spinner refSpinner = null;
	Spinner makeSpinner = null;
	Spinner yearSpinner = null;
	Spinner modelSpinner = null;
	Spinner trimSpinner = null;
	Spinner conditionSpinner = null;
	EditText name = null;
	EditText phone = null;
	EditText email = null;
	EditText zip = null;
	EditText mileage = null;
	Button options = null;
	Button submit = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nada);
		
		// Shows the up arrow; its press reaches onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		refSpinner = (Spinner) findViewById(R.id.references);
		conditionSpinner = (Spinner) findViewById(R.id.condition);
		
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		email = (EditText) findViewById(R.id.email);
		zip = (EditText) findViewById(R.id.zip);
		mileage = (EditText) findViewById(R.id.mileage);
		
		options = (Button) findViewById(R.id.options);
		submit = (Button) findViewById(R.id.getValuation);
		
		makeSpinner = (Spinner) findViewById(R.id.make);
		yearSpinner = (Spinner) findViewById(R.id.year);
		modelSpinner = (Spinner) findViewById(R.id.model);
		trimSpinner = (Spinner) findViewById(R.id.trim);
		
		// Reformats the phone text as it is typed. The submit check counts the formatted
		// characters, so punctuation added here counts toward its 14-character minimum.
		phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		//Reference Spinner
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MainActivity.references);
		// Submit rejects the reference label "Select...", so this list is expected to offer it as
		// its prompt.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		refSpinner.setAdapter(adapter);
		
		//Make Spinner - contains a listener
		
		makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    		// The position indexes the code list, which works because each fill adds labels
	    		// and codes in pairs; position 0 yields the placeholder code "Make...". Fetching
	    		// years here also leads to the model and trim lists being rebuilt as each reply
	    		// arrives.
	    		selectedMake = MainActivity.makesValue.get(position);
	    		fillYears();
	    	}
	    	
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parentView) {
	    	}
		});
		
		//Year Spinner - contains a listener
		
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    		// This uses the same pairing as make, and the model refetch it starts is followed
	    		// by a trim refetch.
	    		selectedYear = MainActivity.yearsValue.get(position);
	    		fillModels();
	    	}
	    	
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parentView) {
	    	}
		});
		
		//Model Spinner - contains a listener
		
		modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    		// A new model code refetches trims for the current make, year and model.
	    		selectedModel = MainActivity.modelsValue.get(position);
	    		fillTrims();
	    	}
	    	
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parentView) {
	    	}
		});
		
		//Trim Spinner - contains a listener
		
		trimSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    		// The code is stored before the placeholder test, so selectedTrim always matches
	    		// the current row, including the placeholder.
	    		selectedTrim = MainActivity.trimsValue.get(position);
	    		
	    		// The placeholder row disables the options button. A real trim enables it and
	    		// empties the three shared option lists, so options picked for an earlier trim are
	    		// not sent with this one.
	    		if (trimSpinner.getSelectedItem().toString().equals("Trim...")) {
	    			options.setEnabled(false);
	    		} else {
	    			options.setEnabled(true);
	    			MainActivity.options.clear();
	    			MainActivity.optionsValue.clear();
	    			MainActivity.optionsState.clear();
	    		}
	    	}
	    	
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parentView) {
	    	}
		});
		
		// Opens the option screen for the chosen trim, passing the trim code rather than its
		// label. The button is enabled only while a real trim is selected.
		options.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent gotoSelectOptions = new Intent();
				gotoSelectOptions.setClass(NADA.this, NADAOptions.class);
				gotoSelectOptions.putExtra("trim", selectedTrim);
				startActivity(gotoSelectOptions);
			}
		});

		//Condition Spinner - contains a listener
		
		conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    		// Only the condition code is stored here; submit sends the spinner label instead.
	    		selectedCondition = MainActivity.conditionsValue.get(position);
	    	}
	    	
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parentView) {
	    	}
		});
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in form order, and the first failure shows its toast and stops. The
				// phone test wraps every later check, so its own message comes from the final
				// else. A phone is accepted at 14 or more characters; for example, (555) 123-4567
				// is exactly 14.
				if (name.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "Please enter your name.", Toast.LENGTH_LONG).show();
				} else if ((!phone.getText().toString().equals("")) && (phone.getText().toString().length() >= 14)) {
					if (email.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(), "Please enter your e-mail.", Toast.LENGTH_LONG).show();
					} else if (zip.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(), "Please enter your zip code.", Toast.LENGTH_LONG).show();
					} else if (refSpinner.getSelectedItem().toString().equals("Select...")) {
						Toast.makeText(getApplicationContext(), "Please select how you heard about us.", Toast.LENGTH_LONG).show();
					} else if (makeSpinner.getSelectedItem().toString().equals("Make...") || 
							   yearSpinner.getSelectedItem().toString().equals("Year...") || 
							   modelSpinner.getSelectedItem().toString().equals("Model...") ||
							   trimSpinner.getSelectedItem().toString().equals("Trim...")) {
						Toast.makeText(getApplicationContext(), "Please select a car make, year, model and trim.", Toast.LENGTH_LONG).show();
					} else if (mileage.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(), "Please enter the mileage.", Toast.LENGTH_LONG).show();
					} else if (conditionSpinner.getSelectedItem().toString().equals("Condition...")) {
						Toast.makeText(getApplicationContext(), "Please select a condition.", Toast.LENGTH_LONG).show();
					} else {
						// Flattens the option lists into code:state pairs joined by semicolons,
						// with the separator placed before every pair but the first. Codes a, b
						// with states s, t give a:s;b:t, and empty lists give an empty string. The
						// state list is read at every index of the code list.
						String picked = "";
						
						for (int i = 0; i < MainActivity.optionsValue.size(); i++) {
							if (!picked.equals(""))
								picked += ";";
							picked += MainActivity.optionsValue.get(i) + ":" + MainActivity.optionsState.get(i);
						}

						// Hands the contact views to MainActivity.saveInfo, the counterpart of the
						// getSavedInfo call in onCreate, before the request is sent.
						MainActivity.saveInfo(name, phone, email, zip, refSpinner);
						RequestParams parms = new RequestParams();
						parms.put("uuid", MainActivity.android_id);
						parms.put("name", name.getText().toString());
						parms.put("phone", phone.getText().toString());
						parms.put("email", email.getText().toString());
						parms.put("zipcode", zip.getText().toString());
						parms.put("reference", refSpinner.getSelectedItem().toString());
						// Each code is looked up by the spinner's position and sent beside its
						// label; year goes only as its label.
						parms.put("makecode", MainActivity.makesValue.get(makeSpinner.getSelectedItemPosition()));
						parms.put("make", makeSpinner.getSelectedItem().toString());
						parms.put("year", yearSpinner.getSelectedItem().toString());
						parms.put("modelcode", MainActivity.modelsValue.get(modelSpinner.getSelectedItemPosition()));
						parms.put("model", modelSpinner.getSelectedItem().toString());
						parms.put("trimcode", MainActivity.trimsValue.get(trimSpinner.getSelectedItemPosition()));
						parms.put("trim", trimSpinner.getSelectedItem().toString());
						parms.put("picked", picked);
						parms.put("mileage", mileage.getText().toString());
						parms.put("condition", conditionSpinner.getSelectedItem().toString());
			    		parms.put("devicetype", "2");
						
						HTTPHelper.post("https://www.vehicle-lead.example/ilead.php?request=NADA-USEDPRICE", parms, new AsyncHttpResponseHandler() {
						    @Override
						    public void onSuccess(String response) {
						    	Log.v("URLResponse", response);
						    	// The reply is comma-separated: field 1 is the status and field 3
						    	// is the payload. Any status other than "success", or a reply too
						    	// short for the seven fields below, leaves the form as it is, with no
						    	// message.
						    	if (response.split(",").length >= 4 && response.split(",")[1].equals("success")
						    			&& response.split(",")[3].split("\\|").length >= 7) {
							    	// Backticks become commas only after the reply has been split
							    	// on commas, so the payload can carry commas; for example,
							    	// 12`500 arrives as 12,500. The pipe-separated fields are then
							    	// read by fixed position, 0 to 6.
							    	String[] resultArray = response.split(",")[3].replace("`", ",").split("\\|");
						    		String resultVehicle = resultArray[0];
						    		String resultCondition = resultArray[1];
						    		String resultBasePrice = resultArray[2];
						    		String resultOptionPrice = resultArray[3];
						    		String resultMileage = resultArray[4];
						    		String resultTotal = resultArray[5];
						    		String resultDescription = resultArray[6];
						    		
						    		Intent gotoValuation = new Intent();
						    		gotoValuation.setClass(NADA.this, NADAValuation.class);
						    		gotoValuation.putExtra("resultVehicle", resultVehicle);
						    		gotoValuation.putExtra("resultCondition", resultCondition);
						    		gotoValuation.putExtra("resultBasePrice", resultBasePrice);
						    		gotoValuation.putExtra("resultOptionPrice", resultOptionPrice);
						    		gotoValuation.putExtra("resultMileage", resultMileage);
						    		gotoValuation.putExtra("resultTotal", resultTotal);
						    		gotoValuation.putExtra("resultDescription", resultDescription);
						    		startActivity(gotoValuation);
						    		// Finishing closes the form, so going back from the valuation
						    		// screen does not return to it.
						    		finish();
						    	}
						    }
						    @Override
						    public void onFailure(Throwable e, String response) {
						    	e.printStackTrace();
						    	// A failed send keeps the form's contents, so the user can press
						    	// submit again.
						    	Toast.makeText(getApplicationContext(), "Error: The request could not be sent.", Toast.LENGTH_LONG).show();
						    }
						});
					}
				} else {
					Toast.makeText(getApplicationContext(), "Please enter your phone number.", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Runs only on a fresh start: saved contact fields are prefilled and every list is loaded.
		// The year, model and trim fetches start here with the current selections and run again
		// from the fill chain as each reply succeeds. Options stay disabled until a real trim is
		// picked.
		if (savedInstanceState == null) {
			MainActivity.getSavedInfo(name, phone, email, zip, refSpinner);
			fillMakes();
			fillYears();
			fillModels();
			fillTrims();
			options.setEnabled(false);
			fillConditions();
		}
	}
	
	/**
	 * Fetches the makes and rebuilds both make lists. fillYears, fillModels and fillTrims follow
	 * the same pattern, adding the current selections to the query.
	 */
	public void fillMakes() {
		HTTPHelper.get("https://www.vehicle-lead.example/ilead.php?request=NADA-MAKE", new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	int index = 0;
		    	String value;
		    	String item;
		    	
		    	// Clearing first and then adding the placeholder pair keeps position 0 as the
		    	// prompt and keeps labels aligned with codes at every index.
		    	MainActivity.makes.clear();
		    	MainActivity.makesValue.clear();
		    	
		    	MainActivity.makes.add("Make...");
    			MainActivity.makesValue.add("Make...");
    			
    			// The placeholder-only adapter is attached before parsing, so a reply without a
    			// fourth comma field leaves just the prompt. A fresh adapter is attached again
    			// after the loop.
    			ArrayAdapter<String> makeAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.makes);
    			makeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			makeSpinner.setAdapter(makeAdapter);
    			
    			// Field 3 of the comma-split reply holds the list as semicolon-separated
    			// code:label pairs. For example, A:Alpha;B:Beta yields labels Make..., Alpha, Beta
    			// and codes Make..., A, B. An entry without a colon throws at split(":")[1].
    			if (response.split(",").length >= 4) {
	    			Log.v("URLResponse", response.split(",")[3]);
	    		
		    		String[] makeArray = response.split(",")[3].split(";");
	    			for (index = 0; index < makeArray.length; index++) {
	    				value = makeArray[index].split(":")[0];
	    				item = makeArray[index].split(":")[1];
	    				MainActivity.makes.add(item);
	    				MainActivity.makesValue.add(value);
	    			}
	    			
	    			makeAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.makes);
	    			makeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			makeSpinner.setAdapter(makeAdapter);
	    			// Once makes have loaded, years are refreshed for the currently stored make.
	    			fillYears();
    			}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		    	e.printStackTrace();
		    }
		});
	}
	
	public void fillYears() {
		// selectedMake is appended to the query as it stands, so the year list follows the last
		// make chosen.
		HTTPHelper.get("https://www.vehicle-lead.example/ilead.php?request=NADA-YEAR&make=" + selectedMake, new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	int index = 0;
		    	String value;
		    	String item;
		    	
		    	MainActivity.years.clear();
		    	MainActivity.yearsValue.clear();
		    	
		    	MainActivity.years.add("Year...");
    			MainActivity.yearsValue.add("Year...");
    			
    			ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.years);
    			yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			yearSpinner.setAdapter(yearAdapter);
    			
    			if (response.split(",").length >= 4) {
	    			Log.v("URLResponse", response.split(",")[3]);
	    		
		    		String[] yearArray = response.split(",")[3].split(";");
	    			for (index = 0; index < yearArray.length; index++) {
	    				value = yearArray[index].split(":")[0];
	    				item = yearArray[index].split(":")[1];
	    				MainActivity.years.add(item);
	    				MainActivity.yearsValue.add(value);
	    			}
	    			
	    			yearAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.years);
	    			yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			yearSpinner.setAdapter(yearAdapter);
	    			// Loading years triggers the model refill, which in turn refills trims.
	    			fillModels();
    			}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		    	e.printStackTrace();
		    }
		});
	}
	
	public void fillModels() {
		// The model list depends on both the make code and the year code.
		HTTPHelper.get("https://www.vehicle-lead.example/ilead.php?request=NADA-MODEL&make=" + selectedMake + "&year=" + selectedYear, new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	int index = 0;
		    	String value;
		    	String item;
		    	
		    	MainActivity.models.clear();
		    	MainActivity.modelsValue.clear();
		    	
		    	MainActivity.models.add("Model...");
    			MainActivity.modelsValue.add("Model...");
    			
    			ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.models);
    			modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			modelSpinner.setAdapter(modelAdapter);
    			
    			if (response.split(",").length >= 4) {
	    			Log.v("URLResponse", response.split(",")[3]);
	    		
		    		String[] modelArray = response.split(",")[3].split(";");
	    			for (index = 0; index < modelArray.length; index++) {
	    				value = modelArray[index].split(":")[0];
	    				item = modelArray[index].split(":")[1];
	    				MainActivity.models.add(item);
	    				MainActivity.modelsValue.add(value);
	    			}
	    			
	    			modelAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.models);
	    			modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			modelSpinner.setAdapter(modelAdapter);
	    			// This is where the chain ends: fillTrims starts no further request.
	    			fillTrims();
    			}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		    	e.printStackTrace();
		    }
		});
	}
	
	public void fillTrims() {
		// The trim query carries all three earlier selections.
		HTTPHelper.get("https://www.vehicle-lead.example/ilead.php?request=NADA-TRIM&make=" + selectedMake + "&year=" + selectedYear + "&model=" + selectedModel, new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	int index = 0;
		    	String value;
		    	String item;
		    	
		    	MainActivity.trims.clear();
		    	MainActivity.trimsValue.clear();
		    	
		    	MainActivity.trims.add("Trim...");
    			MainActivity.trimsValue.add("Trim...");
    			
    			ArrayAdapter<String> trimAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.trims);
    			trimAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			trimSpinner.setAdapter(trimAdapter);
    			
    			if (response.split(",").length >= 4) {
	    			Log.v("URLResponse", response.split(",")[3]);
	    		
		    		String[] trimArray = response.split(",")[3].split(";");
	    			for (index = 0; index < trimArray.length; index++) {
	    				value = trimArray[index].split(":")[0];
	    				item = trimArray[index].split(":")[1];
	    				MainActivity.trims.add(item);
	    				MainActivity.trimsValue.add(value);
	    			}
	    			
	    			trimAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.trims);
	    			trimAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			trimSpinner.setAdapter(trimAdapter);
    			}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		    	e.printStackTrace();
		    }
		});
	}
	
	public void fillConditions() {
		// Conditions depend on no other selection, so this list is fetched only from onCreate and
		// starts no chain.
		HTTPHelper.get("https://www.vehicle-lead.example/ilead.php?request=NADA-CONDITION", new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	int index = 0;
		    	String value;
		    	String item;
		    	
		    	MainActivity.conditions.clear();
		    	MainActivity.conditionsValue.clear();
		    	
		    	MainActivity.conditions.add("Condition...");
    			MainActivity.conditionsValue.add("Condition...");
    			
    			ArrayAdapter<String> conditionAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.conditions);
    			conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			conditionSpinner.setAdapter(conditionAdapter);
    			
    			if (response.split(",").length >= 4) {
	    			Log.v("URLResponse", response.split(",")[3]);
	    		
		    		String[] conditionArray = response.split(",")[3].split(";");
	    			for (index = 0; index < conditionArray.length; index++) {
	    				value = conditionArray[index].split(":")[0];
	    				item = conditionArray[index].split(":")[1];
	    				MainActivity.conditions.add(item);
	    				MainActivity.conditionsValue.add(value);
	    			}
	    			
	    			conditionAdapter = new ArrayAdapter<String>(NADA.this, android.R.layout.simple_spinner_item, MainActivity.conditions);
	    			conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			conditionSpinner.setAdapter(conditionAdapter);
    			}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		    	e.printStackTrace();
		    }
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled;

	    // The up arrow closes this screen; other items fall through to the default handling.
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		handled = true;
	            break;
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
	    }
	    return handled;
	}

}
