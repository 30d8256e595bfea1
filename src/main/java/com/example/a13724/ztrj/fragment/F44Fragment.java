/*
 * Loads the user's delivery contact (name, phone and address) into three edit fields and saves
 * edits back to the server. `loadAddress` runs when the view is created, and `saveAddress` runs
 * only after the submit button finds all fields filled in. Both send OkHttp requests off the main
 * thread, store the returned fields in `AppSharePreferenceMgr`, and post `Handler` messages: 0
 * shows loading, 1 hides it, 2 shows text in a toast, and 3 refills the fields. The fields are
 * refilled from preferences, not from the message, so preferences carry the data from the network
 * callbacks to the UI.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class F44Fragment extends BaseFragment {

    EditText nameEdit;
    EditText phoneEdit;
    EditText deliveryEdit;
    Button submitButton;

    Context context;
    String userId;
    /**
     * Replaced in `initHandler` by the subclass that handles the message codes.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // `initHandler` must run before `loadAddress`, because `loadAddress` posts message 0
        // straight away.
        View view = inflater.inflate(R.layout.fragment_f42, container, false);
        initViews(view);
        initHandler();
        setListeners();
        loadAddress();
        return view;
    }

    public void initViews(View view) {
        nameEdit = view.findViewById(R.id.editText1);
        phoneEdit = view.findViewById(R.id.editText2);
        deliveryEdit = view.findViewById(R.id.editText3);
        submitButton = view.findViewById(R.id.button);
    }

    public void initHandler() {
        // `context` is read by the toasts, the preference calls and both requests.
        context = getActivity();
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
                        // Reads the stored values, so it shows whatever the latest callback saved.
                        nameEdit.setText((String) AppSharePreferenceMgr.get(context, "name_zhens", ""));
                        phoneEdit.setText((String) AppSharePreferenceMgr.get(context, "phone", ""));
                        // A stored address of the text "null" is shown as an empty field; name and
                        // phone get no such check.
                        if (AppSharePreferenceMgr.get(context, "delivery", "").equals("null"))
                            deliveryEdit.setText("");
                        else
                            deliveryEdit.setText((String) AppSharePreferenceMgr.get(context, "delivery", ""));
                        break;
                }
            }
        };
    }

    public void setListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each empty field stops the submit with its own toast, in the order name, phone,
                // address. Text made only of spaces is not empty here.
                if (TextUtils.isEmpty(nameEdit.getText())) {
                    Toast.makeText(context, "请输入您的姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(phoneEdit.getText())) {
                    Toast.makeText(context, "请输入您的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(deliveryEdit.getText())) {
                    Toast.makeText(context, "请输入您的收货地址", Toast.LENGTH_SHORT).show();
                    return;
                }

                saveAddress();
            }
        });
    }

    public void loadAddress() {
        // Loading is shown before the request, and every callback path sends message 1 first to
        // hide it.
        handler.sendEmptyMessage(0);
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.example/V2/User/address?user_id=" + userId;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url", url);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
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
                        // Unlike the order list, success here is a JSON `code` of 0.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());


                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // When `data` is missing, nothing is stored and the fields are not
                            // refilled.
                            if (data != null) {
                                AppSharePreferenceMgr.put(context, "name_zhens", data.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context, "phone", data.optString("phone"));
                                AppSharePreferenceMgr.put(context, "delivery", data.optString("delivery"));
                                handler.sendEmptyMessage(3);

                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    /**
     * Sends the current text of the three fields as a form POST together with the stored user id.
     */
    public void saveAddress() {
        handler.sendEmptyMessage(0);
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.example/V2/User/address";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("user_id", userId)
                .add("name_zhens", nameEdit.getText().toString())
                .add("phone", phoneEdit.getText().toString())
                .add("delivery", deliveryEdit.getText().toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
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
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());

                        // With code 0 the success toast and the refill are always sent; if `data`
                        // is missing, preferences are unchanged and the refill puts the previously
                        // stored values back over the typed text.
                        if (code == 0) {

                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                AppSharePreferenceMgr.put(context, "name_zhens", data.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context, "phone", data.optString("phone"));
                                AppSharePreferenceMgr.put(context, "delivery", data.optString("delivery"));
                            }
                            handler.sendMessage(handler.obtainMessage(2,"修改成功"));
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }

                    } catch (Exception e) {
                        // This catch takes any exception, including a failure while reading the
                        // body, and shows its message in a toast.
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
