/*
 * Registers by phone number in two network steps. sendCode asks the server to text a code to the
 * typed number, and register then posts the number, password and code. Both requests finish on
 * OkHttp worker threads, so their callbacks report back only through handler messages. The Handler
 * built in initData turns those messages into loading dialog, toast and finish actions. The phone,
 * code and password fields are refilled from the inputs on each tap and then read by the request
 * methods. The same 11 character length test gates both buttons and also sets the register
 * button's colour.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.io.IOException;

import org.json.JSONObject;

public class Register1Activity extends BaseActivity {

    RelativeLayout backLayout;
    EditText phoneEdit, codeEdit, passwordEdit;
    TextView sendCodeText;
    Button registerButton;
    Context context;
    String phone, code, password;
    /**
     * initData replaces this instance with the message-handling subclass; the first instance only
     * keeps the field non-null until then.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);

        findViews();
        initData();
        bindListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);

        phoneEdit = (EditText) findViewById(R.id.editText1);
        codeEdit = (EditText) findViewById(R.id.editText2);
        passwordEdit = (EditText) findViewById(R.id.editText3);

        sendCodeText = (TextView) findViewById(R.id.textView);

        registerButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        context = this;
        // 0: show loading, 1: hide loading, 2: show toast, 3: registered, back to login
        handler = new Handler() {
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
                        // msg.obj is cast to String, so every what=2 message must carry a String;
                        // all senders here pass a message text.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Only register sends this, and only when the JSON result code is 200.
                        finish();
                        break;
                }
            }
        };
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s. The button is blue at exactly 11
                // characters and grey otherwise, so 10 or 12 characters both give grey. The button
                // stays clickable either way, and its click handler repeats the length check.
                if (phoneEdit.getText().toString().length() == 11) {
                    registerButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    registerButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneEdit.getText().toString();
                // Only the length is checked here; the content goes into the request as typed.
                if (phone.length() != 11) {
                    Toast.makeText(context, "请输入11位数手机号", Toast.LENGTH_SHORT).show();
                } else {
                    sendCode();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneEdit.getText().toString();
                code = codeEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // The checks run in the order phone, code, password, and only the first failure is
                // shown.
                if (phone.length() != 11) {
                    Toast.makeText(context, "请输入11位数手机号", Toast.LENGTH_SHORT).show();
                } else if (code.length() == 0) {
                    Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    register();
                }
            }
        });
    }

    // the server texts a code to the phone; its message is shown either way
    public void sendCode() {

        // Shows the loading dialog before the request starts; every callback path below sends 1
        // first to hide it again.
        handler.sendEmptyMessage(0);

        String url = "https://app.backend.example/V2/UcWy/send?mobile=" + phone + "&event_type=register";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        // enqueue returns at once and the callbacks run later on a worker thread, which is why
        // they only post handler messages.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // On HTTP 200 the server's msg text is shown whatever it says; optString returns a
                // default instead of throwing when msg is absent.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        Log.i("jsonObject", jsonObject.toString());
                        handler.sendMessage(handler.obtainMessage(2, jsonObject.optString("msg")));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // For non-200 replies the HTTP reason phrase is shown instead of any body
                    // text.
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    public void register() {

        handler.sendEmptyMessage(0);

        String url = "https://app.example/V2/UcWy/verify";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        // Sends the three checked inputs as form fields, plus the same event_type value that
        // sendCode uses.
        FormBody body = new FormBody.Builder()
                .add("mobile", phone)
                .add("pwd", password)
                .add("code", code)
                .add("event_type", "register")
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        // This local code is the JSON result code and shadows the field holding
                        // the typed code; the field itself is not changed.
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        handler.sendMessage(handler.obtainMessage(2, msg));
                        // The msg is toasted for every result, but only a result code of 200 also
                        // closes the screen. For example, code 400 with a msg shows the msg and
                        // keeps the form filled for another try.
                        if (code == 200) {
                            handler.sendEmptyMessage(3);
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }
}
