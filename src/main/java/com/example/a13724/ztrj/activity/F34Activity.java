/*
 * Collects a receiver name, phone and delivery address, checks that none is empty, and posts them
 * as a form together with the stored user id. The OkHttp callback runs off the main thread and
 * reports back through the handler built in initData. That handler's codes 0 to 3 show loading,
 * hide loading, show a toast and finish. On success the returned address is cached in shared
 * preferences, and a tjdz broadcast tells F33Activity to reload its address panel before this
 * screen closes.
 */
package com.example.a13724.ztrj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;

import org.json.JSONObject;

public class F34Activity extends BaseActivity {
    RelativeLayout backLayout; // OnClick Event
    TextView titleText;
    EditText nameInput, phoneInput, addressInput; // User Input
    Button saveButton; // Save Address
    Context context;
    String userId;
    DoneReceiver receiver;
    /**
     * Placeholder, replaced in initData by the handler that understands message codes 0 to 3.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f34);

        bindViews();
        initData();
        setListeners();
    }

    public void bindViews(){
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleText = (TextView) findViewById(R.id.textView);
        nameInput = (EditText) findViewById(R.id.editText1);
        phoneInput = (EditText) findViewById(R.id.editText2);
        addressInput = (EditText) findViewById(R.id.editText3);
        saveButton = (Button) findViewById(R.id.button);
    }

    public void initData(){
        context = this;
        // The caller sets the title through the f extra, so this one screen serves both adding and
        // editing.
        titleText.setText(getIntent().getStringExtra("f"));
        receiver = new DoneReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("tjdd");
        // Registered here and unregistered in onDestroy.
        registerReceiver(receiver,filter);
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: {
                        showLoading();
                        break;
                    }
                    case 1: {
                        hideLoading();
                        break;
                    }
                    case 2: {
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 3: {
                        // Broadcast before finishing, so a listening F33Activity reloads the
                        // address that was just saved.
                        sendBroadcast(new Intent("tjdz"));
                        finish();
                        break;
                    }
                }
            }
        };
    }

    public void setListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                F34Activity.this.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order name, phone, address. Only the first empty one
                // gets a toast, and nothing is sent. Whitespace-only text passes, because isEmpty
                // checks length only.
                if (TextUtils.isEmpty(nameInput.getText())) {
                    Toast.makeText(context,"请输入您的姓名",Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(phoneInput.getText())) {
                    Toast.makeText(context,"请输入您的手机号",Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(addressInput.getText())) {
                    Toast.makeText(context,"请输入您的收货地址",Toast.LENGTH_SHORT).show();
                } else {
                    saveAddress();
                }
            }
        });
    }

    // 保存用户填写的地址信息
    public void saveAddress() {
        // Every callback path sends 1 first, so loading is hidden whatever the outcome.
        handler.sendEmptyMessage(0);
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.store.example/V2/User/address";
        Log.i("url",url);
        OkHttpClient client = new OkHttpClient();
        // The form keys are user_id, name_zhens, phone and delivery. The last three match the
        // preference keys that F33Activity reads.
        FormBody body = new FormBody.Builder().add("user_id",userId).add("name_zhens",nameInput.getText().toString()).add("phone",phoneInput.getText().toString()).add("delivery",addressInput.getText().toString()).build();
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // If data is absent, the preferences keep their old values, but the
                            // save still counts as successful.
                            if (data != null){
                                AppSharePreferenceMgr.put(context,"name_zhens",data.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context,"phone",data.optString("phone"));
                                AppSharePreferenceMgr.put(context,"delivery",data.optString("delivery"));
                            }
                            // The toast with the server's msg is queued before message 3, so it is
                            // shown before the broadcast and the finish.
                            handler.sendMessage(handler.obtainMessage(2,msg));
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }

    public class DoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in initData.
        unregisterReceiver(receiver);
    }
}
