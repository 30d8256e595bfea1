/*
 * Shows a paged list of the user's orders fetched over HTTP, each row carrying a nested list of
 * its items. Pull-to-refresh and load-more callbacks from BGARefreshLayout set page and loadType
 * and call loadOrders, which sends a GET with OkHttp and parses the JSON on a background thread.
 * The parsed result and any errors come back as numbered messages to handler, which runs on the
 * main thread, ends the refresh or load animation, and replaces or appends to orders. MyAdapter
 * binds each order and builds a MyAdapter2 for that order's item list; handler messages only run
 * after onCreateView returns, so the adapter exists before any data arrives.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F35Activity;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.Order;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F42Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    Context context;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    MyAdapter adapter;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    /**
     * The same list instance is handed to MyAdapter, so the handler's clear and addAll show up in
     * the list after notifyDataSetChanged.
     */
    List<Order> orders = new ArrayList<>();
    String userId;
    /**
     * Value sent as the p query parameter. It is reset to 1 on refresh and raised by one per
     * load-more. A failed load-more lowers it again: for example, 2 becomes 3 and is then dropped
     * back to 2 after a failure.
     */
    int page = 1;
    /**
     * Stays -1 until the first request; it is 1 for a refresh and 2 for a load-more. The handler
     * uses it to choose between replacing and appending, and between endRefreshing and
     * endLoadingMore.
     */
    int loadType = -1;
    /**
     * Replaced in initRefresh with a subclass that handles the message codes.
     */
    Handler handler = new Handler();
    /**
     * Set from the pagination block of each response. It is false until a page has been parsed, so
     * a load-more before that point shows the no-more-data text.
     */
    boolean hasNextPage;
    int currentPage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain the bgaRefreshLayout and recyclerView ids that initViews looks
        // up.
        View v = inflater.inflate(R.layout.fragment_f41, container, false);

        // initViews has to run first because the other init methods use refreshLayout and
        // recyclerView.
        initViews(v);
        initRefresh();
        initListeners();
        initRecycler();
        return v;
    }

    public void initViews(View view) {
        refreshLayout = view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    public void initRefresh() {
        // This context is reused for preferences, toasts and both adapters.
        context = getActivity();
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // Created inside onCreateView on the main thread, so the Handler binds to the main looper.
        // Messages sent from OkHttp's background callbacks are therefore handled where views may
        // be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Codes: 0 carries a List of parsed orders, 1 ends the running animation, 2 ends a
                // load-more after the no-more-data text, and 3 carries a String message to show in
                // a toast.
                switch (msg.what) {
                    case 0:
                        if (loadType == 1) {
                            // A refresh drops the old rows before adding page 1, so the list holds
                            // only fresh data.
                            orders.clear();
                            recyclerView.removeAllViews();
                            recyclerView.requestLayout();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }

                        // msg.obj is the list built in onResponse; it may be empty, and on a
                        // refresh an empty list leaves the screen blank.
                        List<Order> orderList = (List<Order>) msg.obj;
                        orders.addAll(orderList);
                        adapter.notifyDataSetChanged();

                        break;
                    // Sent at the start of every response and failure, before the body is parsed.
                    case 1:
                        if (loadType == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }

                        break;
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;

                    // A network failure sends 1 and then 3, so the animation stops before the
                    // error appears.
                    case 3:
                        // a load-more that failed gives its page back, so the next one asks for it again
                        if (loadType == 2) {
                            page--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Starts the first load: the layout calls onBGARefreshLayoutBeginRefreshing, which fetches
        // page 1.
        refreshLayout.beginRefreshing();
    }

    public void initListeners() {

    }

    public void loadOrders() {
        // The id is read from preferences on every call, so a changed stored user id is used on
        // the next request.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.orders.example/V2/User/order?user_id=" + userId + "&p=" + page + "&or_state=1";

        // Each call builds a fresh client and request.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(url).get().build();

        Log.i("url",url);

        // enqueue runs the callback off the main thread, so every UI effect is routed through
        // handler messages.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Code 1 goes out before the status check, so the animation ends whether or not
                // the body turns out usable.
                handler.sendEmptyMessage(1);
                // For a non-200 HTTP status, the reason phrase is shown, and the response is
                // closed because its body is never read.
                if(response.code()!=200){
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                    response.close();
                }else{
                    try {
                        // The whole body is read into memory and decoded as UTF-8 before parsing;
                        // malformed JSON lands in the catch below.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        // optInt yields 0 when code is absent, which sends the response down the
                        // error branch with the server's msg.
                        final int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject", jsonObject.toString());
                        // This is the application-level status inside the JSON, separate from the
                        // HTTP status checked above.
                        if(code==200){
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            // With no data object nothing is added, and only message 1 has been
                            // sent for this response.
                            if(dataObject!=null){
                                // This local list shadows the field. It is filled on the
                                // background thread and handed over whole, so the shared field is
                                // changed only on the main thread.
                                List<Order> orders = new ArrayList<>();

                                JSONArray orderArray = dataObject.optJSONArray("orders");
                                if(orderArray!=null&&orderArray.length()>0){
                                    for(int i=0;i<orderArray.length();i++){
                                        Order order = new Order();
                                        // Each order object is mapped field by field; optString
                                        // and optDouble fill in defaults for keys that are absent.
                                        JSONObject object = orderArray.optJSONObject(i);

                                        order.setOrderId(object.optString("or_id"));
                                        order.setOrderNumber(object.optString("or_number"));
                                        order.setOrTotal(object.optDouble("or_total"));
                                        order.setSfTotal(object.optString("or_sftotal"));
                                        order.setJifTotal(object.optString("or_jiftotal"));
                                        order.setState(object.optString("or_state"));
                                        order.setCreateTime(object.optString("or_time"));
                                        order.setKcId(object.optString("or_kc_id"));
                                        order.setTxtId(object.optString("or_txt_id"));
                                        order.setStatusDesc(object.optString("status_desc"));
                                        order.setAbbreviation(object.optString("abbreviation"));
                                        order.setImageSlt(object.optString("image_slt"));

                                        // Item entries reuse the Order type with only the item
                                        // fields set, and MyAdapter2 reads just those.
                                        List<Order> items = new ArrayList<>();
                                        JSONArray itemArray = object.optJSONArray("item_list");
                                        if(itemArray!=null&&itemArray.length()!=0){
                                            for(int j=0; j<itemArray.length();j++){
                                                Order item = new Order();
                                                JSONObject itemObject = itemArray.optJSONObject(j);

                                                item.setItemTxtId(itemObject.optString("txt_id"));
                                                item.setKcName(itemObject.optString("kc_name"));
                                                item.setKcImage(itemObject.optString("kc_image"));
                                                item.setTip(itemObject.optString("tip"));
                                                item.setCouMoney(itemObject.optString("cou_money"));

                                                items.add(item);
                                            }
                                        }

                                        order.setItemList(items);

                                        orders.add(order);
                                    }
                                }

                                // If pagination is missing, hasNextPage keeps its value from the
                                // previous page.
                                JSONObject paginationObject = dataObject.optJSONObject("pagination");
                                if(paginationObject!=null){
                                    // Both values are written before message 0 is posted, so the
                                    // next load-more decision sees this page's pagination.
                                    currentPage = paginationObject.optInt("current_page");
                                    hasNextPage = paginationObject.optBoolean("has_next_page");
                                }
                                handler.sendMessage(handler.obtainMessage(0,orders));
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(3,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }
            }
        });
    }

    public void initRecycler() {
        // The adapter shares the fragment's orders list, which is still empty at this point.
        adapter = new MyAdapter(context, orders);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(orders.size());
        // Stable ids here are the row positions returned by getItemId.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // Resets the footer, which a previous no-more-data state may have changed to that text
        // with its image hidden.
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();

        page = 1;
        loadOrders();

        // Set after the request is queued. The handler reads it only on the main thread, after
        // this callback has returned, so the value is in place before any response is handled.
        loadType = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // With no next page, no request is made. The footer shows no-more-data, and message 2
        // closes the load-more after 1000 ms.
        if(!hasNextPage){
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2,1000);
        }else{
            // Moves to the next page; if this request fails, case 3 of the handler takes it back.
            page++;
            loadOrders();

            loadType = 2;
        }
        return true;
    }

    /**
     * Binds one order per row and nests a MyAdapter2 for the order's item list inside that row's
     * own RecyclerView.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        List<Order> orders;
        Context context;
        MyAdapter2 subAdapter;

        /**
         * Points at the child list of the row currently being built or bound. initSubAdapter acts
         * on whatever this holds, so it must be set just before each call.
         */
        RecyclerView recyclerView;

        public MyAdapter(Context context, List<Order> orders) {
            this.context = context;
            this.orders = orders;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder created for one position is never
            // rebound to another.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_1, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.ViewHolder holder, final int position) {
            holder.createTime.setText("创建时间：" + orders.get(position).getCreateTime());
            holder.orderNumber.setText("订单号：" + orders.get(position).getOrderNumber());
            holder.statusText.setText(orders.get(position).getStatusDesc());

            // State "4" colours the status blue and shows the pay button. Any other state uses
            // INVISIBLE, which hides the button but keeps its space in the layout.
            if(orders.get(position).getState().equals("4")){
                holder.statusText.setTextColor(context.getResources().getColor(R.color.app_blue));
                holder.payButton.setVisibility(View.VISIBLE);
            }else{
                holder.statusText.setTextColor(context.getResources().getColor(R.color.app_black));
                holder.payButton.setVisibility(View.INVISIBLE);
            }

            // State "2" shows the refund tag; GONE removes it from the layout for all other
            // states.
            if(orders.get(position).getState().equals("2")){
                holder.refundTag.setVisibility(View.VISIBLE);
            }else{
                holder.refundTag.setVisibility(View.GONE);
            }

            holder.totalText.setText("总金额：" + orders.get(position).getSfTotal() + "元");
            // The listener is set again on every bind and captures this bind's position.
            holder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, F35Activity.class);
                    // The total text is parsed to a double and passed as extra c, together with
                    // the order id and number, to F35Activity.
                    intent.putExtra("c", Double.parseDouble(orders.get(position).getSfTotal()));
                    intent.putExtra("order_id", orders.get(position).getOrderId());
                    intent.putExtra("or_number", orders.get(position).getOrderNumber());
                    context.startActivity(intent);

                    // Broadcasts the action finish right after starting the payment screen; any
                    // receiver registered for that action reacts to it.
                    context.sendBroadcast(new Intent("finish"));
                }
            });

            // Only the last row hides its divider. Appending a page calls notifyDataSetChanged, so
            // the former last row is rebound and gets its divider back.
            if(position==orders.size()-1){
                holder.divider.setVisibility(View.GONE);
            }else{
                holder.divider.setVisibility(View.VISIBLE);
            }

            // the item list goes into the child list of the row being bound
            recyclerView = holder.itemView.findViewById(R.id.recyclerView);
            // A new MyAdapter2 and layout manager are built on every bind for this row's item
            // list.
            initSubAdapter(orders.get(position).getItemList());
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView createTime, orderNumber, statusText, refundTag, totalText;
            Button payButton;
            View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                this.createTime = itemView.findViewById(R.id.textView1);
                this.orderNumber = itemView.findViewById(R.id.textView2);
                this.statusText = itemView.findViewById(R.id.textView3);
                this.refundTag = itemView.findViewById(R.id.textView4);
                this.totalText = itemView.findViewById(R.id.textView5);
                // Also points the adapter's shared field at this row's child list;
                // onBindViewHolder sets it again before using it.
                MyAdapter.this.recyclerView = itemView.findViewById(R.id.recyclerView);
                this.payButton = itemView.findViewById(R.id.button);
                this.divider = itemView.findViewById(R.id.view);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MyAdapter.this.clickListener != null) {
                            // getLayoutPosition is read at click time, so it reflects the row's
                            // current place rather than the position at creation.
                            MyAdapter.this.clickListener.onItemClick(v, getLayoutPosition(), MyAdapter.this.orders.get(getLayoutPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (MyAdapter.this.longClickListener != null) {
                            MyAdapter.this.longClickListener.onItemLongClick(v, getLayoutPosition(), MyAdapter.this.orders.get(getLayoutPosition()));
                        }
                        // Returning true consumes the long press even when no listener is set.
                        return true;
                    }
                });
            }
        }

        //interface click listener
        public interface OnItemClickListener {
            public void onItemClick(View v, int position, Order order);
        }

        //interface long click listener
        public interface OnItemLongClickListener {
            public void onItemLongClick(View v, int position, Order order);
        }

        //reference click listener
        OnItemClickListener clickListener;
        OnItemLongClickListener longClickListener;

        //method for click listener
        public void setOnItemClickListener(MyAdapter.OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        //method for long click listener
        public void setOnItemLongClickListener(MyAdapter.OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        /**
         * Precondition: recyclerView must already point at the target row's child list. The cache
         * size equals the item count, so every item view of that row stays cached.
         */
        public void initSubAdapter(List<Order> orders) {
            subAdapter = new MyAdapter2(context, orders);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemViewCacheSize(orders.size());
            subAdapter.setHasStableIds(true);
            recyclerView.setAdapter(subAdapter);
        }

        /**
         * Binds an order's items, each shown with an image, a tip line and an amount.
         */
        public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
            List<Order> orders;
            Context context;

            public MyAdapter2(Context context, List<Order> orders) {
                this.context = context;
                this.orders = orders;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @NonNull
            @Override
            public MyAdapter2.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new MyAdapter2.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_5, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull MyAdapter2.ViewHolder holder, int position) {
                // Glide shows the grey drawable until the course image loads, or in its place if
                // loading fails.
                Glide.with(context).load(orders.get(position).getKcImage()).apply(new RequestOptions().placeholder(R.drawable.grey)).into(holder.coverImage);
                holder.title.setText(orders.get(position).getTip());
                holder.amountText.setText("金额：" + orders.get(position).getCouMoney() + "元");
            }

            @Override
            public int getItemCount() {
                return orders.size();
            }

            public class ViewHolder extends RecyclerView.ViewHolder {
                ImageView coverImage;
                TextView title, amountText;

                public ViewHolder(View itemView) {
                    super(itemView);
                    title = itemView.findViewById(R.id.textView1);
                    amountText = itemView.findViewById(R.id.textView2);
                    coverImage = itemView.findViewById(R.id.imageView);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) {
                                // The sub-item listeners are kept on this adapter, and MyAdapter
                                // does not set them when it builds each instance.
                                clickListener.onSubItemClick(v, getLayoutPosition(), orders.get(getLayoutPosition()));
                            }
                        }
                    });

                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (longClickListener != null) {
                                longClickListener.onSubItemLongClick(v, getLayoutPosition(), orders.get(getLayoutPosition()));
                            }
                            return true;
                        }
                    });
                }
            }

            //interface click listener
            public interface OnSubItemClickListener {
                public void onSubItemClick(View v, int position, Order order);
            }

            //interface long click listener
            public interface OnSubItemLongClickListener {
                public void onSubItemLongClick(View v, int position, Order order);
            }

            //reference click listener
            OnSubItemClickListener clickListener;
            OnSubItemLongClickListener longClickListener;

            //method for click listener
            public void setOnItemClickListener(OnSubItemClickListener clickListener) {
                this.clickListener = clickListener;
            }

            //method for long click listener
            public void setOnItemLongClickListener(OnSubItemLongClickListener longClickListener) {
                this.longClickListener = longClickListener;
            }
        }
    }
}
