/*
 * Reads this app's versionName from the package manager and shows it as "Version " plus that name
 * in the appVersion text view. The action bar's up arrow closes the screen.
 */
package com.soltevik.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app name and the version name from the manifest.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		TextView appVersion = (TextView) findViewById(R.id.appVersion);
		try {
			// Looking up the app's own package name is expected to succeed. If it throws, the
			// stack trace is printed and setText is never reached, so the view keeps its layout
			// text.
			appVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes this activity, which returns to the screen that opened it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
