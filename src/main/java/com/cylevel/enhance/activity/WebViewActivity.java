/*
 * Shows the page named by the "weburl" intent extra in a WebView with JavaScript and automatic
 * image loading enabled, and keeps followed links inside that view.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylevel.enhance.R;

public class WebViewActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_webview);
        WebView browser =  (WebView) findViewById(R.id.webView);
        
        // The client is installed before loadUrl, so navigation starting from the first page
        // already goes through it.
        browser.setWebViewClient(new iHomeBrowser());
        WebSettings settings = browser.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        Bundle extras = getIntent().getExtras();
        // The address is taken from the "weburl" extra of the launching intent.
        browser.loadUrl(extras.getString("weburl"));
    }
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();	   
	    finish();
	}
	
	// Keeps navigation inside this WebView
	private class iHomeBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returning true tells the WebView the URL is handled here; the explicit loadUrl then
        	// opens it in this same view.
        	view.loadUrl(url);
            return true; 
        }
    }


}
