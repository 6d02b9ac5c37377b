/*
 * Shows a multiple-choice list of options for the trim named in the "trim" intent extra, and keeps
 * their states in sync with the server. The three parallel lists in MainActivity hold each
 * option's label, value and state; they are filled by one fetch and reused on later visits. A tap
 * sends the tapped option's value plus a "value:state;value:state" snapshot of every option. The
 * reply's states are then written back to the shared list and the rows. checkOptions repaints the
 * rows from the saved states after the first layout and after a failed toggle. In each reply, the
 * data sits in the fourth comma-separated field.
 */
package com.soltevik.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class NADAOptions extends Activity {
	
	public static ArrayList<NADAOption> options = new ArrayList<NADAOption>();
	ListView listview = null;
	/**
	 * Trim identifier from the intent, sent as the trim parameter of both requests.
	 */
	private String selectedTrim = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nadaoptions);
		
		// Show home button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, since extras is used without a null check.
		selectedTrim = extras.getString("trim");
		
		listview = (ListView) findViewById(R.id.nadaOptionsList);	
		// setItemChecked only keeps a checked mark while the list's choice mode is not none, so
		// this must stay multiple.
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// The fetch runs asynchronously, so the adapter may be set after onCreate returns.
		fillOptions();
		
	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View view,
	                final int position, final long id) {
	        	
	        	// disable the list
	        	listview.setEnabled(false);
	        	
	        	// Prepare current state string
	        	String currentState = "";
	        	// For example, values A and B with states 0 and 1 give "A:0;B:1".
	        	for (int i = 0; i < MainActivity.optionsValue.size(); i++) {
	        		// The separator goes only before the second and later pairs, so the string
	        		// never starts with ";".
	        		if (!currentState.equals(""))
	            		currentState += ";";
	        		currentState += MainActivity.optionsValue.get(i) + ":" + MainActivity.optionsState.get(i);
	        	}
	        	
	        	// Debug
	        	Log.v("currentState", currentState);
	        	// position also indexes the shared lists, because the adapter shows
	        	// MainActivity.options in the same order as optionsValue.
	        	Log.v("option", MainActivity.optionsValue.get(position));
        		
	        	// Toggle the option and get the new state of all options
				HTTPHelper.get("https://www.lease-dealer.example/ilead.php?request=NADA-TOGGLEOPTION&trim=" + selectedTrim + "&option=" + MainActivity.optionsValue.get(position) + "&state=" + currentState, new RequestParams(), new AsyncHttpResponseHandler() {

			    @Override
				public void onSuccess(String response) 
			    {
				    // A reply with fewer than four comma-separated fields throws here, and the
				    // list then stays disabled.
				    String stateList = response.split(",")[3];
				    
				    String[] stateArray = stateList.split(";");
				    
				    Log.v("stateList", stateList);
				    
				    // The pair's index i, not its value, picks the row and state entry, so the
				    // reply must list the options in the same order as optionsValue.
				    for (int i=0; i<stateArray.length; i++) {
		            	String value = stateArray[i].split(":")[0];
		            	String state = stateArray[i].split(":")[1];
		            	// Only rows on screen are child views, counted from the first one shown.
		            	View row = listview.getChildAt(i - listview.getFirstVisiblePosition());
		            	
		            	// "0" means unchecked and selectable; a state other than 0, 1 or 2 leaves
		            	// both the row and the saved state as they were.
		            	if (state.equals("0")) {
		            		MainActivity.optionsState.set(i, "0");
		            		listview.setItemChecked(i, false);
		            		if (row != null) {
		            			row.setClickable(false);
		            			row.setEnabled(true);
		            		}
		            	}
		            	
		            	if (state.equals("1")) {
		            		MainActivity.optionsState.set(i, "1");
		            		listview.setItemChecked(i, true);
				    		if (row != null) {
				    			row.setClickable(false);
				    			row.setEnabled(true);
				    		}
		            	}

		            	// "2" shows the row unchecked and disabled; a clickable but disabled child
		            	// consumes its touches, so onItemClick does not fire for it.
		            	if (state.equals("2")) {
		            		MainActivity.optionsState.set(i, "2");
		            		listview.setItemChecked(i, false);
				    		if (row != null) {
				    			row.setClickable(true);
				    			row.setEnabled(false);
				    		}
		            	}
		            }
				    
				    // Re enable the list
				    listview.setEnabled(true);
			    }
			    
			    @Override
			    public void onFailure(Throwable e, String response) 
			    {
				    e.printStackTrace();
				    // Without new states, the rows go back to the saved ones and the list can be
				    // tapped again.
				    checkOptions();
				    listview.setEnabled(true);
			    }
				});   
	        }
	    });
	    
	    // Row views exist only after layout, so the saved states are applied on the first layout
	    // pass.
	    listview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() 
	    {
	        public void onLayoutChange(View v, int left, int top,
	                int right, int bottom, int oldLeft, int oldTop, int oldRight,
	                int oldBottom) {
	        	
	            // Removed at once so that later layouts, such as scrolling, do not repaint the
	            // rows again.
	            listview.removeOnLayoutChangeListener(this);
	            checkOptions();
	        }
	    });
		
		registerForContextMenu(listview);
	}
	
	/**
	 * The server is asked only while the shared label list is empty, so a later visit reuses the
	 * cached labels and any states toggled earlier.
	 */
	public void fillOptions()
	{
		if (MainActivity.options.isEmpty()) {
		
			HTTPHelper.get("https://www.lease-dealer.example/ilead.php?request=NADA-OPTIONS&trim=" + selectedTrim, new RequestParams(), new AsyncHttpResponseHandler() {

		    @Override
			   public void onSuccess(String response) 
		    {
			    Log.v("URLResponse", response.split(",")[3]);
			    
			    // Each entry is "value:label"; a part without ":" throws on index 1.
			    String[] optionArray = response.split(",")[3].split(";");
			    
			    // Loop and populate lists
			    for (int i=0; i<optionArray.length; i++) {
	            	String value = optionArray[i].split(":")[0];
	            	String item = optionArray[i].split(":")[1];
	            	MainActivity.options.add(item);
	            	MainActivity.optionsValue.add(value);
	            	// Every newly fetched option starts unchecked and selectable.
	            	MainActivity.optionsState.add("0");
	            }
	        
			    ArrayAdapter<String> adapter = new ArrayAdapter<String>(NADAOptions.this, android.R.layout.simple_list_item_multiple_choice, MainActivity.options );
			    listview.setAdapter(adapter);
		    }
		    
		    @Override
		    public void onFailure(Throwable e, String response) 
		    {
			    // On failure the list gets no adapter and stays empty.
			    e.printStackTrace();
		    }
			});
		
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, MainActivity.options);
			listview.setAdapter(adapter);
		}
	}
	
	public void checkOptions() {
		for (int i = 0; i < MainActivity.optionsState.size(); i++) {
			// Only rows on screen are child views, counted from the first one shown.
			View row = listview.getChildAt(i - listview.getFirstVisiblePosition());
			if (MainActivity.optionsState.get(i).equals("0")) {
				listview.setItemChecked(i, false);
				if (row != null) {
					row.setClickable(false);
					row.setEnabled(true);
				}
			}
			if (MainActivity.optionsState.get(i).equals("1")) {
				listview.setItemChecked(i, true);
				if (row != null) {
					row.setClickable(false);
					row.setEnabled(true);
				}
			}
			if (MainActivity.optionsState.get(i).equals("2")) {
				listview.setItemChecked(i, false);
				if (row != null) {
					row.setClickable(true);
					row.setEnabled(false);
				}
			}
		}
	}

	
/**
 * The home (up) action closes this screen.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
    switch (item.getItemId()) 
    {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
    }

}
}
