/*
 * Builds the start screen, a set of tappable panels that each open another activity, and does
 * start-up work that fills shared static state. onCreate loads or creates a per-install id and the
 * saved alerts from shared preferences. It then fires four independent GET requests whose replies
 * overwrite the inventory address and the reference, condition and year lists. Replies arrive
 * asynchronously and in no set order, so other screens see whatever the statics hold when they
 * open. The two static helpers copy contact fields between form widgets and preferences and need
 * prefs to have been set here first.
 */
package com.soltevik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends Activity {

	RelativeLayout ezLease;
	RelativeLayout leaseReturns;
	RelativeLayout alerts;
	RelativeLayout getQuote;
	RelativeLayout NADA;
	RelativeLayout locations;
	RelativeLayout privacyPolicy;
	RelativeLayout about;
	
	

	/**
	 * Kept for the click listeners below, where this refers to the anonymous listener rather than
	 * the activity.
	 */
	Context context = this;
	/**
	 * Set by the INVENTORY-URL reply and read by LeaseReturns when it opens.
	 */
	public static String iframeUrl = "";
	public static ArrayList<String> references = new ArrayList<String>();
	public static ArrayList<String> conditions = new ArrayList<String>();
	/**
	 * years and yearsValue are parallel: index i of one belongs with index i of the other, and
	 * both hold the same placeholder at index 0.
	 */
	public static ArrayList<String> years = new ArrayList<String>();
	public static ArrayList<String> yearsValue = new ArrayList<String>();
	public static ArrayList<String> makes = new ArrayList<String>();
	public static ArrayList<String> makesValue = new ArrayList<String>();
	public static ArrayList<String> models = new ArrayList<String>();
	public static ArrayList<String> modelsValue = new ArrayList<String>();
	public static ArrayList<String> trims = new ArrayList<String>();
	public static ArrayList<String> trimsValue = new ArrayList<String>();
	public static ArrayList<String> options = new ArrayList<String>();
	public static ArrayList<String> optionsValue = new ArrayList<String>();
	public static ArrayList<String> optionsState = new ArrayList<String>();
	public static ArrayList<String> conditionsValue = new ArrayList<String>();
	/**
	 * Assigned in onCreate, and getSavedInfo and saveInfo use it, so they need this activity to
	 * have been created first.
	 */
	public static SharedPreferences prefs = null;
	public static String barcode = "";
	public static String android_id = "";
	public static ProgressDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
		prefs = getSharedPreferences(
				"com.microsage.soltevik", Context.MODE_PRIVATE);
		// The id is generated only when none is stored under uuid, so later launches reuse the
		// same value, and apply writes it in the background.
		android_id = prefs.getString("uuid", "");
		if (android_id.equals("")) {
			android_id = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("uuid", android_id);
			edit.apply();
		}
		try {
			// The default is a serialized empty list, so the first launch gets an empty alerts
			// list. If an IOException is thrown, the assignment is skipped and
			// AlertsActivity.alerts keeps its previous value.
			AlertsActivity.alerts = (ArrayList) ObjectSerializer
					.deserialize(prefs.getString("Alerts",
							ObjectSerializer.serialize(new ArrayList())));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// Each of the four requests runs on its own. On failure a handler only prints the stack
		// trace, so the target field or list keeps its earlier contents.
		HTTPHelper.get("https://www.autolease-service.example/ilead.php?request=INVENTORY-URL", new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	// Replies are comma-separated, and the payload sits in the fourth field, index 3.
		    	Log.v("URLResponse", response.split(",")[3]);
		    	iframeUrl = response.split(",")[3];
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		        // Response failed :(
		    	e.printStackTrace();
		    }
		});
		
		
		HTTPHelper.get("https://www.autolease-service.example/ilead.php?request=TABLES-REFERENCE", new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	Log.v("URLResponse", response.split(",")[3]);
		    	// The payload is a list of entries split by ';', each shaped label:value, and only
		    	// the label is kept. For example, a fourth field of A:1;B:2 gives references =
		    	// [Select..., A, B].
		    	String[] refArray = response.split(",")[3].split(";");
		    	// Clearing first stops a second onCreate, for example after a rotation, from
		    	// appending duplicates after the placeholder.
		    	references.clear();
		    	references.add("Select...");
		    	for (int i = 0; i < refArray.length; i++) {
		    		String item = refArray[i].split(":")[0];
		    		references.add(item);
		    	}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		        // Response failed :(
		    	e.printStackTrace();
		    }
		});
		
		HTTPHelper.get("https://www.autolease-service.example/ilead.php?request=TABLES-CONDITION", new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	Log.v("URLResponse", response.split(",")[3]);
		    	// Parsed the same way as the reference list, with Condition... as the placeholder
		    	// at index 0.
		    	String[] refArray = response.split(",")[3].split(";");
		    	conditions.clear();
		    	conditions.add("Condition...");
		    	for (int i = 0; i < refArray.length; i++) {
		    		String item = refArray[i].split(":")[0];
		    		conditions.add(item);
		    	}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		        // Response failed :(
		    	e.printStackTrace();
		    }
		});
		
		
		HTTPHelper.get("https://www.autolease-service.example/ilead.php?request=YMM-YEAR", new RequestParams(), new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	Log.v("URLResponse", response.split(",")[3]);
		    	String[] yrArray = response.split(",")[3].split(";");
		    	years.clear();
		    	yearsValue.clear();
		    	years.add("Year...");
		    	yearsValue.add("Year...");
		    	// Unlike the lists above, both halves of each entry are kept: an entry X:7 adds X
		    	// to years and 7 to yearsValue at the same index.
		    	for (int i = 0; i < yrArray.length; i++) {
		    		String item = yrArray[i].split(":")[0];
		    		String value = yrArray[i].split(":")[1];
		    		years.add(item);
		    		yearsValue.add(value);
		    	}
		    }
		    @Override
		    public void onFailure(Throwable e, String response) {
		        // Response failed :(
		    	e.printStackTrace();
		    }
		});
		
		
		
		// Each panel starts its activity with an explicit intent built from context, and this
		// screen stays on the back stack beneath it.
		ezLease = (RelativeLayout) findViewById(R.id.ezLease);
		ezLease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoezl = new Intent();
				gotoezl.setClass(context, EZLeaseActivity.class);
				startActivity(gotoezl);
			}
		});
		
		leaseReturns = (RelativeLayout) findViewById(R.id.leaseReturnInventory);
		leaseReturns.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoleaseReturns = new Intent();
				gotoleaseReturns.setClass(context, LeaseReturns.class);
				startActivity(gotoleaseReturns);
			}
		});
		
		alerts = (RelativeLayout) findViewById(R.id.leaseReturnAlerts);
		alerts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoAlerts = new Intent();
				gotoAlerts.setClass(context, AlertsActivity.class);
				startActivity(gotoAlerts);
			}
		});
		
		getQuote = (RelativeLayout) findViewById(R.id.getQuote);
		getQuote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoGetQuote = new Intent();
				gotoGetQuote.setClass(context, GetQuoteActivity.class);
				startActivity(gotoGetQuote);
			}
		});
		
		NADA = (RelativeLayout) findViewById(R.id.NADA);
		NADA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoNADA = new Intent();
				gotoNADA.setClass(context, NADA.class);
				startActivity(gotoNADA);
			}
		});
		
		locations = (RelativeLayout) findViewById(R.id.locations);
		locations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoLocations = new Intent();
				gotoLocations.setClass(context, LocationsActivity.class);
				startActivity(gotoLocations);
			}
		});
		
		privacyPolicy = (RelativeLayout) findViewById(R.id.privacyPolicy);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoPP = new Intent();
				gotoPP.setClass(context, PrivacyPolicy.class);
				startActivity(gotoPP);
			}
		});
		
		about = (RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gotoAbout = new Intent();
				gotoAbout.setClass(context, AboutActivity.class);
				startActivity(gotoAbout);
			}
		});
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	
	/**
	 * Fills the form widgets from preferences, using empty text and spinner position 0 when
	 * nothing is saved yet. A position is stored rather than a label, so it points at the same
	 * choice only while the spinner's list keeps its order.
	 */
	public static void getSavedInfo(EditText name, EditText phone, EditText email, EditText zip, Spinner refSpinner) {
		name.setText(prefs.getString("name", ""));
		phone.setText(prefs.getString("phone", ""));
		email.setText(prefs.getString("email", ""));
		zip.setText(prefs.getString("zip", ""));
		refSpinner.setSelection(prefs.getInt("ref", 0));
	}
	
    /**
     * Writes the current form values asynchronously with apply, saving the spinner's selected
     * position so getSavedInfo can restore it.
     */
    public static void saveInfo(EditText name, EditText phone, EditText email, EditText zip, Spinner refSpinner) {
    	SharedPreferences.Editor edit = prefs.edit();
		edit.putString("name", name.getText().toString());
		edit.putString("phone", phone.getText().toString());
		edit.putString("email", email.getText().toString());
		edit.putString("zip", zip.getText().toString());
		edit.putInt("ref", refSpinner.getSelectedItemPosition());
		edit.apply();
	}

}
