/*
 * A generic page viewer. It reads a title and a url from the launching intent, shows the title in
 * the header and loads the url in a WebView with JavaScript turned on. Subclasses such as
 * AgreementActivity override initData to fill those extras first and then call up to this one.
 */
package com.example.a13724.ztrj.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

public class UrlActivity extends BaseActivity {

    RelativeLayout backLayout;
    TextView titleText;
    WebView webView;
    String title, url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);

        findViews();
        initData();
        bindListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleText = (TextView) findViewById(R.id.textView);
        webView = (WebView) findViewById(R.id.webView);
    }

    /**
     * onCreate calls this after findViews, so titleText and webView are already set.
     */
    public void initData() {
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        titleText.setText(title);
        // WebView has JavaScript off by default, so pages that rely on scripts need this line.
        webView.getSettings().setJavaScriptEnabled(true);
        // links open inside this screen rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
