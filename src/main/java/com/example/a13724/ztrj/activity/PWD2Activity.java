/*
 * Second step of a password reset: the user enters a new password twice, and it is posted to the
 * server together with the mobile number and code received from the previous screen. onCreate
 * binds the views, reads the Intent extras and installs a main-thread Handler, then wires the
 * listeners, in that order. The submit button checks the input before calling submitPassword.
 * submitPassword's network callbacks run off the UI thread and report back only through integer
 * Handler messages. A confirmed success closes the screen.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

import java.io.IOException;

import org.json.JSONObject;

public class PWD2Activity extends BaseActivity {

    RelativeLayout backLayout;
    RelativeLayout togglePwdLayout1;
    RelativeLayout togglePwdLayout2;
    EditText pwdInput;
    EditText confirmPwdInput;
    Button submitButton;
    Context context;
    /**
     * Replaced in initData by the Handler that understands the message codes; onCreate runs
     * initData before setListeners, so every send from a listener or callback reaches that
     * replacement.
     */
    Handler handler = new Handler();
    /**
     * Only the parity of these click counters matters: even means the next tap reveals the text,
     * odd means it hides it again.
     */
    int pwdVisibilityCount1 = 0;
    int pwdVisibilityCount2 = 0;
    /**
     * mobile and code are read from the launching Intent in initData; newPwd is set only after
     * both fields pass validation.
     */
    String mobile;
    String code;
    String newPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd2);
        initViews();
        initData();
        setListeners();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        togglePwdLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout2);
        togglePwdLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout3);
        pwdInput = (EditText) findViewById(R.id.editText1);
        confirmPwdInput = (EditText) findViewById(R.id.editText2);
        submitButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        context = this;
        mobile = getIntent().getStringExtra("mobile");
        code = getIntent().getStringExtra("code");
        // 0: show loading, 1: hide loading, 2: toast message text, 3: close screen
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
                        Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        finish();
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
        togglePwdLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: the count starts at 0, so the first tap shows the password and sets the
                // count to 1; the second tap sees 1, restores the hidden password type and sets it
                // to 2.
                if (pwdVisibilityCount1 % 2 == 0) {
                    pwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // current text.
                pwdInput.setSelection(pwdInput.getText().toString().length());
                pwdVisibilityCount1++;
            }
        });
        togglePwdLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwdVisibilityCount2 % 2 == 0) {
                    confirmPwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    confirmPwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                confirmPwdInput.setSelection(confirmPwdInput.getText().toString().length());
                pwdVisibilityCount2++;
            }
        });
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the two full texts on every change. Two empty fields count as equal and
                // turn the button blue, so the colour is only a hint; the click handler checks for
                // empty input on its own.
                if (pwdInput.getText().toString().equals(confirmPwdInput.getText().toString())) {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pwdInput.getText().toString().equals(confirmPwdInput.getText().toString())) {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an empty field is reported before a mismatch, and only a
                // non-empty matching pair reaches the request.
                if (TextUtils.isEmpty(pwdInput.getText().toString()) || TextUtils.isEmpty(confirmPwdInput.getText().toString())) {
                    Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                } else if (!pwdInput.getText().toString().equals(confirmPwdInput.getText().toString())) {
                    Toast.makeText(context, "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
                } else {
                    // Stored in a field because submitPassword reads the password from here, not
                    // from the view.
                    newPwd = pwdInput.getText().toString();
                    submitPassword();
                }
            }
        });
    }

    public void submitPassword() {
        // Shows loading before the asynchronous call; every callback path sends message 1 first,
        // so the indicator is always cleared.
        handler.sendEmptyMessage(0);
        String url = "https://app.example/V2/UcWy/verify";
        Log.i("url", url);
        OkHttpClient okHttpClient = new OkHttpClient();
        // The event_type value tells the shared verify endpoint which action the code is for.
        FormBody requestBody = new FormBody.Builder()
                .add("mobile", mobile)
                .add("pwd", newPwd)
                .add("code", code)
                .add("event_type", "edit_pwd")
                .build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure: the exception message is toasted and the screen stays open so
                // the user can retry.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if(response.code() == 200) {
                    try {
                        // The body is read once as UTF-8 and parsed as JSON; a parse error falls
                        // into the catch below.
                        String str = new String(response.body().bytes(), "UTF-8");
                        JSONObject jsonObject = new JSONObject(str);
                        // This local int shadows the SMS code field for the rest of the block; it
                        // is the server's result code.
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // Only a JSON code of 200 counts as success; the toast is queued before
                        // message 3, so the message is shown and then the screen closes. Any other
                        // code only shows the server's msg.
                        if (code == 200) {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        // Any parse or read failure is shown as its exception message, and the
                        // screen stays open.
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // For a non-200 HTTP status only the status text is shown, and the unread
                    // response is closed.
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }
}
