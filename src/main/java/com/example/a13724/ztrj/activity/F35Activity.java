/*
 * Shows an order's amount, lets the user switch points deduction on or off, and lets them pick
 * Alipay or WeChat Pay. It then sends that choice to the server and starts the chosen payment.
 * onCreate binds views, registers a broadcast receiver and builds uiHandler, and only then does
 * loadIntegral fetch the user's points, which set deductionAmount and payableAmount. The pay
 * button posts the user, order, pay type and deduction flag; the reply stores Alipay pay info or
 * WeChat parameters in fields and sends message 4 or 3 to uiHandler, which starts the SDK or, when
 * nothing is payable, opens F36Activity directly. Alipay results come back through payHandler,
 * WeChat results through PayReceiver, and every ending passes the incoming order_id to F36Activity
 * and finishes.
 */
package com.example.a13724.ztrj.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.wx.WXPayUtils;
import com.example.a13724.ztrj.zfb.AuthResult;
import com.example.a13724.ztrj.zfb.H5PayDemoActivity;
import com.example.a13724.ztrj.zfb.OrderInfoUtil2_0;
import com.example.a13724.ztrj.zfb.PayResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class F35Activity extends BaseActivity {
    RelativeLayout backLayout;
    LinearLayout balanceLayout;
    LinearLayout integralLayout;
    LinearLayout alipayLayout;
    LinearLayout wechatLayout;
    TextView orderNumberText;
    TextView amountText;
    TextView deductionText;
    TextView payableText;
    ImageView integralCheckImage;
    ImageView alipayCheckImage;
    ImageView wechatCheckImage;
    Button payButton;

    /**
     * Placeholder only: initData replaces it with the handler that understands message codes 0 to
     * 4, so no message may be sent before initData runs.
     */
    Handler uiHandler = new Handler();

    Context activityContext;

    /**
     * Registered in initData and unregistered in onDestroy; both calls must stay paired across the
     * activity's lifetime.
     */
    PayReceiver payResultReceiver;

    /**
     * Order total from the "c" extra, defaulting to 0; a zero total hides the balance row and
     * preselects WeChat in initData.
     */
    double totalAmount = 0;
    /**
     * Parity counter for the points row: on an even count the next click clears the deduction, on
     * an odd count it applies it. It starts at 0 while useIntegral is 1, so the first click turns
     * deduction off; loadIntegral adds one when deduction cannot apply, so parity keeps matching
     * the unchecked state.
     */
    int integralToggleCount = 0;
    /**
     * Points balance parsed from the server; every 100 points deduct one unit, e.g. 250 points
     * deduct 2.5.
     */
    double integralBalance = 0;
    double deductionAmount = 0;//抵扣金额
    double payableAmount = 0;//待支付金额

    /**
     * Stays 0 until a method row is clicked, or is set to 2 when the total is 0; the pay button
     * refuses to submit while it is 0.
     */
    int payType = 0;//1支付宝，2微信支付
    int useIntegral = 1;//1使用积分抵扣，0不使用
    String orderNumber;
    String userId;

    /**
     * Alipay authorization parameters that authV2 checks before it builds a request.
     */
    public static final String PARTNER_ID = "";

    public static final String APP_ID = "";

    public static final String RSA_PRIVATE_KEY = "";

    public static final String AUTH_TARGET_ID = "";

    public static final String AUTH_SIGN_TYPE = "";

    List<CartItem> items = new ArrayList<>();

    /**
     * what codes that payHandler uses to tell payment results from authorization results.
     */
    private static final int MSG_PAY_RESULT = 1;
    private static final int MSG_AUTH_RESULT = 2;
    /**
     * Set by submitOrder's callback when payType is 1 and read by payWithAlipay on its worker
     * thread.
     */
    String payInfo;//订单支付信息
    /**
     * The WeChat fields below are filled from the pay_info object in the submitOrder reply and
     * read by launchWeChatPay.
     */
    String wxAppId;
    String wxPartnerId;
    String wxPrepayId;
    String wxPackage;
    String wxNonceStr;
    String wxTimestamp;
    String wxSign;

    /**
     * Created during field initialisation on the main thread, so SDK results posted from worker
     * threads show dialogs and navigate on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT: {

                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // A "9000" status shows the success text. Both branches open F36Activity,
                    // which asks the server for the real result, so only the dialog text differs
                    // between them.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showMessage(F35Activity.this, "支付成功");
                        Intent intent = new Intent(activityContext, F36Activity.class);
                        intent.putExtra("order_id",getIntent().getStringExtra("order_id"));
                        startActivity(intent);
                        finish();
                    } else {
                        showMessage(F35Activity.this, "支付失败");
                        Intent intent = new Intent(activityContext, F36Activity.class);
                        intent.putExtra("order_id",getIntent().getStringExtra("order_id"));
                        startActivity(intent);
                        finish();
                    }

                    break;
                }
                case MSG_AUTH_RESULT: {
                    // Authorization succeeds only when the status is "9000" and the result code is
                    // "200"; either way the whole AuthResult is appended to the dialog text.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // 获取alipay_open_id，调支付时作为参数extern_token 的value
                        // 传入，则支付账户为该授权账户
                        showMessage(F35Activity.this, getString(R.string.auth_success) + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        showMessage(F35Activity.this, getString(R.string.auth_failed) + authResult);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initData, which writes to the text views, and initData before
        // loadIntegral, which sends messages to the replaced uiHandler.
        setContentView(R.layout.activity_f35);

        initViews();
        initData();
        setListeners();

        loadIntegral();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        balanceLayout = (LinearLayout) findViewById(R.id.linearLayout);
        integralLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        alipayLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        wechatLayout = (LinearLayout) findViewById(R.id.linearLayout3);
        orderNumberText = (TextView) findViewById(R.id.textView1);
        amountText = (TextView) findViewById(R.id.textView2);
        deductionText = (TextView) findViewById(R.id.textView3);
        payableText = (TextView) findViewById(R.id.textView4);
        integralCheckImage = (ImageView) findViewById(R.id.imageView1);
        alipayCheckImage = (ImageView) findViewById(R.id.imageView2);
        wechatCheckImage = (ImageView) findViewById(R.id.imageView3);
        payButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        activityContext = this;

        // Any broadcast with the "IWXAPIEventHandler" action counts as a finished WeChat payment;
        // PayReceiver ignores its contents.
        payResultReceiver = new PayReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("IWXAPIEventHandler");
        registerReceiver(payResultReceiver, intentFilter);

        // The display order number comes from "or_number", while every request and later screen
        // uses the separate "order_id" extra.
        totalAmount = getIntent().getDoubleExtra("c", 0);
        payableAmount = totalAmount;//积分未取到时按全额待支付
        orderNumber = getIntent().getStringExtra("or_number");
        orderNumberText.setText("订单号：" + orderNumber);
        amountText.setText(totalAmount + "");
        // With nothing to pay there is no method to choose, so payType is forced to 2 and the pay
        // button submits as WeChat.
        if (totalAmount == 0) {
            balanceLayout.setVisibility(View.GONE);
            payType = 2;
        } else {
            balanceLayout.setVisibility(View.VISIBLE);
        }

        // Codes: 0 shows loading, 1 hides it, 2 toasts the String in obj, 3 continues a WeChat
        // payment and 4 an Alipay payment. The network callbacks run off the main thread and reach
        // the UI only through this handler.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(activityContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // When points cover the whole amount, payableAmount is 0 and the SDK is
                        // skipped; the server reply alone moves the user to the result page.
                        if (payableAmount > 0) {//调起微信支付
                            launchWeChatPay();
                        } else {
                            Intent intent = new Intent(activityContext, F36Activity.class);
                            intent.putExtra("order_id",getIntent().getStringExtra("order_id"));
                            startActivity(intent);
                            finish();
                        }
                        break;
                    case 4:
                        if (payableAmount > 0) {//调起支付宝支付
                            payWithAlipay();
                        } else {
                            Intent intent = new Intent(activityContext, F36Activity.class);
                            intent.putExtra("order_id",getIntent().getStringExtra("order_id"));
                            startActivity(intent);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });//返回

        integralLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with count 0 this click unchecks and restores the full total; the next
                // click, at count 1, re-applies the deduction.
                if (integralToggleCount % 2 == 0) {//取消选中
                    useIntegral = 0;
                    integralCheckImage.setImageResource(R.drawable.ztrj_3_8);
                    deductionAmount = 0;
                    deductionText.setText(deductionAmount + "");
                    payableAmount = totalAmount;
                    payableText.setText(payableAmount + "");
                } else {//选中
                    useIntegral = 1;
                    integralCheckImage.setImageResource(R.drawable.ztrj_3_5);

                    // A zero total leaves nothing to deduct, so both amounts become 0.
                    if(totalAmount==0){
                        deductionAmount = 0;
                        payableAmount = 0;
                        payableText.setText(payableAmount + "");
                    }else{
                        // Example: total 30 with 1200 points gives a deduction of 12 and shows
                        // payable 18.00. With 5000 points the deduction of 50 exceeds 30, so it is
                        // clamped to 30 and payable becomes 0.
                        deductionAmount = integralBalance / 100;
                        if (totalAmount >= deductionAmount) {
                            payableAmount = totalAmount - deductionAmount;
                            // Only this branch formats to two decimals; the other branches show
                            // Double's default text, e.g. "0.0".
                            payableText.setText(String.format("%.2f", payableAmount));
                        } else {
                            deductionAmount = totalAmount;
                            payableAmount = 0;
                            payableText.setText(payableAmount + "");
                        }
                    }
                    deductionText.setText(deductionAmount + "");
                }
                integralToggleCount++;
            }
        });

        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 1;
                alipayCheckImage.setImageResource(R.drawable.ztrj_3_5);
                wechatCheckImage.setImageResource(R.drawable.ztrj_3_8);
            }
        });

        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 2;
                alipayCheckImage.setImageResource(R.drawable.ztrj_3_8);
                wechatCheckImage.setImageResource(R.drawable.ztrj_3_5);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both payment types go through submitOrder, whose callback branches on payType to
                // read the right pay_info shape.
                if (payType == 0) {
                    Toast.makeText(activityContext, "请选择支付方式", Toast.LENGTH_SHORT).show();
                } else if (payType == 1) {//支付宝支付
                    submitOrder();
                } else {//微信支付
                    submitOrder();
                }
            }
        });
    }

    /**
     * 调起微信支付
     */
    public void launchWeChatPay() {
        //调起微信支付
        new WXPayUtils.PayParamsBuilder()
                .setAppId(wxAppId)
                .setPartnerId(wxPartnerId)
                .setPrepayId(wxPrepayId)
                .setPackageValue(wxPackage)
                .setNonceStr(wxNonceStr)
                .setTimeStamp(wxTimestamp)
                .setSign(wxSign)
                .build()
                .toWXPayNotSign(activityContext);

        // The logged values are the ones submitOrder's callback stored before it sent message 3.
        Log.i("appid", wxAppId);
        Log.i("partnerid", wxPartnerId);
        Log.i("prepay_id", wxPrepayId);
        Log.i("package", wxPackage);
        Log.i("nonce_str", wxNonceStr);
        Log.i("timestamp", wxTimestamp);
        Log.i("sign", wxSign);
    }

    /**
     * 获取积分信息，判断折扣情况是否决定
     */
    public void loadIntegral() {
        // Shows loading; both callbacks send 1 first, so the spinner always clears, whether the
        // request succeeds or fails.
        uiHandler.sendEmptyMessage(0);
        // Stored user id, default ""; also sent by submitOrder, which relies on this call having
        // run in onCreate.
        userId = (String) AppSharePreferenceMgr.get(activityContext, "user_id", "");
        String url = "https://api.example/V2/User/integral?user_id=" + userId;
        OkHttpClient client = new OkHttpClient();//创建okhttpClient对象
        Request request = new Request.Builder().url(url)//请求接口
                .get()//默认GET请求
                .build();//生成Request对象
        Log.i("url", url);
        // OkHttp runs these callbacks on a background thread, so every UI effect goes through
        // uiHandler messages or posts.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uiHandler.sendEmptyMessage(1);
                uiHandler.sendMessage(uiHandler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                uiHandler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                // The integral string is saved to preferences and read back before
                                // parsing. An empty or non-numeric value throws
                                // NumberFormatException, which the catch below turns into a toast,
                                // leaving the full total payable.
                                AppSharePreferenceMgr.put(activityContext, "integral", data.optString("integral"));

                                integralBalance = Double.valueOf(AppSharePreferenceMgr.get(activityContext, "integral", "").toString());
                                // Posted because the amount fields and views must change on the
                                // main thread.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Deduction applies only when the total is at least 1 and
                                        // the balance is non-zero. Example: a total of 0.5 or a
                                        // balance of 0 takes the else branch, so the full amount
                                        // is due and the points row stops responding to clicks.
                                        if(totalAmount!=0&&!(totalAmount<1)&&integralBalance!=0){
                                            deductionAmount = integralBalance / 100;
                                            if (totalAmount >= deductionAmount) {
                                                payableAmount = totalAmount - deductionAmount;
                                                payableText.setText(String.format("%.2f", payableAmount));
                                            } else {
                                                deductionAmount = totalAmount;
                                                payableAmount = 0;
                                                payableText.setText(payableAmount + "");
                                            }
                                        }else{
                                            deductionAmount = 0;
                                            payableAmount = totalAmount;
                                            payableText.setText(payableAmount + "");
                                            // Setting useIntegral to 0 makes submitOrder send
                                            // use_dk=0 even though the row can no longer be
                                            // clicked.
                                            integralToggleCount++;
                                            useIntegral = 0;
                                            integralCheckImage.setImageResource(R.drawable.ztrj_3_8);
                                            integralLayout.setClickable(false);
                                        }
                                        deductionText.setText(deductionAmount + "");

                                    }
                                });
                            }
                        } else {
                            // A non-zero code shows the server's msg, and the amounts keep their
                            // initData values.
                            uiHandler.sendMessage(uiHandler.obtainMessage(2, msg));
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        uiHandler.sendMessage(uiHandler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    /**
     * 提交支付方式
     */
    public void submitOrder() {
        // Reads payType and useIntegral at click time, so the server receives whatever the toggles
        // show at that moment.
        uiHandler.sendEmptyMessage(0);
        String url = "https://api.example/V2/Order/done";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();//创建okhttpClient对象
        // or_id is the incoming "order_id" extra and use_dk carries useIntegral (1 deduct, 0 do
        // not).
        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("or_id", getIntent().getStringExtra("order_id"))
                .add("pay_type", String.valueOf(payType))
                .add("use_dk", String.valueOf(useIntegral))
                .build();

        Log.i("参数", userId + " " + getIntent().getStringExtra("order_id") + " " + payType+" "+useIntegral);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();//生成Request对象
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uiHandler.sendEmptyMessage(1);
                uiHandler.sendMessage(uiHandler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                uiHandler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                // Alipay expects pay_info as a string; optString gives "null" for
                                // a JSON null, and then no message is sent, so loading ends
                                // without navigation.
                                if (payType == 1) {
                                    payInfo = data.optString("pay_info");
                                    if (!payInfo.equals("null")) {
                                        uiHandler.sendEmptyMessage(4);
                                    }
                                } else {
                                    // WeChat expects pay_info as an object; a missing object still
                                    // sends message 3, whose handler starts the SDK only when
                                    // payableAmount is above 0.
                                    JSONObject wxChat = data.optJSONObject("pay_info");
                                    if (wxChat == null) {
                                        uiHandler.sendEmptyMessage(3);
                                    } else {
                                        wxAppId = wxChat.optString("appid");
                                        wxPartnerId = wxChat.optString("partnerid");
                                        wxPrepayId = wxChat.optString("prepayid");
                                        wxPackage = wxChat.optString("package");
                                        wxNonceStr = wxChat.optString("noncestr");
                                        wxTimestamp = wxChat.optString("timestamp");
                                        wxSign = wxChat.optString("sign");
                                        uiHandler.sendEmptyMessage(3);
                                    }
                                }
                            }
                        } else {
                            uiHandler.sendMessage(uiHandler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    //支付宝支付
    public void payWithAlipay() {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and hands its result
        // map to payHandler as MSG_PAY_RESULT.
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(F35Activity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = MSG_PAY_RESULT;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 支付宝账户授权业务
     */
    public void authV2(View v) {
        // Requires partner id, app id and target id, plus either a sign type or a private key.
        if (TextUtils.isEmpty(PARTNER_ID) || TextUtils.isEmpty(APP_ID)
                || (TextUtils.isEmpty(AUTH_SIGN_TYPE) && TextUtils.isEmpty(RSA_PRIVATE_KEY))
                || TextUtils.isEmpty(AUTH_TARGET_ID)) {
            showMessage(F35Activity.this, getString(R.string.error_auth_missing_partner_appid_rsa_private_target_id));
            return;
        }

        /**
         * 这里只是为了方便直接向商户展示支付宝的整个支付流程；所以Demo中加签过程直接放在客户端完成；
         * 真实App里，privateKey等数据严禁放在客户端，加签过程务必要放在服务端完成；
         * 防止商户私密数据泄露，造成不必要的资金损失，及面临各种安全风险；
         *
         * authInfo的获取必须来自服务端；
         */
        boolean rsa2 = (AUTH_SIGN_TYPE.length() > 0);
        // The auth parameters are encoded into a query string, signed with rsa2 chosen by whether
        // AUTH_SIGN_TYPE is non-empty, and then joined with "&".
        Map<String, String> authInfoMap = OrderInfoUtil2_0.buildAuthInfoMap(PARTNER_ID, APP_ID, AUTH_TARGET_ID, rsa2);
        String info = OrderInfoUtil2_0.buildOrderParam(authInfoMap);

        String privateKey = "";
        String sign = OrderInfoUtil2_0.getSign(authInfoMap, privateKey, rsa2);
        final String authInfo = info + "&" + sign;
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(F35Activity.this);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);

                Message msg = new Message();
                msg.what = MSG_AUTH_RESULT;
                msg.obj = result;
                // The blocking authV2 call ran off the main thread; its result map goes to
                // payHandler as MSG_AUTH_RESULT.
                payHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * 获取支付宝 SDK 版本号
     */
    public void showSdkVersion(View v) {
        // Reads the version from the Alipay SDK and shows it in a dialog.
        PayTask payTask = new PayTask(this);
        String version = payTask.getVersion();
        showMessage(F35Activity.this, getString(R.string.alipay_sdk_version_is) + version);
    }

    /**
     * H5支付
     */
    public void h5Pay(View v) {
        // Turns on WebView debugging for the whole process, then opens H5PayDemoActivity with the
        // page address in the "url" extra.
        WebView.setWebContentsDebuggingEnabled(true);
        Intent intent = new Intent(this, H5PayDemoActivity.class);
        Bundle extras = new Bundle();
        /**
         * url是H5支付的网站 此处为 demo订单信息（需要由服务器端根据实际情况拼装而成）
         */
        String url = "https://m.taobao.com";
        extras.putString("url", url);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Shows a dialog with a single confirm button and no dismiss listener.
     */
    private static void showMessage(Context ctx, String msg) {
        showMessageDialog(ctx, msg, null);
    }

    private static void showMessageDialog(Context ctx, String msg,
                                          DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(ctx).setMessage(msg)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(listener).show();
    }

    private static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds one "key=>value" line per entry, or the text "null" when the bundle is null.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            sb.append(key).append("=>").append(bundle.get(key)).append("\n");
        }

        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData; the receiver is only removed here.
        unregisterReceiver(payResultReceiver);
    }

    /**
     * Opens the result page for the current order_id and closes this screen for every broadcast
     * matching the "IWXAPIEventHandler" filter.
     */
    public class PayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intent1 = new Intent(context, F36Activity.class);
            intent1.putExtra("order_id",getIntent().getStringExtra("order_id"));
            startActivity(intent1);
            finish();
        }
    }
}
