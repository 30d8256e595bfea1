/*
 * Owns a single TabLayout that fills this frame, in fixed mode with the tabs sharing the width
 * equally. Callers add tabs by title and then link a ViewPager. Updating the selected tab when the
 * pages change is left to the caller, through getTabLayout.
 */
package com.example.a13724.ztrj.framelayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 包着 TabLayout 的标签栏，每个标签是一个自定义的文字视图，选中的标签文字变蓝
 */
public class EnhanceTabLayout extends FrameLayout {

    private static final int SELECTED_COLOR = 0xFF2B8CF7;
    private static final int NORMAL_COLOR = 0xFF333333;

    private TabLayout tabLayout;

    public EnhanceTabLayout(Context context) {
        this(context, null);
    }

    public EnhanceTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabLayout = new TabLayout(context);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(SELECTED_COLOR);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 添加一个标签，标签视图是显示 title 的 TextView
     */
    public void addTab(String title) {
        TextView textView = new TextView(getContext());
        textView.setText(title);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setSingleLine(true);
        // A state list uses the first entry that matches, so the selected state must come before
        // the empty catch-all entry; if they were swapped, the text colour would never change.
        textView.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{SELECTED_COLOR, NORMAL_COLOR}));
        // Tabs are appended in call order, so the n-th addTab call lines up with pager page n-1.
        tabLayout.addTab(tabLayout.newTab().setCustomView(textView));
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * 关联 ViewPager：点标签翻到对应页，已添加的标签保留不变。
     * 翻页时选中标签由调用方在 ViewPager 上加 TabLayoutOnPageChangeListener(getTabLayout())
     */
    public void setupWithViewPager(ViewPager viewPager) {
        // Adding a listener, unlike TabLayout's own setupWithViewPager, does not rebuild the tabs
        // from the pager's adapter.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
