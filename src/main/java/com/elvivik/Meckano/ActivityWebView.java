package com.elvivik.Meckano;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.elvivik.Meckano.util.WebViewHelper;

/**
 * Shows the web page whose address comes in the "url" extra (terms of use, privacy policy).
 */
public class ActivityWebView extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        new WebViewHelper(this, web, true).loadByUrl(getIntent().getStringExtra("url"));
    }
}
