/*
 * Shows a paged list of users fetched from a server for the stored user_id, with pull-to-refresh
 * and load-more driven by BGARefreshLayout. A refresh resets page to 1 and a load-more raises it;
 * both then call loadUsers, which requests that page with OkHttp off the main thread. The network
 * callback never touches views. It posts numbered messages to handler, which runs on the main
 * thread and updates the users list, the adapter and the total-count label. page, refreshType and
 * hasNextPage are the state shared by the delegate callbacks, the network callback and the
 * handler.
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.Order;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F43Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    RelativeLayout backLayout;
    TextView totalCountText;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    Context context;
    MyAdapter adapter;
    /**
     * Shared by reference with MyAdapter, so changes the handler makes here show up after
     * notifyDataSetChanged.
     */
    List<Order> users = new ArrayList<>();
    DefineBAGRefreshWithLoadView loadMoreView;
    String userId,totalCount;
    /**
     * refreshType is 1 for a pull-to-refresh, 2 for a load-more, and -1 before the first request.
     * The handler reads it to decide whether to clear the list and which indicator to stop.
     */
    int page = 1,refreshType = -1;
    /**
     * Set from the latest response's pagination. It stays false until a response says otherwise,
     * so load-more requests nothing before a page with has_next_page true has arrived.
     */
    boolean hasNextPage;
    UpdateReceiver updateReceiver;
    /**
     * Replaced in initData by the subclass that handles messages. The network callbacks post to
     * whichever instance the field holds when they run.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_f43);

        initViews();
        initData();
        initListeners();
        initRecyclerView();

    }

    public void initViews(){
        backLayout = findViewById(R.id.relativeLayout);
        totalCountText = findViewById(R.id.textView);
        refreshLayout = findViewById(R.id.bgaRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
    }

    public void initData(){
        context = this;


        updateReceiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update");
        registerReceiver(updateReceiver,intentFilter);

        // The footer view whose text and spinner the delegate methods switch between the loading
        // state and the no-more-data state.
        loadMoreView = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(loadMoreView);
        loadMoreView.updateLoadingMoreText("加载中...");

        refreshLayout.setDelegate(this);

        // 0: 数据加载成功 1: 结束刷新/加载 2: 结束加载更多 3: 提示信息
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){
                    case 0:

                        // A refresh replaces the list; a load-more appends to it. Example: page 1
                        // returns 10 users; a load-more adds page 2's 10, so 20 are shown; pulling
                        // again clears them and shows page 1's 10.
                        if (refreshType == 1){
                            users.clear();
                            refreshLayout.endRefreshing();
                        }else {
                            refreshLayout.endLoadingMore();
                        }

                        List<Order> orderList = (List<Order>) msg.obj;
                        users.addAll(orderList);

                        adapter.notifyDataSetChanged();

                        // totalCount comes from pagination.total in the latest response. If
                        // pagination was missing, the label keeps the earlier value.
                        totalCountText.setText("总人数："+totalCount+"人");


                        break;
                    case 1:

                        // Both network callbacks send this message first, so the indicator stops
                        // even when parsing fails or the response has no data.
                        if (refreshType == 1){
                            refreshLayout.endRefreshing();
                        }else {
                            refreshLayout.endLoadingMore();
                        }


                        break;

                    case 2:

                        // Arrives one second after a load-more that had no next page, so the
                        // no-more-data footer text stays visible briefly before it closes.
                        refreshLayout.endLoadingMore();

                        break;
                    case 3:
                        // a failed load-more gives its page back
                        if (refreshType == 2){
                            page --;
                        }
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        };


        // Starts the first load through onBGARefreshLayoutBeginRefreshing, which sets page to 1
        // and calls loadUsers.
        refreshLayout.beginRefreshing();
    }

    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void loadUsers(){

        // Read on every request, so a changed user_id takes effect on the next refresh or
        // load-more.
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");

        String url = "https://app.company.example/V2/User/promote?user_id=" + userId + "&p=" + page;

        // A new client is built for each request.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.i("url",url);


        // enqueue runs the request off the main thread and calls back on a worker thread. That is
        // why results go through handler instead of touching views here.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {


                // Message 1 stops the indicator, then message 3 shows the exception text as a
                // toast. The handler processes them in the order sent.
                handler.sendEmptyMessage(1);

                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {



                handler.sendEmptyMessage(1);

                // Both the HTTP status and the code field in the JSON body must be 200 before data
                // is read. Otherwise the toast shows the server's msg or the HTTP reason phrase.
                if (response.code() == 200){
                    try {
                        String jsonString = new String(response.body().bytes(),"UTF-8");

                        JSONObject jsonObject = new JSONObject(jsonString);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject",jsonObject.toString());

                        if (code == 200){

                            JSONObject data = jsonObject.optJSONObject("data");

                            // If data is missing, no message 0 is sent, so the list and total stay
                            // as they were.
                            if (data != null){

                                List<Order> orderList = new ArrayList<>();

                                JSONArray users = data.optJSONArray("users");
                                // A missing or empty users array still sends an empty list, which
                                // on a refresh clears the rows already shown.
                                if (users != null && users.length()>0){
                                    for (int i=0;i<users.length();i++){

                                        Order order = new Order();

                                        JSONObject temp = users.optJSONObject(i);

                                        // optString gives empty text for a missing key, so an
                                        // absent field shows as blank instead of failing the
                                        // parse.
                                        order.setId(temp.optString("id"));
                                        order.setName(temp.optString("name_zhens"));
                                        order.setPhone(temp.optString("phone"));
                                        order.setTime(temp.optString("time"));
                                        order.setTotalClass(temp.optString("total_class"));

                                        orderList.add(order);
                                    }
                                }

                                // Without pagination, totalCount and hasNextPage keep their values
                                // from the previous response.
                                JSONObject pagination = data.optJSONObject("pagination");
                                if (pagination != null){

                                    totalCount = pagination.optString("total");

                                    hasNextPage = pagination.optBoolean("has_next_page");

                                }





                                handler.sendMessage(handler.obtainMessage(0,orderList));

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

    public void initRecyclerView(){
        adapter = new MyAdapter(context,users);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {

        loadMoreView.updateLoadingMoreText("加载中...");
        loadMoreView.showLoadingMoreImg();

        // refreshType is assigned only after loadUsers has started the request. It is still set in
        // time, because the handler reads it on the main thread, after this method returns.
        page = 1;
        loadUsers();
        refreshType = 1;


    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {


        // With no next page, nothing is requested. The footer shows the no-more-data text, and
        // message 2 ends the load-more after 1000 ms.
        if (!hasNextPage){
            loadMoreView.updateLoadingMoreText("没有更多数据了");
            loadMoreView.hideLoadingMoreImg();

            handler.sendEmptyMessageDelayed(2,1000);
        }else {
            // Example: after page 1 came back with has_next_page true, this asks for page 2. If
            // that request fails, message 3 lowers page back to 1, so the next attempt asks for
            // page 2 again.
            page ++;
            loadUsers();
            refreshType = 2;
        }

        // Returning true keeps the load-more footer shown until the handler calls endLoadingMore,
        // through message 0, 1 or 2.
        return true;
    }

    /**
     * Binds each Order to a list_4_2 row showing name, phone, course count and time. It reads the
     * list instance it is given, so the activity's changes reach it directly.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        Context context;
        List<Order> users;

        public MyAdapter(Context context, List<Order> users) {
            this.context = context;
            this.users = users;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(context).inflate(R.layout.list_4_2,parent,false);

            ViewHolder viewHolder = new ViewHolder(itemView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {


            holder.nameText.setText(users.get(position).getName());
            holder.phoneText.setText(users.get(position).getPhone());
            holder.courseText.setText("拥有课程（"+users.get(position).getTotalClass()+"）");
            holder.timeText.setText(users.get(position).getTime());

        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            TextView nameText,phoneText,courseText,timeText;

            public ViewHolder(View itemView) {
                super (itemView);

                nameText = itemView.findViewById(R.id.textView1);
                phoneText = itemView.findViewById(R.id.textView2);
                courseText = itemView.findViewById(R.id.textView3);
                timeText = itemView.findViewById(R.id.textView4);



                // getLayoutPosition is read at click time, so the reported position and Order
                // match the row's current place in the list. Nothing happens unless
                // setOnItemClickListener has been called.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null){
                            clickListener.onItemClick(v,getLayoutPosition(),users.get(getLayoutPosition()));

                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null){
                            longClickListener.onItemLongClick(v,getLayoutPosition(),users.get(getLayoutPosition()));
                        }
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            }
        }

        OnItemClickListener clickListener;
        OnItemLongClickListener longClickListener;

        public void setOnItemClickListener(OnItemClickListener onItemClickListener){
            this.clickListener = onItemClickListener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener){
            this.longClickListener = onItemLongClickListener;
        }

        public interface OnItemClickListener {

            void onItemClick(View view,int position,Order user);

        }

        public interface OnItemLongClickListener {

            void onItemLongClick(View view, int position,Order user);

        }



    }

    public class UpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in initData. The receiver must not outlive the activity, and
        // it must not be unregistered twice.
        unregisterReceiver(updateReceiver);
    }
}
