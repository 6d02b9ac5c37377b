/*
 * Shows a remote inventory page full-screen in a web view under a titled action bar whose home
 * button closes the screen. The page address comes from a static field that MainActivity fills
 * from a network reply. The back key steps through the page history before it leaves the screen.
 */
package com.soltevik.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class LeaseReturns extends Activity {
    WebView mWebview;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lease_returns);
        
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Lease Return Inventory");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		
		
		// set up web view
        mWebview = new WebView(this);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(LeaseReturns.this, description, Toast.LENGTH_SHORT).show();
            }
        });
        // Loads whatever MainActivity.iframeUrl holds at this moment, so if its request has not
        // answered yet the field still has its initial value.
        mWebview.loadUrl(MainActivity.iframeUrl);
        // Replaces the layout set above with the web view, so only the page is shown.
        setContentView(mWebview);
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lease_returns, menu);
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
	
	@Override
	public void onBackPressed() {
	    // Back first walks the web view's own history and leaves the activity only when no earlier
	    // page is left.
	    if (mWebview.canGoBack()) {
	    	mWebview.goBack();
	    } else {
	    	super.onBackPressed();
	    }
	}
}
