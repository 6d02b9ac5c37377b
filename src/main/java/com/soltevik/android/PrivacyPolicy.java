/*
 * Renders the privacypolicy string resource as HTML in a WebView, so the policy text ships with
 * the app's resources. The up arrow closes the screen.
 */
package com.soltevik.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the privacy policy text from the privacypolicy string in a web view.
 */
public class PrivacyPolicy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		WebView privacyIframe = (WebView) findViewById(R.id.privacyIframe);
		// loadData takes the HTML markup itself rather than a URL; "utf-8" names the encoding of
		// that text.
		privacyIframe.loadData(getString(R.string.privacypolicy), "text/html", "utf-8");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.privacy_policy, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
