/*
 * A form that collects contact details and a car's year, make, model, mileage and condition, then
 * posts them as a valuation request. The year, make and model spinners cascade: a year choice
 * reloads makes over HTTP, and a make choice reloads models. All list contents live in static
 * lists on MainActivity, with label lists shown in the spinners and parallel value lists read by
 * position. A barcode scan sets MainActivity.barcode, which pauses the manual cascade while a VIN
 * lookup fills vinYear, vinMake and vinModel. That lookup then runs fillMakes(true), which chains
 * to fillModels(true), and choosing the scanned model clears the barcode so the cascade resumes.
 * Server replies are comma-separated, with a status at index 1 and, for list lookups,
 * "label:value" entries joined by ';' at index 3.
 */
package com.soltevik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class WhatsMyCarWorthActivity extends Activity 
{
	/**
	 * Hold the value-side strings (from yearsValue, makesValue and modelsValue) of the current
	 * selections; fillMakes and fillModels build their lookup URLs from them.
	 */
	private String selectedYear = "";
	private String selectedMake = "";
	private String selectedModel = "";
	
	/**
	 * Set, upper-cased, from a successful VIN lookup and empty until then; a non-empty vinMake or
	 * vinModel makes fillMakes or fillModels append that entry when the server list lacks it.
	 */
	private String vinYear = "";
	private String vinMake = "";
	private String vinModel = "";
	
	Spinner yearSpinner = null;
	Spinner makeSpinner = null;
	Spinner modelSpinner = null;
	Spinner conSpinner = null;
	Spinner refSpinner = null;
	
	EditText name 	 = null;
	EditText phone 	 = null;
	EditText email 	 = null;
	EditText zip 	 = null;
	EditText mileage = null;
	
	Button scan = null;
	Button submit = null;
	
	/**
	 * Receives the scanned barcode only when the VIN lookup returned more than 6 fields, and is
	 * sent as the "vin" parameter; it stays empty for manual entry.
	 */
	String vin = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whats_my_car_worth);
		
		// The up arrow enabled here is handled by the android.R.id.home case in
		// onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		refSpinner = (Spinner) findViewById(R.id.references);
		conSpinner = (Spinner) findViewById(R.id.conditions);
		
		scan = (Button) findViewById(R.id.scan);
		
		name 	 = (EditText) findViewById(R.id.name);
		phone 	 = (EditText) findViewById(R.id.phone);
		email 	 = (EditText) findViewById(R.id.email);
		zip 	 = (EditText) findViewById(R.id.zip);
		mileage  = (EditText) findViewById(R.id.mileage);
		submit 	 = (Button) findViewById(R.id.getValuation);
		
		yearSpinner = (Spinner) findViewById(R.id.year);
		makeSpinner = (Spinner) findViewById(R.id.make);
		modelSpinner = (Spinner) findViewById(R.id.model);
		
		// The watcher inserts formatting characters as the user types, and the length-14 check at
		// submit counts those characters too.
		phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		scan.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Request code 0 here is the one onActivityResult checks; SCAN_MODE limits the
				// scanner to one-dimensional barcodes, and the explicit class name targets its
				// capture screen, so a missing app makes startActivityForResult throw into the
				// catch below.
				try{
				  	Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				  	intent.putExtra("SCAN_MODE", "ONE_D_MODE");   
				  	intent.setClassName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
				  	startActivityForResult(intent, 0);
				}
				catch (Exception e)
				{
					// Barcode scanner app is not installed; show a dialog with a link to get it
					AlertDialog.Builder builder = new AlertDialog.Builder(WhatsMyCarWorthActivity.this);
				    // The message comes from a string resource, and its TextView gets
				    // LinkMovementMethod only after show(), once the dialog's views exist, so the
				    // link in it can be tapped.
				    builder.setMessage(R.string.barcode_link)
				           .setTitle("App Needed")
				           .setCancelable(false)
				           .setPositiveButton("OK", new DialogInterface.OnClickListener() 
				           {
				               // Left empty; the button only dismisses the dialog.
				               public void onClick(DialogInterface dialog, int id) 
				               {
				               }
				           });
				    AlertDialog alert = builder.create();
				    alert.show();
				    
				    ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		});
		
		// Each adapter shows the label list, and the listeners read the parallel value list at the
		// same position, so each label list and its value list must stay the same length and
		// order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MainActivity.references);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		refSpinner.setAdapter(adapter);
		
		ArrayAdapter<String> conadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MainActivity.conditions);
		conadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		conSpinner.setAdapter(conadapter);
		
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MainActivity.years);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(yearAdapter);
		
		// With no scan pending, selectedYear is seeded from the spinner's initial position so the
		// first make lookup has a year.
		if(MainActivity.barcode.equals("")) { selectedYear = MainActivity.yearsValue.get(yearSpinner.getSelectedItemPosition()); }
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		   {
			   selectedYear = MainActivity.yearsValue.get(position);
			   
			   // While a barcode is pending, the manual reload is skipped so it cannot replace the
			   // lists being loaded for the scanned VIN; onActivityResult calls fillMakes(true)
			   // directly instead.
			   if(MainActivity.barcode.equals("")) { fillMakes(false); }
		   }

		   public void onNothingSelected(AdapterView<?> parentView) 
		   {
		   }
		});
		
		makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		   {
			   selectedMake = MainActivity.makesValue.get(position);
			   
			   // As with the year listener, a pending scan suppresses this reload; fillMakes(true)
			   // chains fillModels(true) itself.
			   if(MainActivity.barcode.equals("")) { fillModels(false); }
		   }

		   public void onNothingSelected(AdapterView<?> parentView) 
		   {
		   }
		});
		
		modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		   {
			   selectedModel = MainActivity.modelsValue.get(position);
			   
			   // Choosing the scanned model marks the scan as finished: clearing barcode
			   // re-enables the year and make cascades, while vinModel keeps its value.
			   if(selectedModel.equals(vinModel)) { MainActivity.barcode = ""; }
		   }

		   public void onNothingSelected(AdapterView<?> parentView) 
		   {
		   }
		});
		
		// Only on a fresh start are the saved contact fields restored and makes and models loaded;
		// vinYear and vinMake are still at their empty initial values here, since only a scan
		// result sets them.
		if(savedInstanceState == null)
		{
			if(vinYear.equals("") && vinMake.equals(""))
			{
				MainActivity.getSavedInfo(name, phone, email, zip, refSpinner);
				fillMakes(false);
				fillModels(false);
			}
		}
			
		submit.setOnClickListener(new View.OnClickListener() 
		{    
            public void onClick(View v) 
            {
            	// Checks run in order, and only the first failing field gets a toast. Placeholder
            	// entries such as "Year...", "Make..." and "Model..." count as no choice, and
            	// fillMakes and fillModels insert the make and model placeholders.
            	if(name.getText().toString().equals(""))
        		{
        			Toast.makeText(getApplicationContext(), "Please enter your name.", Toast.LENGTH_LONG).show();
        		}
        		else if(phone.getText().toString().equals("") || phone.getText().toString().length() < 14)
        		{
        			Toast.makeText(getApplicationContext(), "Please enter your phone number.", Toast.LENGTH_LONG).show();
        		}
        		else if(email.getText().toString().equals(""))
        		{
        			Toast.makeText(getApplicationContext(), "Please enter your e-mail.", Toast.LENGTH_LONG).show();
        		}
        		else if(zip.getText().toString().equals(""))
        		{
        			Toast.makeText(getApplicationContext(), "Please enter your zip code.", Toast.LENGTH_LONG).show();
        		}
        		else if(refSpinner.getSelectedItem().toString().equals("Select..."))
        		{
        			Toast.makeText(getApplicationContext(), "Please select how you heard about us.", Toast.LENGTH_LONG).show();
        		}
        		else if(yearSpinner.getSelectedItem().toString().equals("Year...") || makeSpinner.getSelectedItem().toString().equals("Make...") || modelSpinner.getSelectedItem().toString().equals("Model..."))
        		{
        			Toast.makeText(getApplicationContext(), "Please select a car year, make and model.", Toast.LENGTH_LONG).show();
        		}
        		else if(mileage.getText().toString().equals(""))
        		{
        			Toast.makeText(getApplicationContext(), "Please enter the mileage.", Toast.LENGTH_LONG).show();
        		}
        		else if(conSpinner.getSelectedItem().toString().equals("Condition..."))
        		{
        			Toast.makeText(getApplicationContext(), "Please select a condition.", Toast.LENGTH_LONG).show();
        		}
        		else
        		{
        			// Contact fields are saved before sending, whatever the request's outcome.
        			MainActivity.saveInfo(name, phone, email, zip, refSpinner);
        		        			
        			// Year, make and model are sent as the displayed labels from getSelectedItem,
        			// not from the value lists; vin is empty unless a scan lookup succeeded.
        			RequestParams parms = new RequestParams();
        			parms.put("uuid", MainActivity.android_id);
        			parms.put("name", name.getText().toString());
        			parms.put("phone", phone.getText().toString());
        			parms.put("email", email.getText().toString());
        			parms.put("zipcode", zip.getText().toString());
        			parms.put("reference", refSpinner.getSelectedItem().toString());
        			parms.put("vin", vin);
        			parms.put("year", yearSpinner.getSelectedItem().toString());
        			parms.put("make", makeSpinner.getSelectedItem().toString());
        			parms.put("model", modelSpinner.getSelectedItem().toString());
        			parms.put("mileage", mileage.getText().toString());
        			parms.put("condition", conSpinner.getSelectedItem().toString());
        			parms.put("devicetype", "2");
        			
        			HTTPHelper.post("https://www.dealer-site.example/ilead.php?request=VALUATION", parms, new AsyncHttpResponseHandler() 
        			{
        	            @Override
        	            public void onSuccess(String response) 
        	            {
        	            	Log.v("URLResponse", response);
        	            	
        	            	// Index 1 of the comma-separated reply is the status; any other value
        	            	// leaves the form open with no message.
        	            	if(response.split(",")[1].equals("success"))
        	            	{
        	            		AlertDialog.Builder builder = new AlertDialog.Builder(WhatsMyCarWorthActivity.this);
        	            		builder.setMessage("An Agent Will Contact You Promptly.")
        	       	            	   .setTitle("Request For A Valuation Submitted.")
        	       	            	   .setCancelable(false)
        	       	            	   .setPositiveButton("OK", new DialogInterface.OnClickListener() 
        	       	            	   {
        	       	            		   public void onClick(DialogInterface dialog, int id) 
        	       	            		   {
        	       	            			   // The activity closes only after the user
        	       	            			   // acknowledges the confirmation.
        	       	            			   finish();
        	       	            		   }
        	       	            	   });
        	       	        	AlertDialog alert = builder.create();
        	       	        	alert.show();
        	            	}
        	            }
        	            
        	        	@Override
        				public void onFailure(Throwable e, String response) 
        				{
        	        		e.printStackTrace();
        	        		// On failure the form stays filled, so the user can press submit
        	        		// again.
        	        		Toast.makeText(getApplicationContext(), "Error: The request could not be sent.", Toast.LENGTH_LONG).show();
        				}
        	        });
        		}
            } 
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {     
	   // A cancelled scan fails the RESULT_OK test, so barcode and the spinners stay as they were.
	   if (requestCode == 0) 
	   {     
		   if (resultCode == RESULT_OK) 
		   {     
			   // Storing the barcode before the lookup is what pauses the year and make cascades
			   // until the lookup fails or the scanned model is chosen.
			   MainActivity.barcode = intent.getStringExtra("SCAN_RESULT");
			   
			   Toast.makeText(getApplicationContext(), MainActivity.barcode, Toast.LENGTH_LONG).show();
			   
			   HTTPHelper.get("https://www.dealer-site.example/ilead.php?request=VIN&vin=" + MainActivity.barcode, new RequestParams(), new AsyncHttpResponseHandler() 
	           {
	               @Override
	               public void onSuccess(String response) 
	               {
	            	   Log.v("URLResponse", response);
	            	   
	            	   // An "error" status carries its message at index 2, which the else branch
	            	   // shows.
	            	   if(!response.split(",")[1].equals("error"))
	            	   {
	            		   // Make, model and year are read from indexes 4, 5 and 6, so the reply
	            		   // needs more than 6 fields.
	            		   if(response.split(",").length > 6)
	            		   {
	            			   vin = MainActivity.barcode;
	            			   
	            			   vinMake = response.split(",")[4].toUpperCase();
	           	        	   vinModel = response.split(",")[5].toUpperCase();
	           	        	   vinYear = response.split(",")[6].toUpperCase();
	            			
	                		   // This fires the year listener, but the pending barcode stops it
	                		   // from reloading makes; fillMakes(true) below loads them for
	                		   // vinYear.
	                		   yearSpinner.setSelection(MainActivity.yearsValue.indexOf(vinYear));
	                		   
	           	        	   fillMakes(true);
	                	   }
	                	   else
	                	   {
	                		   Toast.makeText(getApplicationContext(), "Error: No Information Found", Toast.LENGTH_LONG).show();                 	                	   
	                		   // Clearing barcode here and in the error branch restores manual
	                		   // cascading after a failed lookup.
	                		   MainActivity.barcode = "";
	                	   }
	            	   }
	            	   else
	            	   {
	            		   Toast.makeText(getApplicationContext(), "Error: " + response.split(",")[2], Toast.LENGTH_LONG).show();
	                	   
	                	   MainActivity.barcode = "";
	            	   }
	               }
	               
	           	@Override
				public void onFailure(Throwable e, String response) 
				{
	           		e.printStackTrace();
	           		// A failed lookup ends the scan too, so the spinners cascade normally again.
	           		MainActivity.barcode = "";
				}
	           });
		   }     
	   }     
    }
	
	/**
	 * Loads makes for the selected year, or for the scanned year when vinLoad is true, then loads
	 * models.
	 */
	public void fillMakes(boolean vinLoad)
	{
		// In scan mode the URL uses the scanned year instead of the spinner's.
		if(vinLoad) { selectedYear = vinYear; }
		
		HTTPHelper.get("https://www.dealer-site.example/ilead.php?request=YMM-MAKE&year=" + selectedYear, new RequestParams(), new AsyncHttpResponseHandler() 
        {
            @Override
            public void onSuccess(String response) 
            {
            	// Both lists are reset to the placeholder before parsing, so a reply with fewer
            	// than 4 fields leaves only "Make...", and in that case fillModels is not called.
            	MainActivity.makes.clear();
    			MainActivity.makesValue.clear();
    			    
    			MainActivity.makes.add("Make...");
    			MainActivity.makesValue.add("Make...");
    			
    			ArrayAdapter<String> makeAdapter = new ArrayAdapter<String>(WhatsMyCarWorthActivity.this, android.R.layout.simple_spinner_item, MainActivity.makes);
    			makeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			makeSpinner.setAdapter(makeAdapter);
    			
    			if(response.split(",").length >= 4)
    			{
    				Log.v("URLResponse", response.split(",")[3]);
    				// Entries are "label:value" pairs separated by ';'
    				String[] makeArray = response.split(",")[3].split(";");
    				
    				// Starts true only when a scan supplied a make, and any matching value clears
    				// it. For example, with vinMake "FORD" and a "FORD" value in the reply nothing
    				// is appended; otherwise "FORD" is appended last.
    				boolean noMake = !vinMake.equals("");
    				for(int i = 0; i < makeArray.length; i++)
    				{
    					// The label before ':' goes to makes and the value after it to makesValue,
    					// appended in step so positions match.
    					String item = makeArray[i].split(":")[0];
    					String value = makeArray[i].split(":")[1];
    					
    					MainActivity.makes.add(item); 
    					MainActivity.makesValue.add(value);
    					
    					if(value.equals(vinMake)) { noMake = false; }
    				}
    				// Adds a scanned make that the list lacks as both label and value, so the
    				// indexOf lookup below has an entry to land on.
    				if(noMake)
    				{
    					MainActivity.makes.add(vinMake);
    					MainActivity.makesValue.add(vinMake);
    				}
    				
    				// A new adapter is set after filling so the spinner shows the new entries.
    				ArrayAdapter<String> makeAdapter1 = new ArrayAdapter<String>(WhatsMyCarWorthActivity.this, android.R.layout.simple_spinner_item, MainActivity.makes);
    				makeAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    				makeSpinner.setAdapter(makeAdapter1);
    				
    				// Selecting the scanned make fires the make listener, but the pending barcode
    				// stops it from loading models, so the call below is the scan's only model
    				// load.
    				if(vinLoad) { makeSpinner.setSelection(MainActivity.makesValue.indexOf(vinMake)); }
    				
    				// Models load only after makes arrive, so in scan mode the model lookup uses
    				// vinMake, and in manual mode the current selectedMake.
    				fillModels(vinLoad);
    			}
            }
            
        	@Override
			public void onFailure(Throwable e, String response) 
			{
        		e.printStackTrace();
			}
        });
	}
	
	/**
	 * Loads models for the selected year and make, or the scanned ones when vinLoad is true.
	 */
	public void fillModels(boolean vinLoad)
	{
		// In scan mode both year and make in the URL come from the VIN lookup.
		if(vinLoad) {selectedYear = vinYear; selectedMake = vinMake; }
		
		// Uri.encode escapes characters in the make value, such as spaces, that cannot appear raw
		// in a query string.
		HTTPHelper.get("https://www.dealer-site.example/ilead.php?request=YMM-MODEL&year=" + selectedYear + "&make=" + Uri.encode(selectedMake), new RequestParams(), new AsyncHttpResponseHandler() 
        {
            @Override
            public void onSuccess(String response) 
            {
            	MainActivity.models.clear();
    			MainActivity.modelsValue.clear();
    			
    			MainActivity.models.add("Model...");
    			MainActivity.modelsValue.add("Model...");
    			
    			ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(WhatsMyCarWorthActivity.this, android.R.layout.simple_spinner_item, MainActivity.models);
    			modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			modelSpinner.setAdapter(modelAdapter);
    			
    			if(response.split(",").length >= 4)
    			{
    				Log.v("URLResponse", response.split(",")[3]);
    				String[] modelArray = response.split(",")[3].split(";");
    				
    				// Same rule as for makes: true only when a scan supplied a model, and cleared
    				// when the reply already has that value.
    				boolean noModel = !vinModel.equals("");
    				for(int i = 0; i < modelArray.length; i++)
    				{
    					String item = modelArray[i].split(":")[0];
    					String value = modelArray[i].split(":")[1];
    					
    					MainActivity.models.add(item); 
    					MainActivity.modelsValue.add(value);
    					
    					if(value.equals(vinModel)) { noModel = false; }
    				}
    				if(noModel)
    				{
    					// A scanned model that the list lacks is added as both label and value, so
    					// it can be selected by indexOf below.
    					MainActivity.models.add(vinModel);
    					MainActivity.modelsValue.add(vinModel);
    				}
    				
    				ArrayAdapter<String> modelAdapter1 = new ArrayAdapter<String>(WhatsMyCarWorthActivity.this, android.R.layout.simple_spinner_item, MainActivity.models);
    				modelAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    				modelSpinner.setAdapter(modelAdapter1);
    				
    				// Selecting the scanned model fires the model listener, which sees
    				// selectedModel equal to vinModel and clears barcode, ending the scan flow.
    				if(vinLoad) { modelSpinner.setSelection(MainActivity.modelsValue.indexOf(vinModel)); }
    			}
            }
            
        	@Override
			public void onFailure(Throwable e, String response) 
			{
        		e.printStackTrace();
			}
        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.whats_my_car_worth, menu);
		// Returning true shows the inflated menu.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            // The up arrow finishes this activity, returning to whichever one started it.
	            finish();
	            return true;
	        default: 
        		return super.onOptionsItemSelected(item);
	    }
	}
}
