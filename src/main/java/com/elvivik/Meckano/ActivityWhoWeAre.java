/*
 * Shows the who-we-are web page in a WebView with a header title, back button and progress bar,
 * under the locale supplied by App.
 */
package com.elvivik.Meckano;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.WebViewHelper;

public class ActivityWhoWeAre extends FragmentActivity {
	
	private WebViewHelper browser;
	private WebView web;
	private ProgressBar progress;


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(App.getInstance().refreshLocale(newBase));
	}
	
	/**
	 * Needs the content view already set, since it looks up the header, progress and web views;
	 * afterwards browser is ready to load.
	 */
	protected void initViews(Bundle savedInstanceState) {
		progress = null;
		
		TextView headerTitleTextView = (TextView) findViewById(R.id.headerTitle);
		headerTitleTextView.setText(getString(R.string.title_activity_who_we_are));
		findViewById(R.id.headerBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both exits record this activity in AppState before finishing.
				AppState.setCurrentActivity(ActivityWhoWeAre.this);
				ActivityWhoWeAre.this.finish();
			}
		});
		progress = (ProgressBar) findViewById(R.id.progress);
		web = (WebView) findViewById(R.id.web);
		browser = new WebViewHelper(this, web, true);
		browser.setProgress(progress);
		
		WebSettings settings = browser.getWeb().getSettings();
	    // Turn off only Web view wide
	    settings.setUseWideViewPort(false);
	    settings.setLoadWithOverviewMode(true);
	}
	
	@Override
	public void onBackPressed() {
		AppState.setCurrentActivity(this);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_who_we_are);
		// Must follow setContentView and come before loadByUrl, because it finds the views and
		// creates browser.
		initViews(savedInstanceState);
		browser.loadByUrl(getResources().getString(
				R.string.url_who_we_are));
	}

}
