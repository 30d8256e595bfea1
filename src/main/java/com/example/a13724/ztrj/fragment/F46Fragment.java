/*
 * Shows one user's commission records from the server's V2/User/commission endpoint, filtered with
 * tg_flows=1, in a RecyclerView inside a BGARefreshLayout with pull-to-refresh and load-more. The
 * refresh layout calls the delegate methods, which set page and loadMode and call loadData.
 * loadData fetches one page asynchronously with OkHttp and turns the JSON into Order objects off
 * the main thread. It reports through numbered Messages to a Handler, which ends the refresh
 * animations, updates items and shows errors as toasts. The adapter holds the same items list, so
 * notifyDataSetChanged makes it show every change.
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.Constant;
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

public class F46Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate{
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    /**
     * Shared by reference with the adapter and changed only in Handler code, which runs on the
     * main thread.
     */
    List<Order> items;
    Context context;
    MyAdapter adapter;
    /**
     * 1-based page number used as the p parameter; refresh resets it to 1, load-more raises it
     * first.
     */
    int page;
    int loadMode;//-1初始 1下拉刷新 2加载更多
    /**
     * False at first and changed only by a response with a pagination object; a missing object
     * leaves the old value.
     */
    boolean hasNextPage;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    /**
     * The plain Handler created in the constructor is replaced in initRefresh by the one that
     * handles message codes 0 to 3.
     */
    Handler handler;
    String userId;
    /**
     * Overwritten with total_income on each successful response.
     */
    String totalIncome;

    public F46Fragment() {
        items = new ArrayList<>();
        page = 1;
        loadMode = -1;
        handler = new Handler();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter is created last but is only touched by Handler messages, which run on the
        // main thread after this method returns, so the early refresh from initRefresh finds it
        // ready.
        View view = inflater.inflate(R.layout.fragment_f41, container, false);
        initViews(view);
        initRefresh();
        initData();
        initRecyclerView();
        return view;
    }

    public void initViews(View view) {
        refreshLayout = view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    public void initRefresh() {
        // Stored once for toasts, preferences, inflation and colour lookup, so it needs the
        // fragment to be attached.
        context = getActivity();
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);
        // Message codes: 0 new rows, 1 reply or failure arrived, 2 end a load-more that had no
        // next page, 3 error text.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Refresh clears before adding so page 1 replaces old rows; load-more
                        // appends, e.g. 10 rows plus a 10-row page 2 gives 20.
                        if (loadMode == 1) {
                            items.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        // The list is built fresh for each reply and may be empty, which on
                        // refresh leaves the screen empty.
                        List<Order> list = (List<Order>) msg.obj;
                        items.addAll(list);
                        adapter.notifyDataSetChanged();
                        break;
                    // Every reply and failure sends this first, so the animation ends even when no
                    // data or error message follows.
                    case 1:
                        if (loadMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    // Arrives one second after a load-more with no next page, leaving time to read
                    // the no-more text.
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // a load-more that failed gives its page back, so the next one asks for it again
                        if (loadMode == 2) {
                            page--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Starts the first load through the delegate's refresh callback.
        refreshLayout.beginRefreshing();
    }

    public void initData() {}


    public void loadData() {
        // Read on each request; if the preference is absent, an empty user_id is sent.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        // For example page 2 ends the URL with tg_flows=1&p=2.
        String url = Constant.SERVER_IP + "V2/User/commission?user_id=" + userId + "&tg_flows=1&p=" + page;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url);
        Call call = okHttpClient.newCall(request);
        // The callbacks run on an OkHttp thread, so they only send messages to the Handler and
        // never touch views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Ends the spinner, then toasts the exception message; a failed load-more also has
                // its page given back.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Checks the HTTP status; the JSON code field below is checked separately.
                if (response.code() == 200) {//请求成功
                    try {
                        JSONObject jsonObject =
                                new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        // An absent code reads as 0 and takes the error branch, showing msg, or an
                        // empty string if it is absent too.
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // Without data only code 1 was sent, so the list is left unchanged.
                            if (data != null) {
                                totalIncome = data.optString("total_income");
                                List<Order> list = new ArrayList<>();
                                JSONArray income = data.optJSONArray("income");
                                // Absent or empty income gives an empty list rather than an error.
                                if (income != null && income.length() > 0) {
                                    for (int i = 0; i < income.length(); i++) {
                                        Order item = new Order();
                                        JSONObject jsonObject1 = income.optJSONObject(i);
                                        item.setFlows(jsonObject1.optString("tg_flows"));
                                        item.setContent(jsonObject1.optString("tg_centent"));
                                        item.setPayment(jsonObject1.optString("tg_payment"));
                                        item.setTime(jsonObject1.optString("tg_time"));
                                        item.setFlowsDesc(jsonObject1.optString("tg_flows_desc"));
                                        list.add(item);
                                    }
                                }
                                // hasNextPage is only overwritten when pagination is present.
                                JSONObject pagination = data.optJSONObject("pagination");
                                if (pagination != null) {
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }
                                handler.sendMessage(handler.obtainMessage(0, list));
                            }

                        } else {
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failures reach the user as a toast, the same way server errors do.
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    // Shows the HTTP reason phrase for any status other than 200; only this branch
                    // closes the response.
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                    response.close();
                }
            }
        });
    }

    public void initRecyclerView() {
        // The fragment's items list itself goes to the adapter, so its later changes are what the
        // adapter shows.
        adapter = new MyAdapter(context, items);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        page = 1;
        loadData();
        loadMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        if (!hasNextPage) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2,1000);
        } else {
            page++;
            loadData();
            loadMode = 2;
        }
        return true;
    }

    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        /**
         * The stored listeners and their setters use F44Activity.MyAdapter's interfaces, not the
         * ones declared in this class.
         */
        F44Activity.MyAdapter.OnItemClickListener itemClickListener;
        F44Activity.MyAdapter.OnItemLongClickListener itemLongClickListener;
        List<Order> items;
        Context context;

        public void setOnItemClickListener(F44Activity.MyAdapter.OnItemClickListener l) {
            itemClickListener = l;
        }

        public void setOnItemLongClickListener(F44Activity.MyAdapter.OnItemLongClickListener l) {
            itemLongClickListener = l;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, Order item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Order item);
        }

        /**
         * Stores the list reference as given, so the adapter follows the fragment's updates.
         */
        public MyAdapter(Context context, List<Order> items) {    //指定Adapter构造器的参数
            this.context = context;
            this.items = items;
        }

        @Override   //创建Holder
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(context).
                    inflate(R.layout.list_4_3, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.contentText.setText(items.get(position).getContent());//給数据配适
            holder.typeText.setText(items.get(position).getFlowsDesc());//給数据配适
            holder.timeText.setText(items.get(position).getTime());//給数据配适
            holder.amountText.setText(items.get(position).getPayment());//給数据配适
            // Blue only for the exact description 收入; every other value, an empty one included,
            // gets red.
            if(items.get(position).getFlowsDesc().equals("收入")){
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_blue));
            }else{
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_red));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Being inner, it uses the adapter's current listeners and list when a row is clicked.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView contentText;
            TextView typeText;
            TextView timeText;
            TextView amountText;

            public ViewHolder(View itemView) {
                super(itemView);
                contentText = itemView.findViewById(R.id.textView1);
                typeText = itemView.findViewById(R.id.textView2);
                timeText = itemView.findViewById(R.id.textView3);
                amountText = itemView.findViewById(R.id.textView4);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // The position is taken when the click happens, so the Order passed is
                            // the one shown in that row now.
                            itemClickListener.onItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                        // Always consumes the long press, even without a listener, so it never
                        // also triggers a click.
                        return true;
                    }
                });
            }
        }
    }
}
