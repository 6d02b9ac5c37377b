/*
 * Collects contact details and a vehicle year, make and model, then posts them as a lead to the
 * quote service. The year, make and model spinners cascade: picking a year reloads makes, and
 * picking a make reloads models. Each list is fetched over HTTP into static lists on MainActivity.
 * Scanning a barcode sends the VIN for lookup; if it is found, the same cascade runs with vinLoad
 * set, so the scanned year, make and model are selected in turn. MainActivity.barcode is shared
 * state: while it is non-empty, the spinner listeners skip their reloads. It is cleared once the
 * scanned model is selected or the lookup fails.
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

public class GetQuoteActivity extends Activity {

	/**
	 * Values of the current choices, taken from the value lists rather than the labels; they go
	 * into the make and model lookup URLs.
	 */
	private String selectedYear = ""; 
	private String selectedMake = "";
	private String selectedModel = "";
	/**
	 * Year, make and model from the last VIN lookup, upper-cased; they stay empty until a lookup
	 * returns enough fields. fillMakes and fillModels append them when the server lists omit them.
	 */
	private String vinYear = "";
	private String vinMake = "";
	private String vinModel = "";
	Spinner refSpinner = null;
	Spinner yearSpinner = null;
	Spinner makeSpinner = null;
	Spinner modelSpinner = null;
	EditText name = null;
	EditText phone = null;
	EditText email = null;
	EditText zip = null;
	Button getQuote = null;
	/**
	 * Scanned VIN sent with the lead; it stays empty unless a lookup succeeds.
	 */
	String vin = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_quote);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		name = (EditText)findViewById(R.id.name);
		phone = (EditText)findViewById(R.id.phone);
		email = (EditText)findViewById(R.id.email);
		zip = (EditText)findViewById(R.id.zip);
		refSpinner = (Spinner)findViewById(R.id.references);
		yearSpinner = (Spinner)findViewById(R.id.year);
		makeSpinner = (Spinner)findViewById(R.id.make);
		modelSpinner = (Spinner)findViewById(R.id.model);
		getQuote = (Button)findViewById(R.id.getQuoteButton);
		Button scan = (Button)findViewById(R.id.scan);
		vin = "";
		// The watcher formats the digits as they are typed, and the submit check on length counts
		// the formatted text.
		phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		// Starts the external barcode scanner by explicit class name, asking for one-dimensional
		// codes. Its result comes back to onActivityResult with request code 0.
		scan.setOnClickListener(new View.OnClickListener()
		{
			 @Override
			 public void onClick(View v)
			 {
				 try
				 {
				 	Intent intent = new Intent( "com.google.zxing.client.android.SCAN");  
				 	intent.putExtra( "SCAN_MODE", "ONE_D_MODE");
				 	intent.setClassName( "com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");  
				 	startActivityForResult(intent, 0); 
				 }
				 catch (Exception e)
	             {
					// Barcode scanner app is not installed: show a dialog with a link to it
					AlertDialog.Builder builder = new AlertDialog.Builder(GetQuoteActivity.this);
					builder.setMessage(R.string.barcode_link)
						.setTitle("App Needed")
						.setCancelable(false)
						.setPositiveButton("OK",
							new DialogInterface.OnClickListener()
							{
								// Pressing OK only dismisses the dialog.
								public void onClick(DialogInterface dialog, int id)
							{
							}
							});
		 		AlertDialog alert = builder.create();
		 		// The dialog's views exist only after show(), so the message view is looked up
		 		// afterwards to make the link in it tappable.
		 		alert.show();
	 			((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); 
	             }
			 }
		});

		// Application of the Array to the Spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MainActivity.references);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		refSpinner.setAdapter(adapter); // Set the adapter to the spinner
		
		// Application of the Array to the Spinner
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MainActivity.years);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(yearAdapter); // Set the adapter to the spinner
		
		// With no scan pending, the year value is read from the spinner's starting position so
		// that fillMakes below has a year; while a scan is pending, it stays empty.
		if (MainActivity.barcode.equals(""))
		{
			selectedYear = MainActivity.yearsValue.get(yearSpinner.getSelectedItemPosition());
		}
		
		// Every year pick records its value. Makes are refetched only when no scan is pending,
		// because a VIN fill runs fillMakes(true) itself.
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	          public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	  
	        	  selectedYear = MainActivity.yearsValue.get(position);
	        	  
	        	  if (MainActivity.barcode.equals(""))
	        	  {
	        		  fillMakes(false);  
	        	  }
	          }
	          public void onNothingSelected(AdapterView<?> parentView) {
	            
	          }

	        });
		
		
		// When a make is picked, reload the models for it (unless a scanned VIN is being applied)
			makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		          public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        	  // The value, not the label, is stored, because fillModels puts it in its
		        	  // URL.
		        	  selectedMake = MainActivity.makesValue.get(position);
		        	  
		        	  if (MainActivity.barcode.equals(""))
		        	  {
		        		  fillModels(false);
		        	  }
		          }
		          public void onNothingSelected(AdapterView<?> parentView) {
		            
		          }

		        });
			
			modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		          public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        	  selectedModel = MainActivity.modelsValue.get(position);
		        	  // The scan ends when the scanned model is selected. After fillModels(true)
		        	  // selects vinModel, this listener sees the match and clears barcode, so
		        	  // later year and make picks reload lists again.
		        	  if (selectedModel.equals(vinModel))
		        	  {
		        		  MainActivity.barcode = "";
		        	  }
		          }
		          public void onNothingSelected(AdapterView<?> parentView) {
		            
		          }

		        });
		
		
		// Saved details and fresh lists are loaded only on a new start. vinYear and vinMake are
		// set only by a VIN lookup.
		if (savedInstanceState == null)
		{
			if (vinYear.equals("") && vinMake.equals(""))
			{
				MainActivity.getSavedInfo(name, phone, email, zip, refSpinner);
				fillMakes(false);
				// This runs with whatever selectedMake holds at this point; fillMakes also calls
				// fillModels once its reply arrives.
				fillModels(false);
			}
		}
		
		// The fields are checked in a fixed order, and the first failing check shows its toast and
		// stops the submit. Only when all checks pass are the details saved and the lead posted.
		getQuote.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	            if (name.getText().toString().equals(""))
	            {
	            	Toast.makeText(getApplicationContext(), "Please enter your name.", Toast.LENGTH_LONG).show();
	            }
	            else
	            {
	            	// The phone must be at least 14 characters as formatted: "(555) 123-4567" is
	            	// exactly 14, so a number with a digit missing fails.
	            	if (phone.getText().toString().equals("")||phone.getText().toString().length()<14)
	            	{
	            		Toast.makeText(getApplicationContext(), "Please enter your phone number.", Toast.LENGTH_LONG).show();
	            	}
	            	else
	            	{
	            		if (email.getText().toString().equals(""))
	            		{
	            			Toast.makeText(getApplicationContext(), "Please enter your e-mail.", Toast.LENGTH_LONG).show();
	            		}
	            		else
	            		{
	            			if (zip.getText().toString().equals(""))
	            			{
	            				Toast.makeText(getApplicationContext(), "Please enter your zip code.", Toast.LENGTH_LONG).show();
	            			}
	            			else
	            			{
	            				// "Select..." is the placeholder entry, so choosing it counts as
	            				// no answer.
	            				if (refSpinner.getSelectedItem().toString().equals("Select..."))
	            				{
	            					Toast.makeText(getApplicationContext(), "Please select how you heard about us.", Toast.LENGTH_LONG).show();
	            				}
	            				else
	            				{
	            					// "Year...", "Make..." and "Model..." are the placeholders at
	            					// position 0. fillMakes and fillModels put the last two there.
	            					if (yearSpinner.getSelectedItem().toString().equals("Year...") || makeSpinner.getSelectedItem().toString().equals("Make...") || modelSpinner.getSelectedItem().toString().equals("Model..."))
	            					{
	            						Toast.makeText(getApplicationContext(), "Please select a car year, make and model.", Toast.LENGTH_LONG).show();
	            					}
	            					else
	            					{
	            						// The details are saved before the request is sent, so
	            						// they are kept whether or not the post succeeds.
	            						MainActivity.saveInfo(name, phone, email, zip, refSpinner);
	            						RequestParams parms = new RequestParams();
	            						// Year, make and model go out as the labels shown in the
	            						// spinners, not their values; devicetype is the fixed
	            						// string "2".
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
	            						parms.put("devicetype", "2");
	            						HTTPHelper.post("https://www.quote-service.example/ilead.php?request=LEAD",parms, new AsyncHttpResponseHandler() {
	            		            	    @Override
	            		            	    public void onSuccess(String response) {
	            		            	        Log.v("URLResponse", response);
	            		            	        // The reply is comma-separated, with the status in
	            		            	        // field 1. Only "success" shows the dialog. Other
	            		            	        // statuses are only logged; a failed send says so.
	            		            	        String leadResponse = response.split(",")[1];
	            		            	        if (leadResponse.equals("success"))
	            		            	        {
	            		            	        	AlertDialog.Builder builder = new AlertDialog.Builder(GetQuoteActivity.this);
	            		            	        	builder.setMessage("An Agent Will Contact You Promptly.")
	            		            	        			.setTitle("Request For A Quote Submitted.")
	            		            	        			.setCancelable(false)
	            		            	        			.setPositiveButton("OK",
	            		            	        					new DialogInterface.OnClickListener()
	            		            	        			{
	            		            	        				// OK finishes this activity, closing the form once
	            		            	        				// the lead has been accepted.
	            		            	        				public void onClick(DialogInterface dialog, int id)
	            		            	        				{
	            		            	        					GetQuoteActivity.this.finish();
	            		            	        				}
	            		            	        			});
	            		            	        	AlertDialog alert = builder.create();
	            		            	        	alert.show();
	            		            	        }	
	            		            	    }
	            		            	    
	            		            	    // Only transport failures come here; a reply with a
	            		            	    // status other than success arrives in onSuccess.
	            		            	    @Override
	            		            	    public void onFailure(Throwable e, String response) {
	            		            	    	e.printStackTrace();
	            		            	    	Toast.makeText(getApplicationContext(), "Error: The request could not be sent.", Toast.LENGTH_LONG).show();
	            		            	    }
	            		            	});
	            					}
	            				}
	            			}
	            		}
	            	}
	            }
	        }
	    });
	}
 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 0 matches the scanner launch; a cancelled scan changes nothing.
		if (requestCode==0)
		{
			if (resultCode == RESULT_OK)
			{
				// Setting barcode before the lookup stops listener-driven reloads for the whole
				// round trip; each failure branch below clears it again.
				MainActivity.barcode = intent.getStringExtra("SCAN_RESULT");
				Toast.makeText(getApplicationContext(), MainActivity.barcode, Toast.LENGTH_LONG).show();
				HTTPHelper.get("https://www.quote-service.example/ilead.php?request=VIN&vin=" + MainActivity.barcode,new RequestParams(), new AsyncHttpResponseHandler() {
				    @Override
				    public void onSuccess(String response) {
				        Log.v("URLResponse", response);
				        // The reply is comma-separated, with its status in field 1; for "error",
				        // the message is in field 2.
				        String vinResponse = response.split(",")[1];
				        if (!vinResponse.equals("error"))
				        {
				        	// At least seven fields are needed because make, model and year are
				        	// read from fields 4, 5 and 6. Example: seven fields give indices 0 to
				        	// 6.
				        	if (response.split(",").length>6)
				        	{
				        		vin = MainActivity.barcode;
				        		// Upper-cased before use; the matches in fillMakes and fillModels
				        		// use equals and indexOf, so the case has to agree with the list
				        		// values.
				        		vinMake = response.split(",")[4].toUpperCase();
				        		vinModel = response.split(",")[5].toUpperCase();
				        		vinYear = response.split(",")[6].toUpperCase();
				        		// Any year-listener call this triggers skips its refetch while
				        		// barcode is set; fillMakes(true) fetches with vinYear directly.
				        		yearSpinner.setSelection(MainActivity.yearsValue.indexOf(vinYear));
				        		fillMakes(true);
				        	}
				        	else
				    		{
				    			Toast.makeText(getApplicationContext(), "Error: No Information Found", Toast.LENGTH_LONG).show();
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
				    public void onFailure(Throwable e, String response) {
				        e.printStackTrace();
				        // A failed lookup ends the scan too, so the spinners reload lists again.
				        MainActivity.barcode = "";
				    }
				});
           }
        }
    }
	
	/**
	 * Reloads the shared MainActivity.makes/makesValue lists for selectedYear, or for vinYear when
	 * vinLoad is set, then reloads models. The placeholder is installed first, so the spinner
	 * shows only "Make..." until the list arrives.
	 */
	public void fillMakes(final boolean vinLoad)
	{
		// The scanned year overwrites selectedYear, so later fetches that don't come from a VIN
		// use it too.
		if (vinLoad)
		{
			selectedYear = vinYear;
		}
		HTTPHelper.get("https://www.quote-service.example/ilead.php?request=YMM-MAKE&year=" + selectedYear ,new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
       	        // The placeholder goes at index 0 of both lists, so spinner positions line up with
       	        // makesValue indices, which the make listener relies on.
       	        MainActivity.makes.clear();
		        MainActivity.makesValue.clear();
		        MainActivity.makes.add("Make...");
		        MainActivity.makesValue.add("Make...");
		        
		        ArrayAdapter<String> makeAdapter = new ArrayAdapter<String>(GetQuoteActivity.this, android.R.layout.simple_spinner_item, MainActivity.makes);
		        makeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        
		        makeSpinner.setAdapter(makeAdapter); // Set the adapter to the spinner
		        // With fewer than four fields there is no list, so the spinner keeps only the
		        // placeholder and models are not reloaded.
		        if (response.split(",").length>=4)
		        {
			        Log.v("URLResponse", response.split(",")[3]);
			        // Entries are "label:value" pairs separated by ';'
			        String makeList = response.split(",")[3];
			        String[] makeArray = makeList.split(";");
			        // noMake starts true only when a scanned make is known, and it is cleared if
			        // any entry's value matches. Example: if vinMake is missing from a three-entry
			        // reply, the list ends up with five items: the placeholder, the three entries,
			        // then vinMake.
			        boolean noMake = !vinMake.equals("");
			        
			        for(int i=0;i<makeArray.length;i++)
			    	{
			        	// Each entry must contain ':'; the label is before it and the value after
			        	// it.
			        	String currentMake = makeArray[i].split(":")[0];
			        	String currentMakeValue = makeArray[i].split(":")[1];
			    		MainActivity.makes.add(currentMake);
			    		MainActivity.makesValue.add(currentMakeValue);
			    		if (currentMakeValue.equals(vinMake))
			    		{
			    			noMake=false;
			    		}
			    	}
			        
			        if (noMake)
			        {
			        	MainActivity.makes.add(vinMake);
			        	MainActivity.makesValue.add(vinMake);
			        }
			        
			        ArrayAdapter<String> makeAdapter2 = new ArrayAdapter<String>(GetQuoteActivity.this, android.R.layout.simple_spinner_item, MainActivity.makes);
			        makeAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			        // Setting the filled adapter returns the spinner to position 0, the
			        // placeholder, unless the VIN selection below moves it.
			        makeSpinner.setAdapter(makeAdapter2); // Set the adapter to the spinner
			        if (vinLoad)
					{
						// Looked up by value; the entry appended above ensures that a non-empty
						// vinMake is present.
						makeSpinner.setSelection(MainActivity.makesValue.indexOf(vinMake));
					}
			        
			        // Models load only after makes arrive, with the same vinLoad flag. This keeps
			        // a VIN fill in year, make, model order.
			        fillModels(vinLoad);
		        }
		        
		        
		    }

		    @Override
		    public void onFailure(Throwable e, String response) {
		        // A failed fetch is only logged, and the lists keep what they last held.
		        e.printStackTrace();
		    }
		});
	}
	
	/**
	 * Reloads the shared MainActivity.models/modelsValue lists for selectedYear and selectedMake.
	 * When vinLoad is set, the scanned year and make are used instead.
	 */
	public void fillModels(final boolean vinLoad)
	{
		// Both choices are overwritten, so the URL below asks for the scanned year and make.
		if (vinLoad)
		{
			selectedYear = vinYear;
			selectedMake = vinMake;
		}
		// The make is URL-encoded because its value may contain spaces or symbols; the year is
		// inserted as it is.
		HTTPHelper.get("https://www.quote-service.example/ilead.php?request=YMM-MODEL&year=" + selectedYear + "&make=" + Uri.encode(selectedMake),new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response)
		    {
		        MainActivity.models.clear();
		        MainActivity.modelsValue.clear();
		        MainActivity.models.add("Model...");
		        MainActivity.modelsValue.add("Model...");
		        
		        ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(GetQuoteActivity.this, android.R.layout.simple_spinner_item, MainActivity.models);
		        modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        
		        modelSpinner.setAdapter(modelAdapter); // Set the adapter to the spinner
		        // Fewer than four fields leaves only the "Model..." placeholder.
		        if (response.split(",").length>=4)
		        {
			        Log.v("URLResponse", response.split(",")[3]);
			        // Entries are "label:value" pairs separated by ';'
			        String modelList = response.split(",")[3];
			        String[] modelArray = modelList.split(";");
			        // This works like noMake: a scanned model missing from the reply is appended
			        // at the end as both label and value.
			        boolean noModel = !vinModel.equals("");
			        for(int i=0;i<modelArray.length;i++)
			    	{
			        	String currentModel = modelArray[i].split(":")[0];
			        	String currentModelValue = modelArray[i].split(":")[1];
			        	MainActivity.models.add(currentModel);
			        	MainActivity.modelsValue.add(currentModelValue);
			        	if (currentModelValue.equals(vinModel))
			    		{
			    			noModel=false;
			    		}
			    	}
			        if (noModel)
			        {
			        	MainActivity.models.add(vinModel);
			        	MainActivity.modelsValue.add(vinModel);
			        }
			        
			        ArrayAdapter<String> modelAdapter2 = new ArrayAdapter<String>(GetQuoteActivity.this, android.R.layout.simple_spinner_item, MainActivity.models);
			        modelAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			        modelSpinner.setAdapter(modelAdapter2); // Set the adapter to the spinner
			        if (vinLoad)
					{
			        	// This selection triggers the model listener, which sees it equals
			        	// vinModel and clears barcode, ending the scan.
			        	modelSpinner.setSelection(MainActivity.modelsValue.indexOf(vinModel));
					}
		        }
		        
		    }

		    @Override
		    public void onFailure(Throwable e, String response) {
		        e.printStackTrace();
		    }
		});
	}
	
	/**
	 * Inflates this screen's menu and returns true so that it is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.get_quote, menu);
		return true;
	}

	/**
	 * Home finishes this activity and returns true; any other item goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue;
		
		switch (item.getItemId())
		{
	        case android.R.id.home:
	        	finish();
	        	retValue = true;
	            break;
	        default:
	        	retValue = super.onOptionsItemSelected(item);
		}
		
		return retValue;
	}

}
