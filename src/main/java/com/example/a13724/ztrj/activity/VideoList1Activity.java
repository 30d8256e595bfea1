/*
 * Shows a paged list of videos for the category passed in the intent, loading pages over HTTP into
 * a pull-to-refresh list. The refresh and load-more callbacks set pageNo and call loadVideos. Its
 * OkHttp callback runs off the main thread, so it reports back only through numbered Handler
 * messages: 0 for data, 1 for finished, 2 for no more and 3 for error text. The handler appends to
 * the videos list, which the nested Adapter also holds, and then notifies the adapter. Tapping a
 * row opens VideoList2Activity, and the back key, the back bar and a rightward swipe close the
 * page.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.Question;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二级视频列表
 *
 */
public class VideoList1Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    // 二级分类名称
    String sortName;
    // 分类id
    String sortId;
    // 标题布局
    RelativeLayout backLayout;
    // 标题布局字体
    TextView titleView;
    // 刷新布局
    BGARefreshLayout refreshLayout;
    // 列表
    RecyclerView recyclerView;
    // 适配器
    Adapter adapter;
    // 刷新加载动画
    DefineBAGRefreshWithLoadView refreshViewHolder;
    // 上下文
    Context context;
    // 处理消息
    Handler handler = new Handler();
    // 课程list
    List<Question> videos = new ArrayList<>();
    // 每页条目数
    int pageSize = 10;
    // 当前页
    int pageNo = 1;
    // 总记录数
    int totalCount;
    // 加载模式 1下拉刷新, 2上拉加载
    int loadMode = -1;
    // 切换页面区分
    float downX = 0;
    /**
     * downX, upX, downY and upY hold the touch coordinates between ACTION_DOWN and ACTION_UP in
     * dispatchTouchEvent.
     */
    float upX = 0;

    float downY = 0;
    float upY = 0;

    /**
     * The order matters. initViews must run first because initData writes to titleView and
     * refreshLayout, and initData sets context, which initRecyclerView passes to the Adapter. The
     * refresh started in initData is asynchronous, so the adapter is in place before its result is
     * handled.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        initViews();
        // 更新课程列表
        initData();
        setBackClickListener();


        initRecyclerView();
    }

    /**
     * 初始化组件
     */
    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleView = (TextView) findViewById(R.id.textView);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * 刷新组件
     */
    public void initData() {
        // context must be set before anything uses it, including the handler's Toast and the
        // adapter created later.
        context = this;
        sortName = getIntent().getStringExtra("sort_name");
        sortId = getIntent().getStringExtra("sort_id");
        titleView.setText(sortName);

        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        // This activity receives both the begin-refreshing and the begin-loading-more callbacks.
        refreshLayout.setDelegate(this);

        // Replaces the field's initial Handler. It is created on the main thread during onCreate,
        // so handleMessage runs there and may touch views, while the network callbacks in
        // loadVideos only post messages to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // For a refresh (loadMode 1) the old rows are dropped before the new page is
                    // added; for a load-more the page is appended after the existing rows.
                    case 0:
                        // 服务器返回数据成功
                        if (loadMode == 1) {
                            // 清空
                            videos.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        // The local list shadows the field, so the field is reached through
                        // VideoList1Activity.this. The adapter holds the same list object, so
                        // notifyDataSetChanged shows the appended rows.
                        List<Question> videos = (List<Question>) msg.obj;
                        VideoList1Activity.this.videos.addAll(videos);
                        adapter.notifyDataSetChanged();
                        break;
                    // loadVideos sends message 1 before every result, so the refresh or load-more
                    // indicator stops even when the request or parsing fails.
                    case 1:
                        // 服务器返回数据结束
                        if (loadMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
                        // 没有更多数据
                        refreshLayout.endLoadingMore();
                        break;
                    // Undoing the increment from onBGARefreshLayoutBeginLoadingMore makes the next
                    // load-more request the same page again. For example, if page 3 fails, pageNo
                    // goes back to 2 and the next attempt increments it to 3.
                    case 3:
                        // 加载更多失败时退回页码
                        if (loadMode == 2) {
                            pageNo--;
                        }
                        Toast.makeText(context,(String)msg.obj,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // 通知立即刷新
        refreshLayout.beginRefreshing();
    }

    /**
     * 点击后退
     */
    public void setBackClickListener() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The broadcast is posted 500 ms later on the activity's main-thread handler,
                // while finish() runs at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent("F21Fragment"));
                    }
                }, 500);
                finish();
            }
        });
    }

    /**
     * 从服务器载入二级界面
     */
    public void loadVideos() {
        // token and user_id come from stored preferences with empty-string defaults; p and num ask
        // for page pageNo with pageSize rows.
        String token = (String) AppSharePreferenceMgr.get(context, "token", "");
        String url = "https://api.example/V2/Video/videoNexts?user_id=" +
                (String) AppSharePreferenceMgr.get(context, "user_id", "") +
                "&token=" +
                token +
                "&sort_id=" + sortId +
                "&p=" + pageNo + "&num=" + pageSize;

        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(url).get().build();
        // 日志中不输出token
        Log.i("url", url.replace("&token=" + token, "&token=***"));
        // enqueue runs the request on an OkHttp worker thread, so the callbacks below never touch
        // views or the adapter directly.
        client.newCall(req).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, message 1 stops the indicator. Message 3 then shows the
                // exception text and, in load-more mode, rolls pageNo back.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only HTTP status 200 is parsed. Any other status sends the status message as an
                // error and closes the response.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new
                                String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // code is the server's own status inside the JSON body, separate from the
                        // HTTP status checked above.
                        if (code == 200) {
                            // totalCount is stored here and read by
                            // onBGARefreshLayoutBeginLoadingMore to decide whether more pages
                            // exist.
                            totalCount = jsonObject.optInt("count");
                            List<Question> videos = new ArrayList<>();
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            // A missing or empty data array still sends message 0 with an empty
                            // list, so a refresh then leaves the list empty.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Only v_img, sub_title, sort_id and time are copied;
                                    // optString turns missing keys into empty strings.
                                    Question question = new Question();
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    String img = object.optString("v_img");
                                    String sub_title = object.optString("sub_title");
                                    String sort_id = object.optString("sort_id");
                                    String time = object.optString("time");
                                    question.setImg(img);
                                    question.setSubTitle(sub_title);
                                    question.setSortId(sort_id);
                                    question.setTime(time);
                                    videos.add(question);
                                }
                            }
                            handler.sendMessage(handler.obtainMessage(0, videos));
                        } else {
                            // Any other body code shows msg. The code then opens LoginActivity
                            // with position 1 on the main thread, closes this page and clears all
                            // stored preferences, including the token.
                            handler.sendMessage(handler.obtainMessage(3, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(
                                            context, LoginActivity.class);
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A JSON parse error reports its exception text through message 3, the
                        // same way as a network failure.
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

    public void initRecyclerView() {
        // The adapter gets the activity's videos list object itself, so the handler's clear and
        // addAll change what it shows.
        adapter = new Adapter(context, videos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Question question) {
                // The row is looked up in videos by the clicked position, and its subtitle and
                // sort id become the extras for the next list.
                Intent intent = new Intent(context, VideoList2Activity.class);
                intent.putExtra("sub_title", videos.get(position).getSubTitle());
                intent.putExtra("sort_id", videos.get(position).getSortId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Resets the footer text and image, which onBGARefreshLayoutBeginLoadingMore may have
        // switched to the no-more state.
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        // A refresh always restarts from page 1. loadMode is set after the request is enqueued and
        // is read only when the handler receives the result.
        pageNo = 1;
        loadVideos();
        loadMode = 1;
    }

    /**
     * 将秒级时间戳转为 yyyy-MM-dd 格式的字符串
     */
    public static String formatDate(String str) {
        // Appending three zeros turns a seconds timestamp into milliseconds, so "1500000000"
        // becomes 1500000000000. A non-numeric string makes Long.parseLong throw
        // NumberFormatException. SimpleDateFormat uses the device's default time zone.
        str += "000";
        String re_StrTime = null;

        long lcc_time = Long.parseLong(str);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        re_StrTime = sdf.format(new Date(lcc_time));


        return re_StrTime;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Integer division gives the number of full pages. With totalCount 25 and pageSize 10 it
        // is 2, so from pageNo 1 and 2 the next page (2, then 3) is loaded. At pageNo 3 the footer
        // switches to the no-more text.
        if (pageNo > totalCount / pageSize) {
            // 已加载了全部数据
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            // Message 2 ends the load-more after 1000 ms, so the no-more text stays visible for
            // that long.
            handler.sendEmptyMessageDelayed(2, 1000);
        } else {
            pageNo++;
            loadVideos();
            loadMode = 2;
        }
        // true is returned in both branches. In the no-more branch, the loading state is closed
        // later by message 2.
        return true;
    }

    /**
     * Binds Question rows into the list_2_2 layout. items is the caller's list and is read at bind
     * time and click time, so every change to it must be followed by a notify call.
     */
    public static class Adapter extends RecyclerView.Adapter {

        List<Question> items;
        Context context;
        OnItemClickListener clickListener;
        OnItemLongClickListener longClickListener;

        public void setOnItemClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener clickListener) {
            this.longClickListener = clickListener;
        }

        public Adapter(Context context, List<Question> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_2, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder) holder, position);
        }

        /**
         * The tag and badge views are always hidden. The date comes from formatDate, so each
         * Question's time must be a numeric seconds string.
         */
        public void bindItem(ViewHolder holder, int position) {

            // 设置视频图片
            Glide.with(context).load(items.get(position).getImg()).into(holder.thumbView);
            holder.titleView.setText(items.get(position).getSubTitle());
            holder.tagView.setVisibility(View.GONE);
            holder.dateView.setText(formatDate(items.get(position).getTime()));
            holder.badgeView.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returning the position gives every row its own view type, so RecyclerView reuses a
         * holder only for the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * ViewHolder is an inner, non-static class, so its listeners read the adapter's current
         * clickListener, longClickListener and items when a click happens.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbView;
            TextView titleView, tagView, dateView, badgeView;

            public ViewHolder(View itemView) {
                super(itemView);
                thumbView = (ImageView)itemView.findViewById(R.id.imageView);
                titleView = (TextView)itemView.findViewById(R.id.textView1);
                tagView = (TextView)itemView.findViewById(R.id.textView2);
                dateView = (TextView)itemView.findViewById(R.id.textView3);
                badgeView = (TextView)itemView.findViewById(R.id.textView4);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            // getLayoutPosition gives the row's position in the current layout. It
                            // is used both as the reported position and to fetch the row's
                            // Question.
                            clickListener.onItemClick(view, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(view, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                        // A long press always returns true, so the event is consumed even when no
                        // listener is set.
                        return true;
                    }
                });
            }
        }
        // 自定义点击条目监听事件
        public interface OnItemClickListener {
            void onItemClick(View view, int position, Question question);
        }

        // 自定义长按条目监听事件
        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Question question);
        }
    }
    // 返回键：延迟通知列表页并关闭当前页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This mirrors the back-bar click: the page finishes at once and "F21Fragment" is
        // broadcast 500 ms later. Returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(new Intent("F21Fragment"));
                }
            }, 500);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 右滑手势关闭页面
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // The down position is recorded on every ACTION_DOWN, so each gesture is measured from its
        // own start.
        if(ev.getAction()== MotionEvent.ACTION_DOWN){

            downX = ev.getX();
            downY = ev.getY();

        }

        if(ev.getAction()== MotionEvent.ACTION_UP){
            upX = ev.getX();
            upY = ev.getY();
            // The test uses signed differences. For example, a touch down at (100, 500) and up at
            // (450, 520) gives dx 350 > 300 and dy 20 < 50, so the page closes. The event is still
            // passed to the views through super below.
            if(upX - downX > 300 && upY -downY < 50){

                finish();

            }

        }

        return super.dispatchTouchEvent(ev);
    }

}
