/*
 * Shows the user's cart of courses as a paged, pull-to-refresh list. The user can select rows one
 * by one or all at once, delete a row by swiping it, and send the selected course ids to an order
 * endpoint. OkHttp runs every request on a background thread, and each callback reports back only
 * by sending messages to the shared handler, which does all UI work on the main thread. Selection
 * lives in the adapter's selectedItems list. Each change is followed by an "sfk" broadcast, and
 * TotalPriceReceiver answers it by summing the selected prices into the total label.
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

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F32Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate{

    RelativeLayout backLayout;
    BGARefreshLayout refreshLayout;
    SwipeMenuRecyclerView recyclerView;
    LinearLayout selectAllLayout;
    ImageView selectAllIcon;
    TextView totalPriceText;
    TextView settleButton;

    Context context;
    MyAdapter adapter;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    /**
     * Registered in initData and unregistered in onDestroy; the two calls must stay paired.
     */
    TotalPriceReceiver priceReceiver;
    String userId;
    /**
     * Filled from the pagination block of a list response; nothing in this class reads it
     * afterwards.
     */
    String totalCount;
    String orderParams;
    /**
     * Taken from the latest page response. It starts false, so a load-more before the first
     * response reports that there is no more data.
     */
    boolean hasNextPage;
    /**
     * The same list instance is handed to the adapter as its items, so clearing or adding here
     * changes what the adapter shows after the next notify.
     */
    List<CartItem> cartItems = new ArrayList<>();
    /**
     * Filled by the order response and passed as a Serializable extra to F33Activity.
     */
    List<CartItem> orderItems = new ArrayList<>();

    /**
     * One-based page number sent as the p query parameter.
     */
    int page = 1;
    /**
     * 1 means the pending load is a refresh, 2 means it is a load-more, and -1 means nothing has
     * loaded yet. The handler reads it to decide between replacing the list and appending to it.
     */
    int loadType = -1;
    Handler handler = new Handler();
    /**
     * 1 means select-all is off and 2 means it is on. It is kept across reloads so new pages
     * follow the current choice.
     */
    int selectAllMode = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f32);
        // initViews must run first because initData uses refreshLayout. The adapter is built
        // afterwards, which works because the handler's first message is only processed after
        // onCreate returns.
        initViews();
        initData();
        initListeners();
        initRecyclerView();
    }

    public void initViews(){
        backLayout = findViewById(R.id.relativeLayout);
        refreshLayout = findViewById(R.id.bgaRefreshLayout);
        recyclerView = findViewById(R.id.swipeMenuRecyclerView);
        selectAllLayout = findViewById(R.id.linearLayout);
        selectAllIcon = findViewById(R.id.imageView);
        totalPriceText = findViewById(R.id.textView1);
        settleButton = findViewById(R.id.textView2);
    }

    public void initData(){
        context = F32Activity.this;
        priceReceiver = new TotalPriceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("sfk");
        // Every "sfk" broadcast from this screen or the adapter triggers a recalculation of the
        // total price.
        registerReceiver(priceReceiver,filter);
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context,true,true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // 0: list loaded, 1: list request finished, 2: end loading more, 3: toast,
        // 4/5: show/hide loading, 6: item deleted
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0 :
                        // A refresh replaces the list, while a load-more keeps the existing rows
                        // and appends the new page after them.
                        if(loadType == 1){
                            cartItems.clear();
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();
                        }
                        // The selection is rebuilt from scratch. With select-all on, it is
                        // refilled after the new rows are added, so with 10 rows shown and a
                        // second page of 10, all 20 end up selected.
                        adapter.selectedItems.clear();
                        if(selectAllMode == 2){
                            selectAllIcon.setImageResource(R.drawable.ztrj_3_5);
                            adapter.selectMode = 2;
                            adapter.notifyDataSetChanged();
                        }else{
                            selectAllIcon.setImageResource(R.drawable.ztrj_3_4);
                            adapter.selectMode = 1;
                            adapter.notifyDataSetChanged();
                        }
                        // This is the list built in loadCartList's onResponse. It may be empty,
                        // and on a refresh an empty list leaves the cart cleared.
                        List<CartItem> temp = (List<CartItem>) msg.obj;
                        cartItems.addAll(temp);
                        if(selectAllMode == 2){
                            adapter.selectedItems.addAll(cartItems);
                        }
                        adapter.notifyDataSetChanged();
                        break;

                    // Sent before the response is parsed, so the spinner stops even when parsing
                    // fails or the server reports an error.
                    case 1:
                        if(loadType == 1){
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();
                        }
                        break;

                    // Ends the load-more state one second after the no-more-data text is shown.
                    case 2 :
                        refreshLayout.endLoadingMore();
                        break;

                    case 3 :
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    case 4 :
                        showLoading();
                        break;
                    case 5:
                        hideLoading();
                        break;
                    // After a deletion the selection is dropped and the list is emptied, then a
                    // refresh reloads page 1 through the refresh delegate.
                    case 6 :
                        context.sendBroadcast(new Intent("sfk"));
                        adapter.selectMode = 1;
                        cartItems.clear();
                        adapter.selectedItems.clear();
                        adapter.notifyDataSetChanged();
                        refreshLayout.beginRefreshing();
                }
            }
        };
        // Starts the first load; the delegate resets the page to 1 and requests the list.
        refreshLayout.beginRefreshing();
    }

    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first means each toggle rebuilds the selection rather than adding
                // duplicates. The total updates indirectly, because visible rows rebound in mode 1
                // or 2 send the sfk broadcast.
                adapter.selectedItems.clear();
                if(selectAllMode == 1){
                    selectAllIcon.setImageResource(R.drawable.ztrj_3_5);
                    adapter.selectMode = 2;
                    adapter.selectedItems.addAll(cartItems);
                    adapter.notifyDataSetChanged();
                    selectAllMode = 2;
                }else{
                    selectAllIcon.setImageResource(R.drawable.ztrj_3_4);
                    adapter.selectMode = 1;
                    adapter.notifyDataSetChanged();
                    selectAllMode = 1;
                }
            }
        });

        settleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settling with nothing selected only shows a hint and sends no request.
                if(adapter.selectedItems.size() == 0){
                   Toast.makeText(context,"请选择需要结算的课程",Toast.LENGTH_SHORT).show();
                }else{
                    orderParams = "";
                    // Builds a repeated query parameter, for example ids 7 and 9 give
                    // "cou_id[]=7&cou_id[]=9". submitOrder is called once, on the last iteration,
                    // after the string is complete.
                    for(int i = 0;i < adapter.selectedItems.size();i ++){
                        if(i == adapter.selectedItems.size() - 1){
                            orderParams = orderParams + "cou_id[]=" + adapter.selectedItems.get(i).getCouId();
                            submitOrder(orderParams);
                        }else{
                            orderParams = orderParams + "cou_id[]=" + adapter.selectedItems.get(i).getCouId() + "&";
                        }
                    }
                    Log.i("s",""+orderParams);
                }

            }
        });
    }

    public void initRecyclerView(){
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        adapter = new MyAdapter(context,cartItems);
        // Every row gets a single right-side delete item that fills the row's height.
        recyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(context)
                        .setBackground(R.color.app_red)
                        .setText("删除")
                        .setTextColor(getResources().getColor(R.color.app_white))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setWidth(200);
                rightMenu.addMenuItem(deleteItem);
            }
        });

        recyclerView.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) {
                menuBridge.closeMenu();
                // The position is checked against cartItems because the adapter reads the same
                // list.
                int position = menuBridge.getAdapterPosition();
                // the row may belong to a list a refresh has just emptied
                if(position < 0 || position >= cartItems.size()){
                    return;
                }
                // The server deletes by the row's sh_id. The couId is only used when ordering.
                deleteCartItem(cartItems.get(position).getShId());
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void loadCartList(){
        // The user id is read from preferences on every load, and an empty string is used when
        // none is stored.
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");
        String url = "https://app.course-shop.example/V2/Cart/cart_list?user_id=" + userId + "&p=" + page;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url",url);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the spinner is stopped with message 1 and the error text is
                // shown as a toast.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if(response.code() == 200){
                    try {
                        // The body is decoded as UTF-8 before JSON parsing. A malformed body is
                        // caught below and shown as a toast.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // Success is judged by the code field inside the JSON body, not only by
                        // the HTTP status.
                        if(code == 200){
                            JSONObject data = jsonObject.optJSONObject("data");
                            // If the data object is missing, no message 0 is sent and the shown
                            // list stays as it was.
                            if(data != null){
                                List<CartItem> temp = new ArrayList<>();
                                JSONArray cartList = data.optJSONArray("cart_list");
                                if(cartList != null && cartList.length() > 0){
                                    for(int i = 0;i < cartList.length();i ++){
                                        CartItem item = new CartItem();
                                        JSONObject cartItem = cartList.optJSONObject(i);
                                        item.setShId(cartItem.optString("sh_id"));
                                        item.setCouId(cartItem.optString("cou_id"));
                                        // org.json's optDouble yields NaN when sh_total is absent,
                                        // and that NaN would then flow into the total sum.
                                        item.setPrice(cartItem.optDouble("sh_total"));
                                        item.setIsSelected(cartItem.optString("is_selected"));
                                        item.setTitle(cartItem.optString("title"));
                                        item.setImage(cartItem.optString("image"));
                                        temp.add(item);
                                    }
                                }
                                // Without a pagination block, hasNextPage keeps its previous
                                // value.
                                JSONObject pagination = data.optJSONObject("pagination");
                                if(pagination != null){
                                    totalCount = pagination.optString("total");
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }
                                handler.sendMessage(handler.obtainMessage(0,temp));
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(3,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }else{
                    // A non-200 HTTP status is shown to the user as the status message.
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                    response.close();
                }
            }
        });
    }

    public void deleteCartItem(String shId){
        // Message 4 shows the loading indicator, and both callbacks hide it again with message 5
        // before doing anything else.
        handler.sendEmptyMessage(4);
        String url = "https://app.course-shop.example/V2/Cart/del";
        Log.i("url",url);
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder()
                .add("sh_id",shId)
                .build();
        okHttpClient.newCall(new Request.Builder()
        .url(url)
        .post(requestBody)
        .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(5);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(5);
                if(response.code() == 200){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // This endpoint reports success with code 0, unlike the list and order
                        // endpoints, which check for 200.
                        if(code == 0){
                            handler.sendMessage(handler.obtainMessage(3,"删除成功"));
                            // The toast is queued before message 6, so the user sees the
                            // confirmation while the list reloads.
                            handler.sendEmptyMessage(6);
                        }else{
                            handler.sendMessage(handler.obtainMessage(3,msg));
                        }
                    }catch (Exception e){
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }else{
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                    response.close();
                }
            }
        });
    }

    public void submitOrder(String orderParams){
        handler.sendEmptyMessage(4);
        // orderParams already holds the full cou_id[] query string built by the settle button.
        String url = "https://app.course-shop.example/V2/Order/pay?" + orderParams;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url",url);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(5);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(5);
                if(response.code() == 200){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if(code == 200){
                            // Cleared so that a repeated order request does not carry over items
                            // from an earlier response.
                            orderItems.clear();
                            JSONArray data = jsonObject.optJSONArray("data");
                            // Only a non-empty data array leads to the next screen. An empty one
                            // leaves this screen unchanged with no message.
                            if(data != null && data.length() > 0){
                                for(int i = 0;i < data.length();i ++){
                                    JSONObject orderItem = data.optJSONObject(i);
                                    CartItem item = new CartItem();
                                    item.setCouId(orderItem.optString("cou_id"));
                                    item.setTxtId(orderItem.optString("txt_id"));
                                    item.setAbbreviation(orderItem.optString("abbreviation"));
                                    item.setNum(orderItem.optString("num"));
                                    item.setTitle(orderItem.optString("title"));
                                    item.setCouMoney(orderItem.optDouble("cou_money"));
                                    item.setImageSlt(orderItem.optString("image_slt"));
                                    // cou_money and image_slt are also copied into the price and
                                    // image fields, the same fields this screen's adapter reads
                                    // for a cart item.
                                    item.setPrice(orderItem.optDouble("cou_money"));
                                    item.setImage(orderItem.optString("image_slt"));
                                    orderItems.add(item);
                                }
                                // Posted to the handler so the activity is started on the main
                                // thread rather than on OkHttp's callback thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(context,F33Activity.class);
                                        intent.putExtra("s",orderParams);
                                        intent.putExtra("list", (Serializable) orderItems);
                                        startActivity(intent);
                                        // This screen is closed once the order screen is launched.
                                        finish();
                                    }
                                });
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(3,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }else{
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                    response.close();
                }
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        // A refresh always restarts from the first page.
        page = 1;
        loadCartList();
        // loadType is set after the request is queued. It is still in place in time, because the
        // handler only reads it while processing the response's message, after this method
        // returns.
        loadType = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // When the last response reported no further page, only the footer text and image change.
        // No request is sent, and the loading state is ended after a one-second delay.
        if(!hasNextPage){
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2,1000);
        }else{
            // Advances the page before the request so the next page is fetched and appended.
            page ++;
            loadCartList();
            loadType = 2;
        }
        // Both branches return true, and each one later ends the loading-more state itself, either
        // through message 2 or through the list response.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(priceReceiver);
    }

    /**
     * Binds cart rows and tracks which of them are selected.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

        List<CartItem> items;
        Context context;
        /**
         * Holds references to rows of items and is matched with List.contains and remove. The
         * activity and TotalPriceReceiver read it directly.
         */
        List<CartItem> selectedItems = new ArrayList<>();
        // 0: keep each row's state, 1: clear all rows, 2: select all rows
        int selectMode = 0;

        public MyAdapter(Context context, List<CartItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_3_5,parent,false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any single tap switches to mode 0, so later binds follow selectedItems
                    // instead of forcing every row to one state.
                    selectMode = 0;
                    if(holder.checkBox.isChecked()){
                        holder.checkBox.setChecked(false);
                        holder.selectIcon.setImageResource(R.drawable.ztrj_3_4);
                        selectedItems.remove(items.get(position));
                    }else{
                        holder.checkBox.setChecked(true);
                        holder.selectIcon.setImageResource(R.drawable.ztrj_3_5);
                        selectedItems.add(items.get(position));
                    }
                    // Asks TotalPriceReceiver to recompute the total after each tap.
                    context.sendBroadcast(new Intent("sfk"));
                }
            });
            // In modes 1 and 2 the row's look is forced regardless of selectedItems. The callers
            // clear or fill that list themselves so the two match.
            if(selectMode != 0){
                if(selectMode == 1){
                    holder.checkBox.setChecked(false);
                    holder.selectIcon.setImageResource(R.drawable.ztrj_3_4);
                    context.sendBroadcast(new Intent("sfk"));
                } else {
                    holder.checkBox.setChecked(true);
                    holder.selectIcon.setImageResource(R.drawable.ztrj_3_5);
                    context.sendBroadcast(new Intent("sfk"));
                }
            }else{
                // In mode 0 the checked state is derived from selectedItems, so a recycled holder
                // shows the correct state for its new row.
                holder.checkBox.setChecked(selectedItems.contains(items.get(position)));
                holder.selectIcon.setImageResource(holder.checkBox.isChecked() ? R.drawable.ztrj_3_5 : R.drawable.ztrj_3_4);
            }
            holder.titleText.setText(items.get(position).getTitle());
            // The price is printed as a double, so a price of 99 appears as "99.0".
            holder.priceText.setText(""+items.get(position).getPrice());
            Glide.with(context).load(items.get(position).getImage()).into(holder.goodsImage);
            Log.i("图片地址",""+items.get(position).getImage());
            // Hides the divider under the last row only; with 3 items, position 2 gets an
            // invisible divider.
            if(items.size() == position + 1){
                holder.divider.setVisibility(View.INVISIBLE);
            }else{
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            LinearLayout itemLayout;
            CheckBox checkBox;
            ImageView selectIcon,goodsImage;
            TextView titleText,priceText;
            View divider;

            /**
             * Resolves the row views once per holder so binding does not repeat the lookups.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.linearLayout);
                checkBox = itemView.findViewById(R.id.checkBox);
                selectIcon = itemView.findViewById(R.id.imageView1);
                goodsImage = itemView.findViewById(R.id.imageView2);
                titleText = itemView.findViewById(R.id.textView1);
                priceText = itemView.findViewById(R.id.textView2);
                divider = itemView.findViewById(R.id.view);
            }
        }
    }

    // Recalculates the total price of the selected items on each "sfk" broadcast
    public class TotalPriceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no selection the label reads "0元" without looping.
            if(adapter.selectedItems.size() == 0){
                totalPriceText.setText("0元");
            }else{
                double totalPrice = 0;
                // Sums the price of every selected row, for example 10.5 and 20 give "30.5元".
                for(int i = 0;i < adapter.selectedItems.size();i ++){
                    totalPrice += adapter.selectedItems.get(i).getPrice();
                }
                totalPriceText.setText(totalPrice + "元");
            }
        }
    }
}
