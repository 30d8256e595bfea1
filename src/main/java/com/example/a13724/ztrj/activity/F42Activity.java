/*
 * Lets the user share an invitation link to four social platforms through ShareSDK, or open the
 * user list screen. initData builds the link by appending the stored user_id to a base address, so
 * the share methods must run after initData; the value given to shareUrl where it is declared is
 * always replaced there. Each share method fills a Platform.ShareParams, attaches a listener that
 * only logs the outcome, and calls share. A receiver for the "wddd" action is registered in
 * initData and unregistered in onDestroy.
 */
package com.example.a13724.ztrj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.util.HashMap;

public class F42Activity extends BaseActivity {

    RelativeLayout backLayout,memberLayout,wechatShareLayout,momentsShareLayout,qqShareLayout,qzoneShareLayout;
    Context context;
    OrderUpdateReceiver orderReceiver;
    /**
     * imageUrl is the remote picture used by the QQ and Qzone shares. The WeChat shares send a
     * bundled drawable instead.
     */
    String shareUrl = "https://app.company.example/shareApp.html#",imageUrl = "https://hmls.hfbank.com.cn/hfapp-api/9.png";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_f42);



        initViews();
        initData();
        initListeners();
    }



    public void initViews(){
        backLayout = findViewById(R.id.relativeLayout1);
        memberLayout = findViewById(R.id.relativeLayout2);
        wechatShareLayout = findViewById(R.id.relativeLayout3);
        momentsShareLayout = findViewById(R.id.relativeLayout4);
        qqShareLayout = findViewById(R.id.relativeLayout5);
        qzoneShareLayout = findViewById(R.id.relativeLayout6);

    }

    public void initData(){
        // Must be set before AppSharePreferenceMgr.get below, which reads the stored preferences
        // through this context.
        context = this;


        // If no user_id is stored, the default "" is appended, so the link then carries no user
        // id.
        shareUrl = "https://www.company.example/register"+ AppSharePreferenceMgr.get(context,"user_id","");

        Log.i("lj",shareUrl);


        orderReceiver = new OrderUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("wddd");
        registerReceiver(orderReceiver,filter);
    }

    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the user list screen, F43Activity, on top of this one; its back button returns
        // here.
        memberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context,F43Activity.class);
                startActivity(intent);
            }
        });

        wechatShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareToWechat();
            }
        });
        momentsShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareToWechatMoments();
            }
        });
        qqShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareToQq();
            }
        });
        qzoneShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQzone();
            }
        });
    }

    /**
     * Puts the link in both titleUrl and siteUrl and loads the picture from imageUrl. Nothing is
     * returned; the outcome is only written to the log by the listener.
     */
    public void shareToQq(){
        Platform.ShareParams params = new Platform.ShareParams();

        params.setTitle("示例教育培训");
        params.setTitleUrl(shareUrl);

        params.setText("示例教育-为您提供专业学习资源");
        params.setImageUrl(imageUrl);
        params.setSite("示例教育");
        params.setSiteUrl(shareUrl);

        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        // The listener only logs. onComplete logs the action code and result map, onError logs the
        // throwable, and onCancel logs the action code. The user sees no message in any case.
        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.i("qq",platform.getName()+" "+i+" "+hashMap);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("qq",platform.getName()+" "+i+" "+throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("qq",platform.getName()+" "+i);
            }
        });
        qq.share(params);
    }

    /**
     * Same parameters as shareToQq, sent to the Qzone platform instead.
     */
    public void shareToQzone(){

        Platform.ShareParams params = new Platform.ShareParams();

        params.setTitle("示例教育培训");
        params.setTitleUrl(shareUrl);

        params.setText("示例教育-为您提供专业学习资源");
        params.setImageUrl(imageUrl);
        params.setSite("示例教育");
        params.setSiteUrl(shareUrl);

        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        qzone.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                Log.i("qzone",platform.getName()+" "+i+" "+hashMap);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("qzone",platform.getName()+" "+i+" "+throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("qzone",platform.getName()+" "+i);
            }
        });
        qzone.share(params);
    }

    public void shareToWechat(){
        Platform.ShareParams params = new Platform.ShareParams();
        // 4: 以网页形式分享
        params.setShareType(Platform.SHARE_WEBPAGE);


        // WeChat webpage shares take the link through setUrl and the thumbnail as image data. The
        // QQ methods use titleUrl and imageUrl instead.
        params.setTitle("示例教育培训");

        params.setText("示例教育-为您提供专业学习资源");
        params.setUrl(shareUrl);
        // Decodes the bundled share picture on every call and hands the Bitmap over as image data,
        // not as a remote URL.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.fenx);



        params.setImageData(bitmap);

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {

                Log.i("wechat",platform.getName()+" "+i+" "+hashMap);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("wechat",platform.getName()+" "+i+" "+throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("wechat",platform.getName()+" "+i);
            }
        });
        wechat.share(params);
    }

    /**
     * Same as shareToWechat, but sent to WechatMoments and without the description text.
     */
    public void shareToWechatMoments(){

        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle("示例教育培训");
        params.setShareType(Platform.SHARE_WEBPAGE);
        params.setUrl(shareUrl);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.fenx);
        params.setImageData(bitmap);

        // The local variable is named wechat but holds the Moments platform. Its log lines also
        // use the "wechat" tag.
        Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {

                Log.i("wechat",platform.getName()+" "+i+" "+hashMap);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("wechat",platform.getName()+" "+i+" "+throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("wechat",platform.getName()+" "+i);
            }
        });
        wechat.share(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in initData. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay matched.
        unregisterReceiver(orderReceiver);
    }

    public class OrderUpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {



        }
    }
}
