/*
 * Fragment version of the same pattern: onCreate builds the dialog on the host activity, so
 * showLoading and hideLoading work only after it. onDestroy dismisses the dialog if it exists.
 */
package com.example.a13724.ztrj;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.example.a13724.ztrj.dialog.Loading_view;

public class BaseFragment extends Fragment {

    Loading_view loadingView ;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingView = new Loading_view(getActivity());
    }

    public void showLoading() {
        loadingView.show();
    }

    public void hideLoading() {
        loadingView.dismiss();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingView != null) {
            loadingView.dismiss();
        }
    }
}
