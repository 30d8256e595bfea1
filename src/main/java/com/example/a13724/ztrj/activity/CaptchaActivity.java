/*
 * Takes the code texted to a phone number and passes it on to PWD2Activity together with that
 * number, which arrives in the mobile extra. onCreate fixes the call order. findViews must fill
 * the view fields before initData writes the mobile text and before bindListeners attaches the
 * click handlers. Once the next screen starts, this one finishes itself, so going back from there
 * skips it.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

public class CaptchaActivity extends BaseActivity {

    RelativeLayout backLayout;
    TextView mobileText;
    EditText codeEdit;
    Button nextButton;
    Context context;
    /**
     * mobile is read once from the launching intent; code is read again from the input field on
     * every tap of the button.
     */
    String mobile, code;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);

        findViews();
        initData();
        bindListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        mobileText = (TextView) findViewById(R.id.textView);
        codeEdit = (EditText) findViewById(R.id.editText);
        nextButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        context = this;
        mobile = getIntent().getStringExtra("mobile");
        // If the mobile extra is missing, mobile is null and the string concatenation prints it as
        // the word null.
        mobileText.setText("验证码已发送至" + mobile);
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // the code the server texted goes on to the new password screen, which posts it
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = codeEdit.getText().toString();
                // Only an empty entry is refused here; any non-empty text goes on as typed.
                if (code.length() == 0) {
                    Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, PWD2Activity.class);
                    intent.putExtra("mobile", mobile);
                    intent.putExtra("code", code);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
