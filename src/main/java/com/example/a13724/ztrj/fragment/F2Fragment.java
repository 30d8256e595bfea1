/*
 * Hosts two tabs: radio buttons switch a non-swipeable pager between F21Fragment and F22Fragment
 * and show which one is active. Each button sets its own text color and indicator and resets the
 * other's. Choosing the second tab also sends a "get" broadcast, which F22Fragment's receiver
 * answers by reloading its question bank.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.view.NoScrollViewPager;

public class F2Fragment extends BaseFragment {

    RadioButton radioFirst,radioSecond;
    View indicatorFirst,indicatorSecond;
    NoScrollViewPager pager;

    Context context;
    Adapter pagerAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f2, container, false);
        bindViews(view);
        initView();
        setListeners();
        return view;
    }

    public void bindViews(View view){
        radioFirst = view.findViewById(R.id.radioButton1);
        radioSecond = view.findViewById(R.id.radioButton2);
        indicatorFirst = view.findViewById(R.id.view1);
        indicatorSecond = view.findViewById(R.id.view2);
        pager = view.findViewById(R.id.viewPager2);
    }

    public void initView(){
        context = getActivity();

        // Passing 0 removes the radio circle, so only the text and the indicator view mark the
        // active tab.
        radioFirst.setButtonDrawable(0);
        radioSecond.setButtonDrawable(0);

        pagerAdapter = new Adapter(getChildFragmentManager());
        // Swiping is turned off, so pages change only through the two buttons and the indicators
        // cannot fall out of step.
        pager.setNoScroll(true);
        pager.setAdapter(pagerAdapter);    //自定义的Adapter
        // The limit of 2 covers both pages, so both stay alive, and F22Fragment's receiver stays
        // registered while the user is on the first tab.
        pager.setOffscreenPageLimit(2);    //缓存页面
        pager.setCurrentItem(0);

    }

    public void setListeners(){

        radioFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioFirst.setTextColor(context.getResources().getColor(R.color.app_blue));
                indicatorFirst.setVisibility(View.VISIBLE);
                pager.setCurrentItem(0);
                radioSecond.setTextColor(context.getResources().getColor(R.color.app_black));
                indicatorSecond.setVisibility(View.GONE);
            }
        });

        radioSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioFirst.setTextColor(context.getResources().getColor(R.color.app_black));
                indicatorFirst.setVisibility(View.GONE);
                pager.setCurrentItem(1);
                radioSecond.setTextColor(context.getResources().getColor(R.color.app_blue));
                indicatorSecond.setVisibility(View.VISIBLE);

                // Reloads the bank every time the second tab is chosen, including when it is
                // already shown.
                context.sendBroadcast(new Intent("get"));

            }
        });

    }

    public class Adapter extends FragmentStatePagerAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // getCount returns 2, so only positions 0 and 1 are requested and the null default is
            // never returned.
            BaseFragment fragment = null;
            switch (position){
                case 0:
                    fragment =  new F21Fragment();
                    break;
                case 1:
                    fragment = new F22Fragment();
                    break;
            }
            return fragment;
        }
        @Override
        public int getCount() {
            return 2;
        }
    }

}
