/*
 * First step of a password reset: it takes an 11-digit phone number, makes the user drag a slider
 * to its end, then asks the server to send a code to that number. The screen title comes from the
 * launching intent's title extra. The request runs on an OkHttp background thread and reports back
 * through the Handler: what 0 and 1 show and hide loading, 2 toasts a message, and 3 opens
 * CaptchaActivity with the number and closes this screen.
 */
package com.example.a13724.ztrj.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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

import org.json.JSONObject;

public class PWD1Activity extends BaseActivity {

    RelativeLayout backLayout, clearLayout;
    TextView titleText;
    EditText phoneEdit;
    Button nextButton;
    Context context;
    Handler handler = new Handler();
    /**
     * phone is captured when the button is clicked. sendCode and what 3 read it later, so both use
     * the number that passed the length check.
     */
    String title, phone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd1);

        findViews();
        initData();
        bindListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);

        clearLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);

        titleText = (TextView) findViewById(R.id.textView);

        phoneEdit = (EditText) findViewById(R.id.editText);

        nextButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        context = this;
        title = getIntent().getStringExtra("title");
        // titleText can be set here only because findViews has already run in onCreate.
        titleText.setText(title);
        // 0: show loading, 1: hide loading, 2: show toast, 3: code sent, open captcha screen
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
                        Intent intent = new Intent(context, CaptchaActivity.class);
                        // Passes "f" as "2" together with the phone number; CaptchaActivity reads
                        // both.
                        intent.putExtra("f", "2");
                        intent.putExtra("mobile", phone);
                        startActivity(intent);
                        // The screen finishes after starting the next one, so going back from
                        // CaptchaActivity skips this screen.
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

        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdit.setText("");
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the login screen: the button turns blue only when exactly 11
                // characters are entered, and the click handler checks again.
                if (phoneEdit.getText().toString().length() == 11) {
                    nextButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    nextButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneEdit.getText().toString();
                // Only the length is checked; a valid length opens the slider dialog rather than
                // sending at once.
                if (phone.length() != 11) {
                    Toast.makeText(context, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    showSliderDialog();
                }
            }
        });
    }

    // The code is only sent once the slider has been dragged to the end
    public void showSliderDialog() {
        // A new dialog is built on every call. Its local backLayout belongs to the dialog view and
        // hides the activity field of the same name.
        final Dialog dialog = new Dialog(context);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_1_1, null);
        RelativeLayout backLayout = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayout);
        SeekBar seekBar = (SeekBar) linearLayout.findViewById(R.id.seekBar);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The check runs when the finger lifts: with a max of 100, releasing at 100
                // dismisses the dialog and calls sendCode, while releasing at 99 snaps the slider
                // back to 0.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    dialog.dismiss();
                    sendCode();
                } else {
                    seekBar.setProgress(0);
                }
            }
        });
        dialog.setContentView(linearLayout);
        // Touches outside don't close the dialog, so only its own back area or a completed slide
        // ends it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void sendCode() {

        handler.sendEmptyMessage(0);

        // The phone number and the event type go as query parameters of a GET request.
        String url = "https://app.backend.example/V2/UcWy/send?mobile=" + phone + "&event_type=edit_pwd";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Loading is hidden first on every response path.
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // A JSON code of 200 sends only what 3, which carries no data; the next
                        // screen gets the number from the phone field.
                        if (code == 200) {
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // For a non-200 HTTP status the reason phrase is shown as a toast.
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }
}
