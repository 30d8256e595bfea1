/*
 * Supplies the pull-to-refresh header and load-more footer for a BGA refresh layout. As a pull
 * moves through its states, the library calls the changeTo and handleScale hooks, and each hook
 * only rewrites headerText. That means getRefreshHeaderView must have built the header first. The
 * footer comes from the base class. The public update methods change the stored text or image flag
 * and then fetch the footer again so the change shows at once.
 */
package com.example.a13724.ztrj.bgarefresh;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshViewHolder;

/**
 * 列表的下拉刷新头和上拉加载更多的脚。刷新头是一行提示文字；
 * 加载更多的脚用库自带的菊花图片和文字，文字和图片可以由列表页改变
 */
public class DefineBAGRefreshWithLoadView extends BGARefreshViewHolder {

    /**
     * This flag is read each time the footer is fetched; showLoadingMoreImg and hideLoadingMoreImg
     * change it.
     */
    private boolean isShowLoadingMoreImg;
    private TextView headerText;

    /**
     * @param isLoadingMoreEnabled 是否有上拉加载更多
     * @param isShowLoadingMoreImg 加载更多的脚是否先显示菊花图片
     */
    public DefineBAGRefreshWithLoadView(Context context, boolean isLoadingMoreEnabled, boolean isShowLoadingMoreImg) {
        super(context, isLoadingMoreEnabled);
        this.isShowLoadingMoreImg = isShowLoadingMoreImg;
    }

    @Override
    public View getRefreshHeaderView() {
        // The header is built once and cached in the base class field, so later calls return the
        // same view and headerText stays the view the hooks update.
        if (mRefreshHeaderView == null) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                    mContext.getResources().getDisplayMetrics());
            headerText = new TextView(mContext);
            headerText.setGravity(Gravity.CENTER);
            headerText.setPadding(0, padding, 0, padding);
            headerText.setTextColor(0xFF777777);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            headerText.setText("下拉刷新");
            mRefreshHeaderView = headerText;
        }
        return mRefreshHeaderView;
    }

    /**
     * 下拉时提示文字随下拉的比例渐显
     */
    @Override
    public void handleScale(float scale, int moveYDistance) {
        // scale is clamped to the range 0 to 1, so 1.4 gives full opacity and -0.2 gives full
        // transparency.
        headerText.setAlpha(Math.max(0f, Math.min(1f, scale)));
    }

    @Override
    public void changeToIdle() {
        headerText.setText("下拉刷新");
    }

    @Override
    public void changeToPullDown() {
        headerText.setText("下拉刷新");
    }

    @Override
    public void changeToReleaseRefresh() {
        headerText.setText("释放更新");
    }

    @Override
    public void changeToRefreshing() {
        // Opacity is reset here because handleScale may have left the text partly faded when the
        // pull was released.
        headerText.setAlpha(1f);
        headerText.setText("加载中...");
    }

    @Override
    public void onEndRefreshing() {
        headerText.setText("下拉刷新");
    }

    /**
     * 加载更多的脚，每次取用时显示当前的提示文字和图片状态
     */
    @Override
    public View getLoadMoreFooterView() {
        View footerView = super.getLoadMoreFooterView();
        // The base class may return no footer; the text and image are set only when it does return
        // one.
        if (footerView != null) {
            mFooterStatusTv.setText(mLodingMoreText);
            mFooterChrysanthemumIv.setVisibility(isShowLoadingMoreImg ? View.VISIBLE : View.GONE);
        }
        return footerView;
    }

    /**
     * 改变加载更多的提示文字
     */
    public void updateLoadingMoreText(String text) {
        setLoadingMoreText(text);
        getLoadMoreFooterView();
    }

    public void showLoadingMoreImg() {
        isShowLoadingMoreImg = true;
        getLoadMoreFooterView();
    }

    public void hideLoadingMoreImg() {
        isShowLoadingMoreImg = false;
        getLoadMoreFooterView();
    }
}
