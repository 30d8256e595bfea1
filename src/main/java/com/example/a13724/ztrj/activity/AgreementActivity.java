/*
 * Rewrites its own launch intent so that the inherited UrlActivity setup shows the agreement page
 * for the given txt_id.
 */
package com.example.a13724.ztrj.activity;

import com.example.a13724.ztrj.Constant;
import com.example.a13724.ztrj.R;

/**
 * The purchase agreement of a course (extra txt_id): a page of the server's, shown as UrlActivity shows a page.
 */
public class AgreementActivity extends UrlActivity {

    @Override
    public void initData() {
        getIntent().putExtra("title", getString(R.string.title_agreement));
        getIntent().putExtra("url", Constant.SERVER_IP + "agreement.html?txt_id=" + getIntent().getStringExtra("txt_id"));
        // This call must come after both putExtra calls, because UrlActivity.initData reads title
        // and url back from this same intent.
        super.initData();
    }
}
