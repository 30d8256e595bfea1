/*
 * Gives every subclass a loading dialog and fixed window settings: onCreate builds the dialog,
 * locks the screen to portrait and keeps the soft keyboard hidden, showLoading and hideLoading
 * toggle the dialog, and onDestroy dismisses it if it was built.
 */
package com.example.a13724.ztrj;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.example.a13724.ztrj.dialog.Loading_view;

public class BaseActivity extends FragmentActivity {
    Loading_view loadingView ;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingView = new Loading_view(this);
        //只允许竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //设置键盘显示模式
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Valid only after onCreate, since loadingView stays null until then.
     */
    public void showLoading() {
        loadingView.show();
    }

    public void hideLoading() {
        loadingView.dismiss();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingView != null) {
            loadingView.dismiss();
        }
    }
}
