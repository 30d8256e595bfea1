/*
 * Shows a paged list of video categories from a server in a pull-to-refresh RecyclerView, and
 * opens a category's video list when a row is tapped. The pull-down and load-more callbacks set
 * pageNo and call loadData, which fetches one page on an OkHttp worker thread and posts the
 * results to handler as message codes 0 to 3. The handler runs on the main thread, where it
 * replaces or appends items and ends the refresh or load-more animation. The fragment and its
 * Adapter share the same items list, so changes made in the handler only appear after
 * notifyDataSetChanged. A broadcast with action "F21Fragment" starts a refresh from outside; its
 * receiver is registered in initViews and removed in onDestroyView.
 */
package com.example.a13724.ztrj.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.VideoList1Activity;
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

public class F21Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    ImageView imageView;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    Adapter adapter;

    Context context;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    /**
     * Total reported by the server's "count" field; together with pageSize it decides when
     * load-more stops.
     */
    int totalCount;
    RefreshReceiver refreshReceiver;
    /**
     * initViews replaces this with the message-handling Handler; the first instance handles
     * nothing.
     */
    Handler handler = new Handler();

    List<Question> items = new ArrayList<>();
    int pageSize = 5;
    /**
     * Page numbers start at 1 and are sent to the server as "p".
     */
    int pageNo = 1;
    /**
     * -1 before any load, 1 for a refresh, 2 for a load-more; the handler reads it to decide
     * whether to clear items, which animation to end and whether to give back a page.
     */
    int loadMode = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f21, container, false);

        // initViews must run before initRecyclerView, because it sets context, which the adapter
        // and layout manager use.
        findViews(view);
        initViews();
        initData();
        initRecyclerView();

        return view;
    }

    public void findViews(View view) {
        imageView = (ImageView) view.findViewById(R.id.imageView);
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    public void initViews() {
        context = getActivity();
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("F21Fragment");
        // The receiver is registered on the activity, and onDestroyView unregisters it from the
        // same context.
        context.registerReceiver(refreshReceiver, intentFilter);

        Glide.with(context)
                .load(R.drawable.ztrj_2_16)
                .into(imageView);

//        配置刷新
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        // Routes pull-down and load-more gestures to the two onBGARefreshLayout callbacks below.
        refreshLayout.setDelegate(this);

        // 0：数据到达；1：结束刷新或加载；2：结束加载更多；3：提示消息
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // A refresh clears the old items so that the list shows only the fresh
                        // page 1; a load-more keeps them and appends.
                        if (loadMode == 1) {
                            items.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        // obj is always the List<Question> built in onResponse, so this unchecked
                        // cast holds.
                        List<Question> questions = (List<Question>) msg.obj;
                        items.addAll(questions);
                        adapter.notifyDataSetChanged();
                        break;
                    // Both network callbacks send this first, so the animation stops even when no
                    // data message follows, for example when "res" is empty.
                    case 1:
                        if (loadMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    // Sent with a 1000 ms delay when no pages remain, so the "no more data" text
                    // stays visible briefly before load-more ends.
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // a load-more that failed gives its page back, so the next one asks for it again
                        if (loadMode == 2) {
                            pageNo--;
                        }
                        // The text is an exception message, the server's "msg", or the HTTP status
                        // message.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;

                }
            }
        };
    }

    public void initData() {
    }

    public void loadData() {
        // Built from the stored user_id and token, which default to empty strings when absent,
        // plus the page number and page size; the values are not URL-encoded.
        String url = "https://app.example/V2/Video/videoList?user_id=" + (String) AppSharePreferenceMgr.get(context, "user_id", "") + "&token=" + (String) AppSharePreferenceMgr.get(context, "token", "") + "&p=" + pageNo + "&num=" + pageSize;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        // The token value is replaced with *** before the URL is logged.
        Log.i("url", url.replaceAll("token=[^&]*", "token=***"));

        // Callbacks run on an OkHttp background thread, so every UI change goes through handler
        // instead of touching views here.
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Sent before parsing whatever the outcome; a message 0 sent later in this method
                // is handled after it.
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject", jsonObject.toString());

                        // This is the "code" field inside the JSON, separate from the HTTP status
                        // checked above.
                        if (code == 200) {
                            // Example: with count 12 and pageSize 5, 12 / 5 is 2, so load-more
                            // keeps requesting pages until pageNo has reached 3.
                            totalCount = jsonObject.optInt("count");

                            List<Question> questions = new ArrayList<Question>();
//                            更新列表
                            JSONArray subJsonArray = jsonObject.optJSONArray("res");

                            // A missing or empty "res" sends no message 0, so the list stays as it
                            // was; after a refresh the old items remain.
                            if (subJsonArray != null && subJsonArray.length() > 0) {
                                for (int i = 0; i < subJsonArray.length(); i++) {
                                    Question currentQuestion = new Question();

                                    JSONObject subJsonObject = subJsonArray.optJSONObject(i);
                                    // optString gives "" for a missing key and the text "null" for
                                    // a JSON null, which is why the adapter and formatDate check
                                    // for "null".
                                    String sort_id = subJsonObject.optString("sort_id");
                                    String sort_name = subJsonObject.optString("sort_name");
                                    String video_img = subJsonObject.optString("video_img");
                                    String setnum = subJsonObject.optString("setnum");
                                    String v_count = subJsonObject.optString("v_count");
                                    String v_time = subJsonObject.optString("v_time");

                                    currentQuestion.setSortId(sort_id);
                                    currentQuestion.setSortName(sort_name);
                                    currentQuestion.setVideoImg(video_img);
                                    currentQuestion.setSetnum(setnum);
                                    currentQuestion.setVCount(v_count);
                                    currentQuestion.setVTime(v_time);

                                    questions.add(currentQuestion);
                                }

                                handler.sendMessage(handler.obtainMessage(0, questions));
                            }
                        } else {
                            // Any server code other than 200 shows the message and then opens
                            // LoginActivity with position 2; the launch is posted so that it runs
                            // on the main thread.
                            handler.sendMessage(handler.obtainMessage(3, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 2);
                                    startActivity(intent);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure only shows a toast; after a load-more it also gives back
                        // the page number.
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    // For a non-200 HTTP status the body is not read, and the response is closed
                    // here.
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                    response.close();
                }
            }
        });
    }

    public void initRecyclerView() {
        // The adapter keeps a reference to this same items list, not a copy of it.
        adapter = new Adapter(context, items);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Question entity) {
                Intent intent = new Intent(context, VideoList1Activity.class);
                // entity is items.get(position) from the holder, so reading from items here yields
                // the same Question.
                intent.putExtra("sort_name", items.get(position).getSortName());
                intent.putExtra("sort_id", items.get(position).getSortId());
                startActivity(intent);

            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        // A refresh always restarts from page 1; loadMode 1 then makes the handler clear the old
        // items when the page arrives.
        pageNo = 1;
        loadData();
        loadMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Integer division: with totalCount 12 this becomes pageNo > 2. If totalCount is 0 (no
        // load yet succeeded), any pageNo of 1 or more counts as the end.
        if (pageNo > totalCount / pageSize) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2, 1000);
        } else {
            pageNo++;
            loadData();
            loadMode = 2;
        }

        // Returning true keeps the load-more state open until the handler ends it through message
        // 1 or 2.
        return true;
    }

    /**
     * Binds each Question to a list_2_1 row and passes taps and long presses to the optional
     * listeners.
     */
    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        Context context;
        List<Question> items;

        public Adapter(Context context, List<Question> items) {
            this.context = context;
            this.items = items;
        }

        OnItemClickListener itemClickListener;

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        OnItemLongClickListener itemLongClickListener;

        public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        @Override
        public F21Fragment.Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_1, parent, false));
        }

        @Override
        public void onBindViewHolder(F21Fragment.Adapter.ViewHolder viewHolder, int position) {
            Glide.with(context)
                    .load(items.get(position).getVideoImg())
                    .into(viewHolder.imageView);

            viewHolder.title.setText(items.get(position).getSortName());

            // setnum is the text "null" when the server sent JSON null; that case shows zero
            // learned.
            if (items.get(position).getSetnum().equals("null")) {
                viewHolder.learnedText.setText("已学习0集");
            } else {
                viewHolder.learnedText.setText("已学习" + items.get(position).getSetnum() + "考点");
            }
            viewHolder.dateText.setText(formatDate(items.get(position).getVTime()));
            viewHolder.countText.setText(items.get(position).getVCount() + "考点");
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so holders are never
            // reused between positions and a new one is inflated for each position.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView title;
            TextView learnedText;
            TextView dateText;
            TextView countText;

            public ViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.imageView);
                title = (TextView) view.findViewById(R.id.textView1);
                learnedText = (TextView) view.findViewById(R.id.textView2);
                dateText = (TextView) view.findViewById(R.id.textView3);
                countText = (TextView) view.findViewById(R.id.textView4);


                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // getLayoutPosition gives the row's current position at click time,
                            // which is used to index the shared items list.
                            itemClickListener.onItemClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, getLayoutPosition(), items.get(getLayoutPosition()));
                        }
                        // The long press is consumed even when no listener is set, so no normal
                        // click follows it.
                        return true;
                    }
                });
            }
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, Question currentEntity);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Question currentEntity);
        }
    }

    // 秒级时间戳转为 yyyy-MM-dd; no time (empty, or "null" from optString) shows no date
    public static String formatDate(String times) {
        if (TextUtils.isEmpty(times) || times.equals("null")) {
            return "";
        }
        // Appending "000" turns seconds into milliseconds as text, for example "1500000000"
        // becomes 1500000000000; non-numeric text throws NumberFormatException.
        long times1 = Long.parseLong(times + "000");
        // The date is formatted in the device's default time zone and locale.
        SimpleDateFormat slt = new SimpleDateFormat("yyyy-MM-dd");
        String times2 = slt.format(times1);
        return times2;
    }

    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the refresh header, and the delegate set in initViews then runs the refresh
            // callback, which reloads page 1.
            refreshLayout.beginRefreshing();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in initViews; without it the activity would still hold a
        // receiver that refers to this fragment's views.
        context.unregisterReceiver(refreshReceiver);
    }
}
