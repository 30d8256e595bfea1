/*
 * Shows a list of tests fetched from one of two server endpoints, chosen by the "flag" intent
 * extra, and lets the user expand a row and start that test in DTActivity. onCreate binds the
 * views, reads the stored user_id and token, builds the request URL, registers a receiver for the
 * "back" broadcast, then queues the request and attaches the adapter. The OkHttp callback runs off
 * the main thread, so it reports progress and errors through the Handler's message codes 0 to 2
 * and posts the list swap as a Runnable. A "back" broadcast can switch the endpoint, clear the
 * list and reload. The adapter holds the same items list as the activity, so that list is only
 * changed from main-thread code.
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

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.Question;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSActivity extends BaseActivity {
    RelativeLayout backLayout;
    TextView titleView;
    RecyclerView recyclerView;

    Context context;

    String userId;
    String token;
    String url;
    /**
     * "1" selects the testListSecret endpoint and makes rows show the "title" field; any other
     * value selects testList and the "sub_title" field. The response callback reads it again, so
     * BackReceiver must update it together with url.
     */
    String flag;
    String txtId;

    /**
     * Created in setupRecycler; the response callback sets its displayMode and notifies it.
     */
    MyAdapter adapter;
    BackReceiver receiver;

    /**
     * Replaced in initData by a Handler that overrides handleMessage; this first instance never
     * handles messages.
     */
    Handler handler = new Handler();

    /**
     * Shared by reference with the adapter, so it is only cleared and refilled, never reassigned;
     * a new list would leave the adapter showing the old one.
     */
    List<Question> items = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ks);

        // bindViews must run before initData, because initData writes titleView; initData must run
        // before loadData, because it builds url and the Handler that loadData uses.
        bindViews();
        initData();
        setListeners();

        loadData();

        setupRecycler();
    }

    public void bindViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleView = (TextView) findViewById(R.id.textView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;

        receiver = new BackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("back");
        // Stays registered for the activity's whole life and is removed in onDestroy; each
        // registerReceiver here needs that matching unregisterReceiver.
        registerReceiver(receiver, filter);

        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        token = (String) AppSharePreferenceMgr.get(context, "token", "");

        // The caller must pass "flag" as a String extra; if it is missing, flag is null and
        // flag.equals below throws.
        flag = getIntent().getStringExtra("flag");
        txtId = getIntent().getStringExtra("txt_id");

        if (flag.equals("1")) {
            // The query carries user_id, token and txt_id exactly as stored, so an empty
            // preference value yields an empty parameter rather than a missing one.
            url = "https://app.exam.example/V2/Test/testListSecret?user_id=" + userId + "&token=" + token + "&txt_id=" + txtId;
            titleView.setText("模拟考试");
        } else {
            url = "https://app.exam.example/V2/Test/testList?user_id=" + userId + "&token=" + token + "&txt_id=" + txtId;
            titleView.setText("章节考试");
        }

        // Built during onCreate on the main thread, so handleMessage runs there and may touch
        // views; code 0 shows the progress box, 1 hides it, 2 shows msg.obj (a String) as a toast.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        // 显示进度框
                        showLoading();
                        break;
                    case 1:
                        // 关闭进度框
                        hideLoading();
                        break;
                    case 2:
                        // 请求失败提示消息
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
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
        // 显示进度框
        handler.sendEmptyMessage(0);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // 不在日志中输出 token
        Log.i("url", url.replace("&token=" + token, "&token=***"));

        Call call = client.newCall(request);
        // enqueue returns at once and calls back on an OkHttp worker thread; nothing in the
        // callback touches views directly.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 关闭进度框
                handler.sendEmptyMessage(1);

                // 请求失败提示消息
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 关闭进度框
                handler.sendEmptyMessage(1);

                // Only HTTP 200 is parsed; any other status toasts response.message() and closes
                // the response.
                if (response.code() == 200) {
                    try {
                        // bytes() reads the whole body and releases it, so this branch needs no
                        // explicit close.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));

                        // code: 状态码（200：正常）
                        int code = jsonObject.optInt("code");
                        // msg: 状态描述
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject", jsonObject.toString());

                        // Any other code, including 0 when "code" is absent (optInt's default), is
                        // handled as a rejected session: toast msg, open LoginActivity, finish and
                        // clear all stored preferences.
                        if (code == 200) {
                            // 在网络线程中只填充新列表，列表数据在主线程中替换
                            final List<Question> items = new ArrayList<>();

                            // data: 数据
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            // A null or empty "data" array still reaches the post below, so the
                            // screen is cleared to an empty list.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Both loops read the same keys except the heading: "title" here,
                                // "sub_title" in the other branch; displayMode 1 or 2 tells the
                                // adapter which getter to show.
                                if(flag.equals("1")){
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Question question = new Question();

                                        JSONObject object = jsonArray.optJSONObject(i);
                                        String subId = object.optString("sub_id");
                                        String title = object.optString("title");
                                        String subCont = object.optString("sub_cont");
                                        String qId = object.optString("q_id");
                                        String aid = object.optString("aid");
                                        String form = object.optString("form");

                                        question.setSubId(subId);
                                        question.setTitle(title);
                                        question.setSubCont(subCont);
                                        question.setQId(qId);
                                        question.setAid(aid);
                                        question.setForm(form);

                                        items.add(question);
                                    }

                                    adapter.displayMode = 1;
                                } else {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Question question = new Question();

                                        JSONObject object = jsonArray.optJSONObject(i);
                                        String subId = object.optString("sub_id");
                                        String subTitle = object.optString("sub_title");
                                        String subCont = object.optString("sub_cont");
                                        String qId = object.optString("q_id");
                                        String aid = object.optString("aid");
                                        String form = object.optString("form");

                                        question.setSubId(subId);
                                        question.setSubTitle(subTitle);
                                        question.setSubCont(subCont);
                                        question.setQId(qId);
                                        question.setAid(aid);
                                        question.setForm(form);

                                        items.add(question);
                                    }

                                    adapter.displayMode = 2;
                                }
                            }

                            // Runs on the main thread after the Toast and progress messages
                            // already queued; clear plus addAll keeps the list instance the
                            // adapter holds.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    KSActivity.this.items.clear();
                                    KSActivity.this.items.addAll(items);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // 请求失败提示消息
                            handler.sendMessage(handler.obtainMessage(2, msg));

                            // The redirect is posted so it runs on the main thread after the toast
                            // message; preferences are cleared after finish has been requested.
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
                        // The progress box was already hidden at the top of onResponse, so only
                        // the error toast is left to show.
                        e.printStackTrace();

                        // 请求失败提示消息
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // 请求失败提示消息
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    // Closed here because this branch never reads the body.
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
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver in initData; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    /**
     * On a "back" broadcast, empties the list at once, rebuilds url and title from the "position"
     * extra ("1" gives the secret endpoint and flag "1", anything else flag "2"), then reloads.
     * "position" must be a String extra; a missing one makes equals throw.
     */
    public class BackReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            items.clear();
            adapter.notifyDataSetChanged();

            if (intent.getStringExtra("position").equals("1")) {
                url = "https://app.exam.example/V2/Test/testListSecret?user_id=" + userId + "&token=" + token + "&txt_id=" + txtId;
                titleView.setText("模拟考试");
                flag = "1";
            } else {
                url = "https://app.exam.example/V2/Test/testList?user_id=" + userId + "&token=" + token + "&txt_id=" + txtId;
                titleView.setText("章节考试");
                flag = "2";
            }

            loadData();
        }
    }

    public static class MyAdapter extends RecyclerView.Adapter {
        Context context;
        List<Question> items;
        OnItemClickListener clickListener;
        OnItemLongClickListener longClickListener;

        /**
         * Starts at 0 until the first response sets it; 0 falls to the else branches, so rows show
         * getSubTitle.
         */
        int displayMode;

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
                    LayoutInflater.from(context).inflate(R.layout.list_2_5, parent, false));

            return holder;
        }

        /**
         * position is captured in the click listeners below, so a button press uses the position
         * from the last bind of this holder.
         */
        public void bindItem(final ViewHolder holder, final int position) {
            if (displayMode == 1) {
                holder.titleView.setText(items.get(position).getTitle());
            } else {
                holder.titleView.setText(items.get(position).getSubTitle());
            }

            // Expands or collapses the answer area and swaps the arrow icon; the state lives on
            // the row's views, not in the Question.
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.answerLayout.getVisibility() == View.GONE) {
                        holder.arrowIcon.setImageResource(R.drawable.ztrj_2_11);
                        holder.answerLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowIcon.setImageResource(R.drawable.ztrj_2_12);
                        holder.answerLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Passes form, q_id and aid, plus title or sub_title depending on displayMode,
            // matching the field parsed for the current endpoint.
            holder.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DTActivity.class);
                    intent.putExtra("form", items.get(position).getForm());
                    intent.putExtra("q_id", items.get(position).getQId());
                    intent.putExtra("aid", items.get(position).getAid());
                    if (displayMode == 1) {
                        intent.putExtra("title", items.get(position).getTitle());
                    } else {
                        intent.putExtra("sub_title", items.get(position).getSubTitle());
                    }

                    context.startActivity(intent);
                }
            });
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
            LinearLayout contentLayout;
            LinearLayout answerLayout;
            ImageView arrowIcon;
            Button startButton;

            public ViewHolder(View itemView) {
                super(itemView);

                this.titleView = (TextView) itemView.findViewById(R.id.textView);
                this.contentLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout1);
                this.answerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout2);
                this.arrowIcon = (ImageView) itemView.findViewById(R.id.imageView);
                this.startButton = (Button) itemView.findViewById(R.id.button);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getLayoutPosition is read at click time, so the Question passed is
                            // the one currently shown at that row.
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

                        // Returns true even without a listener, so a long press is always consumed
                        // and no click follows it.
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
