/*
 * Shows a paged, pull-to-refresh list of videos for one sort id taken from the intent, loaded as
 * JSON over OkHttp. The refresh layout's delegate callbacks set page and loadMode and call
 * requestVideoList. The network callback runs off the main thread and reports back only through
 * numbered handler messages. handleMessage then changes videoList, which the adapter shares, and
 * stops the spinners. Leaving by the back button or back key broadcasts "F21Fragment" after a
 * delay, while a right swipe only closes the screen.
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

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList2Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    RelativeLayout backLayout;
    TextView titleView;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    Adapter adapter;
    Context context;
    String subTitle, sortId;
    /**
     * Replaced in initData by the handler that decodes message codes, so every later post or send
     * goes to that one.
     */
    Handler handler = new Handler();
    List<Question> videoList = new ArrayList<>();
    /**
     * page is 1-based and advances by one per load-more; totalCount comes from the response's
     * "count" and caps how far page may go.
     */
    int pageSize = 10;
    int totalCount;
    int page = 1;
    /**
     * -1 until the first load, 1 while a pull-to-refresh is running, 2 while a load-more is
     * running; handleMessage reads it to choose which spinner to stop and whether to clear the
     * list.
     */
    int loadMode = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        initViews();
        initData();
        initListeners();
        initRecyclerView();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleView = (TextView) findViewById(R.id.textView);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;
        subTitle = getIntent().getStringExtra("sub_title");
        sortId = getIntent().getStringExtra("sort_id");
        titleView.setText(subTitle);

        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // Message codes: 0 carries a parsed page, 1 only stops the active spinner, 2 ends
        // load-more after the no-more-data text, 3 shows its string as a toast.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // A refresh replaces the list, so old rows are dropped before the new page
                        // is appended; a load-more appends to what is shown.
                        if (loadMode == 1) {
                            videoList.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        // obj is always the list built in requestVideoList; an empty page still
                        // arrives here, so a refresh that returns nothing empties the screen.
                        List<Question> videoList1 = (List<Question>) msg.obj;
                        videoList.addAll(videoList1);
                        adapter.notifyDataSetChanged();
                       break;
                    case 1:
                        if (loadMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                       break;
                    // Sent with a one-second delay from the load-more callback, so the
                    // no-more-data text stays visible before the footer closes.
                    case 2:

                       refreshLayout.endLoadingMore();
                       break;

                    case 3:
                        // a failed load-more gives its page back
                        if (loadMode == 2) {
                            page--;
                        }
                        Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        break;

                }
            }
        };

        // Starts the first load through the same delegate path as a manual pull, with page reset
        // to 1.
        refreshLayout.beginRefreshing();
    }

    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The broadcast is scheduled before finish, so it goes out about half a second
                // after the screen starts closing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("F21Fragment");
                        sendBroadcast(intent);
                    }
                },500);
                finish();
            }
        });
    }

    /**
     * Builds a GET with user_id and token from shared preferences (empty when missing), plus
     * sortId, page and pageSize. The reply is handled on an OkHttp thread and only reported
     * through the handler.
     */
    public void requestVideoList() {
        String url = "https://app.videocourse.example/V2/Video/videoNextss?user_id=" + (String) AppSharePreferenceMgr.get(context, "user_id", "") + "&token=" + (String) AppSharePreferenceMgr.get(context, "token", "") + "&sort_id=" + sortId + "&p=" + page + "&num=" + pageSize;
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        // the token is masked so it does not end up in the log
        Log.i("url", url.replaceAll("token=[^&]*", "token=***"));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A transport error stops the spinner, then toasts the exception text; with
                // loadMode 2, case 3 also undoes the page++.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP reply stops the spinner first, whatever follows.
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if(code == 200){
                            // Stored on the network thread and read later by
                            // onBGARefreshLayoutBeginLoadingMore on the main thread.
                            totalCount = jsonObject.optInt("count");
                            List<Question> list = new ArrayList<>();
                            JSONArray array = jsonObject.optJSONArray("data");
                            // A missing or empty "data" array yields an empty list, which is still
                            // sent as message 0.
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    Question video = new Question();
                                    JSONObject object = array.optJSONObject(i);
                                    String sub_id = object.optString("sub_id");
                                    String sub_title = object.optString("sub_title");
                                    String sub_img = object.optString("sub_img");
                                    String sub_cont = object.optString("sub_cont");
                                    String art_id = object.optString("art_id");
                                    String sub_order = object.optString("sub_order");
                                    String v_img = object.optString("v_img");
                                    String setnum = object.optString("setnum");
                                    String v_video = object.optString("v_video");
                                    String time = object.optString("time");
                                    video.setSubId(sub_id);
                                    video.setSubTitle(sub_title);
                                    video.setSubImg(sub_img);
                                    video.setSubCont(sub_cont);
                                    video.setArtId(art_id);
                                    video.setSubOrder(sub_order);
                                    video.setImg(v_img);
                                    video.setSetnum(setnum);
                                    video.setVVideo(v_video);
                                    video.setTime(time);
                                    list.add(video);
                                }
                            }
                            handler.sendMessage(handler.obtainMessage(0, list));
                        }else{
                            // any other code ends the session and goes back to login
                            handler.sendMessage(handler.obtainMessage(3, msg));
                            // Posted, so the message-3 toast is queued before the activity is
                            // finished and the stored preferences are wiped.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    // A non-200 status toasts the reason phrase and closes the response, whose
                    // body is never read.
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                    response.close();
                }
            }
        });


    }



    public void initRecyclerView() {
        // The adapter keeps the same list object as videoList, so handler changes appear after
        // notifyDataSetChanged without passing a new list.
        adapter = new Adapter(context, videoList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Question item) {
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("sort_name", subTitle);
                // Reads from videoList by position instead of the item argument; both refer to the
                // same list.
                intent.putExtra("sub_id", videoList.get(position).getSubId());
                intent.putExtra("v_video", videoList.get(position).getVVideo());

                startActivity(intent);
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {

        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        // Every pull restarts at page 1 and resets the footer text and image that a no-more-data
        // state may have changed.
        page = 1;
        requestVideoList();
        // Set after the request starts; the result can only be handled once this method returns to
        // the main looper, so handleMessage sees the new mode.
        loadMode = 1;
    }

    // timestamp in seconds to yyyy-MM-dd
    public static String formatTimestamp(String timestamp) {
        // Turns seconds into milliseconds by appending three zeros, e.g. "1500000000" becomes
        // 1500000000000; text that is not a number makes parseLong throw NumberFormatException.
        timestamp = timestamp + "000";
        long time = Long.parseLong(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String date = formatter.format(time);

        return date;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Integer division gives the last page, e.g. count 25 with pageSize 10 gives 2: from page
        // 1 page 2 is loaded, and at page 2 the next pull also requests page 3; at page 3 loading
        // stops.
        if(page>totalCount/pageSize){
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            // Nothing is requested here, so page and loadMode stay as they were.
            handler.sendEmptyMessageDelayed(2, 1000);

        }else{
            page++;
            requestVideoList();
            loadMode  = 2;
        }




        // Returning true keeps the load-more footer shown until endLoadingMore is called by the
        // handler.
        return true;
    }

    /**
     * Binds Question items to rows inflated from list_2_2 and forwards taps and long taps with
     * their layout position and item to optional listeners.
     */
    public static class Adapter extends RecyclerView.Adapter<VideoList2Activity.Adapter.ViewHolder> {

        Context context;
        List<Question> items;
        VideoList2Activity.Adapter.OnItemClickListener clickListener;
        VideoList2Activity.Adapter.OnItemLongClickListener longClickListener;

        public void setOnItemClickListener(VideoList2Activity.Adapter.OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setOnItemLongClickListener(VideoList2Activity.Adapter.OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        public Adapter(Context context, List<Question> items) {
            this.context = context;
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView titleView;
            TextView progressView;
            TextView dateView;
            TextView episodeView;


            public ViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.imageView);
                titleView = (TextView) view.findViewById(R.id.textView1);
                progressView = (TextView) view.findViewById(R.id.textView2);
                dateView = (TextView) view.findViewById(R.id.textView3);
                episodeView= (TextView) view.findViewById(R.id.textView4);


                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getLayoutPosition is looked up at tap time, so the position matches
                            // the row as currently laid out.
                            clickListener.onItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                        // The long tap is consumed even when no listener is set.
                        return true;
                    }
                });
            }
        }

        @Override
        public VideoList2Activity.Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoList2Activity.Adapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_2, parent, false));
        }

        @Override
        public void onBindViewHolder(VideoList2Activity.Adapter.ViewHolder vh, int position) {
            Glide.with(context).load(items.get(position).getImg()).into(vh.thumbnail);
            vh.titleView.setText(items.get(position).getSubTitle());
            // A setnum holding the text "null" shows 0% learned; any other value is shown after
            // the label as received.
            if(items.get(position).getSetnum().equals("null")){
                vh.progressView.setText("已学习0%");
            }else{
                vh.progressView.setText("已学习"+items.get(position).getSetnum());
            }

            // getTime is expected to be whole seconds as text, formatted into a yyyy-MM-dd date.
            vh.dateView.setText(formatTimestamp(items.get(position).getTime()));
            vh.episodeView.setText(items.get(position).getSubOrder()+"集");
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, Question item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Question item);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same delayed broadcast and finish as the back button; returning true stops the
            // default back handling.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("F21Fragment");
                    sendBroadcast(intent);
                }
            },500);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Touch coordinates kept between the down and up events of one gesture.
     */
    float downX = 0, upX = 0, downY = 0, upY = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {

            upX = event.getX();
            upY = event.getY();
            // a swipe to the right closes the screen
            if (upX - downX > 300 && upY - downY < 50) {
                finish();
            }
        }




        // The event is still dispatched normally, so the list and buttons receive it even when the
        // swipe closes the screen.
        return super.dispatchTouchEvent(event);

    }
}
