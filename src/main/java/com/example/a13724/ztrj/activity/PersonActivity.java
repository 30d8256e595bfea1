/*
 * Shows and edits the signed-in user's profile. On open it loads the profile from the server with
 * the stored user id and token, caches the fields in shared preferences and fills the views from
 * that cache. Name and delivery fields become editable on tap, and the avatar can be replaced
 * through an image selector once storage permission is granted. Saving sends a multipart POST
 * holding only the fields that differ from the cache, plus any picked image. Any non-success
 * server code clears the preferences and opens LoginActivity. After a successful save, leaving the
 * screen sends an "F4Fragment" broadcast.
 */
package com.example.a13724.ztrj.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.imageview.Config;
import com.example.a13724.ztrj.imageview.ShowImagesDialog;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.utils.DataCleanManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;

public class PersonActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * the storage-permission result apart from other requests.
     */
    protected static final int permissionRequestCode = 101;

    TextView backView;
    TextView saveView;
    TextView pickPhotoView;
    TextView editNameView;
    TextView phoneView;
    TextView editDeliveryView;
    RoundedImageView avatarView;
    EditText nameInput;
    EditText deliveryInput;
    /**
     * Replaced in initData by the message-handling Handler; loadUserInfo runs after initData in
     * onCreate, so its loading message reaches the replacement.
     */
    Handler handler = new Handler();
    Context context;
    /**
     * Replaced by the selector's result list; only the first path is previewed and uploaded, and
     * the list is passed back to the selector as the preselection.
     */
    ArrayList<String> selectedImages = new ArrayList<>();
    /**
     * Remote avatar address shown in the full-screen preview; set from the cached head_img after a
     * load or a save.
     */
    String avatarUrl;
    /**
     * 0 until a save succeeds, then 1; at 1 the back button and back key also send the
     * "F4Fragment" broadcast.
     */
    int editState = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        initViews();
        initData();
        setListeners();
        loadUserInfo();
    }

    public void initViews() {
        backView = (TextView) findViewById(R.id.textView1);
        saveView = (TextView) findViewById(R.id.textView2);
        pickPhotoView = (TextView) findViewById(R.id.textView3);
        editNameView = (TextView) findViewById(R.id.textView4);
        phoneView = (TextView) findViewById(R.id.textView5);
        editDeliveryView = (TextView) findViewById(R.id.textView6);
        avatarView = (RoundedImageView) findViewById(R.id.imageView);
        nameInput = (EditText) findViewById(R.id.editText1);
        deliveryInput = (EditText) findViewById(R.id.editText2);
    }

    @SuppressLint("NewApi")
    public void initData() {
        context = this;
        // Install an empty VM policy so sharing file:// URIs does not fail
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // 0: show loading, 1: hide loading, 2: toast message text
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
                }
            }
        };
        // The real display size is written into Config's static fields, which are shared beyond
        // this activity.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Config.EXACT_SCREEN_HEIGHT = metrics.heightPixels;
        Config.EXACT_SCREEN_WIDTH = metrics.widthPixels;
    }

    public void setListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a successful save there is nothing to announce, so the screen just
                // closes; otherwise the broadcast goes out first.
                if (editState == 0) {
                    finish();
                } else {
                    Intent intent = new Intent("F4Fragment");
                    sendBroadcast(intent);
                    finish();
                }
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserInfo();
            }
        });
        pickPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        editNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs stay disabled until their edit label is tapped; the cursor goes to
                // the end of the existing text.
                nameInput.setEnabled(true);
                nameInput.setSelection(nameInput.getText().toString().length());
            }
        });
        editDeliveryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryInput.setEnabled(true);
                deliveryInput.setSelection(deliveryInput.getText().toString().length());
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview gets a one-item list holding the current remote avatar, opened at
                // index 0.
                List<String> imageUrls = new ArrayList<>();
                imageUrls.add(avatarUrl);
                new ShowImagesDialog(context, imageUrls, 0).show();
            }
        });
    }

    public void loadUserInfo() {
        handler.sendEmptyMessage(0);
        // Both values default to an empty string when nothing is cached.
        String userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String token = (String) AppSharePreferenceMgr.get(context, "token", "");
        String url = "https://app.example/V2/UcWy/saveInfo?user_id=" + userId + "&token=" + token;
        // The logged address leaves out the token, which is sent in the real query.
        Log.i("url", "https://app.example/V2/UcWy/saveInfo?user_id=" + userId);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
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
                        String str = new String(response.body().bytes(), "UTF-8");
                        JSONObject jsonObject = new JSONObject(str);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            // On success the profile cache is cleared through DataCleanManager,
                            // and then the returned data object is copied into preferences.
                            DataCleanManager.clearAllCache(context);
                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");
                            AppSharePreferenceMgr.put(context, "user_id", jsonObject2.optString("user_id"));
                            AppSharePreferenceMgr.put(context, "phone", jsonObject2.optString("phone"));
                            // The server returns a path; the request host is prepended, so a path
                            // "/a.png" is stored as that host plus "/a.png".
                            AppSharePreferenceMgr.put(context, "head_img", "https://app.example" + jsonObject2.optString("head_img"));
                            AppSharePreferenceMgr.put(context, "name", jsonObject2.optString("name"));
                            AppSharePreferenceMgr.put(context, "delivery", jsonObject2.optString("delivery"));
                            // View updates must run on the UI thread, so this Runnable reads the
                            // freshly stored values back through the Handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    avatarUrl = (String) AppSharePreferenceMgr.get(context, "head_img", "");
                                    Glide.with(context).load(avatarUrl).into(avatarView);
                                    nameInput.setText((String) AppSharePreferenceMgr.get(context, "name", ""));
                                    // A JSON null delivery field is stored as the text "null",
                                    // which is shown as an empty field.
                                    if(((String) AppSharePreferenceMgr.get(context, "delivery", "")).equals("null")) {
                                        deliveryInput.setText("");
                                    } else {
                                        deliveryInput.setText((String) AppSharePreferenceMgr.get(context, "delivery", ""));
                                    }
                                    phoneView.setText((String) AppSharePreferenceMgr.get(context, "phone", ""));
                                }
                            });
                        } else {
                            // Any other code shows the server's msg and then sends the user to
                            // LoginActivity with position 4, closing this screen.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 4);
                                    startActivity(intent);
                                    finish();
                                    // Clearing all preferences removes the cached user id and
                                    // token, so later requests need a new login.
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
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

    public void saveUserInfo() {
        handler.sendEmptyMessage(0);
        String userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String token = (String) AppSharePreferenceMgr.get(context, "token", "");
        String url = "https://app.example/V2/UcWy/saveInfo";
        Log.i("url", url);
        OkHttpClient okHttpClient = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("token", token);
        // Each text is compared with its cached value, so only changed fields are sent. Example:
        // with "Ann" cached, an unchanged "Ann" sends no nickname, while "Bo" sends nickname "Bo".
        if (!nameInput.getText().toString().equals(AppSharePreferenceMgr.get(context, "name", ""))) {
            builder.addFormDataPart("nickname", nameInput.getText().toString());
        }
        if (!deliveryInput.getText().toString().equals(AppSharePreferenceMgr.get(context, "delivery", ""))) {
            builder.addFormDataPart("delivery", deliveryInput.getText().toString());
        }
        // An avatar part is added only after the selector has returned a path; the first entry is
        // uploaded as image/jpg.
        if (selectedImages.size() > 0) {
            String filename = selectedImages.get(0);
            File file = new File(filename);
            // The part is built by hand, so the filename in the header is the full local path, not
            // just the file name.
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"avatar\";filename=\"" + filename + "\""), RequestBody.create(MediaType.parse("image/jpg"), file));
            Log.i("picture", filename);
        }
        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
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
                        String str = new String(response.body().bytes(), "UTF-8");
                        JSONObject jsonObject = new JSONObject(str);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            DataCleanManager.clearAllCache(context);
                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");
                            // Only head_img, name and delivery are refreshed, so the comparisons
                            // in the next save run against the saved values.
                            AppSharePreferenceMgr.put(context, "head_img", "https://app.example" + jsonObject2.optString("head_img"));
                            AppSharePreferenceMgr.put(context, "name", jsonObject2.optString("name"));
                            AppSharePreferenceMgr.put(context, "delivery", jsonObject2.optString("delivery"));
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After the save, edit mode is marked for the back broadcast,
                                    // the inputs are locked again, and the avatar preview is
                                    // pointed at the new remote image.
                                    editState = 1;
                                    nameInput.setEnabled(false);
                                    deliveryInput.setEnabled(false);
                                    avatarUrl = (String) AppSharePreferenceMgr.get(context, "head_img", "");
                                    // Clicks were turned off while a local image was only picked,
                                    // so the preview would not show the old remote avatar; the
                                    // click is restored once avatarUrl is current.
                                    avatarView.setClickable(true);
                                }
                            });
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    // Same path as a failed load, but LoginActivity receives
                                    // position 1 here instead of 4.
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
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

    public void pickImage() {
        // Before JELLY_BEAN, READ_EXTERNAL_STORAGE was not checked, so the selector opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int hasReadSDCardPerm = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadSDCardPerm != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), permissionRequestCode);
            } else {
                // Opens in single-pick mode with a camera option, preselecting the current list;
                // result code 1 is handled in onActivityResult.
                MultiImageSelector.create(this).showCamera(true).single().origin(selectedImages).start(this, 1);
            }
        } else {
            MultiImageSelector.create(this).showCamera(true).single().origin(selectedImages).start(this, 1);
        }
    }

    public void requestPermission(final String permission, String rationale, final int requestCode) {
        // When the system says a rationale is due, a dialog explains the permission first; OK asks
        // for it, and Cancel just closes the dialog without asking.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PersonActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // A grant calls pickImage again, which now passes the check and opens the selector; a
            // denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick from the selector started with code 1 is handled; a cancelled pick
        // keeps the previous selection.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            selectedImages = data.getStringArrayListExtra("select_result");
            Glide.with(context).load(selectedImages.get(0)).into(avatarView);
            avatarView.setClickable(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key mirrors the back view's rule and returns true so the system does not handle
        // it as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editState == 0) {
                finish();
            } else {
                Intent intent = new Intent("F4Fragment");
                sendBroadcast(intent);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
