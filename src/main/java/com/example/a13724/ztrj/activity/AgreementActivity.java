package com.example.a13724.ztrj.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.Constant;
import com.example.a13724.ztrj.R;

public class AgreementActivity extends BaseActivity {

    RelativeLayout backLayout;
    WebView webView;
    String txtId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        findViews();
        initData();
        bindListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        webView = (WebView) findViewById(R.id.webView);
    }

    public void initData() {
        txtId = getIntent().getStringExtra("txt_id");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // the purchase agreement of the course, a page of the server's
        webView.loadUrl(Constant.SERVER_IP + "agreement.html?txt_id=" + txtId);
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
