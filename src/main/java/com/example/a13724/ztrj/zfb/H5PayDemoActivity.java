/*
 * Shows the page whose address arrives as the "url" intent extra in a WebView with JavaScript
 * enabled. onCreate must set the layout before findViews, and findViews must run before initData,
 * which uses the WebView.
 */
package com.example.a13724.ztrj.zfb;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

public class H5PayDemoActivity extends BaseActivity {

    WebView webView;
    String url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5pay);

        findViews();
        initData();
    }

    public void findViews() {
        webView = (WebView) findViewById(R.id.webView);
    }

    public void initData() {
        // A missing extra gives null here, which is passed straight to loadUrl.
        url = getIntent().getStringExtra("url");
        webView.getSettings().setJavaScriptEnabled(true);
        // the H5 pay page and its redirects stay in this WebView
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
