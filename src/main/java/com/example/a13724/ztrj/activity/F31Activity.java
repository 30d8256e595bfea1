/*
 * Shows a course's detail screen: it fetches the course named by the "kc_id" extra and fills a
 * header, a horizontal list of selectable subjects, a catalog list and a web view. A signed-in
 * user can add the selected subjects to the cart or submit them as an order. Network calls run
 * through OkHttp callbacks on a background thread and hand all UI work back to the main thread
 * through the shared handler, whose messages 0, 1 and 2 show loading, hide loading and show a
 * toast. Selection state lives in the subject adapter's selectedPositions, which the add-to-cart
 * broadcast receiver and the checkout button both read as indexes into courses. onCreate must
 * build the views and the subject adapter before the detail request, since the request's response
 * notifies that adapter.
 */
package com.example.a13724.ztrj.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.utils.DensityUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程详情界面
 */
public class F31Activity extends BaseActivity{

    ScrollView scrollView;
    RelativeLayout backLayout;
    ImageView courseImage;
    TextView tab1Button;
    TextView tab2Button;
    TextView courseNameView;
    TextView priceView;
    /**
     * Shows the cart total set by loadCartCount or addToCart, and is hidden when that total is 0.
     */
    TextView cartBadge;
    TextView addToCartButton;
    TextView checkoutButton;
    View tab1Indicator;
    View tab2Indicator;
    RecyclerView courseList;
    /**
     * Only gets an adapter when the second tab is clicked; until then catalogAdapter stays null.
     */
    RecyclerView catalogList;
    WebView detailWebView;

    LinearLayout tab1Content;
    LinearLayout tab1Extra;
    LinearLayout callButton;
    LinearLayout hotlineButton;
    LinearLayout cartButton;

    Context context;
    /**
     * Read from the "kc_id" intent extra and appended to the detail request's query; it is null if
     * the extra is missing.
     */
    String courseId;
    String courseImageUrl;
    String userId;

    CartReceiver cartReceiver;

    /**
     * These three are written on the OkHttp callback thread while the detail response is parsed,
     * and are read afterwards inside the runnable posted to the main thread.
     */
    String contentUrl;
    String courseName;
    String priceRange;

    MyAdapter1 courseAdapter;
    MyAdapter2 catalogAdapter;

    /**
     * Backing lists shared by reference with the two adapters, so they are refilled in place with
     * clear and addAll rather than reassigned.
     */
    List<CartItem> courses = new ArrayList<>();
    List<CartItem> catalogs = new ArrayList<>();

    /**
     * Scratch list that CartReceiver rebuilds on every broadcast and passes to addToCart.
     */
    List<CartItem> selectedCourses = new ArrayList<>();
    /**
     * Filled by a successful submitOrder response and handed to F33Activity as the "list" extra.
     */
    List<CartItem> orderCourses = new ArrayList<>();

    /**
     * Only a placeholder: initData replaces it with a handler that interprets message codes,
     * created on the main thread, so runnables posted to it run on the main thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f31);
        initViews();
        // initData needs the views from initViews, because it configures the web view, and it
        // installs the message handler that every later request uses.
        initData();
        initListeners();
        // The subject adapter must exist before loadCourseDetail runs, because its main-thread
        // runnable calls courseAdapter.notifyDataSetChanged without a null check.
        initCourseList();
        loadCourseDetail();
    }

    /**
     * 初始化布局
     */
    public void initViews(){
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        courseImage = (ImageView) findViewById(R.id.imageView);
        tab1Button = (TextView) findViewById(R.id.textView1);
        tab2Button = (TextView) findViewById(R.id.textView2);
        courseNameView = (TextView) findViewById(R.id.textView3);
        priceView = (TextView) findViewById(R.id.textView4);
        cartBadge = (TextView) findViewById(R.id.textView5);
        addToCartButton = (TextView) findViewById(R.id.textView6);
        checkoutButton = (TextView) findViewById(R.id.textView7);
        tab1Indicator = findViewById(R.id.view1);
        tab2Indicator = findViewById(R.id.view2);
        courseList = (RecyclerView) findViewById(R.id.recyclerView1);
        catalogList = (RecyclerView) findViewById(R.id.recyclerView2);
        detailWebView = (WebView) findViewById(R.id.webView);

        tab1Content = (LinearLayout) findViewById(R.id.linearLayout01);
        tab1Extra = (LinearLayout) findViewById(R.id.linearLayout02);
        callButton = (LinearLayout) findViewById(R.id.linearLayout1);
        hotlineButton = (LinearLayout) findViewById(R.id.linearLayout2);
        cartButton = (LinearLayout) findViewById(R.id.linearLayout3);
    }

    /**
     * 初始化数据
     */
    public void initData(){
        context = this;
        courseId = getIntent().getStringExtra("kc_id");
        // The web view starts with JavaScript enabled and a fixed page until the detail response
        // supplies contentUrl.
        detailWebView.getSettings().setJavaScriptEnabled(true);
        detailWebView.loadUrl("https://www.baidu.com");
        cartReceiver = new CartReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gwc");
        // The receiver listens for the "gwc" action that the add-to-cart button sends, and stays
        // registered until onDestroy unregisters it.
        registerReceiver(cartReceiver,intentFilter);
        // Messages sent from the OkHttp callback threads are handled here on the main thread: 0
        // shows the loading view, 1 hides it and 2 toasts msg.obj, which must be a String for the
        // cast to succeed.
        handler = new Handler(){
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
    }

    /**
     * 初始化监听器
     */
    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tab1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to the first tab colours it blue, shows its indicator and both content
                // blocks, and hides the catalog list; the second tab does the reverse.
                tab1Button.setTextColor(getResources().getColor(R.color.app_blue));
                tab2Button.setTextColor(getResources().getColor(R.color.app_grey_3));
                tab1Indicator.setVisibility(View.VISIBLE);
                tab2Indicator.setVisibility(View.INVISIBLE);
                tab1Content.setVisibility(View.VISIBLE);
                tab1Extra.setVisibility(View.VISIBLE);
                catalogList.setVisibility(View.GONE);
            }
        });
        tab2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab1Button.setTextColor(getResources().getColor(R.color.app_grey_3));
                tab2Button.setTextColor(getResources().getColor(R.color.app_blue));
                tab1Indicator.setVisibility(View.INVISIBLE);
                tab2Indicator.setVisibility(View.VISIBLE);
                tab1Content.setVisibility(View.GONE);
                tab1Extra.setVisibility(View.GONE);
                catalogList.setVisibility(View.VISIBLE);
                // Every click on this tab creates a new catalog adapter over the same catalogs
                // list.
                initCatalogList();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Android 6.0 on, CALL_PHONE is a runtime permission. If it is missing, the
                // request goes out with code 1 and the call waits for onRequestPermissionsResult;
                // otherwise the call starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int checkPermission = android.support.v4.content.ContextCompat.checkSelfPermission(F31Activity.this,  Manifest.permission.CALL_PHONE);
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(F31Activity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        callHotline();
                    }
                } else {
                    callHotline();
                }
            }
        });
        // Same permission flow as callButton, sharing request code 1, so both buttons end in
        // callHotline.
        hotlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int checkPermission = android.support.v4.content.ContextCompat.checkSelfPermission(F31Activity.this,  Manifest.permission.CALL_PHONE);
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(F31Activity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        callHotline();
                    }
                } else {
                    callHotline();
                }
            }
        });
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored user_id means nobody is signed in, so the login screen opens
                // with position 5; otherwise the cart screen F32Activity opens.
                if (TextUtils.isEmpty((String)AppSharePreferenceMgr.get(context,"user_id",""))) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("position", 5);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, F32Activity.class);
                    startActivity(intent);
                }
            }
        });
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty((String)AppSharePreferenceMgr.get(context,"user_id",""))) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("position", 5);
                    startActivity(intent);
                } else {
                    // The adapter's selectedPositions decides whether anything is selected; the
                    // cart request itself is made by CartReceiver when it receives the "gwc"
                    // broadcast.
                    if (courseAdapter.selectedPositions.size() == 0) {
                        Toast.makeText(context, "请选择需要加入购物车的科目", Toast.LENGTH_SHORT).show();
                    } else {
                        context.sendBroadcast(new Intent("gwc"));
                    }
                }
            }
        });
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty((String)AppSharePreferenceMgr.get(context,"user_id",""))) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("position", 5);
                    startActivity(intent);
                } else {
                    if (courseAdapter.selectedPositions.size() == 0) {
                        Toast.makeText(context, "请先选择科目", Toast.LENGTH_SHORT).show();
                    } else {
                        // Builds one query string with a cou_id[] pair per selected subject, in
                        // the order the subjects were selected. For selectedPositions ["2","0"] it
                        // yields "cou_id[]=" + the id of courses[2] + "&cou_id[]=" + the id of
                        // courses[0].
                        String orderParams = "";
                        for (int i = 0; i < courseAdapter.selectedPositions.size(); i++) {
                            if (i == courseAdapter.selectedPositions.size() - 1) {
                                // Only the final pass leaves off the trailing "&" and starts the
                                // request, so each click calls submitOrder once with the full
                                // string.
                                orderParams = orderParams + "cou_id[]=" + courses.get(Integer.parseInt(courseAdapter.selectedPositions.get(i))).getCouId();
                                submitOrder(orderParams);
                            } else {
                                orderParams = orderParams + "cou_id[]=" + courses.get(Integer.parseInt(courseAdapter.selectedPositions.get(i))).getCouId() + "&";
                            }
                        }
                        Log.i("s", "" + orderParams);
                    }
                }
            }
        });
    }

    /**
     * 拨打热线
     */
    public void callHotline() {
        // ACTION_CALL dials directly instead of opening the dialer, which is why the callers check
        // CALL_PHONE first on Android 6.0 and later.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:4000000000"));
        startActivity(intent);
    }

    /**
     * 加载课程详情
     */
    public void loadCourseDetail(){
        // Loading is shown before the request; both callbacks send 1 first, so loading is hidden
        // whatever the outcome.
        handler.sendEmptyMessage(0);
        String url = "https://app.example/V2/Product/detail?kc_id=" + courseId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        // The callbacks run on an OkHttp worker thread, so views are only touched through handler
        // messages or posted runnables.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // HTTP status and JSON code are checked separately. A non-200 status toasts the
                // status message and closes the response. A 200 status whose JSON code is not 200
                // toasts the server's msg.
                if (response.code() == 200) {
                    String result = new String(response.body().bytes(), "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if(code == 200){
                            // Parsed items go into fresh local lists first, so the adapter-backed
                            // lists are only changed on the main thread.
                            final List<CartItem> newCourses = new ArrayList<>();
                            final List<CartItem> newCatalogs = new ArrayList<>();
                            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                            // When data is missing, nothing is shown and no toast appears, because
                            // the loading view has already been hidden.
                            if(dataJsonObject != null){
                                courseName = dataJsonObject.optString("kc_name");
                                courseImageUrl = dataJsonObject.optString("kc_image");
                                contentUrl = dataJsonObject.optString("kc_centen");
                                priceRange = dataJsonObject.optString("price_range");
                                JSONArray catalogArray = dataJsonObject.optJSONArray("catalog");
                                // Each catalog entry keeps its txt_id, its title and the strings
                                // of its sub_title array. An entry without sub_title still gets an
                                // empty list, which MyAdapter2.bindItem relies on.
                                if (catalogArray != null && catalogArray.length() > 0) {
                                    for (int i = 0; i < catalogArray.length(); i++) {
                                        CartItem catalog = new CartItem();
                                        JSONObject catalogJsonObject = catalogArray.optJSONObject(i);
                                        catalog.setTxtId(catalogJsonObject.optString("txt_id"));
                                        catalog.setTitle(catalogJsonObject.optString("title"));
                                        List<String> subTitles = new ArrayList<>();
                                        JSONArray subTitleArray = catalogJsonObject.optJSONArray("sub_title");
                                        if (subTitleArray != null && subTitleArray.length() > 0) {
                                            for (int j = 0; j < subTitleArray.length(); j++) {
                                                String subTitle = (String)subTitleArray.opt(j);
                                                subTitles.add(subTitle);
                                            }
                                        }
                                        catalog.setSubTitles(subTitles);
                                        newCatalogs.add(catalog);
                                    }
                                }
                                JSONArray courseArray = dataJsonObject.optJSONArray("course");
                                if (courseArray != null && courseArray.length() > 0) {
                                    for (int i = 0; i < courseArray.length(); i++) {
                                        CartItem course = new CartItem();
                                        JSONObject courseJsonObject = courseArray.optJSONObject(i);
                                        course.setCouId(courseJsonObject.optString("cou_id"));
                                        course.setAbbreviation(courseJsonObject.optString("abbreviation"));
                                        // cou_money is read as a double; optDouble yields NaN when
                                        // the value is missing or not numeric, and that NaN then
                                        // shows as the price text.
                                        course.setCouMoney(courseJsonObject.optDouble("cou_money"));
                                        // Every subject reuses the course's header image and takes
                                        // its abbreviation as title and cou_money as price, so it
                                        // carries the same fields as cart entries.
                                        course.setImage(courseImageUrl);
                                        course.setTitle(courseJsonObject.optString("abbreviation"));
                                        course.setPrice(courseJsonObject.optDouble("cou_money"));
                                        // Subjects are paired with catalog entries by index. With
                                        // 3 subjects and 2 catalog entries, subjects 0 and 1 get
                                        // the txt_id of entries 0 and 1, and subject 2 gets no
                                        // txt_id.
                                        if (i < newCatalogs.size()) {
                                            course.setTxtId(newCatalogs.get(i).getTxtId());
                                        }
                                        newCourses.add(course);
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Glide only loads into the activity while it is neither
                                        // finishing nor destroyed; the text and list updates below
                                        // run either way.
                                        if(!isActivityDestroyed((Activity)context)){
                                            Glide.with(context).load(courseImageUrl).into(courseImage);
                                        }
                                        courseNameView.setText(courseName);
                                        priceView.setText(priceRange);
                                        courses.clear();
                                        courses.addAll(newCourses);
                                        catalogs.clear();
                                        catalogs.addAll(newCatalogs);
                                        courseAdapter.notifyDataSetChanged();
                                        // catalogAdapter exists only after the second tab has been
                                        // opened. Before that, the refilled catalogs list is
                                        // picked up when initCatalogList builds the adapter.
                                        if (catalogAdapter != null) {
                                            catalogAdapter.notifyDataSetChanged();
                                        }
                                        detailWebView.getSettings().setJavaScriptEnabled(true);
                                        // The web view switches from its initial page to the
                                        // kc_centen address taken from the response.
                                        detailWebView.loadUrl(contentUrl);
                                    }
                                });
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else{
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    /**
     * 获取购物车数量
     */
    public void loadCartCount(){
        // Called from onResume, so the badge is refreshed each time the screen comes back, for
        // example from the cart or login screen. The stored user_id goes into the query even when
        // it is empty.
        handler.sendEmptyMessage(0);
        String url = "https://app.example/V2/Cart/cart_total?user_id=" + AppSharePreferenceMgr.get(context,"user_id","");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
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
                    String result = new String(response.body().bytes(), "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if(code == 200){
                            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                            if(dataJsonObject != null){
                                int total = dataJsonObject.optInt("total");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A total of 0 hides the badge; any other value is shown
                                        // as text, so a total of 3 shows "3".
                                        if(total == 0){
                                            cartBadge.setVisibility(View.GONE);
                                        }else{
                                            cartBadge.setVisibility(View.VISIBLE);
                                            cartBadge.setText("" + total);
                                        }
                                    }
                                });
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else{
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    /**
     * 提交订单
     */
    public void submitOrder(final String orderParams){
        handler.sendEmptyMessage(0);
        // orderParams is the cou_id[] query string built by the checkout button, and it is
        // appended as is.
        String url = "https://app.example/V2/Order/pay?" + orderParams;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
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
                    String result = new String(response.body().bytes(), "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if(code == 200){
                            // orderCourses is cleared only once the server returns code 200, so a
                            // failed attempt keeps the previous order list.
                            orderCourses.clear();
                            JSONArray goodArray = jsonObject.optJSONArray("data");
                            // The screen moves to F33Activity only when data is a non-empty array.
                            // An empty or missing array ends with loading hidden and no message.
                            if (goodArray != null && goodArray.length() > 0) {
                                for (int i = 0; i < goodArray.length(); i++) {
                                    JSONObject goodJsonObject = goodArray.optJSONObject(i);
                                    CartItem item = new CartItem();
                                    item.setCouId(goodJsonObject.optString("cou_id"));
                                    item.setTxtId(goodJsonObject.optString("txt_id"));
                                    item.setAbbreviation(goodJsonObject.optString("abbreviation"));
                                    item.setNum(goodJsonObject.optString("num"));
                                    item.setTitle(goodJsonObject.optString("title"));
                                    item.setCouMoney(goodJsonObject.optDouble("cou_money"));
                                    item.setImageSlt(goodJsonObject.optString("image_slt"));
                                    item.setPrice(goodJsonObject.optDouble("cou_money"));
                                    item.setImage(goodJsonObject.optString("image_slt"));
                                    orderCourses.add(item);
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(context, F33Activity.class);
                                        intent.putExtra("s",orderParams);
                                        // orderCourses is an ArrayList, so the cast to
                                        // Serializable holds. F33Activity gets the query string as
                                        // "s" and the parsed items as "list", and this screen then
                                        // finishes, so going back skips it.
                                        intent.putExtra("list", (Serializable) orderCourses);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else{
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    /**
     * 加入购物车
     */
    public void addToCart(final List<CartItem> items){
        // Expects a non-empty list, because it logs the first item's cou_id before building the
        // request.
        handler.sendEmptyMessage(0);
        userId = (String)AppSharePreferenceMgr.get(context,"user_id","");
        String url = "https://app.example/V2/Cart/add";
        Log.i("url",url);
        Log.i("参数",userId+" "+items.get(0).getCouId());
        OkHttpClient client = new OkHttpClient();
        // The multipart form carries user_id plus one indexed field per subject; two items give
        // the fields cou_id[0] and cou_id[1], each holding its item's cou_id.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id",userId);
        for (int i = 0; i < items.size(); i++) {
            bodyBuilder.addFormDataPart("cou_id[" + i + "]", items.get(i).getCouId());
        }
        MultipartBody body = bodyBuilder.build();
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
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
                        String result = new String(response.body().bytes(), "UTF-8");
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // Unlike the other requests in this class, this response counts as success
                        // when code is 0. Its data.total then updates the cart badge the same way
                        // loadCartCount does.
                        if (code == 0) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if(dataObject != null){
                                int total = dataObject.optInt("total");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(total == 0){
                                            cartBadge.setVisibility(View.GONE);
                                        }else{
                                            cartBadge.setVisibility(View.VISIBLE);
                                            cartBadge.setText("" + total);
                                        }
                                    }
                                });
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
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

    /**
     * 初始化课程列表
     */
    public void initCourseList(){
        // The adapter shares the courses list, so later in-place refills only need a notify. The
        // horizontal layout puts the subjects in one row.
        courseAdapter = new MyAdapter1(context,courses);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        courseList.setLayoutManager(linearLayoutManager);
        courseList.setAdapter(courseAdapter);
        courseAdapter.setOnItemClickListener(new MyAdapter1.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, CartItem item) {
                // A click only records the index. The full rebind that follows lets bindItem
                // toggle that row and then reset selectedPosition.
                courseAdapter.selectedPosition = position;
                courseAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 初始化目录列表
     */
    public void initCatalogList(){
        // Called on every click of the second tab; each call replaces catalogAdapter with a new
        // adapter over the shared catalogs list.
        catalogAdapter = new MyAdapter2(context,catalogs);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        catalogList.setLayoutManager(linearLayoutManager);
        catalogList.setAdapter(catalogAdapter);
    }

    /**
     * 接收到广播后添加到购物车
     */
    public class CartReceiver extends BroadcastReceiver{

        /**
         * Turns the selected positions into subject items in selection order and sends them with
         * addToCart; with no selection it does nothing. Positions are parsed from the strings
         * MyAdapter1 stores and index into the current courses list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            selectedCourses.clear();
            if(courseAdapter.selectedPositions.size() != 0){
                for (int i = 0; i < courseAdapter.selectedPositions.size(); i++) {
                    selectedCourses.add(courses.get(Integer.parseInt(courseAdapter.selectedPositions.get(i))));
                }
                addToCart(selectedCourses);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is used by both call buttons, so a grant from either ends in callHotline.
        // A denial or an empty result, as from a cancelled request, shows a toast instead.
        if(requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callHotline();
            } else {
                Toast.makeText(this, "请开启权限以拨号", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the badge loads on first display as well as
        // on every return.
        loadCartCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver in initData, so the receiver does not outlive the
        // activity.
        unregisterReceiver(cartReceiver);
    }

    /**
     * 判断Activity是否已结束或已销毁
     */
    public static boolean isActivityDestroyed(Activity activity) {
        // A null activity counts as destroyed. isDestroyed exists only from API 17, so on older
        // devices only isFinishing is checked and the method otherwise returns false.
        if (activity == null) {
            return true;
        }
        if (activity.isFinishing()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }
        return false;
    }

    /**
     * 课程列表适配器
     */
    public static class MyAdapter1 extends RecyclerView.Adapter {

        Context context;
        List<CartItem> courses;
        /**
         * Index of the most recent click, consumed by the next bindItem for that position and then
         * reset; -1 means no toggle is pending.
         */
        int selectedPosition = -1;
        /**
         * Selected positions as strings, in selection order. Strings make remove(position + "")
         * remove by value rather than by index.
         */
        List<String> selectedPositions = new ArrayList<>();

        OnItemClickListener clickListener;//声明自定义的接口
        OnItemLongClickListener longClickListener;//声明自定义的接口

        public MyAdapter1(Context context,List<CartItem> courses) {
            this.context = context;
            this.courses = courses;
        }

        /**
         * 定义点击监听接口
         */
        public static interface OnItemClickListener{
            void onItemClick(View view, int position, CartItem course);
        }

        /**
         * 设置点击监听器的方法
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * 定义长按监听接口
         */
        public static interface OnItemLongClickListener{
            void onItemLongClick(View view, int position, CartItem course);
        }

        /**
         * 设置长按监听器的方法
         */
        public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so RecyclerView reuses a holder only for the
            // same position, and each row's checkbox and colours stay with that row between binds.
            return position;
        }

        public ViewHolder createItemView(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_3_3, parent, false));
        }

        public void bindItem(ViewHolder holder, final int position) {
            holder.nameView.setText(courses.get(position).getAbbreviation());
            // Concatenating the double gives its default string form, so a cou_money of 199 shows
            // as "199.0".
            holder.priceView.setText(courses.get(position).getCouMoney() + "");
            // 点击的条目在选中与未选中之间切换
            if (selectedPosition == position) {
                // The checkbox in this row's holder carries the selected state. Flipping it also
                // adds or removes the position in selectedPositions and swaps the colours; rows
                // that were not clicked keep their state.
                if(holder.checkBox.isChecked()){
                    holder.checkBox.setChecked(false);
                    holder.itemLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.layout_white_2));
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.app_black));
                    holder.priceView.setTextColor(context.getResources().getColor(R.color.app_orange));
                    selectedPositions.remove(position + "");
                }else{
                    holder.checkBox.setChecked(true);
                    holder.itemLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.layout_orange));
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.app_white));
                    holder.priceView.setTextColor(context.getResources().getColor(R.color.app_yellow));
                    selectedPositions.add(position + "");
                }
                // Reset so that a later rebind of this row, such as the rebind after a click on
                // another row, does not toggle it again.
                selectedPosition = -1;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            LinearLayout itemLayout;
            TextView nameView;
            TextView priceView;
            public ViewHolder(View view) {
                super(view);
                itemLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
                checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                nameView = (TextView) view.findViewById(R.id.textView1);
                priceView = (TextView) view.findViewById(R.id.textView2);
                view.setOnClickListener(new View.OnClickListener() {
                    //将点击事件交给自定义的接口
                    @Override
                    public void onClick(View v) {
                        // getLayoutPosition is read at click time, so the item passed on matches
                        // the row as it is currently laid out.
                        if(clickListener!=null){
                            clickListener.onItemClick(v,getLayoutPosition(),courses.get(getLayoutPosition()));
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    //将长按事件交给自定义的接口
                    @Override
                    public boolean onLongClick(View v) {
                        if(longClickListener!=null){
                            longClickListener.onItemLongClick(v,getLayoutPosition(),courses.get(getLayoutPosition()));
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * 目录列表适配器
     */
    public static class MyAdapter2 extends RecyclerView.Adapter {

        Context context;
        List<CartItem> items;

        OnItemClickListener clickListener;//声明自定义的接口
        OnItemLongClickListener longClickListener;//声明自定义的接口

        public MyAdapter2(Context context,List<CartItem> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * 定义点击监听接口
         */
        public static interface OnItemClickListener{
            void onItemClick(View view, int position, CartItem item);
        }

        /**
         * 设置点击监听器的方法
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * 定义长按监听接口
         */
        public static interface OnItemLongClickListener{
            void onItemLongClick(View view, int position, CartItem item);
        }

        /**
         * 设置长按监听器的方法
         */
        public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // As in MyAdapter1, one view type per position keeps each holder tied to its row.
            return position;
        }

        public ViewHolder createItemView(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_3_4, parent, false));
        }

        public void bindItem(ViewHolder holder, final int position) {
            holder.titleView.setText(items.get(position).getTitle());
            // Old sub-title rows are cleared first; otherwise every rebind would append another
            // set.
            holder.tagContainer.removeAllViews();
            // Assumes getSubTitles is non-null, which loadCourseDetail ensures by always setting a
            // list.
            for (int i = 0; i < items.get(position).getSubTitles().size(); i++) {
                TextView textView = new TextView(context);
                // Each sub-title row is full width and 30dp high with 12dp of left padding,
                // converted to pixels by DensityUtil.dip2px, and is cut to one line with a
                // trailing ellipsis.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DensityUtil.dip2px(context,30));
                textView.setText(items.get(position).getSubTitles().get(i));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(DensityUtil.dip2px(context,12),0,0,0);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                // Only the first sub-title gets the grey background, which sets it apart from the
                // rest.
                if(i == 0){
                    textView.setBackgroundColor(context.getResources().getColor(R.color.app_grey_1));
                }
                holder.tagContainer.addView(textView,layoutParams);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            LinearLayout tagContainer;
            public ViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.textView);
                tagContainer = (LinearLayout) view.findViewById(R.id.linearLayout);
                view.setOnClickListener(new View.OnClickListener() {
                    //将点击事件交给自定义的接口
                    @Override
                    public void onClick(View v) {
                        if(clickListener!=null){
                            clickListener.onItemClick(v,getLayoutPosition(),items.get(getLayoutPosition()));
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    //将长按事件交给自定义的接口
                    @Override
                    public boolean onLongClick(View v) {
                        if(longClickListener!=null){
                            longClickListener.onItemLongClick(v,getLayoutPosition(),items.get(getLayoutPosition()));
                        }
                        return true;
                    }
                });
            }
        }
    }
}
