/*
 * Shows a paged list of the user's orders with `or_state=2` from a remote endpoint, with
 * pull-to-refresh and load-more handled by `BGARefreshLayout`. The layout's delegate callbacks set
 * `pageNo` and `loadType` and call `loadOrders`. That method sends an OkHttp request off the main
 * thread and parses the JSON into `Order` objects, each holding a nested item list. Pages and
 * errors come back to the main thread as `Handler` messages 0 to 3, which replace or extend
 * `orders` and notify the adapter. `MyAdapter` keeps a reference to that same `orders` list and
 * builds a `MyAdapter2` for each row's item list.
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

public class F43Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;

    Context context;
    MyAdapter adapter;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    String userId;
    /**
     * The adapter keeps a reference to this exact list, so the handler clears and appends to it
     * rather than assigning a new one; a new list would leave the adapter showing the old one.
     */
    List<Order> orders = new ArrayList<>();
    /**
     * Page to request next: a refresh resets it to 1, a load-more increments it before the
     * request, and a failed load-more decrements it again.
     */
    int pageNo = 1;
    /**
     * Set on the OkHttp callback thread from the response's pagination block.
     */
    int currentPage;
    /**
     * Starts false, so a load-more attempted before the first page arrives shows the no-more-data
     * text instead of requesting page 2.
     */
    boolean hasNextPage;
    /**
     * 1 for a refresh, 2 for a load-more, -1 before any request; the handler uses it to pick which
     * indicator to end and whether to clear `orders` first.
     */
    int loadType = -1;
    /**
     * Replaced in `initRefresh` by the subclass that handles the message codes; this plain
     * instance does nothing with messages.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // `initViews` must run before `initRefresh`, which uses `refreshLayout`. Page results
        // return through the main-thread handler, so they are processed only after this method has
        // returned and `setupAdapter` has created `adapter`.
        View view = inflater.inflate(R.layout.fragment_f41, container, false);
        initViews(view);
        initRefresh();
        initListeners();
        setupAdapter();
        return view;
    }

    public void initViews(View view) {
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    public void initRefresh() {
        // `context` is read later by `setupAdapter`, `loadOrders` and the handler's toasts, so it
        // has to be set here first.
        context = getActivity();
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);
        // Created on the main thread, so it runs on the main looper. Codes: 0 is a parsed page in
        // `msg.obj`, 1 means the request finished, 2 is the delayed end of a load-more with no
        // next page, and 3 is error text in `msg.obj`.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // On a refresh the old rows are dropped before page 1 is added, so it
                        // replaces the list; on a load-more the new page is appended after the
                        // existing rows.
                        if (loadType == 1) {
                            orders.clear();
                            recyclerView.removeAllViews();
                            recyclerView.requestLayout();
                            refreshLayout.endRefreshing();
                        } else
                            refreshLayout.endLoadingMore();
                        // Always a `List<Order>`, because the only sender of code 0 passes
                        // `orderList`.
                        List<Order> orderList = (List<Order>) msg.obj;
                        orders.addAll(orderList);
                        adapter.notifyDataSetChanged();
                        break;
                    // Sent before any parsing on every response and on failure, so the active
                    // indicator stops even when no page or error follows; case 0 may then end the
                    // same indicator again.
                    case 1:
                        if (loadType == 1)
                            refreshLayout.endRefreshing();
                        else
                            refreshLayout.endLoadingMore();
                        break;
                    // Arrives one second after a load-more found no next page, so the no-more-data
                    // text stays visible briefly before the footer closes.
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // a load-more that failed gives its page back, so the next one asks for it again
                        if (loadType == 2) {
                            pageNo--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        refreshLayout.beginRefreshing();
    }


    public void initListeners() {
    }


    public void loadOrders() {
        // Read on every call, so each page uses the currently stored user id.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        // Only the page number changes between calls; for example, the second load-more after a
        // refresh gives `pageNo` 3 and `&p=3`.
        String url = "https://app.example/V2/User/order?user_id=" + userId + "&p=" + pageNo + "&or_state=2";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url", url);
        Call call = client.newCall(request);
        // OkHttp runs these callbacks on a background thread, so views are never touched here; all
        // UI work is posted to `handler`.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Two checks apply: the HTTP status must be 200 and the JSON `code` must be 200. A
                // different HTTP status sends its reason phrase as error text and closes the
                // response.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());


                        // When `data` is missing, only message 1 is sent, so the indicator stops
                        // and the list stays as it was.
                        if (code == 200) {
                            JSONObject jsonObject1 = jsonObject.optJSONObject("data");
                            if (jsonObject1 != null) {
                                List<Order> orderList = new ArrayList<>();
                                JSONArray jsonArray = jsonObject1.optJSONArray("orders");
                                // A missing or empty `orders` array still reaches message 0 as an
                                // empty list, which on a refresh empties the screen.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Order order = new Order();
                                        JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                                        order.setOrderId(jsonObject2.optString("or_id"));
                                        order.setOrderNumber(jsonObject2.optString("or_number"));
                                        // `optDouble` gives NaN for a missing key, while the
                                        // `optString` fields give an empty string.
                                        order.setOrTotal(jsonObject2.optDouble("or_total"));
                                        order.setSfTotal(jsonObject2.optString("or_sftotal"));
                                        order.setJifTotal(jsonObject2.optString("or_jiftotal"));
                                        order.setState(jsonObject2.optString("or_state"));
                                        order.setCreateTime(jsonObject2.optString("or_time"));
                                        order.setKcId(jsonObject2.optString("or_kc_id"));
                                        order.setTxtId(jsonObject2.optString("or_txt_id"));
                                        order.setStatusDesc(jsonObject2.optString("status_desc"));
                                        order.setAbbreviation(jsonObject2.optString("abbreviation"));
                                        order.setImageSlt(jsonObject2.optString("image_slt"));
                                        // Each line item becomes a separate `Order` that has only
                                        // the item fields set; the list is attached to its parent
                                        // order and shown by `MyAdapter2`.
                                        List<Order> orderList1 = new ArrayList<>();
                                        JSONArray jsonArray1 = jsonObject2.optJSONArray("item_list");
                                        if (jsonArray1 != null && jsonArray1.length() != 0) {
                                            for (int j = 0; j < jsonArray1.length(); j++) {
                                                Order order1 = new Order();
                                                JSONObject jsonObject3 = jsonArray1.optJSONObject(j);
                                                order1.setItemTxtId(jsonObject3.optString("txt_id"));
                                                order1.setKcName(jsonObject3.optString("kc_name"));
                                                order1.setKcImage(jsonObject3.optString("kc_image"));
                                                order1.setTip(jsonObject3.optString("tip"));
                                                order1.setCouMoney(jsonObject3.optString("cou_money"));
                                                orderList1.add(order1);
                                            }
                                        }

                                        order.setItemList(orderList1);
                                        orderList.add(order);
                                    }
                                }
                                // Without a pagination block, `currentPage` and `hasNextPage` keep
                                // their values from the previous page.
                                JSONObject pagination = jsonObject1.optJSONObject("pagination");
                                if (pagination != null) {

                                    currentPage = pagination.optInt("current_page");
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }
                                handler.sendMessage(handler.obtainMessage(0, orderList));
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON parse error is reported through the same toast path as a server
                        // error message.
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                    response.close();
                }
            }
        });
    }

    public void setupAdapter() {
        adapter = new MyAdapter(context, orders);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        // `orders` is still empty here because pages arrive later through the handler, so this
        // uses the size at setup time, not the later row count.
        recyclerView.setItemViewCacheSize(orders.size());
        // The ids are row positions (see `getItemId`).
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Restores the footer text and image that a finished load-more may have switched to the
        // no-more-data state.
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();

        // A refresh always restarts at page 1. `loadType` is set after the enqueue, which works
        // because the handler reads it only when processing a message on the main thread, after
        // this method returns.
        pageNo = 1;
        loadOrders();
        loadType = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {

        // With no next page, no request is sent; the footer shows the no-more-data text and is
        // closed by message 2 after 1000 ms.
        if (!hasNextPage) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2, 1000);
        } else {
            pageNo++;
            loadOrders();
            loadType = 2;
        }
        // Returns true on both paths, so the footer stays in its loading state until
        // `endLoadingMore` is called from the handler.
        return true;
    }

    /**
     * Binds each order's header fields, pay button and divider, and builds a nested list of its
     * items with a new `MyAdapter2`.
     */
    public static class MyAdapter extends RecyclerView.Adapter {

        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        /**
         * These two fields are shared by all rows and are overwritten by each bind with the row
         * being bound.
         */
        RecyclerView itemRecyclerView;
        MyAdapter.MyAdapter2 itemAdapter;

        Context context;
        List<Order> items;

        public MyAdapter(Context context, List<Order> items) {
            this.context = context;
            this.items = items;
        }


        // 获取item类型
        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is only ever reused for the same
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, to match `setHasStableIds(true)` in the fragment.
            return position;
        }

        // 创建ViewHolder
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        // 绑定ViewHolder
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because `createItemViewHolder` only ever returns this adapter's
            // `ViewHolder`.
            bindItemViewHolder((ViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            itemLongClickListener = listener;
        }

        /*自定义方法*/
        public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_1, parent, false));
        }

        public void bindItemViewHolder(ViewHolder holder, int position) {

            holder.createTime.setText("创建时间：" + items.get(position).getCreateTime());
            holder.orderNo.setText("订单号：" + items.get(position).getOrderNumber());

            holder.status.setText(items.get(position).getStatusDesc());
            // State "4" gives a blue status and a visible pay button; any other state gives black
            // text and an invisible button that still takes up its space.
            if (items.get(position).getState().equals("4")) {
                holder.status.setTextColor(context.getResources().getColor(R.color.app_blue));
                holder.payButton.setVisibility(View.VISIBLE);
            } else {
                holder.status.setTextColor(context.getResources().getColor(R.color.app_black));
                holder.payButton.setVisibility(View.INVISIBLE);
            }
            // The badge shows only for state "2"; otherwise it is GONE and takes no space.
            if (items.get(position).getState().equals("2")) {
                holder.badge.setVisibility(View.VISIBLE);
            } else
                holder.badge.setVisibility(View.GONE);
            holder.amount.setText("总金额：" + items.get(position).getSfTotal() + "元");

            // A new listener is set on every bind and replaces the old one; it captures the
            // position being bound.
            holder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, F35Activity.class);
                    // The `sfTotal` text is parsed to a double for the "c" extra, for example
                    // "12.50" becomes 12.5; text that is not a number makes `parseDouble` throw.
                    intent.putExtra("c", Double.parseDouble(items.get(position).getSfTotal()));
                    intent.putExtra("order_id", items.get(position).getOrderId());
                    intent.putExtra("or_number", items.get(position).getOrderNumber());
                    context.startActivity(intent);
                    // Sends a broadcast with the action "finish" right after starting
                    // `F35Activity`.
                    context.sendBroadcast(new Intent("finish"));
                }
            });

            // Only the last row hides its divider; `notifyDataSetChanged` rebinds the rows, so the
            // previous last row shows its divider again after a page is appended.
            if (position == items.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else
                holder.divider.setVisibility(View.VISIBLE);

            // the item list goes into the child list of the row being bound
            itemRecyclerView = holder.itemView.findViewById(R.id.recyclerView);
            // Runs on every bind, so the nested list gets a new adapter each time its row is
            // bound.
            setupItemAdapter(items.get(position).getItemList());
        }

        public void setupItemAdapter(List<Order> items) {
            itemAdapter = new MyAdapter2(context, items);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            itemRecyclerView.setLayoutManager(linearLayoutManager);
            // The nested list's cache size equals that order's item count.
            itemRecyclerView.setItemViewCacheSize(items.size());
            itemAdapter.setHasStableIds(true);
            itemRecyclerView.setAdapter(itemAdapter);
        }

        /**
         * Optional callback, called from `ViewHolder` only when a listener has been set.
         */
        public interface OnItemClickListener {
            void onItemClick(View v, int position, Order order);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View v, int position, Order order);
        }


        /**
         * Looks up the row's views once per holder; the constructor also writes the adapter's
         * shared `itemRecyclerView`, which `bindItemViewHolder` sets again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView createTime;
            TextView orderNo;
            TextView status;
            TextView badge;
            TextView amount;
            View divider;
            Button payButton;

            public ViewHolder(View itemView) {
                super(itemView);
                createTime = itemView.findViewById(R.id.textView1);
                orderNo = itemView.findViewById(R.id.textView2);
                status = itemView.findViewById(R.id.textView3);
                badge = itemView.findViewById(R.id.textView4);
                amount = itemView.findViewById(R.id.textView5);
                itemRecyclerView = itemView.findViewById(R.id.recyclerView);
                payButton = itemView.findViewById(R.id.button);
                divider = itemView.findViewById(R.id.view);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // `getLayoutPosition` returns the row's position at the moment of the
                        // click, not the position at bind time.
                        if (itemClickListener != null)
                            itemClickListener.onItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null)
                            itemLongClickListener.onItemLongClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        // Returning true consumes the long press, so it is not followed by a
                        // click.
                        return true;
                    }
                });
            }
        }

        /**
         * Static, so it uses only its own `context` and `items`; it renders one order's items with
         * an image, a name and an amount.
         */
        public static class MyAdapter2 extends RecyclerView.Adapter {

            MyAdapter2.OnSubItemClickListener itemClickListener;
            MyAdapter2.OnSubItemLongClickListener itemLongClickListener;

            Context context;
            List<Order> items;

            public MyAdapter2(Context context, List<Order> items) {
                this.context = context;
                this.items = items;
            }


            // 获取item类型
            @Override
            public int getItemViewType(int position) {
                // As in `MyAdapter`, one view type per position.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // 创建ViewHolder
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createSubViewHolder(parent, viewType);
            }

            // 绑定ViewHolder
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindSubViewHolder((ViewHolder) holder, position);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            public void setOnItemClickListener(MyAdapter2.OnSubItemClickListener listener) {
                itemClickListener = listener;
            }

            public void setOnItemLongClickListener(MyAdapter2.OnSubItemLongClickListener listener) {
                itemLongClickListener = listener;
            }

            /*自定义方法*/
            public ViewHolder createSubViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_4_5, parent, false));
            }

            public void bindSubViewHolder(ViewHolder holder, int position) {
                // Glide shows the grey placeholder while the `kcImage` address is loading.
                Glide.with(context).load(items.get(position).getKcImage()).apply(new RequestOptions().placeholder(R.drawable.grey)).into(holder.image);
                holder.title.setText(items.get(position).getKcName());
                // Shows the item's `couMoney` text between the amount label and the currency unit.
                holder.amount.setText("金额：" + items.get(position).getCouMoney() + "元");
            }

            public interface OnSubItemClickListener {
                void onSubItemClick(View v, int position, Order order);
            }

            public interface OnSubItemLongClickListener {
                void onSubItemLongClick(View v, int position, Order order);
            }


            /**
             * Finds the title, amount and image views once when the holder is created.
             */
            public class ViewHolder extends RecyclerView.ViewHolder {
                TextView title;
                TextView amount;
                ImageView image;

                public ViewHolder(View itemView) {
                    super(itemView);

                    title = itemView.findViewById(R.id.textView1);
                    amount = itemView.findViewById(R.id.textView2);
                    image = itemView.findViewById(R.id.imageView);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null)
                                itemClickListener.onSubItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    });

                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (itemLongClickListener != null)
                                itemLongClickListener.onSubItemLongClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                            // Consumes the long press so no click follows it.
                            return true;
                        }
                    });
                }
            }
        }
    }
}
