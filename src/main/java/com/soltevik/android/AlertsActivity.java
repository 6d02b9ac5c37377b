/*
 * Shows the device's alerts as "year, make, model" rows drawn from the static alerts list, which
 * AddAlertActivity also reads by position. Each time the screen resumes, the list is fetched from
 * the server, rebuilt, sorted by index, saved in serialized form under "Alerts" in
 * MainActivity.prefs, and shown again. Tapping a row opens AddAlertActivity in edit mode with that
 * row's position. A long press offers Remove, which sends a delete request and then reruns the
 * sync.
 */
package com.soltevik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class AlertsActivity extends Activity {

	/**
	 * Both activities share this list. Row positions match list positions only because the list is
	 * sorted before the rows are built.
	 */
	public static ArrayList<Alert> alerts = new ArrayList<Alert>();
	ListView listview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		listview = (ListView) findViewById(R.id.alertList);
		if (alerts == null) {
			alerts = new ArrayList<Alert>();
		}

		// The list is sorted before the rows are built, so row i shows alerts.get(i), which is the
		// position passed on to AddAlertActivity.
		Collections.sort(alerts, new AlertComparator());

		String[] alertNames = new String[alerts.size()];
		for (int i = 0; i < alerts.size(); i++) {
			alertNames[i] = alerts.get(i).year + ", " + alerts.get(i).make
					+ ", " + alerts.get(i).model;
		}

		// This is a simple list view that lists alerts. If you click, then you
		// go into edit mode for that alert.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, alertNames);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent gotoAdd = new Intent();
				gotoAdd.setClass(AlertsActivity.this, AddAlertActivity.class);
				gotoAdd.putExtra("alert", position);
				startActivity(gotoAdd);
			}

		});

		// Long-pressing a row calls onCreateContextMenu with the list view.
		registerForContextMenu(listview);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// This part syncs the alerts with the server whenever the activity
		// resumes.
		HTTPHelper.get(
				"https://www.leasing-dealer.example/ilead.php?request=ALERT-LIST&uuid="
						+ MainActivity.android_id, new RequestParams(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.v("URLResponse", response);

						// Fewer than four comma-separated fields is treated as having no alerts,
						// and the else branch empties everything.
						if (response.split(",").length >= 4) {

							String alertArray[] = response.split(",")[3]
									.split(";");

							alerts.clear();

							// This is sized from the parsed entries; after the loop it equals
							// alerts.size(), so every row is filled.
							String[] alertNames = new String[alertArray.length];

							for (int i = 0; i < alertArray.length; i++) {
								Alert a = new Alert();
								a.fromResponse(alertArray[i]);
								alerts.add(a);

							}

							Collections.sort(alerts, new AlertComparator());

							for (int i = 0; i < alerts.size(); i++) {
								alertNames[i] = alerts.get(i).year + ", "
										+ alerts.get(i).make + ", "
										+ alerts.get(i).model;
							}

							// This writes the alerts object to prefs
							SharedPreferences.Editor editor = MainActivity.prefs.edit();
							try {
								editor.putString("Alerts",
										ObjectSerializer.serialize(alerts));
							} catch (IOException e) {
								e.printStackTrace();
							}
							editor.commit();

							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									AlertsActivity.this,
									android.R.layout.simple_list_item_1,
									alertNames);
							listview.setAdapter(adapter);

							// The list can be empty here only if the fourth field splits into no
							// entries, for example if it contains nothing but semicolons.
							if (alertNames.length == 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										AlertsActivity.this);
								builder.setMessage(
										"To get started, press the + button at the top of the screen.")
										.setTitle("Lease Return Alerts")
										.setCancelable(false)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													// The empty handler still dismisses the dialog when
													// OK is pressed, because the builder's button
													// handles that. setCancelable(false) leaves OK as
													// the only way out.
													public void onClick(
															DialogInterface dialog,
															int id) {

													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}

						else {
							// A short response clears both the in-memory list and its saved copy.
							alerts.clear();

							SharedPreferences.Editor editor = MainActivity.prefs.edit();
							try {
								editor.putString("Alerts",
										ObjectSerializer.serialize(alerts));
							} catch (IOException e) {
								e.printStackTrace();
							}
							editor.commit();

							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									AlertsActivity.this,
									android.R.layout.simple_list_item_1,
									new String[0]);
							listview.setAdapter(adapter);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(AlertsActivity.this);
							builder.setMessage("To get started, press the + button at the top of the screen.")
							       .setTitle("Lease Return Alerts")
							       .setCancelable(false)
							       .setPositiveButton("OK",
							           new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							           

							           }
							       });				
							AlertDialog alert = builder.create();
							// A screen the user has left can no longer show a dialog.
							if (!isFinishing()) {
								alert.show();
							}
						}
					}

				});

	}

	// Use a context menu to do a quick delete
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.alertList) {
			menu.setHeaderTitle("Alert");
			// Item id 0 is the value that onContextItemSelected checks for.
			menu.add(0, 0, 0, "Remove");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alerts, menu);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the long-pressed row, which equals its index in the sorted alerts list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();

		if (menuItemIndex == 0) {

			Alert a = alerts.get(info.position);
			HTTPHelper.get(a.toDeleteURL(), new RequestParams(),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// Calling onResume here reruns the server sync so the removed alert
							// disappears from the list.
							AlertsActivity.this.onResume();
						}

					});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.action_add:

			Intent gotoAdd = new Intent();
			gotoAdd.setClass(this, AddAlertActivity.class);
			// No extras are attached, so AddAlertActivity opens in create mode.
			startActivity(gotoAdd);
			break;

		case android.R.id.home:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
