/*
 * Shows the account page: it binds a profile header and a column of rows, opens other activities
 * when a row is tapped, offers a bottom sheet for sharing an app link to WeChat, Moments, QQ,
 * Qzone or the clipboard, and runs a logout request. A broadcast receiver is registered in
 * onCreateView and removed in onDestroyView. Whenever an intent with the action "F4Fragment" is
 * broadcast, it refills the avatar, name and phone text from AppSharePreferenceMgr. The logout
 * request finishes on an OkHttp worker thread, so its outcome goes as numbered messages to a
 * Handler built on the main thread, which updates the screen or sends the user to LoginActivity.
 * onCreateView must run bindViews before the other two setup methods, since both use the bound
 * fields.
 */
package com.example.a13724.ztrj.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.CollectActivity;
import com.example.a13724.ztrj.activity.F41Activity;
import com.example.a13724.ztrj.activity.F42Activity;
import com.example.a13724.ztrj.activity.F44Activity;
import com.example.a13724.ztrj.activity.LSActivity;
import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.PWD1Activity;
import com.example.a13724.ztrj.activity.PersonActivity;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.jalsaren.customize.siv.SImageView;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class F4Fragment extends BaseFragment {

    /**
     * Hosts the share sheet; the share callbacks and the copy and cancel rows dismiss it.
     */
    BottomSheetLayout bottomSheet;
    LinearLayout personLayout;

    LinearLayout favoriteLayout;
    LinearLayout historyLayout;
    LinearLayout collectLayout;
    LinearLayout passwordLayout;

    LinearLayout navLayout1;
    LinearLayout navLayout2;
    LinearLayout navLayout3;
    LinearLayout shareLayout;
    LinearLayout logoutLayout;

    SImageView headImageView;
    TextView nameText;
    TextView phoneText;


    /**
     * The hosting activity, assigned in initHandlerAndReceiver; it is null until then, and every
     * intent, toast, dialog and inflation in this class goes through it.
     */
    Context hostContext;
    /**
     * Replaced in initHandlerAndReceiver by a subclass that handles what codes 0 to 3; only that
     * replacement receives the logout messages.
     */
    Handler messageHandler=new Handler();

    /**
     * A new instance is created and registered on each onCreateView and unregistered in
     * onDestroyView, so each registration is paired with exactly one unregister.
     */
    UserInfoReceiver userInfoReceiver;

    /**
     * Shared as the web page link to WeChat and Moments, as the title and site link to QQ and
     * Qzone, and copied as plain text by the copy-link row.
     */
    String shareAppUrl="https://app.example/shareApp.html#";
    /**
     * Passed by URL to QQ and Qzone; the WeChat shares instead decode a bundled drawable.
     */
    String shareImageUrl="https://hmls.hfbank.com.cn/hfapp-api/9.png";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view= inflater.inflate(R.layout.fragment_f4,container,false);
        // Fields are bound first because the receiver writes to them and the click listeners
        // attach to them.
        bindViews(view);
        initHandlerAndReceiver();
        setClickListeners();

        return view;
    }
    /**
     * Looks up every view used later by id; a view missing from fragment_f4 leaves its field null,
     * and setClickListeners would then throw on it.
     */
    public void bindViews(View view){
        bottomSheet=(BottomSheetLayout)view.findViewById(R.id.bottomSheetLayout);
        personLayout=(LinearLayout)view.findViewById(R.id.linearLayout1);
        favoriteLayout=(LinearLayout)view.findViewById(R.id.linearLayout2);
        historyLayout=(LinearLayout)view.findViewById(R.id.linearLayout3);
        collectLayout=(LinearLayout)view.findViewById(R.id.linearLayout4);
        passwordLayout=(LinearLayout)view.findViewById(R.id.linearLayout5);
        navLayout1=(LinearLayout)view.findViewById(R.id.linearLayout6);
        navLayout2=(LinearLayout)view.findViewById(R.id.linearLayout7);
        navLayout3=(LinearLayout)view.findViewById(R.id.linearLayout8);
        shareLayout=(LinearLayout)view.findViewById(R.id.linearLayout9);
        logoutLayout=(LinearLayout)view.findViewById(R.id.linearLayout10);
        headImageView=(SImageView)view.findViewById(R.id.sImageView);
        nameText=(TextView)view.findViewById(R.id.textView1);
        phoneText =(TextView)view.findViewById(R.id.textView2);

    }

    /**
     * Captures the host activity, registers UserInfoReceiver for the plain action string
     * "F4Fragment", and builds the Handler that turns logout results into UI changes.
     */
    public void initHandlerAndReceiver(){
        hostContext=getActivity();
        userInfoReceiver=new UserInfoReceiver();
        IntentFilter userFilter=new IntentFilter();
        userFilter.addAction("F4Fragment");
        // This registration runs on every onCreateView; onDestroyView unregisters the same
        // instance.
        hostContext.registerReceiver(userInfoReceiver,userFilter);

        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so messages sent from OkHttp callbacks are handled where views and toasts may be
        // touched.
        messageHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 0 shows and what 1 hides loading; what 2 toasts msg.obj as an error text;
                // what 3 toasts the server message, wipes all stored preferences and opens
                // LoginActivity with an int extra position of 4.
                switch (msg.what){
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(hostContext,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(hostContext,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        //清空AppSharePreferenceMgr
                        AppSharePreferenceMgr.clear(hostContext);
                        // Clearing runs before the login screen starts, so later lookups of
                        // user_id, name or phone fall back to their defaults.
                        Intent intent=new Intent(hostContext,LoginActivity.class);
                        intent.putExtra("position",4);
                        startActivity(intent);
                        break;
                }
            }
        };

    }

    /**
     * Attaches one listener per row. Most rows only build an intent and start an activity through
     * hostContext; the share row builds a sheet and the logout row opens a dialog.
     */
    public void setClickListeners(){
        //个人信息
        personLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,PersonActivity.class);
                hostContext.startActivity(intent);

            }
        });
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,CollectActivity.class);
                // CollectActivity is opened from two rows that differ only by this string extra:
                // "2" here and "1" from collectLayout.
                intent.putExtra("position","2");
                hostContext.startActivity(intent);
            }
        });
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,LSActivity.class);
                hostContext.startActivity(intent);
            }
        });
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,CollectActivity.class);
                intent.putExtra("position","1");
                hostContext.startActivity(intent);
            }
        });
        //修改密码
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,PWD1Activity.class);
                // The title is passed as an extra for PWD1Activity to show.
                intent.putExtra("title","修改密码");
                hostContext.startActivity(intent);
            }
        });
        navLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,F41Activity.class);
                hostContext.startActivity(intent);
            }
        });
        navLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,F42Activity.class);
                hostContext.startActivity(intent);
            }
        });
        navLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(hostContext,F44Activity.class);
                hostContext.startActivity(intent);
            }
        });
        //分享应用
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet view is inflated afresh on every tap, so each opening gets new row
                // listeners and no state carries over from an earlier share.
                LinearLayout shareSheet=(LinearLayout)LayoutInflater.from(hostContext).inflate(R.layout.dialog_1_2,null);

                RelativeLayout wechatRow=(RelativeLayout)shareSheet.findViewById(R.id.relativeLayout1);
                RelativeLayout momentsRow=(RelativeLayout)shareSheet.findViewById(R.id.relativeLayout2);
                RelativeLayout qqRow=(RelativeLayout)shareSheet.findViewById(R.id.relativeLayout3);
                RelativeLayout qzoneRow=(RelativeLayout)shareSheet.findViewById(R.id.relativeLayout4);
                RelativeLayout copyLinkRow=(RelativeLayout)shareSheet.findViewById(R.id.relativeLayout5);

                Button button=(Button)shareSheet.findViewById(R.id.button);


                //分享到微信
                wechatRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each share helper closes the sheet only from its onComplete callback; on
                        // error or cancel it just logs, and the sheet stays open.
                        shareToWechat();
                    }
                });

                //分享到朋友圈
                momentsRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToWechatMoments();

                    }
                });

                //分享到QQ
                qqRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToQq();
                    }
                });

                //分享到Qzone
                qzoneRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToQzone();

                    }
                });

                //复制链接
                copyLinkRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ClipboardManager clipboardManager=(ClipboardManager)hostContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copied text is shareAppUrl; the first argument is only the clip's
                        // label.
                        ClipData clipData=ClipData.newPlainText("APP应用宝下载地址",shareAppUrl);

                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(hostContext,"链接已复制",Toast.LENGTH_SHORT).show();
                        // Copying finishes synchronously, so the sheet is closed right away rather
                        // than from a callback.
                        bottomSheet.dismissSheet();
                    }
                });
                //取消对话框
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheet.dismissSheet();
                    }
                });
                // All rows are wired before the sheet is shown, so no tap can reach an unbound
                // row.
                bottomSheet.showWithSheetView(shareSheet);

            }
        });
        //退出登录
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

    }


    /**
     * Builds a confirmation dialog from R.layout.dialog and reuses its three text views as
     * question, confirm and cancel. Confirm starts the logout request and closes the dialog;
     * cancel only closes it.
     */
    public void showLogoutDialog(){
        Dialog dialog=new Dialog(hostContext);
        LinearLayout layout=(LinearLayout)LayoutInflater.from(hostContext).inflate(R.layout.dialog,null);
        ImageView imageView=(ImageView)layout.findViewById(R.id.imageView);
        TextView textView1=(TextView)layout.findViewById(R.id.textView1);
        TextView textView2=(TextView)layout.findViewById(R.id.textView2);
        TextView textView3=(TextView)layout.findViewById(R.id.textView3);

        //设定视图内容
        imageView.setImageResource(R.drawable.zhongtianruijin);
        textView1.setText("退出登录?");
        textView2.setText("确定");
        textView3.setText("取消");

        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLogout();
                // The dialog closes at once; progress and results appear afterwards through the
                // handler messages that requestLogout sends.
                dialog.dismiss();
            }
        });

        textView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.setContentView(layout);
        dialog.show();


    }

    /**
     * Logs the user out with a GET carrying the stored user_id. The call is enqueued so it runs
     * off the main thread, and every result is reported by handler message rather than by touching
     * views in the callbacks.
     */
    public void requestLogout(){
        // what 0 shows loading before the request starts; both callbacks send what 1 first, so
        // loading is hidden on every path.
        messageHandler.sendEmptyMessage(0);
        // If no user_id is stored, the default empty string is appended, giving an empty query
        // value.
        String url="https://app.example/V2/UcWy/logout?user_id="+(String)AppSharePreferenceMgr.get(hostContext,"user_id","");
        Log.i("url",url);

        // A fresh client is created for each logout.
        OkHttpClient client=new OkHttpClient();
        Request request=new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                messageHandler.sendEmptyMessage(1);
                // A network failure only toasts the exception text; stored data is kept and no
                // login screen opens.
                messageHandler.sendMessage(messageHandler.obtainMessage(2,e.getMessage()));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                messageHandler.sendEmptyMessage(1);
                // Only HTTP 200 is parsed; for example, a 500 reply toasts response.message() and
                // leaves the stored data untouched.
                if (response.code()==200){
                    try {
                        // The body is decoded as UTF-8 and parsed; a malformed body throws into
                        // the catch below, which toasts the exception message instead of logging
                        // out.
                        JSONObject jsonObject=new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        // optInt and optString return 0 and an empty string when the fields are
                        // absent, so a body without msg yields a blank toast.
                        int code=jsonObject.optInt("code");
                        String message=jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // Either value of code sends what 3 with the server's msg, so any
                        // parseable 200 reply ends in the handler's logout path.
                        if (code==200){
                            messageHandler.sendMessage(messageHandler.obtainMessage(3,message));
                        }else {
                            messageHandler.sendMessage(messageHandler.obtainMessage(3,message));

                        }

                    }catch (Exception e){
                        messageHandler.sendMessage(messageHandler.obtainMessage(2,e.getMessage()));
                    }
                    
                }else {
                    messageHandler.sendMessage(messageHandler.obtainMessage(2,response.message()));
                    response.close();
                }

            }
        });

    }


    private void showOneKeyShare() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle("分享");
        oks.setTitleUrl("http://sharesdk.cn");
        oks.setText("我是分享文本");
        oks.setImagePath("/sdcard/test.jpg");
        oks.setUrl("http://sharesdk.cn");
        oks.setComment("我是测试评论文本");

        // 启动分享GUI
        oks.show(hostContext);
    }
    //分享到QQ
    public void shareToQq(){
        // Builds QQ share params with a title, a description, the remote image and shareAppUrl as
        // both title and site link, then shares through ShareSDK's QQ platform.
        Platform.ShareParams shareParams=new Platform.ShareParams();
        shareParams.setTitle("示例教育培训");
        shareParams.setTitleUrl(shareAppUrl);
        shareParams.setText("示例教育-为您提供专业学习资源");
        shareParams.setImageUrl(shareImageUrl);
        shareParams.setSite("示例教育");
        shareParams.setSiteUrl(shareAppUrl);

        Platform plat= ShareSDK.getPlatform(QQ.NAME);
        // The listener is set on the platform before share is called; only onComplete closes the
        // bottom sheet.
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.i("qq",platform.getName()+" "+i+" "+hashMap);
                //分享成功后关闭对话框
                bottomSheet.dismissSheet();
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
        plat.share(shareParams);
    }

    /**
     * Sends the same content as shareToQq, but through the Qzone platform.
     */
    public void shareToQzone(){
        Platform.ShareParams shareParams=new Platform.ShareParams();
        shareParams.setTitle("示例教育培训");
        shareParams.setTitleUrl(shareAppUrl);
        shareParams.setText("示例教育-为您提供专业学习资源");
        shareParams.setImageUrl(shareImageUrl);
        shareParams.setSite("示例教育");
        shareParams.setSiteUrl(shareAppUrl);

        Platform plat= ShareSDK.getPlatform(QZone.NAME);
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                Log.i("qzone",platform.getName()+" "+i+" "+hashMap);

                //关闭底部弹出框
                bottomSheet.dismissSheet();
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
        plat.share(shareParams);


    }
    //分享到微信好友
    public void shareToWechat(){
        Platform.ShareParams shareParams=new Platform.ShareParams();
        // SHARE_WEBPAGE makes this a web page share built from the title, text, url and image data
        // set below.
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setTitle("示例教育培训");
        shareParams.setText("示例教育-为您提供专业学习资源");
        shareParams.setUrl(shareAppUrl);
        // The image is decoded from the bundled fenx drawable on each call, rather than passed by
        // URL as the QQ image is.
        shareParams.setImageData(BitmapFactory.decodeResource(getResources(),R.drawable.fenx));

        Platform plat=ShareSDK.getPlatform(Wechat.NAME);
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                Log.i("wechat",platform.getName()+" "+i+" "+hashMap);

                //关闭底部弹出框
                bottomSheet.dismissSheet();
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
        plat.share(shareParams);
    }

    /**
     * Mirrors shareToWechat for Moments but sets no text, only the title, link and image.
     */
    public void shareToWechatMoments(){
        Platform.ShareParams shareParams=new Platform.ShareParams();
        shareParams.setTitle("示例教育培训");
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setUrl(shareAppUrl);
        shareParams.setImageData(BitmapFactory.decodeResource(getResources(),R.drawable.fenx));

        Platform plat=ShareSDK.getPlatform(WechatMoments.NAME);
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap map) {
                Log.i("wechat",platform.getName()+" "+i+" "+map);

                //关闭底部弹出框
                bottomSheet.dismissSheet();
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
        plat.share(shareParams);

    }


    /**
     * Ignores the intent's extras: the broadcast acts only as a trigger, and the values are read
     * fresh from AppSharePreferenceMgr each time.
     */
    public class UserInfoReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing keys fall back to empty strings, so with nothing stored the name is blank
            // and the phone line shows only its fixed prefix.
            String headImageUrl=(String)AppSharePreferenceMgr.get(context,"head_img","");
            // The white drawable is passed to both chained calls before the image URL is set.
            headImageView.d(R.drawable.white)
            .e(R.drawable.white)
            .setImageUrls(headImageUrl);
            nameText.setText((String)AppSharePreferenceMgr.get(context,"name",""));
            phoneText.setText("账号:"+(String)AppSharePreferenceMgr.get(context,"phone",""));
        }
    }

    /**
     * Unregisters the receiver registered in onCreateView, using hostContext, which was set in
     * that same setup.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hostContext.unregisterReceiver(userInfoReceiver);
    }
}
