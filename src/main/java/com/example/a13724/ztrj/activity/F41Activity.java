/*
 * Shows four order-related pages as swipeable tabs under a title bar with a back button. onCreate
 * runs initViews, initData and initListeners in that order, because initData and initListeners use
 * the views that initViews looks up. initData registers a receiver that closes the screen on a
 * "finish" broadcast, fills the tab strip from titles and connects the ViewPager to the tabs.
 * onDestroy unregisters the receiver that initData registered.
 */
package com.example.a13724.ztrj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.fragment.F41Fragment;
import com.example.a13724.ztrj.fragment.F42Fragment;
import com.example.a13724.ztrj.fragment.F43Fragment;
import com.example.a13724.ztrj.fragment.F44Fragment;
import com.example.a13724.ztrj.framelayout.EnhanceTabLayout;
import com.example.a13724.ztrj.utils.DensityUtil;

import java.lang.reflect.Field;

public class F41Activity extends BaseActivity {

    RelativeLayout backLayout;
    EnhanceTabLayout tabLayout;
    ViewPager viewPager;
    Context context;
    FinishReceiver finishReceiver;

    /**
     * Tab labels in page order. Index i here must match case i in MyAdapter.getItem, and the
     * length must match the 4 returned by getCount.
     */
    String[] titles = new String[]{"全部订单","已完成订单","未完成订单","我的地址"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_f41);





        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in initData. A receiver left registered after destroy would
        // keep this activity alive and be reported as leaked.
        unregisterReceiver(finishReceiver);
    }

    public void initViews(){
        backLayout = findViewById(R.id.relativeLayout);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
    }

    public void initData(){
        context = this;


        finishReceiver = new FinishReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");
        registerReceiver(finishReceiver,intentFilter);

        // Adds one tab per title, so the strip ends up with four entries in the same order as the
        // pages.
        for (int i=0;i<titles.length;i++){

            tabLayout.addTab(titles[i]);
        }


        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));

        // The listener moves the selected tab of the wrapped TabLayout as the user swipes between
        // pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout
                .getTabLayout()));
        tabLayout.setupWithViewPager(viewPager);


    }

    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * The pager asks for a page, and a new fragment is created for it. As a
     * FragmentStatePagerAdapter it may destroy pages that are out of view, keeping only their
     * saved state.
     */
    public class MyAdapter extends FragmentStatePagerAdapter{


        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            BaseFragment fragment = null;

            // Positions outside 0 to 3 match no case and return null. getCount keeps the pager
            // from asking for them.
            switch (position){
                case 0:

                    fragment = new F41Fragment();

                    break;
                case 1:

                    fragment = new F42Fragment();

                    break;
                case 2:

                    fragment = new F43Fragment();

                    break;

                case 3:

                    fragment = new F44Fragment();

                    break;

            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * After layout, sizes each tab to its label width plus 20 px and gives it a 10 dip margin on
     * each side.
     */
    public class TabLayoutStyler {

        public void adjustTabWidths(final TabLayout tabLayout) {
            // Posting defers the work until the tab layout has been laid out, so the tab views and
            // their text widths exist.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first child of a TabLayout is the strip that holds one view per tab.
                        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
                        //额外设置tab之间的间距
                        int leftDip = 10;
                        int leftPx = DensityUtil.dip2px(tabLayout.getContext(), leftDip);
                        for (int i = 0; i < tabStrip.getChildCount(); i++) {
                            View tabView = tabStrip.getChildAt(i);
                            // Reads the tab view's private field mTextView by reflection. If the
                            // field is absent, NoSuchFieldException ends the loop, and tabs
                            // already resized keep their new size.
                            Field mTextViewField = tabView.getClass().getDeclaredField
                                    ("mTextView");
                            mTextViewField.setAccessible(true);

                            TextView mTextView = (TextView) mTextViewField.get(tabView);

                            tabView.setPadding(0, 5, 0, 5);

                            int width = mTextView.getWidth();
                            // A label that has not been laid out yet reports width 0. measure(0,
                            // 0) passes UNSPECIFIED specs, so the measured width is the text's
                            // natural width. Example: a label that measures 120 px gives a tab 140
                            // px wide.
                            if (width == 0) {
                                mTextView.measure(0, 0);
                                width = mTextView.getMeasuredWidth();
                            }
                            width = width + 20;
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                                    tabView
                                            .getLayoutParams();
                            params.width = width;
                            params.leftMargin = leftPx;
                            params.rightMargin = leftPx;
                            tabView.setLayoutParams(params);
                            tabView.invalidate();
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Closes the activity when a broadcast with the action "finish" arrives, as registered in
     * initData.
     */
    public class FinishReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            finish();



        }
    }
}
