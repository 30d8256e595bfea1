/*
 * Signs a user in with a phone number and password, stores the returned profile, then leaves the
 * screen. onCreate finds the views, builds the main-thread Handler and then attaches the
 * listeners. The login button checks the input and calls login, which posts a form to the server
 * and gets its reply on an OkHttp background thread. Every UI effect from that thread goes through
 * the Handler's what codes, so the callback never touches views itself. The position extra read at
 * start decides every exit: 5 only finishes, and any other value also sends a "MainActivity"
 * broadcast carrying a position.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.utils.DataCleanManager;

import java.io.IOException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    RelativeLayout backLayout, registerLayout, clearLayout, passwordToggleLayout;
    EditText phoneEdit, passwordEdit;
    Button loginButton;
    TextView forgotPasswordText;
    Context context;
    /**
     * Taken from the launching intent, defaulting to 0; the value 5 makes every exit path finish
     * without broadcasting.
     */
    int position;
    String phone, password;
    /**
     * Replaced in initData before any listener can post to it, so every later message reaches the
     * replacement rather than this plain instance.
     */
    Handler handler = new Handler();
    /**
     * Its parity picks the next state of the password field: it starts at 0, so the first tap
     * shows the text, the second hides it, and so on.
     */
    int toggleCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The order matters: bindListeners uses the views that findViews looked up, and the
        // listeners rely on context, position and the Handler set by initData.
        findViews();
        initData();
        bindListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        registerLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        clearLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);
        passwordToggleLayout = (RelativeLayout) findViewById(R.id.relativeLayout4);

        phoneEdit = (EditText) findViewById(R.id.editText1);
        passwordEdit = (EditText) findViewById(R.id.editText2);

        loginButton = (Button) findViewById(R.id.button);

        forgotPasswordText = (TextView) findViewById(R.id.textView);
    }

    public void initData() {
        context = this;
        position = getIntent().getIntExtra("position", 0);
        // 0: show loading, 1: hide loading, 2: show toast, 3: login finished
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
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // On success a non-5 position is passed back unchanged in the broadcast,
                        // unlike the back paths, which always send 1.
                        if (position == 5) {
                            finish();
                        } else {
                            Intent intent = new Intent("MainActivity");
                            intent.putExtra("position", position);
                            sendBroadcast(intent);
                            finish();
                        }
                        break;
                }
            }
        };
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit rule as the back key in onKeyDown: finish for position 5, otherwise
                // broadcast position 1 first.
                if (position == 5) {
                    finish();
                } else {
                    Intent intent = new Intent("MainActivity");
                    intent.putExtra("position", 1);
                    sendBroadcast(intent);
                    finish();
                }
            }
        });

        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, Register1Activity.class));
            }
        });

        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneEdit.setText("");
            }
        });

        // Each tap toggles between showing and hiding the password
        passwordToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleCount % 2 == 0) {
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Changing the input type moves the cursor, so it is put back after the last
                // character; with "abc" typed the selection goes to 3.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                toggleCount++;
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a length of exactly 11 turns the button blue; 10 or 12 characters leave it
                // grey. The colour is only a hint, because the button stays clickable and its
                // onClick checks again.
                if (phoneEdit.getText().toString().length() == 11) {
                    loginButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    loginButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // The phone length is checked before the password, so one toast at most is shown.
                // login runs only when both checks pass, and it reads the phone and password
                // fields stored just above.
                if (phone.length() != 11) {
                    Toast.makeText(context, "请输入11位数手机号", Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    login();
                }
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PWD1Activity.class);
                intent.putExtra("title", "忘记密码");
                startActivity(intent);
            }
        });
    }

    public void login() {

        // Queued as what 0 before the request starts; every callback path below sends what 1 first
        // to hide it again.
        handler.sendEmptyMessage(0);

        String url = "https://app.backend.example/V2/UcWy/login";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder()
                .add("mobile", phone)
                .add("pwd", password)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // enqueue returns at once. The callbacks run on OkHttp's thread, which is why they post to
        // the Handler instead of touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // There are two levels of success: HTTP status 200, then a JSON "code" of 200. Any
                // other JSON code toasts the server's msg, and a parse failure toasts the
                // exception message.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        if (code == 200) {
                            // The toast, the Runnable that stores the profile and what 3 reach the
                            // same looper in that order. The preferences are therefore written
                            // before the exit step finishes the activity.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            final JSONObject json = jsonObject;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The old cache is cleared before the new user's fields are
                                    // written, so nothing from an earlier account stays next to
                                    // them.
                                    DataCleanManager.clearAllCache(context);
                                    JSONObject jsonObject1 = json.optJSONObject("data");
                                    AppSharePreferenceMgr.put(context, "user_id", jsonObject1.optString("user_id"));
                                    AppSharePreferenceMgr.put(context, "name", jsonObject1.optString("name"));
                                    AppSharePreferenceMgr.put(context, "phone", jsonObject1.optString("phone"));
                                    AppSharePreferenceMgr.put(context, "m_time", jsonObject1.optString("m_time"));
                                    AppSharePreferenceMgr.put(context, "ipaddress", jsonObject1.optString("ipaddress"));
                                    AppSharePreferenceMgr.put(context, "token", jsonObject1.optString("token"));
                                    // The stored image address is the server's base address
                                    // followed by the returned head_img path.
                                    AppSharePreferenceMgr.put(context, "head_img", "https://app.backend.example" + jsonObject1.optString("head_img"));
                                }
                            });
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // For a non-200 status the HTTP reason phrase is shown as a toast.
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule as the back layout. Returning true consumes the key
        // so the default back handling doesn't run as well; all other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (position == 5) {
                finish();
            } else {
                Intent intent = new Intent("MainActivity");
                intent.putExtra("position", 1);
                sendBroadcast(intent);
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
