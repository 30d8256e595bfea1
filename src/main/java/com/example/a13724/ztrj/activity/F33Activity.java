/*
 * Shows an order confirmation screen for the CartItem list passed in the starting intent, sums the
 * item prices into a total, and lets the user submit the order once the agreement box is checked.
 * Two OkHttp GET requests run off the main thread: loadAddress fills the receiver panel, and
 * submitOrder asks the server for an order id and number. Both callbacks reach the UI only through
 * the handler built in initData, using message codes 0 to 3 to show loading, hide loading, show a
 * toast and move on to F35Activity. A broadcast with action tjdz, sent by F34Activity after an
 * address is saved, makes the screen call loadAddress again.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F33Activity extends BaseActivity {
     RelativeLayout backLayout, addressLayout; // OnClick Event
     LinearLayout headerLayout, addAddressLayout, addressInfoLayout;
     SwipeMenuRecyclerView itemList; // Item List
     TextView totalLabel, totalAmount, submitButton;
     TextView payLabel, payMethodText;
     TextView receiverNameText, receiverPhoneText, receiverAddressText;
     CheckBox agreeCheckBox;
     Context context;
     MyAdapter adapter;
     /**
      * Read again from shared preferences under user_id before each request rather than once, with
      * an empty string as the fallback when nothing is stored.
      */
     String userId;
     /**
      * Filled by a successful submitOrder response and forwarded to F35Activity when message 3 is
      * handled.
      */
     String orderId, orderNumber;
     AddressRefreshReceiver receiver;
     /**
      * Replaced in initData by the list from the intent. MyAdapter holds this same reference, so
      * clearing it also empties the rows on screen.
      */
     List<CartItem> items = new ArrayList<>();
     /**
      * Collects the pay_type entries from the submit response, each stored as a CartItem holding
      * only an id and a title.
      */
     List<CartItem> payTypes = new ArrayList<>();
    /**
     * Placeholder handler. initData replaces it with one that understands message codes 0 to 3, so
     * no request may be started before initData has run.
     */
    Handler handler = new Handler();
    /**
     * Sum of the item prices, built once in initData and passed to F35Activity as extra c.
     */
    double total = 0.00;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f33);

        // Order matters. Views must be bound before initData writes the total labels. initData
        // must also set items, context and the handler before initRecycler builds the adapter and
        // loadAddress sends messages.
        bindViews();
        initData();
        setListeners();
        initRecycler();
        loadAddress();
    }

    public void bindViews(){
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        addressLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        headerLayout = (LinearLayout) findViewById(R.id.linearLayout);
        addAddressLayout = (LinearLayout) findViewById(R.id.linearLayout01);
        addressInfoLayout = (LinearLayout) findViewById(R.id.linearLayout02);
        itemList = (SwipeMenuRecyclerView) findViewById(R.id.swipeMenuRecyclerView);
        totalLabel = (TextView) findViewById(R.id.textView1);
        totalAmount = (TextView) findViewById(R.id.textView2);
        submitButton = (TextView) findViewById(R.id.textView3);
        payLabel = (TextView) findViewById(R.id.textView4);
        payMethodText = (TextView) findViewById(R.id.textView5);
        receiverNameText = (TextView) findViewById(R.id.textView01);
        receiverPhoneText = (TextView) findViewById(R.id.textView02);
        receiverAddressText = (TextView) findViewById(R.id.textView03);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkBox);
    }

    public void initData(){
        // Set first because the listeners, the adapter and the network callbacks all read this
        // field.
        context = this;
        receiver = new AddressRefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("tjdz");
        // Registered here and unregistered in onDestroy, so every tjdz broadcast received while
        // this screen exists reloads the address.
        registerReceiver(receiver,filter);
        // The starting intent must carry the cart items as a serializable list under the key list,
        // since the loop below calls size on it.
        items = (List<CartItem>) getIntent().getSerializableExtra("list");
        // For example, prices 10.5 and 20.0 give a total of 30.5, shown as 30.5元. A whole sum such
        // as 30 is shown as 30.0元 because a double is concatenated into the text.
        for (int j = 0;j<items.size();j++) {
            total += items.get(j).getPrice();
        }
        totalLabel.setText(total+"元");
        totalAmount.setText(total+"元");
        // Created on the main thread, so its messages run on the UI thread even when they are sent
        // from OkHttp's background callbacks.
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
                        // msg.obj must be a String. Callers pass the server's msg text, an
                        // exception message or an HTTP reason phrase.
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 3: {
                        // Reached only after a successful submit has filled orderId and
                        // orderNumber. The cart view is emptied before moving on to payment, and
                        // this screen is finished so that back does not return to it.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        Intent intent = new Intent(context,F35Activity.class);
                        intent.putExtra("c",total);
                        intent.putExtra("order_id",orderId);
                        intent.putExtra("or_number",orderNumber);
                        startActivity(intent);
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
                F33Activity.this.finish();
            }
        });
        addAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add entry and the edit entry both open F34Activity and differ only in the
                // title text passed as f. The saved result comes back through the tjdz broadcast,
                // not through an activity result.
                Intent intent = new Intent(context,F34Activity.class);
                intent.putExtra("f","添加地址");
                startActivity(intent);
            }
        });
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,F34Activity.class);
                intent.putExtra("f","修改地址");
                startActivity(intent);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission is blocked with a toast until the agreement box is checked.
                if (!agreeCheckBox.isChecked()) {
                    Toast.makeText(context,"需同意协议才能提交订单",Toast.LENGTH_SHORT).show();
                } else {
                    submitOrder();
                }
            }
        });
    }

    // httpget 网络请求获取订单号
    public void submitOrder() {
        // Shows loading. Every callback path sends 1 first, so the indicator is hidden whatever
        // the outcome.
        handler.sendEmptyMessage(0);
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        // The s extra supplies the leading query parameters for the order, and user_id is appended
        // after them. s must therefore already be a query fragment without a leading question
        // mark.
        String url = "https://app.store.example/V2/Order/store?" + getIntent().getStringExtra("s") + "&user_id=" + userId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only HTTP 200 bodies are parsed. The body is read as UTF-8 and is expected to be
                // a JSON object with code, msg and data.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // A code of 0 means success. Any other code shows the server's msg as a
                        // toast.
                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // If data is missing, nothing happens after loading is hidden: there
                            // is no toast and no navigation.
                            if (data != null) {
                                orderId = data.optString("order_id");
                                orderNumber = data.optString("or_number");
                                JSONArray pay_types = data.optJSONArray("pay_type");
                                // An absent or empty pay_type array is skipped, which leaves
                                // payTypes unchanged.
                                if (pay_types != null && pay_types.length() != 0) {
                                    for (int i = 0; i < pay_types.length(); i++) {
                                        CartItem c = new CartItem();
                                        JSONObject payType = pay_types.optJSONObject(i);
                                        c.setId(payType.optString("id"));
                                        c.setTitle(payType.optString("title"));
                                        payTypes.add(c);
                                    }
                                }
                                // Sent after orderId and orderNumber are assigned, so the handler
                                // sees both values when it builds the F35Activity intent.
                                handler.sendEmptyMessage(3);
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                } else {
                    // A non-200 response is closed without reading its body, and only its reason
                    // phrase is shown.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }

    // 请求用户地址并更新UI
    public void loadAddress() {
        // Called from onCreate and from AddressRefreshReceiver, so each call must leave the two
        // address panels in a consistent state.
        handler.sendEmptyMessage(0);
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.store.example/V2/User/address?user_id="+userId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        client.newCall(request).enqueue(new Callback() {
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
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // With no stored address, the add-address entry is shown and the info
                            // panel is hidden. Views are changed through handler.post because this
                            // callback runs on an OkHttp thread.
                            if (data == null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addAddressLayout.setVisibility(View.VISIBLE);
                                        addressInfoLayout.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                // The address is cached in shared preferences under the same keys
                                // F34Activity writes, then read back on the UI thread for display.
                                AppSharePreferenceMgr.put(context, "name_zhens", data.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context, "phone", data.optString("phone"));
                                AppSharePreferenceMgr.put(context, "delivery", data.optString("delivery"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addAddressLayout.setVisibility(View.GONE);
                                        addressInfoLayout.setVisibility(View.VISIBLE);
                                        receiverNameText.setText((String) AppSharePreferenceMgr.get(context, "name_zhens", ""));
                                        receiverPhoneText.setText((String) AppSharePreferenceMgr.get(context, "phone", ""));
                                        // A delivery value equal to the text null is shown as
                                        // blank rather than as the word null.
                                        if (AppSharePreferenceMgr.get(context, "delivery", "").equals("null")) {
                                            receiverAddressText.setText("");
                                        } else {
                                            receiverAddressText.setText((String) AppSharePreferenceMgr.get(context, "delivery", ""));
                                        }
                                    }
                                });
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
     * Uses the items list already replaced by initData, so this must run after it.
     */
    public void initRecycler() {
        LinearLayoutManager manager = new LinearLayoutManager(context);
        itemList.setLayoutManager(manager);
        adapter = new MyAdapter(context,items);
        itemList.setAdapter(adapter);
    }

    // Recycler Adapter
    public class MyAdapter extends RecyclerView.Adapter {
        Context context;
        List<CartItem> items;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only ever returns this adapter's own ViewHolder.
            bindHolder((ViewHolder)holder,position);
        }

        public MyAdapter(Context context, List<CartItem> items) {
            this.context = context;
            this.items = items;
        }

        public ViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_3_6,parent,false));
        }

        public void bindHolder(final ViewHolder holder, final int position) {
            holder.titleText.setText(items.get(position).getTitle());
            holder.amountText.setText(items.get(position).getPrice()+"");
            // Glide loads the item image asynchronously into the row's ImageView.
            Glide.with(context).load(items.get(position).getImage()).into(holder.image);
            // Hides the divider only on the last row. With 3 items, position 2 gives 3 == 3, so
            // the divider becomes invisible while still keeping its space.
            if (items.size() == position + 1) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // A new listener is set on every bind, so a recycled row opens the agreement for the
            // item it now shows. That item's txt_id is passed to AgreementActivity.
            holder.agreementText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, AgreementActivity.class);
                    intent.putExtra("txt_id",items.get(position).getTxtId());
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView titleText;
            TextView amountText;
            TextView agreementText;
            View divider;

            public ViewHolder(View itemView) {
                super(itemView);

                image = (ImageView) itemView.findViewById(R.id.imageView);
                titleText = (TextView) itemView.findViewById(R.id.textView1);
                amountText = (TextView) itemView.findViewById(R.id.textView2);
                agreementText = (TextView) itemView.findViewById(R.id.textView3);
                divider = itemView.findViewById(R.id.view);
            }
        }
    }

    /**
     * Reacts to the tjdz action sent by F34Activity after a save by fetching the address from the
     * server again.
     */
    public class AddressRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAddress();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in initData.
        unregisterReceiver(receiver);
    }
}
