/*
 * Shows a paged learning-record list with pull-to-refresh and load-more through BGARefreshLayout.
 * initData sets this activity as the layout's delegate and calls beginRefreshing, which leads to
 * onBGARefreshLayoutBeginRefreshing resetting pageNum to 1 and calling loadData. loadData requests
 * page pageNum of pageSize rows; the worker-thread callback parses the records and hands them to
 * the main-thread Handler, which replaces the list after a refresh or appends after a load-more.
 * refreshMode records which gesture started the request, so the Handler ends the matching
 * animation and rolls pageNum back when a load-more fails. Tapping a row opens DTActivity for that
 * record.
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
import com.example.a13724.ztrj.model.Question;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LSActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    RelativeLayout backLayout;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;

    Context context;

    String userId;
    String token;
    String url;

    MyAdapter adapter;
    DefineBAGRefreshWithLoadView loadMoreView;

    Handler handler = new Handler();

    List<Question> items = new ArrayList<>();

    // -1 初始状态；1 刷新操作；2 加载操作
    int refreshMode = -1;
    /**
     * Sent as "num"; also the divisor in the load-more check.
     */
    int pageSize = 10;
    /**
     * One-based page sent as "p"; 1 after a refresh, raised by one before each load-more and
     * lowered again if that request fails.
     */
    int pageNum = 1;
    /**
     * The server's "count", overwritten by every successful response; 0 before the first one,
     * which makes the load-more check report no more data.
     */
    int totalCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ls);

        bindViews();
        initData();
        setListeners();

        setupRecycler();
    }

    public void bindViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        token = (String) AppSharePreferenceMgr.get(context, "token", "");

        // Only an initial value; loadData rebuilds url on every call so the current pageNum is
        // used.
        url = "https://app.exam.example/V2/Test/learningRecord?user_id=" + userId + "&token=" + token + "&p=" + pageNum + "&num=" + pageSize;

        // 设置 BGARefreshLayout
        loadMoreView = new DefineBAGRefreshWithLoadView(context, true, true);
        // The custom view supplies both the pull header and the load-more footer whose text is
        // changed below.
        refreshLayout.setRefreshViewHolder(loadMoreView);
        // 设置加载更多提示语
        loadMoreView.updateLoadingMoreText("加载中...");
        // 设置 BGARefreshLayout 监听
        refreshLayout.setDelegate(this);

        // Created on the main thread, so handleMessage may touch views. Codes: 0 delivers a page
        // (msg.obj is a List<Question>), 1 ends the running animation, 2 ends load-more after the
        // "no more data" text, 3 shows msg.obj as a toast.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        // 设置刷新数据业务
                        if (refreshMode == 1) {
                            // A refresh clears before the addAll below, so page 1 replaces the
                            // list instead of being appended to it.
                            items.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }

                        // A local list shadowing the field; LSActivity.this.items is the one the
                        // adapter shows.
                        List<Question> items = (List<Question>) msg.obj;
                        LSActivity.this.items.addAll(items);
                        adapter.notifyDataSetChanged();

                        break;
                    case 1:
                        if (refreshMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }

                        break;
                    case 2:
                        // Arrives one second after the "no more data" text is set, so that text
                        // stays visible before the footer closes.
                        refreshLayout.endLoadingMore();

                        break;
                    case 3:
                        // 加载更多失败时退回页码
                        if (refreshMode == 2) {
                            pageNum--;
                        }
                        // 请求失败提示消息
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        };

        // 初始显示刷新
        refreshLayout.beginRefreshing();
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void loadData() {
        // 按当前页码拼接请求地址
        url = "https://app.exam.example/V2/Test/learningRecord?user_id=" + userId + "&token=" + token + "&p=" + pageNum + "&num=" + pageSize;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // 不在日志中输出 token
        Log.i("url", url.replace("&token=" + token, "&token=***"));

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 结束刷新或加载
                handler.sendEmptyMessage(1);

                // 请求失败提示消息
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 结束刷新或加载
                handler.sendEmptyMessage(1);

                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));

                        // code: 状态码（200：正常）
                        int code = jsonObject.optInt("code");
                        // msg: 状态描述
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject", jsonObject.toString());

                        if (code == 200) {
                            // count: 总数
                            totalCount = jsonObject.optInt("count");

                            List<Question> items = new ArrayList<>();

                            // data: 数据
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Question question = new Question();

                                    JSONObject object = jsonArray.optJSONObject(i);
                                    // Local names shadow the userId field; the field used in the
                                    // URL is not touched.
                                    String userId = object.optString("user_id");
                                    String subId = object.optString("sub_id");
                                    String dotime = object.optString("dotime");
                                    String aid = object.optString("aid");
                                    String subsFrom = object.optString("subs_from");
                                    String subTitle = object.optString("sub_title");
                                    String title = object.optString("title");
                                    String qId = object.optString("q_id");
                                    String count = object.optString("count");
                                    String testTrue = object.optString("testtrue");
                                    String testFalse = object.optString("testfalse");
                                    String notDo = object.optString("notdo");

                                    question.setUserId(userId);
                                    question.setSubId(subId);
                                    question.setDotime(dotime);
                                    question.setAid(aid);
                                    question.setSctFrom(subsFrom);
                                    question.setSubTitle(subTitle);
                                    question.setTitle(title);
                                    question.setQId(qId);
                                    question.setCount(count);
                                    question.setTestTrue(testTrue);
                                    question.setTestFalse(testFalse);
                                    question.setNotDo(notDo);

                                    // Rows whose sub_title is empty or the text "null" are
                                    // dropped, so a page may add fewer than pageSize rows.
                                    if (!TextUtils.isEmpty(subTitle) && !subTitle.equals("null")) {
                                        items.add(question);
                                    }
                                }
                            }

                            // The list crosses to the main thread as msg.obj and is copied into
                            // the adapter's list there.
                            handler.sendMessage(handler.obtainMessage(0, items));
                        } else {
                            // 请求失败提示消息
                            handler.sendMessage(handler.obtainMessage(3, msg));

                            // Any code other than 200, including 0 when "code" is absent, sends
                            // the user to LoginActivity with position 1, finishes this screen and
                            // clears all stored preferences.
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("position", 1);
                            startActivity(intent);
                            finish();

                            AppSharePreferenceMgr.clear(context);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // 请求失败提示消息
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    // 请求失败提示消息
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                    // Closed here because this branch never reads the body; in the 200 branch
                    // bytes() releases it.
                    response.close();
                }
            }
        });
    }

    public void setupRecycler() {
        // 创建适配器对象，并设置数据
        adapter = new MyAdapter(context, items);

        // 创建线性布局管理对象，并设置方向为垂直方向
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // 设置RecyclerView的布局管理
        recyclerView.setLayoutManager(layoutManager);

        // 设置RecyclerView缓存View的数量
        recyclerView.setItemViewCacheSize(items.size());

        // 设置RecyclerView适配器
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Question item) {
                Intent intent = new Intent(context, DTActivity.class);
                // Every record opens with form "3" and also passes the record's subs_from value as
                // "sct_from".
                intent.putExtra("form", "3");
                intent.putExtra("sct_from", items.get(position).getSctFrom());
                intent.putExtra("q_id", items.get(position).getQId());
                intent.putExtra("aid", items.get(position).getAid());
                intent.putExtra("sub_title", items.get(position).getSubTitle());

                startActivity(intent);
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // 刷新业务逻辑
        // 设置加载更多提示语
        loadMoreView.updateLoadingMoreText("加载中...");
        loadMoreView.showLoadingMoreImg();

        // A refresh always restarts from the first page.
        pageNum = 1;

        loadData();

        // Set after the request is queued; the Handler reads it only when a response message
        // arrives.
        refreshMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // 加载更多业务逻辑
        if (pageNum > totalCount / pageSize) {
            loadMoreView.updateLoadingMoreText("没有更多数据了");
            loadMoreView.hideLoadingMoreImg();

            handler.sendEmptyMessageDelayed(2, 1000);
        } else {
            pageNum++;

            loadData();

            refreshMode = 2;
        }

        // true tells BGARefreshLayout that a load is running, so the footer stays until
        // endLoadingMore is called from the Handler.
        return true;
    }

    /**
     * Treats the text as whole seconds and appends "000" to get milliseconds, e.g. "1500000000"
     * becomes 1500000000000; empty or non-numeric text makes parseLong throw. The result uses the
     * device's default time zone.
     */
    public static String formatTime(String time) {
        long l = Long.parseLong(time + "000");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String date1 = sdf.format(l);

        return date1;
    }

    public static class MyAdapter extends RecyclerView.Adapter {
        Context context;
        List<Question> items;
        OnItemClickListener clickListener;
        OnItemLongClickListener longClickListener;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.clickListener = onItemClickListener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
            this.longClickListener = onItemLongClickListener;
        }

        public MyAdapter(Context context, List<Question> items) {
            this.context = context;
            this.items = items;
        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.list_2_9, parent, false));

            return holder;
        }

        /**
         * Binds one record: sub_title, correct and wrong counts, and dotime through formatTime, so
         * every row needs a numeric dotime.
         */
        public void bindItem(final ViewHolder holder, int position) {
            holder.titleView.setText(items.get(position).getSubTitle());
            // 正确数
            holder.correctCountView.setText("答对" + items.get(position).getTestTrue() + "题");
            // 错误数
            holder.wrongCountView.setText("错误" + items.get(position).getTestFalse() + "题");
            // 学习时间
            holder.timeView.setText(formatTime(items.get(position).getDotime()));

            // 最后一项不显示分割线
            if (position + 1 == items.size()) {
                // Set both ways because holders are reused; e.g. with 5 rows, position 4 hides it
                // and a holder rebound to position 2 shows it again.
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Non-static so its listeners can reach the adapter's items and listener fields.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView correctCountView;
            TextView wrongCountView;
            TextView timeView;
            View divider;

            public ViewHolder(View itemView) {
                super(itemView);

                this.titleView = (TextView) itemView.findViewById(R.id.textView1);
                // 正确数
                this.correctCountView = (TextView) itemView.findViewById(R.id.textView2);
                // 错误数
                this.wrongCountView = (TextView) itemView.findViewById(R.id.textView3);
                // 学习时间
                this.timeView = (TextView) itemView.findViewById(R.id.textView4);
                // 分割线
                this.divider = (View) itemView.findViewById(R.id.view);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getLayoutPosition is read at click time, so the record passed is the
                            // one shown at that row now.
                            clickListener.onItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }

                        // Returns true even without a listener, so a long press never also fires
                        // the click that opens DTActivity.
                        return true;
                    }
                });
            }
        }

        public interface OnItemClickListener {
            public void onItemClick(View view, int position, Question item);
        }

        public interface OnItemLongClickListener {
            public void onItemLongClick(View view, int position, Question item);
        }
    }
}
