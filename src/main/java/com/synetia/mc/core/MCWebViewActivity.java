package com.synetia.mc.core;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.R;

/**
 * Shows a page of the web site, given as the "url" extra, under the toolbar. The title is the
 * app's until the page gives its own.
 */
public class MCWebViewActivity extends MCToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        createToolbar();
        // The up arrow closes the screen through MCToolbarActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra("url");

        // The account pages need the member's session, as the API requests do.
        if (MCAPIService.currentSessionID != null) {
            // Set before loadUrl, so the first request already carries the session. The id is a
            // "name=value" cookie, as PHPSESSID=abc123 in ApiRulesTest.
            CookieManager.getInstance().setCookie(url, MCAPIService.currentSessionID);
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        // The site's pages need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this screen rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Replaces the app's title once the page reports its own.
                setTitle(title);
            }
        });
        webView.loadUrl(url);
    }
}
