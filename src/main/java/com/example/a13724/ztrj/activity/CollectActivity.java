/*
 * Shows a paged list of questions: the user's collected questions when the "position" extra is
 * "1", otherwise their wrong-answer book. BGARefreshLayout provides pull-to-refresh and load-more.
 * Its delegate callbacks set pageIndex and call requestData, which sends an OkHttp GET. The
 * network callback parses the JSON into Question objects and posts numbered messages to the
 * main-thread handler. The handler ends the animation, replaces or extends the shared questions
 * list and notifies the adapter. Tapping a row opens DTActivity, and a server error code sends the
 * user to LoginActivity.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.Question;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate{
    RelativeLayout titleLayout;
    TextView titleView;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;

    Context context;
    /**
     * Value "1" selects the collection endpoint and title; any other value selects the
     * wrong-question endpoint.
     */
    String position;
    String userId;
    String token;
    // base endpoint; query parameters are added per request
    String requestUrl;
    MyAdapter adapter;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    /**
     * Replaced in initData by a subclass that handles the numbered messages; being created on the
     * main thread, its handling runs there, where views and the list may be touched.
     */
    Handler handler=new Handler();
    List<Question> questions = new ArrayList<>();
    int pageSize = 10;
    /**
     * Page number, starting at 1, sent as p; reset to 1 on refresh, raised before each load-more
     * and lowered again by message 3 if that load fails.
     */
    int pageIndex = 1;
    /**
     * Total reported by the server as count in the last successful reply; it stays 0 until then,
     * so a load-more before any reply sees 1 > 0/10 and reports no more data.
     */
    int totalCount;
    /**
     * -1 before any request, 1 after a refresh, 2 after a load-more; the handler reads it to
     * choose whether to clear the list and which animation to end.
     */
    int loadState = -1;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collcet);
        // initViews must come first because initData sets titleView's text. The reply to the
        // refresh started in initData is handled on the main thread only after onCreate returns,
        // by which time initRecyclerView has created the adapter that message 0 uses.
        initViews();
        initData();
        initListeners();
        initRecyclerView();
    }

    public void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleView = (TextView) findViewById(R.id.textView);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context=this;
        position=getIntent().getStringExtra("position");
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");
        token = (String) AppSharePreferenceMgr.get(context,"token","");
        if(position.equals("1")){
            titleView.setText("我的收藏");
            requestUrl = "https://app.quizserver.example/V2/Test/collectionList";
        }else{
            titleView.setText("错题本");
            requestUrl = "https://app.quizserver.example/V2/Test/wrongTest";
        }
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context,true,true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);
        // Message codes: 0 carries a parsed page in obj, 1 ends the running animation, 2 ends
        // load-more after the no-more-data text, 3 carries a text in obj to toast.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        if(loadState==1){
                            // On a refresh the old rows are dropped before the new page is added,
                            // so after a refresh only page 1 is shown.
                            questions.clear();
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();
                        }
                        // questions is the same list instance the adapter holds, so
                        // notifyDataSetChanged is enough to show the added rows.
                        List<Question> list = (List<Question>) msg.obj;
                        questions.addAll(list);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        if(loadState==1){
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
                        // Arrives one second after load-more found no more pages, so the "没有更多数据了"
                        // text stays visible briefly.
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // 加载更多失败时退回页码
                        if(loadState==2){
                            pageIndex--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Through the delegate set above this calls onBGARefreshLayoutBeginRefreshing, which loads
        // page 1.
        refreshLayout.beginRefreshing();
    }

    public void initListeners() {
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void requestData(){
        OkHttpClient okHttpClient = new OkHttpClient();
        // Example: with pageIndex 2 and pageSize 10 the query ends in "&p=2&num=10", after the
        // stored user_id and token.
        String url = requestUrl + "?user_id=" + userId + "&token=" + token + "&p=" + pageIndex + "&num=" + pageSize;
        Request request = new Request.Builder().url(url).get().build();
        // Only the base URL is logged, so the user id and token do not appear in this log line.
        Log.i("url", requestUrl);
        // enqueue runs the call on an OkHttp worker thread, so every UI change from here is handed
        // to handler as a message or Runnable.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Ends the animation first, then toasts the exception text; on a load-more,
                // message 3 also lowers pageIndex.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3,exception.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every response ends the running animation before its status or body is examined.
                handler.sendEmptyMessage(1);
                if(response.code()==200){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // The JSON code is separate from the HTTP status; only 200 carries count
                        // and data.
                        if (code == 200) {
                            totalCount = jsonObject.optInt("count");
                            List<Question> list=new ArrayList<Question>();
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    Question question = new Question();
                                    JSONObject jsonObject1 = jsonArray.optJSONObject(j);
                                    String sct_id = jsonObject1.optString("sct_id");
                                    String user_id = jsonObject1.optString("user_id");
                                    String sct_from = jsonObject1.optString("sct_from");
                                    String sub_cont = jsonObject1.optString("sub_cont");
                                    String q_id = jsonObject1.optString("q_id");
                                    String scs_from = jsonObject1.optString("scs_from");
                                    String aid = jsonObject1.optString("aid");
                                    String sub_title = jsonObject1.optString("sub_title");
                                    String sub_id = jsonObject1.optString("sub_id");
                                    question.setSctId(sct_id);
                                    question.setUserId(user_id);
                                    question.setSctFrom(sct_from);
                                    question.setSubCont(sub_cont);
                                    question.setQId(q_id);
                                    question.setScsFrom(scs_from);
                                    question.setAid(aid);
                                    question.setSubTitle(sub_title);
                                    question.setSubId(sub_id);
                                    // Rows whose sub_title is empty or the text "null" are
                                    // dropped, so a page can hold fewer than num items.
                                    if(TextUtils.isEmpty(sub_title)||sub_title.equals("null")){
                                        continue;
                                    }
                                    list.add(question);
                                }
                            }
                            // A missing or empty data array still sends an empty list, which on a
                            // refresh leaves the screen empty.
                            handler.sendMessage(handler.obtainMessage(0,list));
                        } else{
                            // Any other code shows the server message, then the posted Runnable
                            // opens LoginActivity, finishes this screen and clears all stored
                            // preferences, including user_id and token.
                            handler.sendMessage(handler.obtainMessage(3,msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent=new Intent(context, LoginActivity.class);
                                    intent.putExtra("position",1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparsable JSON takes the same toast path; on a load-more pageIndex is
                        // rolled back too.
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }else{
                    // An HTTP status other than 200 shows the status message and closes the unread
                    // response.
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                    response.close();
                }
            }
        });
    }

    public void initRecyclerView() {
        adapter=new MyAdapter(context, questions);
        LinearLayoutManager lm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemViewCacheSize(questions.size());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position,Question question) {
                Intent intent=new Intent(context,DTActivity.class);
                intent.putExtra("form","3");//3是从我的收藏或错题本界面来的
                intent.putExtra("sct_from",questions.get(position).getSctFrom());
                intent.putExtra("q_id",questions.get(position).getQId());
                intent.putExtra("aid",questions.get(position).getAid());
                intent.putExtra("sub_title",questions.get(position).getSubTitle());
                startActivity(intent);
            }
        });
    }


    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        // A refresh always restarts from page 1 whatever page was reached.
        pageIndex=1;
        requestData();
        // Set after requestData; the reply is handled on the main thread only after this method
        // returns, so the handler always sees this value.
        loadState=1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Integer division: with totalCount 25, 25/10 = 2, so pages 2 and 3 are fetched and the
        // next attempt at pageIndex 3 reports no more data.
        if(pageIndex > (totalCount/pageSize)){
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2, 1000);
        }else{
            pageIndex++;
            requestData();
            loadState=2;
        }
        // Returning true in both branches lets the layout show its load-more view; the handler
        // ends it later with endLoadingMore.
        return true;
    }


    /**
     * Shows each Question's sub title in a list_2_5 row. It keeps the caller's list as given, so
     * after changing that list the caller must notify the adapter.
     */
    public static class MyAdapter extends RecyclerView.Adapter {
        Context context;
        List<Question> items;

        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }
        public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }
        public interface OnItemClickListener {
            void onItemClick(View view, int position,Question question);
        }
        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position,Question mess);
        }

        public MyAdapter(Context context, List<Question> items) {
            this.context = context;
            this.items = items;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder)holder, position);
        }

        /**
         * Inflating with attachToRoot false leaves attaching the row to the RecyclerView.
         */
        public ViewHolder createItemHolder(ViewGroup parent, int viewType) {
            //使用 设定好的view 初始化 holder
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_5, parent, false));
        }
        /**
         * Only the title is filled; the other views found in ViewHolder are not set here.
         */
        public void bindItem(ViewHolder holder, int position) {
            //从数据集中得到 数据
            holder.titleView.setText(items.get(position).getSubTitle());
        }
        @Override
        public int getItemCount() {
            // Follows the shared list, so it changes as soon as the activity edits questions.
            return items.size();
        }

        /**
         * Non-static inner class so its click handlers can reach the adapter's listeners and
         * items.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            LinearLayout contentLayout, answerLayout;
            ImageView imageView;
            Button actionButton;
            public ViewHolder(View itemView){
                super(itemView);
                //这里获取到 要 绑定数据的组件
                titleView= (TextView)itemView.findViewById(R.id.textView);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout1);
                answerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout2);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                actionButton = (Button) itemView.findViewById(R.id.button);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击会回调这里
                        if(itemClickListener != null){
                            // getLayoutPosition is used both as the index passed on and to fetch
                            // the item from items.
                            itemClickListener.onItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(itemLongClickListener != null){
                            itemLongClickListener.onItemLongClick(view, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                        // Returns true even with no listener set, so a long press is always
                        // consumed and no click follows it.
                        return true;
                    }
                });
            }
        }
    }
}
