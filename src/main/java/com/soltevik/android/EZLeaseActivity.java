/*
 * Builds an accordion of six sections, each a tappable header row with a hidden text body and a
 * "+"/"-" marker. onCreate looks up all eighteen views and hides every body. It then gives each
 * header a click listener that opens its own body, or closes it if it is already open. Opening
 * goes through collapseAll first, so at most one body is visible at a time. The action-bar home
 * button closes the screen.
 */
package com.soltevik.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EZLeaseActivity extends Activity {

	/**
	 * Header rows that receive the taps; each one's listener toggles the matching body and marker
	 * declared below.
	 */
	private LinearLayout lowestRates = null;
	private LinearLayout fees = null;
	private LinearLayout residuals = null;
	private LinearLayout local = null;
	private LinearLayout newOrUsed = null;
	private LinearLayout advantages = null;
	
	/**
	 * Body text views; View.GONE is the collapsed state, and each listener tests it to decide
	 * whether to open or close.
	 */
	private TextView lowestRatesText = null;
	private TextView feesText = null;
	private TextView residualsText = null;
	private TextView localText = null;
	private TextView newOrUsedText = null;
	private TextView advantagesText = null;
	
	/**
	 * Markers that show "+" while a body is collapsed and "-" while it is open; only the listeners
	 * and collapseAll change them, and nothing reads them back.
	 */
	private TextView lowestRatesPlus = null;
	private TextView feesPlus = null;
	private TextView residualsPlus = null;
	private TextView localPlus = null;
	private TextView newOrUsedPlus = null;
	private TextView advantagesPlus = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById calls, since they search this content
		// view.
		setContentView(R.layout.activity_ezlease);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		lowestRates = (LinearLayout)findViewById(R.id.lowestRates);
		fees = (LinearLayout)findViewById(R.id.fees);
		residuals = (LinearLayout)findViewById(R.id.residuals);
		local = (LinearLayout)findViewById(R.id.local);
		newOrUsed = (LinearLayout)findViewById(R.id.newOrUsed);		
		advantages = (LinearLayout)findViewById(R.id.advantages);
		lowestRatesText = (TextView)findViewById(R.id.lowestRatesText);
		feesText = (TextView)findViewById(R.id.feesText);
		residualsText = (TextView)findViewById(R.id.residualsText);
		localText = (TextView)findViewById(R.id.localText);
		newOrUsedText = (TextView)findViewById(R.id.newOrUsedText);		
		advantagesText = (TextView)findViewById(R.id.advantagesText);
		lowestRatesPlus = (TextView)findViewById(R.id.lowestRatesPlus);
		feesPlus = (TextView)findViewById(R.id.feesPlus);
		residualsPlus = (TextView)findViewById(R.id.residualsPlus);
		localPlus = (TextView)findViewById(R.id.localPlus);
		newOrUsedPlus = (TextView)findViewById(R.id.newOrUsedPlus);		
		advantagesPlus = (TextView)findViewById(R.id.advantagesPlus);
		
		// Every body starts collapsed, so the first tap on any header takes the open branch of its
		// listener.
		lowestRatesText.setVisibility(View.GONE);
		feesText.setVisibility(View.GONE);
		residualsText.setVisibility(View.GONE);
		localText.setVisibility(View.GONE);
		newOrUsedText.setVisibility(View.GONE);		
		advantagesText.setVisibility(View.GONE);
		
		// All six listeners follow one pattern. A tap on a closed section closes all the others,
		// then shows this body and sets its marker to "-". A tap on an open section hides only
		// this body and restores "+". Example: with fees open, tapping lowestRates hides fees and
		// marks it "+", then opens lowestRates and marks it "-".
		lowestRates.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if (lowestRatesText.getVisibility()==View.GONE)
                {
            		// collapseAll also hides this body, so making it visible has to come after
            		// this call.
            		collapseAll();
            		lowestRatesText.setVisibility(View.VISIBLE);
            		lowestRatesPlus.setText("-");
                }
                else
                {
                	// Only this section needs closing, because opening it already closed every
                	// other one.
                	lowestRatesText.setVisibility(View.GONE);
                	lowestRatesPlus.setText("+");
                }
            }
        });
		fees.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if (feesText.getVisibility()==View.GONE)
                {
            		collapseAll();
                	feesText.setVisibility(View.VISIBLE);
                	feesPlus.setText("-");
                }
                else
                {
                	feesText.setVisibility(View.GONE);
                	feesPlus.setText("+");
                }
            }
        });
		residuals.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if (residualsText.getVisibility()==View.GONE)
                {
                	collapseAll();
            		residualsText.setVisibility(View.VISIBLE);
            		residualsPlus.setText("-");
                }
                else
                {
                	residualsText.setVisibility(View.GONE);
                	residualsPlus.setText("+");
                }
            }
        });
		local.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if (localText.getVisibility()==View.GONE)
                {
            		collapseAll();
                	localText.setVisibility(View.VISIBLE);
                	localPlus.setText("-");
                }
                else
                {
                	localText.setVisibility(View.GONE);
                	localPlus.setText("+");
                }
            }
        });
		newOrUsed.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if (newOrUsedText.getVisibility()==View.GONE)
                {
            		collapseAll();
                	newOrUsedText.setVisibility(View.VISIBLE);
                	newOrUsedPlus.setText("-");
                }
                else
                {
                	newOrUsedText.setVisibility(View.GONE);
                	newOrUsedPlus.setText("+");
                }
            }
        });
		advantages.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if (advantagesText.getVisibility()==View.GONE)
                {
            		collapseAll();
                	advantagesText.setVisibility(View.VISIBLE);
                	advantagesPlus.setText("-");
                }
                else
                {
                	advantagesText.setVisibility(View.GONE);
                	advantagesPlus.setText("+");
                }
            }
        });
	}
	 
	/**
	 * Hides all six bodies and resets all six markers to "+", which is the same state onCreate
	 * leaves the screen in; the order of the pairs does not matter.
	 */
	private void collapseAll()
	{
		residualsText.setVisibility(View.GONE);
    	residualsPlus.setText("+");
    	newOrUsedText.setVisibility(View.GONE);
    	newOrUsedPlus.setText("+");
    	advantagesText.setVisibility(View.GONE);
    	advantagesPlus.setText("+");
    	localText.setVisibility(View.GONE);
    	localPlus.setText("+");
    	feesText.setVisibility(View.GONE);
    	feesPlus.setText("+");
    	lowestRatesText.setVisibility(View.GONE);
    	lowestRatesPlus.setText("+");
	}
	/**
	 * Inflates this screen's menu and returns true so that it is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ezlease, menu);
		return true;
	}

	/**
	 * Home (the up arrow enabled in onCreate) finishes this activity and returns true to mark the
	 * item handled; any other item goes to the default handling.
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
