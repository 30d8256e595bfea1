/*
 * Shows the server's payment result for the order_id passed in by F35Activity. onCreate binds
 * views, replaces uiHandler and then calls loadOrderResult, which fetches the result on an OkHttp
 * thread. The callback stores the text in payResult and sends message 3, so the main thread shows
 * it. The back area finishes the screen, and the button opens F41Activity.
 */
package com.example.a13724.ztrj.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class F36Activity extends BaseActivity {
    PercentRelativeLayout backLayout;
    TextView payResultText;
    Button detailButton;

    /**
     * Placeholder replaced in initData; loadOrderResult must run after it so its messages reach
     * the real handler.
     */
    Handler uiHandler = new Handler();

    Context activityContext;

    /**
     * Written on the OkHttp thread just before message 3 is sent, and read on the main thread when
     * that message is handled.
     */
    String payResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f36);

        initViews();
        initData();
        setListeners();

        loadOrderResult();
    }

    @SuppressLint("WrongViewCast")
    public void initViews() {
        backLayout = (PercentRelativeLayout) findViewById(R.id.relativeLayout);
        payResultText = (TextView) findViewById(R.id.textView);
        detailButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        activityContext = this;

        // Codes: 0 shows loading, 1 hides it, 2 toasts the String in obj, 3 puts payResult into
        // the text view.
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
                        payResultText.setText(payResult);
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
        });

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activityContext, F41Activity.class));
            }
        });
    }

    /**
     * 获取订单支付结果
     */
    public void loadOrderResult(){
        uiHandler.sendEmptyMessage(0);
        // The order id is appended as a query parameter; a missing extra becomes the text "null"
        // through string concatenation.
        String url = "https://api.example/V2/Order/result?or_id="+ getIntent().getStringExtra("order_id");
        OkHttpClient client = new OkHttpClient();//创建okhttpClient对象
        Request request = new Request.Builder()
                .url(url)
                .get()//默认GET请求
                .build();//生成Request对象
        Log.i("url",url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uiHandler.sendEmptyMessage(1);
                uiHandler.sendMessage(uiHandler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                uiHandler.sendEmptyMessage(1);
                if(response.code()==200){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // Code 0 shows data.pay_result, or "" when it is absent. Code 10404 shows
                        // the server msg as the result text instead of a toast. Any other code
                        // only toasts msg.
                        if(code==0){
                            JSONObject data = jsonObject.optJSONObject("data");
                            if(data!=null){
                                payResult = data.optString("pay_result");
                                uiHandler.sendEmptyMessage(3);
                            }
                        }else if(code==10404){
                            payResult = msg;
                            uiHandler.sendEmptyMessage(3);
                        }else{
                            uiHandler.sendMessage(uiHandler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        uiHandler.sendMessage(uiHandler.obtainMessage(2,e.getMessage()));
                    }
                }else{
                    // The response is closed before its status message is read for the toast.
                    response.close();
                    uiHandler.sendMessage(uiHandler.obtainMessage(2,response.message()));
                }
            }
        });
    }
}
