/*
 * Fetches an article list from the server and shows up to four articles in a two-column grid;
 * tapping one opens its URL in UrlActivity. onCreate finds the views, builds the main-thread
 * Handler and binds the back button, and only then starts the request, so the Handler is ready
 * before loadArticles posts to it. The OkHttp callback parses the JSON into the articles list on a
 * background thread, then posts showArticles to the main thread, which builds the Adapter over
 * that same list. Handler what codes 0, 1 and 2 show loading, hide loading and toast a message.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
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

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.Article;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity {

    RelativeLayout backLayout;
    RecyclerView recyclerView;
    Context context;
    /**
     * The single list that loadArticles fills. It is handed to the Adapter by reference and read
     * again by the click listener, so an adapter position indexes the same article in both.
     */
    List<Article> articles = new ArrayList<>();
    /**
     * Stays null until showArticles runs on a successful, non-empty load.
     */
    Adapter adapter;
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        findViews();
        initData();
        bindListeners();
        // Called last so the replacement Handler from initData is in place when it sends what 0.
        loadArticles();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;
        // 0: show loading, 1: hide loading, 2: show toast
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void loadArticles() {

        handler.sendEmptyMessage(0);

        String url = "https://app.backend.example/V2/Article/articleList";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Loading is hidden first on every response path, success or not.
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            // The list is emptied before it is refilled, so a repeated load
                            // replaces the entries instead of adding to them.
                            articles.clear();
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            // When data is missing or empty nothing is posted: no adapter is set
                            // and no toast appears, so the grid stays blank.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Each entry's fields are read with optString, which doesn't throw
                                // for a missing key, so an incomplete entry still becomes an
                                // Article.
                                for (int n = 0; n < jsonArray.length(); n++) {
                                    Article article = new Article();
                                    JSONObject jsonObject1 = jsonArray.optJSONObject(n);
                                    String id = jsonObject1.optString("article_id");
                                    String title = jsonObject1.optString("article_title");
                                    String time = jsonObject1.optString("article_time");
                                    String url = jsonObject1.optString("article_url");
                                    String image = jsonObject1.optString("article_img");
                                    article.setId(id);
                                    article.setTitle(title);
                                    article.setTime(time);
                                    article.setUrl(url);
                                    article.setImage(image);
                                    articles.add(article);
                                }
                                // Building the adapter touches views, so it is posted to the main
                                // thread rather than done here.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showArticles();
                                    }
                                });
                            }
                        } else {
                            // A non-200 JSON code toasts the server's msg and leaves the list as
                            // it was after the clear above.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    public void showArticles() {
        // A new adapter is built on each call. With a span of 2 columns and at most four items,
        // the grid has at most two rows.
        adapter = new Adapter(context, articles);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Article article) {
                Intent intent = new Intent(context, UrlActivity.class);
                // Indexes the activity's list, which is the same object the adapter displays, so
                // the title and URL match the tapped cell.
                intent.putExtra("title", articles.get(position).getTitle());
                intent.putExtra("url", articles.get(position).getUrl());
                startActivity(intent);

            }
        });
    }

    /**
     * Binds Article fields to grid cells. It holds the context for inflating views and for Glide,
     * plus the list it was given, and reports taps through the optional listeners.
     */
    public static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;
        List<Article> articles;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {bindItem((ViewHolder) holder, position);}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {return inflateViewHolder(parent, viewType);}

        public interface OnItemClickListener {
            void onItemClick(View view, int position, Article article);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Article article);
        }

        OnItemClickListener clickListener;

        OnItemLongClickListener longClickListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            clickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            longClickListener = listener;
        }

        public Adapter(Context context, List<Article> articles) {
            this.context = context;
            this.articles = articles;
        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_1_3, parent, false));
        }

        public void bindItem(ViewHolder holder, int position) {
            // Glide loads the image from the article's image value into the cell's rounded view
            // without blocking the bind.
            Glide.with(context).load(articles.get(position).getImage()).into(holder.image);
            holder.title.setText(articles.get(position).getTitle());
            holder.time.setText(articles.get(position).getTime());
        }

        @Override
        public int getItemViewType(int position) {return position;}

        // At most four articles are shown
        @Override
        public int getItemCount() {
            // Caps the grid at four cells: 7 articles show 4, 3 show 3, and an empty list shows
            // none.
            return Math.min(4, articles.size());
        }

        /**
         * An inner class, not a static one, so its click handlers can reach the adapter's
         * listeners and list.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            RoundedImageView image;
            TextView title, time;

            public ViewHolder(View itemView) {
                super(itemView);
                image = (RoundedImageView) itemView.findViewById(R.id.roundedImageView);
                title = (TextView) itemView.findViewById(R.id.textView1);
                time = (TextView) itemView.findViewById(R.id.textView2);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            // The position is read when the click happens, and the article is
                            // looked up in the adapter's list at that position.
                            clickListener.onItemClick(view, getLayoutPosition(), articles.get(getLayoutPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(view, getLayoutPosition(), articles.get(getLayoutPosition()));
                        }
                        // Returns true even when no listener is set, so a long press is always
                        // consumed and no ordinary click follows it.
                        return true;
                    }
                });
            }
        }
    }
}
