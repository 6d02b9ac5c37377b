/*
 * Shows a finished valuation: seven strings from the intent extras are copied, one each, into the
 * text views of the layout. Both the Close button and the action-bar home button end the activity.
 */
package com.soltevik.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NADAValuation extends Activity {

	TextView txtVehicle = null;
	TextView txtCondition = null;
	TextView txtBasePrice = null;
	TextView txtOptionsPrice = null;
	TextView txtMileage = null;
	TextView txtTotal = null;
	TextView txtDescription = null;
	Button close = null;
	
	/**
	 * Copies of the extras, kept only so they can be displayed.
	 */
	private String resultVehicle = "";
	private String resultCondition = "";
	private String resultBasePrice = "";
	private String resultOptionPrice = "";
	private String resultMileage = "";
	private String resultTotal = "";
	private String resultDescription = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nada_valuation);
		
		// Show home button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Find the text views
		txtVehicle = (TextView) findViewById(R.id.txtVehicle);
		txtCondition = (TextView) findViewById(R.id.txtCondition);
		txtBasePrice = (TextView) findViewById(R.id.txtBasePrice);
		txtOptionsPrice = (TextView) findViewById(R.id.txtOptionsPrice);
		txtMileage = (TextView) findViewById(R.id.txtMileage);
		txtTotal = (TextView) findViewById(R.id.txtTotal);
		txtDescription = (TextView) findViewById(R.id.txtDescription);
		close = (Button) findViewById(R.id.closeButton);
		
		// The intent must carry extras, since extras is used without a null check; a missing key
		// gives null, which TextView.setText shows as empty text.
		Bundle extras = getIntent().getExtras();
		resultVehicle = extras.getString("resultVehicle");
		resultCondition = extras.getString("resultCondition");
		resultBasePrice = extras.getString("resultBasePrice");
		resultOptionPrice = extras.getString("resultOptionPrice");
		resultMileage = extras.getString("resultMileage");
		resultTotal = extras.getString("resultTotal");
		resultDescription = extras.getString("resultDescription");

		txtVehicle.setText(resultVehicle);
		txtCondition.setText(resultCondition);
		txtBasePrice.setText(resultBasePrice);
		txtOptionsPrice.setText(resultOptionPrice);
		txtMileage.setText(resultMileage);
		txtTotal.setText(resultTotal);
		txtDescription.setText(resultDescription);
		
		// Closing returns to the previous activity without passing anything back.
		close.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) {	
				
				finish();
			}});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) 
	    {
	        // The home (up) action closes the screen the same way Close does.
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }

	}

}
