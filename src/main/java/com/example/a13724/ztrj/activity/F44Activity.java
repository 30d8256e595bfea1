/*
 * Shows a user's commission income by fetching pages of income records over HTTP and listing them
 * in a RecyclerView with pull-to-refresh and load-more. The refresh layout's delegate callbacks
 * set page and loadMode and then call requestIncome. Its OkHttp callback parses the JSON on a
 * worker thread and posts numbered messages to the Handler, which is the only place the list and
 * the total labels change. The adapter holds the same list object as incomeList, so clearing or
 * appending there and then calling notifyDataSetChanged is what updates the rows.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.Order;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh delegate: pulling down calls onBGARefreshLayoutBeginRefreshing, and
 * reaching the bottom calls onBGARefreshLayoutBeginLoadingMore.
 */
public class F44Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate{

    RelativeLayout backLayout,invoiceLayout,incomeLayout,expenseLayout;
    TextView totalIncomeText,hintText1,sideIncomeText,hintText2,withdrawText,moreText;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;

    Context context;
    /**
     * totalIncome is written on the OkHttp thread from total_income before message 0 is posted,
     * and it is read in the handler's case 0.
     */
    String userId,totalIncome;
    List<Order> incomeList;
    MyAdapter adapter;
    DefineBAGRefreshWithLoadView refreshHolder;
    Handler handler;
    /**
     * This is the 1-based page number sent as p. It is reset to 1 on refresh and raised by one on
     * each load-more, and taken back when that load-more fails.
     */
    int page;
    /**
     * Taken from pagination.has_next_page of the latest response. It starts false and keeps its
     * old value when a response has no pagination object, and load-more checks it before asking
     * for another page.
     */
    boolean hasNextPage;
    // 1 = pull-to-refresh, 2 = load more
    int loadMode;
    OrderUpdateReceiver receiver;

    /**
     * The list is created once and never reassigned, because the adapter keeps a reference to this
     * same object. The Handler made here is replaced in initData, and loadMode -1 means neither
     * mode has started yet.
     */
    public F44Activity(){
        incomeList = new ArrayList<Order>();
        page = 1;
        loadMode = -1;
        handler = new Handler();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f44);
        // initViews must come first because initData uses the views. initData ends with
        // beginRefreshing, which can enqueue a request before initAdapter runs. The adapter is
        // only touched once message 0 is handled, and that happens on the main thread after
        // onCreate returns.
        initViews();
        initData();
        initListeners();
        initAdapter();
    }

    public void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        invoiceLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        incomeLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);
        expenseLayout = (RelativeLayout) findViewById(R.id.relativeLayout4);
        totalIncomeText = (TextView) findViewById(R.id.textView1);
        hintText1 = (TextView) findViewById(R.id.textView2);
        sideIncomeText = (TextView) findViewById(R.id.textView3);
        hintText2 = (TextView) findViewById(R.id.textView4);
        withdrawText = (TextView) findViewById(R.id.textView5);
        moreText = (TextView) findViewById(R.id.textView6);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData(){
        context = this;
        hintText1.setAlpha(0.2f);
        hintText2.setAlpha(0.2f);
        receiver = new OrderUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("wddd");
        // OrderUpdateReceiver's onReceive is empty, so "wddd" broadcasts are received but change nothing.
        registerReceiver(receiver,filter);

        refreshHolder = new DefineBAGRefreshWithLoadView(context,true,true);
        refreshLayout.setRefreshViewHolder(refreshHolder);
        refreshHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);
        // Message codes: 0 carries a parsed page, 1 marks a finished request, 2 follows the
        // no-more-data notice, and 3 carries the toast text of a failed request.
        handler = new Handler(){
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        // loadMode 1 replaces the list with the new page, and any other value
                        // appends to it. So after a refresh shows page 1, a load-more adds page 2
                        // below it.
                        if (loadMode == 1){
                            incomeList.clear();
                            refreshLayout.endRefreshing();
                        }else {
                            refreshLayout.endLoadingMore();
                        }
                        List<Order> list = (List<Order>) msg.obj;
                        incomeList.addAll(list);
                        adapter.notifyDataSetChanged();
                        // optString turns a JSON null total_income into the text "null", and this
                        // branch shows that as 0 in both labels.
                        if (totalIncome.equals("null")){
                            totalIncomeText.setText("0"+"金币");
                            sideIncomeText.setText("0"+"金币");
                        }else {
                            totalIncomeText.setText(totalIncome + "金币");
                            sideIncomeText.setText(totalIncome + "金币");
                        }
                        break;
                    // Every response sends 1 before parsing, so a successful page arrives as 1 and
                    // then 0, and the endRefreshing()/endLoadingMore() call runs twice.
                    case 1:
                        if (loadMode == 1){
                            refreshLayout.endRefreshing();
                        }else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // A failed load-more gives its page back, so the next one asks for it again.
                        if (loadMode == 2){
                            page --;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Starts the first load: the layout calls onBGARefreshLayoutBeginRefreshing, which sets
        // page to 1 and sends the request.
        refreshLayout.beginRefreshing();
    }

    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UrlActivity.class);
                intent.putExtra("title","发票");
                intent.putExtra("url","https://www.ledger.example/invoice");
                startActivity(intent);
            }
        });

        // The income row, the expense row and the "more" text all open F45Activity with no extras.
        incomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F45Activity.class);
                startActivity(intent);
            }
        });

        expenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F45Activity.class);
                startActivity(intent);
            }
        });

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F45Activity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a GET for the current page, using the user_id kept in shared preferences (an empty
     * string when none is stored). It enqueues the call, so the reply is handled on an OkHttp
     * worker thread and reaches the UI only through handler messages. A new OkHttpClient is made
     * on every call.
     */
    public void requestIncome(){
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");
        // page is read at this point, so callers must set it first. For example, the first
        // load-more after a refresh asks for p=2.
        String url = "https://app.ledger.example/V2/User/commission?user_id=" + userId + "&p=" +page ;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        Call call = client.newCall(request);
        call.enqueue(new Callback(){
            public void onFailure(Call call, IOException e){
                // Message 1 ends the spinner. Message 3 then shows the exception text and, for a
                // load-more, takes page back by one.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
            }

            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only HTTP 200 bodies are parsed; for any other status, the status reason phrase
                // is toasted.
                if (response.code() == 200){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // The JSON code is checked apart from the HTTP status, and a non-200 code
                        // toasts msg. When code is 200 but data is missing, nothing after message
                        // 1 is posted, so the list and totals stay as they were.
                        if (code == 200){
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null)
                            {
                                totalIncome = data.optString("total_income");
                                List<Order> list = new ArrayList<>();
                                JSONArray array = data.optJSONArray("income");
                                // A missing or empty income array gives an empty list. That list
                                // is still posted as message 0, so a refresh clears the rows.
                                if (array != null){
                                    if (array.length() > 0){
                                        for (int i = 0; i < array.length(); i++){
                                            Order order = new Order();
                                            JSONObject object = array.optJSONObject(i);
                                            // Each record's tg_ fields are copied as strings;
                                            // optString gives "" for a missing key.
                                            order.setFlows(object.optString("tg_flows"));
                                            order.setContent(object.optString("tg_centent"));
                                            order.setPayment(object.optString("tg_payment"));
                                            order.setTime(object.optString("tg_time"));
                                            order.setFlowsDesc(object.optString("tg_flows_desc"));
                                            list.add(order);
                                        }
                                    }
                                }
                                JSONObject pagination = data.optJSONObject("pagination");
                                if (pagination != null)
                                {
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }
                                // Posted only after totalIncome and hasNextPage are set, so the
                                // handler reads the values that belong to this page.
                                handler.sendMessage(handler.obtainMessage(0,list));
                            }
                        }else {
                            handler.sendMessage(handler.obtainMessage(3,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }else {
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                    response.close();
                }
            }
        });
    }

    public void initAdapter(){
        // Passes incomeList itself rather than a copy, which is why changes made in the handler
        // show after notifyDataSetChanged.
        adapter = new MyAdapter(context,incomeList);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos, Order order) {
                // Toasts the tapped row's position.
                Toast.makeText(context, pos + "", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Puts back the loading text and image that an earlier "no more data" load-more replaced.
        refreshHolder.updateLoadingMoreText("加载中...");
        refreshHolder.showLoadingMoreImg();
        // Resets to page 1 before requestIncome reads it.
        page = 1;
        requestIncome();
        // Setting loadMode after enqueuing still comes before any reply is handled. Replies arrive
        // only as messages on the main thread, and those run after this callback returns.
        loadMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // With no next page, no request is sent. The notice is shown, and message 2 ends the
        // loading state one second later.
        if (hasNextPage == false)
        {
            refreshHolder.updateLoadingMoreText("没有更多数据了");
            refreshHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2,1000);
        }else {
            // page is raised before requestIncome reads it, and case 3 lowers it again if this
            // request fails.
            page ++;
            requestIncome();
            loadMode = 2;
        }
        // Both branches return true, so the layout enters its loading-more state either way;
        // message 1 or 2 ends that state.
        return true;
    }

    /**
     * Reads whatever the owner's list holds at bind time and keeps no copy, so the owner must
     * notify it after each change. Clicks reach the owner only through the two listeners, and
     * either one may be left null.
     */
    public static class MyAdapter extends RecyclerView.Adapter{

        List<Order> items;
        Context context;

        public interface OnItemClickListener{
            void onItemClick(View view,int pos,Order order);
        }

        public interface OnItemLongClickListener{
            void onItemLongClick(View view,int pos,Order order);
        }

        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        public void setOnItemClickListener(OnItemClickListener listener){
            this.itemClickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener){
            this.itemLongClickListener = listener;
        }

        public MyAdapter(Context context, List<Order>items){
            this.context = context;
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            bindItemView(viewHolder,position);
        }

        /**
         * As an inner class, the holder reads its adapter's items and listeners when a click
         * happens, so listeners set after the holders exist still work.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            TextView titleText,typeText,timeText,amountText;

            public ViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.textView1);
                typeText = (TextView) itemView.findViewById(R.id.textView2);
                timeText = (TextView) itemView.findViewById(R.id.textView3);
                amountText = (TextView) itemView.findViewById(R.id.textView4);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null){
                            // getLayoutPosition gives the row's current place in the layout, and
                            // that place is used to pick the Order out of items.
                            itemClickListener.onItemClick(v,getLayoutPosition(),items.get(getLayoutPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null){
                            itemLongClickListener.onItemLongClick(v,getLayoutPosition(),items.get(getLayoutPosition()));
                        }
                        // Returns true even when no listener is set, which consumes the long press
                        // so no click follows it.
                        return true;
                    }
                });

            }
        }

        public ViewHolder createItemViewHolder(ViewGroup parent,int viewType){
            // Passes the parent with attachToRoot false, so the parent's layout params apply and
            // the RecyclerView adds the view itself.
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_3, parent, false));
        }

        public void bindItemView(ViewHolder holder, int position){
            holder.titleText.setText(items.get(position).getContent());
            holder.typeText.setText(items.get(position).getFlowsDesc());
            holder.timeText.setText(items.get(position).getTime());
            holder.amountText.setText(items.get(position).getPayment());
            // The amount is blue only when the flows description is exactly "收入"; every other
            // value, including an empty one, is red.
            if (items.get(position).getFlowsDesc().equals("收入"))
            {
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_blue));
            }else {
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_red));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class OrderUpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in initData.
        unregisterReceiver(receiver);
    }
}
