/*
 * Shows the user's orders in a pull-to-refresh RecyclerView, fetching them page by page over HTTP
 * and nesting each order's items in an inner list. A refresh or load-more gesture in
 * BGARefreshLayout sets page and refreshMode and calls loadOrders. Its OkHttp callback parses the
 * JSON on a background thread and posts the results to a main-thread Handler. That Handler is the
 * only code that changes the shared orders list: message 0 replaces or appends a page, 1 and 2
 * stop the spinners, and 3 shows an error. MyAdapter binds each order to a row and gives the row's
 * inner RecyclerView a new MyAdapter2 for that order's items.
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

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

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

/**
 * Acts as the refresh layout's delegate, so pull-down and load-more gestures land in the two
 * onBGARefreshLayout methods below.
 */
public class F41Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    Context context;
    RecyclerView recyclerView;
    DefineBAGRefreshWithLoadView refreshHolder;
    BGARefreshLayout  refreshLayout;
    /**
     * Page number sent with each request, starting at 1. A refresh sets it back to 1, a load-more
     * raises it before the request, and message 3 lowers it again if that load-more fails.
     */
    int page = 1;
    MyAdapter adapter;
    List<Order> orders = new ArrayList<>();
    /**
     * Set to 1 while a refresh is in flight and 2 during a load-more, and -1 before the first
     * request. handleMessage reads it to choose between replacing and appending, and to pick which
     * spinner to stop.
     */
    int refreshMode = -1;
    /**
     * Replaced in initRefresh by a Handler that overrides handleMessage, so this first instance
     * only lasts until then.
     */
    Handler handler = new Handler();
    /**
     * Copied from the last response's pagination and false until one arrives, so a load-more
     * before that reports that there is no more data.
     */
    boolean hasNextPage;
    int currentPage;
    String userId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initRefresh starts the first refresh before initAdapter sets the adapter. This works
        // because results reach the adapter only through handleMessage, which the main thread can
        // run only after onCreateView returns.
        View view = inflater.inflate(R.layout.fragment_f41, container, false);
        initViews(view);
        initRefresh();
        setListeners();
        initAdapter();
        return view;
    }

    public void initViews(View v) {
        refreshLayout = v.findViewById(R.id.bgaRefreshLayout);
        recyclerView = v.findViewById(R.id.recyclerView);
    }

    public void initRefresh() {
        // context is assigned here, and initAdapter and loadOrders both use it, so initRefresh
        // must run before them.
        context = getActivity();
        refreshHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshHolder);
        refreshHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // Created on the main thread, so handleMessage runs there. The OkHttp callbacks run on
        // another thread and only post messages to it.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Message 0 carries one parsed page. In refresh mode the old rows are
                        // dropped first so the page replaces the list; in load-more mode it is
                        // appended after the existing orders.
                        if (refreshMode == 1) {
                            orders.clear();
                            recyclerView.removeAllViews();
                            recyclerView.requestLayout();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }

                        // Always the List<Order> built in onResponse, which may be empty, so an
                        // empty page during a refresh leaves an empty list.
                        List<Order> data = (List<Order>) msg.obj;
                        orders.addAll(data);
                        adapter.notifyDataSetChanged();
                        break;
                    // Both callbacks send this first, before any parsing, so the spinner stops
                    // whatever the outcome. After a refresh, message 0 calls endRefreshing a
                    // second time.
                    case 1:
                        if (refreshMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    // The no-more-data branch of load-more sends this one second late, so the
                    // footer text stays visible for a moment.
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    // Message 3 carries the text to show: an IOException message, the server's
                    // msg, a JSON error message or the HTTP status message. A failed refresh needs
                    // no rollback, because the next refresh sets page to 1 anyway.
                    case 3:
                        // a load-more that failed gives its page back, so the next one asks for it again
                        if (refreshMode == 2) {
                            page--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Starts the first load as soon as the view is set up; the delegate's refresh callback
        // then sets page 1 and calls loadOrders.
        refreshLayout.beginRefreshing();
    }

    public void setListeners() {

    }

    public void loadOrders() {
        // user_id is read on every call and defaults to an empty string when none is saved. It
        // goes into the query string together with the current page.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.example/V2/User/order?user_id=" + userId + "&p=" + page + "&or_state=0";
        // A new client is built for each request. enqueue runs the call on OkHttp's own thread, so
        // this method returns at once.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the spinner is stopped and then the exception message is
                // shown, and the list stays as it was.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only an HTTP 200 is parsed. Any other status shows the status message and closes
                // the response.
                if (response.code() == 200) {
                    try {
                        // The body bytes are decoded as UTF-8. A body that isn't JSON throws
                        // JSONException, which is handled below as message 3.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // The JSON carries its own code field. Any value other than 200 shows the
                        // server's msg as a toast and leaves the list unchanged.
                        if (code == 200) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            // If there is no data object, no message 0 is sent, so the list is
                            // left unchanged.
                            if (null != object) {
                                List<Order> data = new ArrayList<>();
                                JSONArray array = object.optJSONArray("orders");
                                // A missing or empty orders array still yields an empty page, and
                                // on a refresh that clears the list.
                                if (null != array) {
                                    if (array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            Order order = new Order();
                                            JSONObject object1 = array.optJSONObject(i);
                                            order.setOrderId(object1.optString("or_id"));
                                            order.setOrderNumber(object1.optString("or_number"));
                                            // optDouble gives NaN when or_total is absent.
                                            // or_sftotal is kept as a string, and that string is
                                            // what the adapter shows and parses.
                                            order.setOrTotal(object1.optDouble("or_total"));
                                            order.setSfTotal(object1.optString("or_sftotal"));
                                            order.setJifTotal(object1.optString("or_jiftotal"));
                                            order.setState(object1.optString("or_state"));
                                            order.setCreateTime(object1.optString("or_time"));
                                            order.setKcId(object1.optString("or_kc_id"));
                                            order.setTxtId(object1.optString("or_txt_id"));
                                            order.setStatusDesc(object1.optString("status_desc"));
                                            order.setAbbreviation(object1.optString("abbreviation"));
                                            order.setImageSlt(object1.optString("image_slt"));
                                            // Each entry of item_list is stored as a separate
                                            // Order that fills only the item fields. An absent or
                                            // empty array gives an empty list rather than null,
                                            // which the child adapter needs for its size.
                                            List<Order> data1 = new ArrayList<>();
                                            JSONArray array1 = object1.optJSONArray("item_list");
                                            if (array1 != null && array1.length() != 0) {
                                                for (int j = 0; j < array1.length(); j++) {
                                                    Order order1 = new Order();
                                                    JSONObject object2 = array1.optJSONObject(j);
                                                    order1.setItemTxtId(object2.optString("txt_id"));
                                                    order1.setKcName(object2.optString("kc_name"));
                                                    order1.setKcImage(object2.optString("kc_image"));
                                                    order1.setTip(object2.optString("tip"));
                                                    order1.setCouMoney(object2.optString("cou_money"));
                                                    data1.add(order1);
                                                }
                                            }
                                            order.setItemList(data1);
                                            data.add(order);
                                        }
                                    }
                                }

                                // Pagination is written here on the OkHttp thread and read by
                                // onBGARefreshLayoutBeginLoadingMore on the main thread. When it
                                // is absent, the previous values stay.
                                JSONObject pagination = object.optJSONObject("pagination");
                                if (null != pagination) {
                                    currentPage = pagination.optInt("current_page");
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }
                                // Posted after the pagination fields are updated, so a load-more
                                // started once the new rows appear sees the current hasNextPage.
                                handler.sendMessage(handler.obtainMessage(0, data));
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }

                } else {
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                    response.close();
                }
            }
        });
    }

    public void initAdapter() {
        // The adapter wraps the same orders list that handleMessage fills, so notifyDataSetChanged
        // is enough to show new pages.
        adapter = new MyAdapter(context, orders);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        // Uses the list size at the time of the call, normally 0 when the view is first created,
        // and is not changed as pages arrive.
        recyclerView.setItemViewCacheSize(orders.size());
        // Stable ids are the positions returned by getItemId, so an id follows a place in the list
        // rather than a particular order.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        refreshHolder.updateLoadingMoreText("加载中...");
        refreshHolder.showLoadingMoreImg();
        // Page 1 is set before the request, so a refresh always fetches the first page again.
        page = 1;
        loadOrders();
        // Assigned after loadOrders returns, but still before the result is handled. The response
        // reaches handleMessage through the main-thread queue, which can't run until this callback
        // finishes.
        refreshMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // With no next page no request is made. The footer switches to the no-more-data text and
        // hides its image, and message 2 ends loading after 1000 ms; for example, page stays at 3
        // when the last response said has_next_page false.
        if (!hasNextPage) {
            refreshHolder.updateLoadingMoreText("没有更多数据了");
            refreshHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2, 1000);
        } else {
            // The page number is raised before the request, and message 3 lowers it on failure:
            // page 2 becomes 3 and goes back to 2 after an error.
            page++;
            loadOrders();
            refreshMode = 2;
        }
        // Returns true in both branches. The loading state ends only through endLoadingMore,
        // called for message 2, message 1, or message 0 outside refresh mode.
        return true;
    }

    /**
     * Binds one order per row. Its recyclerView and childAdapter fields hold the inner list and
     * adapter of whichever row was created or bound last.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        List<Order> orders;
        MyAdapter.OnItemClickListener clickListener;
        MyAdapter.OnItemLongClickListener longClickListener;
        MyAdapter2 childAdapter;
        /**
         * Shared by all rows: each ViewHolder constructor writes it, onBindViewHolder writes it
         * again, and initChildAdapter reads it. It must therefore point to the bound row's list
         * just before that call.
         */
        RecyclerView recyclerView;

        public interface OnItemClickListener {
            void onItemClick(View view, int position, Order order);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Order order);
        }

        public void setOnItemClickListener(MyAdapter.OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setOnItemLongClickListener(MyAdapter.OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView createTimeText;
            TextView orderNumberText;
            TextView statusText;
            TextView refundText;
            TextView totalText;
            Button actionButton;
            View dividerView;

            public ViewHolder(View itemView) {
                super(itemView);
                createTimeText = itemView.findViewById(R.id.textView1);
                orderNumberText = itemView.findViewById(R.id.textView2);
                statusText = itemView.findViewById(R.id.textView3);
                refundText = itemView.findViewById(R.id.textView4);
                totalText = itemView.findViewById(R.id.textView5);
                // Assigns the adapter's shared recyclerView field, not a field of the holder;
                // onBindViewHolder sets it again before it is used.
                recyclerView = itemView.findViewById(R.id.recyclerView);
                actionButton = itemView.findViewById(R.id.button);
                dividerView = itemView.findViewById(R.id.view);

                // A click reports the holder's current layout position and the order at that
                // index. With no listener set, it does nothing.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null)
                            clickListener.onItemClick(v, getLayoutPosition(), orders.get(getLayoutPosition()));
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null)
                            longClickListener.onItemLongClick(v, getLayoutPosition(), orders.get(getLayoutPosition()));
                        // A long click is consumed even when no listener is set.
                        return true;
                    }
                });
            }
        }

        public MyAdapter(Context context, List<Order> orders) {
            this.context = context;
            this.orders = orders;
        }

        /**
         * Since each position has its own view type, a recycled holder can only return to the same
         * position; holders are not shared between positions.
         */
        @Override
        public int getItemViewType(int position) {
            //返回的viewType就是此时职位的position
            return position;
        }

        @Override
        public long getItemId(int position) {
            //作为数据的唯一性标识，常用position填充，必须重写
            return position;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored here, and every row inflates the same layout.
            return new MyAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_1, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Creation time, order number and status description are shown exactly as parsed from
            // the response strings.
            holder.createTimeText.setText("创建时间：" + orders.get(position).getCreateTime());
            holder.orderNumberText.setText("订单号：" + orders.get(position).getOrderNumber());
            holder.statusText.setText(orders.get(position).getStatusDesc());
            // State "4" shows the status in blue and shows the action button. Every other state
            // uses black and hides the button while keeping its space (INVISIBLE).
            if (orders.get(position).getState().equals("4")) {
                holder.statusText.setTextColor(context.getResources().getColor(R.color.app_blue));
                holder.actionButton.setVisibility(View.VISIBLE);
            } else {
                holder.statusText.setTextColor(context.getResources().getColor(R.color.app_black));
                holder.actionButton.setVisibility(View.INVISIBLE);
            }
            // State "2" shows the refund label. Other states remove it from the layout (GONE).
            if (orders.get(position).getState().equals("2")) {
                holder.refundText.setVisibility(View.VISIBLE);
            } else {
                holder.refundText.setVisibility(View.GONE);
            }
            holder.totalText.setText("总金额：" + orders.get(position).getSfTotal() + "元");
            // The button opens F35Activity with the order's or_sftotal parsed as a double under
            // "c", plus its id and number, and then broadcasts a "finish" action. For example,
            // or_sftotal "12.50" gives extra c = 12.5.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, F35Activity.class);
                    intent.putExtra("c", Double.parseDouble(orders.get(position).getSfTotal()));
                    intent.putExtra("order_id", orders.get(position).getOrderId());
                    intent.putExtra("or_number", orders.get(position).getOrderNumber());
                    context.startActivity(intent);
                    context.sendBroadcast(new Intent("finish"));
                }
            });
            // The divider is hidden only under the last row. notifyDataSetChanged rebinds every
            // row, so the former last row gets its divider back when a page is appended.
            if (position == orders.size() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // the item list goes into the child list of the row being bound
            recyclerView = holder.itemView.findViewById(R.id.recyclerView);
            // A new child adapter and layout manager are created on every bind, replacing those
            // from any earlier bind of this row.
            initChildAdapter(orders.get(position).getItemList());
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        /**
         * Takes the list to show as its argument and the target list view from the recyclerView
         * field. childAdapter keeps only the most recently created adapter.
         */
        public void initChildAdapter(List<Order> orders) {
            childAdapter = new MyAdapter2(context, orders);
            LinearLayoutManager manager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(manager);
            // The cache size matches the item count, so all items of one order can stay cached.
            recyclerView.setItemViewCacheSize(orders.size());
            childAdapter.setHasStableIds(true);
            recyclerView.setAdapter(childAdapter);
        }


        /**
         * Lists one order's items, each with an image, kc_name and amount. The class is static, so
         * it works only from the context and list handed to its constructor.
         */
        public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
            Context context;
            List<Order> orders;
            MyAdapter2.OnItemClickListener clickListener;
            MyAdapter2.OnItemLongClickListener longClickListener;

            public interface OnItemClickListener {
                void onItemClick(View view, int position, Order order);
            }

            public interface OnItemLongClickListener {
                void onItemLongClick(View view, int position, Order order);
            }

            public void setOnItemClickListener(MyAdapter2.OnItemClickListener clickListener) {
                this.clickListener = clickListener;
            }

            public void setOnItemLongClickListener(MyAdapter2.OnItemLongClickListener longClickListener) {
                this.longClickListener = longClickListener;
            }

            public class ViewHolder extends RecyclerView.ViewHolder {
                TextView titleText;
                TextView amountText;
                ImageView image;

                public ViewHolder(View itemView) {
                    super(itemView);
                    titleText = itemView.findViewById(R.id.textView1);
                    amountText = itemView.findViewById(R.id.textView2);
                    image = itemView.findViewById(R.id.imageView);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same as the outer adapter: a click reports the current layout
                            // position and that item, and does nothing without a listener.
                            if (clickListener != null)
                                clickListener.onItemClick(v, getLayoutPosition(), orders.get(getLayoutPosition()));
                        }
                    });

                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (longClickListener != null)
                                longClickListener.onItemLongClick(v, getLayoutPosition(), orders.get(getLayoutPosition()));
                            // A long click is consumed even when no listener is set.
                            return true;
                        }
                    });
                }
            }


            public MyAdapter2(Context context, List<Order> orders) {
                this.context = context;
                this.orders = orders;
            }

            /**
             * As in MyAdapter, every item position gets its own view type, so holders are never
             * reused across positions.
             */
            @Override
            public int getItemViewType(int position) {
                //返回的viewType就是此时职位的position
                return position;
            }

            @Override
            public long getItemId(int position) {
                //作为数据的唯一性标识，常用position填充，必须重写
                return position;
            }

            @Override
            public MyAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // viewType is ignored, and every item uses the same layout.
                return new MyAdapter2.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_5, parent, false));
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {
                // Glide shows the grey placeholder until the kc_image URL has loaded into this
                // row's image.
                Glide.with(context).load(orders.get(position).getKcImage()).apply(new RequestOptions().placeholder(R.drawable.grey)).into(holder.image);
                holder.titleText.setText(orders.get(position).getKcName());
                // The amount is cou_money as received, between the amount label and the currency
                // suffix.
                holder.amountText.setText("金额：" + orders.get(position).getCouMoney()+"元");
            }

            @Override
            public int getItemCount() {
                return orders.size();
            }
        }
    }
}
