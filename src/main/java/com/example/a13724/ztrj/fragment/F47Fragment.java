/*
 * Shows a paged list of income records that the user pulls down to refresh and pulls up to extend.
 * Each pull makes the refresh layout call a delegate method, which sets the page and calls
 * loadIncome. loadIncome fetches that page with OkHttp on a background thread and parses the JSON
 * there. The result goes back as numbered messages to a Handler, which runs on the main thread and
 * updates the shared items list, the adapter and the refresh indicators. The fields page, loadType
 * and hasNextPage carry the paging state between these steps.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F44Activity;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.Order;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F47Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    BGARefreshLayout refreshLayout;
    DefineBAGRefreshWithLoadView refreshViewHolder;

    RecyclerView recyclerView;
    MyAdapter adapter;
    /**
     * The same list object is handed to MyAdapter, so the Handler's clear and addAll calls change
     * what the adapter shows; replacing this reference would detach the adapter from it.
     */
    List<Order> items = new ArrayList<>();

    Context context;

    //    是否有下一页
    boolean hasNextPage;
    //    总收益
    String totalIncome;

    String userId;
    /**
     * One-based page number sent as the p parameter; a refresh resets it to 1 and each load-more
     * raises it by one.
     */
    int page = 1;

    //    刷新情况（1为刷新，2为加载更多）
    int loadType = -1;
    /**
     * Replaced in initRefresh by a subclass that handles the load messages; until then messages
     * sent here are not handled.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f41, container, false);
        initViews(view);
        initRefresh();
        initPlaceholder();
        initAdapter();
        return view;
    }

    public void initViews(View view) {
        refreshLayout = view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    //    初始化刷新
    public void initRefresh() {
        // The activity is kept as the context for the refresh view, the adapter, preferences and
        // toasts, so initRefresh must run before initAdapter and loadIncome.
        context = getActivity();
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // Created in onCreateView on the main thread, so handleMessage runs there and can touch
        // views; the network callbacks reach the UI only through this handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 0 carries the parsed List of Order in obj: a refresh replaces the
                    // list and a load-more appends to it.
                    case 0:
                        //加载成功
                        if (loadType == 1) {
                            items.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        List<Order> list = (List<Order>) msg.obj;
                        items.addAll(list);

                        adapter.notifyDataSetChanged();

                        break;
                    case 1:
                        //结束刷新和加载
                        if (loadType == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    // Sent with a one second delay when there is no next page, so the "no more
                    // data" text stays visible before the loading footer closes.
                    case 2:
                        //没有更多数据
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // a load-more that failed gives its page back, so the next one asks for it again
                        if (loadType == 2) {
                            page--;
                        }
                        String error = (String) msg.obj;
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    // Case 3 has no break and falls into default, which only breaks.
                    default:
                        break;
                }
            }
        };

        // Starts the first load at once through onBGARefreshLayoutBeginRefreshing. The handler and
        // context are already set at this point. The adapter is only created afterwards in
        // initAdapter, before the first message 0 arrives.
        refreshLayout.beginRefreshing();
    }

    public void initPlaceholder() {

    }

    //    获取数据
    public void loadIncome() {
        // Reads user_id from shared preferences on every call; when it is missing the default
        // empty string is sent.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.service.example/V2/User/commission?user_id=" + userId + "&tg_flows=2&p=" + page;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url", url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //加载数据失败
                handler.sendEmptyMessage(1);
                // A failure sends message 1 and then message 3, so the indicator closes before the
                // error toast, and a failed load-more also gives its page back.
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                //结束刷新和加载
                handler.sendEmptyMessage(1);

                // Message 1 is sent before this check, so the indicator ends on every response,
                // even when data turns out to be absent and no message 0 follows.
                if (response.code() == 200) {
                    try {
                        // Reads the whole body as UTF-8 text before parsing; reading the body also
                        // closes it.
                        String body = new String(response.body().bytes(), "UTF-8");
                        JSONObject jsonObject = new JSONObject(body);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {

                                // Stored, but only on the background thread; this file never shows
                                // it.
                                totalIncome = data.optString("total_income");

                                List<Order> list = new ArrayList<>();
                                JSONArray income = data.optJSONArray("income");
                                // A missing or empty income array still gives an empty list, so a
                                // refresh then clears the screen.
                                if (income != null && income.length() > 0) {
                                    for (int i = 0; i < income.length(); i++) {
                                        Order order = new Order();
                                        JSONObject object = income.optJSONObject(i);
                                        order.setTgFlows(object.optString("tg_flows"));
                                        order.setTgContent(object.optString("tg_centent"));
                                        order.setTgPayment(object.optString("tg_payment"));
                                        order.setTgTime(object.optString("tg_time"));
                                        order.setTgFlowsDesc(object.optString("tg_flows_desc"));
                                        list.add(order);
                                    }
                                }

                                // hasNextPage keeps its old value when pagination is absent, and
                                // it starts as false before the first response.
                                JSONObject pagination = data.optJSONObject("pagination");
                                if (pagination != null) {
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }

                                //加载数据成功
                                handler.sendMessage(handler.obtainMessage(0, list));
                            }

                        } else {
                            //加载数据失败
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        //加载数据失败
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    //加载数据失败
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                    // Only this branch closes the response; the success branch has already drained
                    // the body with bytes().
                    response.close();
                }
            }
        });
    }

    //    初始化适配器
    public void initAdapter() {
        // The adapter keeps the same items reference the Handler changes.
        adapter = new MyAdapter(context, items);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    //    下拉更新
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();

        // A refresh always starts again from page 1, and message 0 with loadType 1 then clears the
        // old rows.
        page = 1;
        loadIncome();
        // This is set after the request is queued. It still takes effect first, because the reply
        // reaches the Handler as a main-thread message that runs only after this callback returns.
        loadType = 1;

    }

    //    上拉加载更多
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // When the last response reported no next page, no request is made and page is left
        // unchanged.
        if (!hasNextPage) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }

        // Example: after a refresh page is 1, so this asks for 2; if that load fails, message 3
        // with loadType 2 sets it back to 1.
        page++;
        loadIncome();
        loadType = 2;

        // Returning true keeps the loading footer shown until the Handler ends it with
        // endLoadingMore.
        return true;
    }


    /**
     * Binds each Order to one row of four text views and passes clicks and long clicks to the
     * listeners set here, if any.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        List<Order> items;
        /**
         * The setters take the listener types declared in F44Activity.MyAdapter, not the
         * interfaces declared below.
         */
        F44Activity.MyAdapter.OnItemClickListener itemClickListener;
        F44Activity.MyAdapter.OnItemLongClickListener itemLongClickListener;

        public void setOnItemClickListener(F44Activity.MyAdapter.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setOnItemLongClickListener(F44Activity.MyAdapter.OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        //    侦听器行
        public interface OnItemClickListener {
            void onItemClick(View view, int position, Order o);
        }


        //    侦听器行
        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Order o);
        }

        /**
         * The list is stored by reference, not copied, so callers must call notifyDataSetChanged
         * after changing it.
         */
        public MyAdapter(Context context, List<Order> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_3,
                    viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.contentText.setText(items.get(i).getTgContent());
            viewHolder.typeText.setText(items.get(i).getTgFlowsDesc());
            viewHolder.timeText.setText(items.get(i).getTgTime());
            viewHolder.amountText.setText(items.get(i).getTgPayment());
            // Rows whose flow description is exactly "收入" show the amount in blue; any other
            // value, including an empty one, shows it in red.
            if (items.get(i).getTgFlowsDesc().equals("收入")) {
                viewHolder.amountText.setTextColor(context.getResources().getColor(R.color.app_blue));
            } else {
                viewHolder.amountText.setTextColor(context.getResources().getColor(R.color.app_red));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView contentText, typeText, timeText, amountText;

            public ViewHolder(View v) {
                super(v);
                contentText = v.findViewById(R.id.textView1);
                typeText = v.findViewById(R.id.textView2);
                timeText = v.findViewById(R.id.textView3);
                amountText = v.findViewById(R.id.textView4);
                // Listeners are added once per holder and read the position when the click
                // happens, so recycled rows report their current item.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                        // Returning true consumes the long press even when no listener is set, so
                        // no normal click follows it.
                        return true;
                    }
                });
            }
        }
    }
}
