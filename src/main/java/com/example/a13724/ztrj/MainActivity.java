/*
 * Hosts the four-tab main screen: a pager with swiping turned off holds four fragments. Each
 * bottom tab switches pages, but tabs two and four first send users with no stored user_id to
 * LoginActivity, passing the wanted position. Tab changes can also arrive as a "MainActivity"
 * broadcast that TabSwitchReceiver maps onto the select methods. Those methods repaint the icons
 * and labels, move the pager and broadcast to the chosen page. On launches where the "xy"
 * preference is empty, an agreement dialog must be accepted before permissions are requested. The
 * receiver is registered in initPager and unregistered in onDestroy.
 */
package com.example.a13724.ztrj;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.fragment.F1Fragment;
import com.example.a13724.ztrj.fragment.F2Fragment;
import com.example.a13724.ztrj.fragment.F3Fragment;
import com.example.a13724.ztrj.fragment.F4Fragment;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.view.NoScrollViewPager;

public class MainActivity extends BaseActivity {
    Handler handler = new Handler();

    /**
     * Set to this in initPager; the listeners, the agreement dialog and onKeyDown use it, so
     * anything touching it must run after initPager.
     */
    Context activityContext;
    NoScrollViewPager viewPager;
    Adapter pagerAdapter;

    RelativeLayout tab1Container , tab2Container , tab3Container , tab4Container;
    ImageView tab1Icon, tab2Icon, tab3Icon, tab4Icon;
    TextView  tab1Label, tab2Label, tab3Label, tab4Label;
    private long lastBackPressTime = 0; // 记录上次按返回键的时间
    /**
     * Sub-position forwarded as the "wz" extra to the third page. A position-3 broadcast stores
     * it, and it is never reset, so later plain tab-3 clicks resend the last stored value.
     */
    int pendingPosition = 0;
    // Define the permissions to request
    private final String[] requiredPermissions = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE
    };

    TabSwitchReceiver tabReceiver ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before bindViews, because findViewById only finds views in the content view
        // set here.
        setContentView(R.layout.activity_main);
        bindViews();
        // Also sets activityContext, which the agreement check below reads, so this order must be
        // kept.
        initPager();
        setupTabListeners();

        // An empty "xy" value stands for not yet accepted; button1 in the dialog stores "fy" under
        // this key.
        if(AppSharePreferenceMgr.get(activityContext,"xy","")=="") {
            showAgreementDialog();
        }
    }

    // --------------------- 初始化方法 ---------------------
    public void bindViews() {
        viewPager = findViewById(R.id.viewPager);
        tab1Container = findViewById(R.id.relativeLayout1);
        tab2Container = findViewById(R.id.relativeLayout2);
        tab3Container = findViewById(R.id.relativeLayout3);
        tab4Container = findViewById(R.id.relativeLayout4);
        tab1Icon = findViewById(R.id.imageView1);
        tab2Icon = findViewById(R.id.imageView2);
        tab3Icon = findViewById(R.id.imageView3);
        tab4Icon = findViewById(R.id.imageView4);
        tab1Label = findViewById(R.id.textView1);
        tab2Label = findViewById(R.id.textView2);
        tab3Label = findViewById(R.id.textView3);
        tab4Label = findViewById(R.id.textView4);
    }

    public void initPager() {
        activityContext = this;
        pagerAdapter = new Adapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page's fragment alive from any current page,
        // so switching tabs never recreates them.
        viewPager.setOffscreenPageLimit(3); // 预加载3个页面
        // With swiping off, pages change through the setCurrentItem calls in the select methods.
        viewPager.setNoScroll(true); // 禁止滑动
        tabReceiver = new TabSwitchReceiver();
        IntentFilter filter = new IntentFilter();
        // A broadcast with this action and an int "position" extra from 1 to 4 switches tabs; see
        // TabSwitchReceiver.
        filter.addAction("MainActivity");
        registerReceiver(tabReceiver, filter);
    }

    // --------------------- 底部导航点击事件 ---------------------
    public void setupTabListeners() {
        tab1Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHomeTab();
            }
        });
        // 需要登录
        tab2Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty user_id counts as logged out: the login screen receives position 2, the
                // same number TabSwitchReceiver uses for this tab, and the current tab stays as it
                // is.
                String user_id = (String) AppSharePreferenceMgr.get(activityContext,"user_id", "");
                if (TextUtils.isEmpty(user_id)) {
                    Intent intent = new Intent(activityContext, LoginActivity.class);
                    intent.putExtra("position", 2);
                    startActivity(intent);
                } else {
                    selectSecondTab();
                }
            }
        });

        tab3Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectThirdTab();
            }
        });

        // 需要登录
        tab4Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user_id = (String) AppSharePreferenceMgr.get(activityContext,"user_id", "");
                // Same login gate as tab 2, but with position 4.
                if (TextUtils.isEmpty(user_id)) {
                    Intent intent = new Intent(activityContext, LoginActivity.class);
                    intent.putExtra("position", 4);
                    startActivity(intent);
                } else {
                    selectFourthTab();
                }
            }
        });
    }
    // --------------------- 权限管理 ---------------------
    public void showAgreementDialog() {
        // Built on activityContext, so this needs initPager to have run first.
        final Dialog dialog = new Dialog(activityContext);
        // Outside taps don't close it, which leaves the two buttons to answer.
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activityContext).inflate(R.layout.dialog_1_3, null);
        TextView  textView = linearLayout.findViewById(R.id.textView);
        Button button1 = linearLayout.findViewById(R.id.button1);
        Button button2 = linearLayout.findViewById(R.id.button2);
        // Tapping the text opens UrlActivity on SERVER_IP plus agreement.html, while the dialog
        // stays open behind it.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, UrlActivity.class);
                intent.putExtra("title", "示例APP注册与使用协议");
                intent.putExtra("url", Constant.SERVER_IP+"agreement.html");
                startActivity(intent);
            }
        });
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before dismissing, so the check in onCreate sees "xy" set on
                // later launches.
                AppSharePreferenceMgr.put(activityContext,"xy","fy");
                dialog.dismiss();
                // 发起权限请求（无如果权限已授予的判断）
                requestPermissions();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish(); // 直接退出APP
            }
        });
        dialog.setContentView(linearLayout);
        dialog.show();

    }
    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, requiredPermissions, 1);
    }
    // --------------------- 标签页切换 ---------------------
    public void selectHomeTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_5);
        tab2Icon.setImageResource(R.drawable.ztrj_1_2);
        tab3Icon.setImageResource(R.drawable.ztrj_1_3);
        tab4Icon.setImageResource(R.drawable.ztrj_1_4);
        tab1Label.setTextColor(getResources().getColor(R.color.app_blue));
        tab2Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab3Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab4Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        // Page 0 sends no broadcast, unlike the other three tabs.
        viewPager.setCurrentItem(0);
    }

    public void selectSecondTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_1);
        tab2Icon.setImageResource(R.drawable.ztrj_1_6);
        tab3Icon.setImageResource(R.drawable.ztrj_1_3);
        tab4Icon.setImageResource(R.drawable.ztrj_1_4);
        tab1Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab2Label.setTextColor(getResources().getColor(R.color.app_blue));
        tab3Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab4Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        viewPager.setCurrentItem(1);
        // Tells the second page it was chosen through an "F21Fragment" broadcast.
        sendBroadcast(new Intent("F21Fragment"));
    }

    public void selectThirdTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_1);
        tab2Icon.setImageResource(R.drawable.ztrj_1_2);
        tab3Icon.setImageResource(R.drawable.ztrj_1_7);
        tab4Icon.setImageResource(R.drawable.ztrj_1_4);
        tab1Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab2Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab3Label.setTextColor(getResources().getColor(R.color.app_blue));
        tab4Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        viewPager.setCurrentItem(2);
        Intent intent = new Intent("F3Fragment");
        // Example: a broadcast with position 3 and wz 2 sends 2 here, and a later plain tab-3
        // click sends 2 again.
        intent.putExtra("wz",pendingPosition);
        sendBroadcast(intent);
    }

    public void selectFourthTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_1);
        tab2Icon.setImageResource(R.drawable.ztrj_1_2);
        tab3Icon.setImageResource(R.drawable.ztrj_1_3);
        tab4Icon.setImageResource(R.drawable.ztrj_1_8);
        tab1Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab2Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab3Label.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab4Label.setTextColor(getResources().getColor(R.color.app_blue));
        viewPager.setCurrentItem(3);
        sendBroadcast(new Intent("F4Fragment"));
    }

    // --------------------- 辅助类与重写方法 ---------------------
    public class Adapter extends FragmentStatePagerAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The state adapter calls getItem only when it needs a new instance, so every case
            // builds a new fragment.
            switch (position) {
                case 0: return new F1Fragment();
                case 1: return new F2Fragment();
                case 2: return new F3Fragment();
                case 3: return new F4Fragment();
            }
            // Unreachable while getCount returns 4; a new page needs both a case and a higher
            // count.
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Broadcast positions start at 1 but pager pages start at 0: position 1 selects page 0 and 4
     * selects page 3. A missing extra reads as 0, and it and any other value hit default and do
     * nothing. onReceive runs on the main thread, so it can update views directly.
     */
    public class TabSwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("position",0);
            switch (position) {
                case 1:
                    selectHomeTab();
                    break;
                case 2:
                    selectSecondTab();
                    break;
                case 3:
                    // wz is read only for position 3 and saved before selectThirdTab, which
                    // forwards it; a missing wz is stored as 0.
                    pendingPosition = intent.getIntExtra("wz",0);
                    selectThirdTab();
                    break;
                case 4:
                    selectFourthTab();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The time is read before the key check. For back presses at t and then t+1500 ms, the
        // second press exits. A second press at t+2500 only shows the toast again and records the
        // new time.
        long currentTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentTime - lastBackPressTime < 2000) { // 2秒内双击
                System.exit(0); // 退出程序
            } else {
                Toast.makeText(activityContext,"再按一次退出程序",Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
            // Returning true consumes every back press, so the default back handling never
            // finishes this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerReceiver in initPager; the receiver is an inner class holding this
        // activity and its views.
        unregisterReceiver(tabReceiver);
    }
}
