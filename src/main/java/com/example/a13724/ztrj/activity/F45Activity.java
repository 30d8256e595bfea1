/*
 * Hosts a three-tab pager. initData adds the titles from tabTitles to the EnhanceTabLayout and
 * gives the ViewPager a FragmentStatePagerAdapter whose positions 0, 1 and 2 create F45Fragment,
 * F46Fragment and F47Fragment. Swipes reach the inner TabLayout through a
 * TabLayoutOnPageChangeListener, and setupWithViewPager also links the tab layout to the pager.
 * TabWidthAdjuster can resize the tabs of a TabLayout to fit their text.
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
import com.example.a13724.ztrj.fragment.F45Fragment;
import com.example.a13724.ztrj.fragment.F46Fragment;
import com.example.a13724.ztrj.fragment.F47Fragment;
import com.example.a13724.ztrj.framelayout.EnhanceTabLayout;
import com.example.a13724.ztrj.utils.DensityUtil;

import java.lang.reflect.Field;

public class F45Activity extends BaseActivity {

    RelativeLayout backLayout;
    EnhanceTabLayout tabLayout;
    ViewPager viewPager;

    Context context;
    /**
     * Titles and pages are matched by index, so this array's length of three must equal
     * MyAdapter.getCount.
     */
    String [] tabTitles = {"全部","收入","支出"};
    UpdateReceiver receiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f45);
        initViews();
        initData();
        initListeners();
    }

    public void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        tabLayout = (EnhanceTabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    public void initData(){
        context = this;
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("symx");
        // UpdateReceiver's onReceive is empty, so "symx" broadcasts change nothing. The receiver is
        // unregistered in onDestroy.
        registerReceiver(receiver,filter);
        for (int i = 0; i < tabTitles.length; i++)
        {
            tabLayout.addTab(tabTitles[i]);
        }
        // FragmentStatePagerAdapter asks getItem for a page when it is needed and may remove pages
        // that are far from the current one, so getItem must return a new fragment each time.
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // getTabLayout provides the inner TabLayout, so paging moves that layout's selection and
        // indicator.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout.getTabLayout()));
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

    public class TabWidthAdjuster{

        /**
         * The work is posted so it runs after the tab layout has been laid out. It expects the
         * TabLayout's first child to be a LinearLayout holding the tab views, and each tab view's
         * class to declare mTextView. A missing field is caught and printed, which stops the loop
         * at that tab.
         */
        public void adjustTabWidths(final TabLayout tabLayout){
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
                        int marginSpace = DensityUtil.dip2px(tabLayout.getContext(),10);
                        for (int i = 0; i < linearLayout.getChildCount();i++){
                            View tabView = linearLayout.getChildAt(i);
                            Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                            mTextViewField.setAccessible(true);

                            TextView mTextView = (TextView) mTextViewField.get(tabView);

                            // These padding values are in pixels.
                            tabView.setPadding(0,5,0,5);

                            // A width of 0 means the text has not been laid out yet. measure(0,0)
                            // passes UNSPECIFIED specs, so the view reports its natural width
                            // instead.
                            int textWidth = mTextView.getWidth();
                            if (textWidth == 0){
                                mTextView.measure(0,0);
                                textWidth = mTextView.getMeasuredWidth();
                            }
                            // For example, a 60 px label makes an 80 px tab, with marginSpace on
                            // each side.
                            textWidth = textWidth + 20;//此处可根据实际需要增加或减少Padding值
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabView.getLayoutParams();
                            params.width = textWidth;
                            params.leftMargin = marginSpace;
                            params.rightMargin = marginSpace;
                            // setLayoutParams asks for a new layout pass, which is what makes the
                            // new width take effect.
                            tabView.setLayoutParams(params);
                            tabView.invalidate();
                        }
                    }catch (NoSuchFieldException e){
                        e.printStackTrace();
                    }catch (IllegalAccessException ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public class MyAdapter extends FragmentStatePagerAdapter{

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 would return null, but getCount keeps the pager inside that
            // range.
            BaseFragment fragment = null;
            switch (position){
                case 0:
                    fragment = new F45Fragment();
                    break;
                case 1:
                    fragment = new F46Fragment();
                    break;
                case 2:
                    fragment = new F47Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public class UpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in initData.
        unregisterReceiver(receiver);
    }

}
