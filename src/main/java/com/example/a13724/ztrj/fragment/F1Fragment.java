/*
 * Builds a home screen that fetches one JSON index over HTTP and fills an image banner and three
 * grids: navigation logos, up to four courses and up to four news items. onCreateView binds the
 * views, replaces the Handler with one that reacts to loading and toast messages, wires the header
 * clicks and starts the request, in that order. The OkHttp callback runs off the main thread. It
 * parses each section into Article lists that the adapters share by reference, and it posts the
 * view setup back through the Handler. Clicks either send a broadcast with the action MainActivity
 * or start an activity with ids, titles or URLs taken from the lists.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.donkingliang.banner.CustomBanner;
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F31Activity;
import com.example.a13724.ztrj.activity.NewsActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.model.Article;
import com.example.a13724.ztrj.utils.DensityUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalsaren.customize.siv.SImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views, the Handler and the four Article lists. context is only assigned in initBanner,
 * so the click handlers and adapters rely on that call having run first.
 */
public class F1Fragment extends BaseFragment {

    CustomBanner<String> banner;

    RecyclerView navRecycler, courseRecycler, newsRecycler;

    TextView tvCourse, tvNews;

    Context context;

    MyAdapter1 navAdapter;

    MyAdapter2 courseAdapter;

    MyAdapter3 newsAdapter;

    /**
     * Starts as a plain Handler with no message handling, so messages sent to it do nothing.
     * initBanner replaces it, and loadData must run after that or its loading messages are
     * ignored.
     */
    Handler handler = new Handler();

    /**
     * loadData clears and refills each list. The adapters keep these same list objects rather than
     * copies, so the adapters and the click handlers read them by position.
     */
    List<Article> bannerItems = new ArrayList<>(), navItems = new ArrayList<>(), courseItems = new ArrayList<>(), newsItems = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f1, container, false);
        bindViews(view);
        // The order matters: initBanner sets context and the message Handler that loadData's first
        // message needs, so it must come before loadData.
        initBanner();
        initClicks();
        loadData();
        return view;
    }

    public void bindViews(View view) {
        // Resolves every view from the inflated layout; it must run before initBanner, which reads
        // the banner's layout params.
        banner = view.findViewById(R.id.customBanner);
        tvCourse = view.findViewById(R.id.textView1);
        tvNews = view.findViewById(R.id.textView2);
        navRecycler = view.findViewById(R.id.recyclerView1);
        courseRecycler = view.findViewById(R.id.recyclerView2);
        newsRecycler = view.findViewById(R.id.recyclerView3);
    }

    public void initBanner() {
        // context is assigned here and not in bindViews; every later use of it, including the
        // adapters and click handlers, depends on this line.
        context = getActivity();
        // The cast assumes the banner's parent in fragment_f1 is a LinearLayout; any other parent
        // type throws ClassCastException here. The height is then set to 150 dp converted to
        // pixels.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        layoutParams.height = DensityUtil.dip2px(context, 150);
        banner.setLayoutParams(layoutParams);
        // 0 shows the loading state, 1 hides it, 2 shows the message text as a toast
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // This Handler is created in onCreateView on the main thread, so handleMessage and
                // posted Runnables run there, which lets the OkHttp callback reach views through
                // it. Codes other than 0, 1 and 2 match no case and do nothing.
                switch (msg.what) {
                    case 0: {
                        showLoading();
                        break;
                    }
                    case 1: {
                        hideLoading();
                        break;
                    }
                    case 2: {
                        // msg.obj is cast to String, so every sender of code 2 must attach a
                        // String; loadData sends exception messages, the server msg or the HTTP
                        // reason phrase.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        };
    }

    public void initClicks() {
        tvCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcasts the custom action MainActivity with position 3 and wz 0; nav grid
                // taps send the same action with wz set to the tapped index, so a receiver sees
                // this link exactly like a tap on nav index 0.
                Intent intent = new Intent("MainActivity");
                intent.putExtra("position", 3);
                intent.putExtra("wz", 0);
                context.sendBroadcast(intent);
            }
        });
        tvNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens NewsActivity with no extras.
                startActivity(new Intent(context, NewsActivity.class));
            }
        });
    }

    public void loadData() {
        // Code 0 shows the loading state before the request starts; every outcome path below sends
        // code 1, so the state is always hidden again.
        handler.sendEmptyMessage(0);
        String url = "https://app.coursehub.example/V2/Index/index";
        Log.i("url", url);
        // A new OkHttpClient is built on each call, and the request is a plain GET with no headers
        // or parameters.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once and both callbacks run on an OkHttp worker thread, which is why
        // every UI change below goes through handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Network failure: loading is hidden, then the IOException message is shown as a
                // toast.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Loading is hidden before the status is checked, so it closes for success, server
                // errors and parse failures alike.
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        // bytes() reads the whole body and closes it. The text is decoded as UTF-8
                        // whatever charset the response declares.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        // There are two status levels: HTTP 200 above, then a code field inside
                        // the JSON that must also be 200. optInt yields 0 when that field is
                        // missing, which falls to the else branch and toasts msg.
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            // All four lists are emptied before parsing, so each successful load
                            // replaces the old entries rather than appending; a section absent
                            // from data leaves its list empty.
                            bannerItems.clear();
                            navItems.clear();
                            courseItems.clear();
                            newsItems.clear();
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                // This local JSONArray shadows the banner field, which is why the
                                // Runnable below reaches the view as F1Fragment.this.banner.
                                JSONArray banner = data.optJSONArray("banner");
                                final List<String> bannerUrls = new ArrayList<>();
                                if (banner != null && banner.length() > 0) {
                                    for (int i = 0; i < banner.length(); i++) {
                                        Article article = new Article();
                                        JSONObject object = banner.optJSONObject(i);
                                        // bannerUrls is filled in step with bannerItems, so banner
                                        // page i shows the image of entry i. A non-object entry
                                        // makes optJSONObject return null, and the resulting
                                        // exception is caught below and shown as a toast.
                                        bannerUrls.add(object.optString("image"));
                                        article.setId(object.optString("id"));
                                        article.setImage(object.optString("image"));
                                        article.setUrl(object.optString("url"));
                                        bannerItems.add(article);
                                    }
                                    // Posted to the main thread because setPages changes the view.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            F1Fragment.this.banner.setPages(new CustomBanner.ViewCreator<String>() {

                                                @Override
                                                public void updateUI(Context context, View view, int i, String data) {
                                                    loadImage(context, view, i, data);
                                                }

                                                @Override
                                                public View createView(Context context, int i) {
                                                    return new ImageView(context);
                                                }

                                                public void loadImage(Context context, View view, int i, String data) {
                                                    // The cast holds because createView always returns
                                                    // an ImageView.
                                                    Glide.with(context).load(data).into(((ImageView) view));
                                                }
                                            }, bannerUrls).startTurning(3000);
                                        }
                                    });
                                }
                                // The nav grid is set up only when this array has at least one
                                // entry; each entry keeps kc_id, the logo URL and the label text.
                                JSONArray navigate = data.optJSONArray("navigate");
                                if (navigate != null && navigate.length() > 0) {
                                    for (int i = 0; i < navigate.length(); i++) {
                                        Article article = new Article();
                                        JSONObject object = navigate.optJSONObject(i);
                                        article.setKcId(object.optString("kc_id"));
                                        article.setKcPLogo(object.optString("kc_p_logo"));
                                        article.setKcEnglish(object.optString("kc_englishi"));
                                        navItems.add(article);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupNavGrid();
                                        }
                                    });
                                }
                                // Each course keeps its id, name, image, price and kdtotal, which
                                // MyAdapter2 renders; an empty or missing array skips
                                // setupCourseGrid.
                                JSONArray video = data.optJSONArray("video");
                                if (video != null && video.length() > 0) {
                                    for (int i = 0; i < video.length(); i++) {
                                        Article article = new Article();
                                        JSONObject object = video.optJSONObject(i);
                                        article.setKcId(object.optString("kc_id"));
                                        article.setKcName(object.optString("kc_name"));
                                        article.setKcImage(object.optString("kc_image"));
                                        article.setKcMoney(object.optString("kc_money"));
                                        article.setKcKdtotal(object.optString("kc_kdtotal"));
                                        courseItems.add(article);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupCourseGrid();
                                        }
                                    });
                                }
                                // News entries keep the title and article URL used by the click
                                // handler, plus the image and the time string shown in the grid.
                                JSONArray news = data.optJSONArray("news");
                                if (news != null && news.length() > 0) {
                                    for (int i = 0; i < news.length(); i++) {
                                        Article article = new Article();
                                        JSONObject object = news.optJSONObject(i);
                                        article.setTxtId(object.optString("txt_id"));
                                        article.setTitle(object.optString("title"));
                                        article.setArticleUrl(object.optString("article_url"));
                                        article.setImage(object.optString("image"));
                                        article.setTime(object.optString("time"));
                                        newsItems.add(article);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupNewsGrid();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any JSON code other than 200 shows the server's msg as a toast and
                            // parses nothing.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        // Parse or null-entry failures thrown on the worker thread become a toast
                        // instead of a crash; by then some lists may already be partly filled.
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // For a non-200 HTTP status, the reason phrase is shown as a toast and the
                    // response is closed here, because only the success path reads and closes the
                    // body.
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    /**
     * Builds a new adapter over the shared navItems list each time it runs and lays it out in a
     * five-column grid.
     */
    public void setupNavGrid() {
        navAdapter = new MyAdapter1(context, navItems);
        navRecycler.setLayoutManager(new GridLayoutManager(context, 5));
        navRecycler.setAdapter(navAdapter);
        navAdapter.setOnItemClickListener(new MyAdapter1.NavItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, Article item) {
                Intent intent = new Intent("MainActivity");
                intent.putExtra("position", 3);
                // wz carries the tapped index; position is always 3, as in the course header link.
                intent.putExtra("wz", position);
                context.sendBroadcast(intent);
            }
        });
    }

    public void setupCourseGrid() {
        courseAdapter = new MyAdapter2(context, courseItems);
        // Two columns with MyAdapter2's cap of four give at most two rows.
        courseRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        courseRecycler.setAdapter(courseAdapter);
        courseAdapter.setOnItemClickListener(new MyAdapter2.CourseItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, Article item) {
                Intent intent = new Intent(context, F31Activity.class);
                // Reads the id from courseItems by position instead of using the item argument;
                // both point into the same list because the adapter holds it by reference.
                intent.putExtra("kc_id", courseItems.get(position).getKcId());
                startActivity(intent);
            }
        });
    }

    public void setupNewsGrid() {
        newsAdapter = new MyAdapter3(context, newsItems);
        // Same two-column layout as the course grid, and MyAdapter3 also stops at four entries.
        newsRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        newsRecycler.setAdapter(newsAdapter);
        newsAdapter.setOnItemClickListener(new MyAdapter3.NewsItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, Article item) {
                Intent intent = new Intent(context, UrlActivity.class);
                // Passes the title and article_url parsed from the news section on to UrlActivity.
                intent.putExtra("title", newsItems.get(position).getTitle());
                intent.putExtra("url", newsItems.get(position).getArticleUrl());
                startActivity(intent);
            }
        });
    }

    // Formats a millisecond timestamp as yyyy-MM-dd
    public static String formatDate(String timeTemp) {
        // Long.parseLong throws NumberFormatException for empty or non-numeric input, and nothing
        // here catches it.
        long fileTime = Long.parseLong(timeTemp);
        // SimpleDateFormat uses the device's default time zone and locale. format accepts the
        // boxed Long as milliseconds since the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String fileDate = sdf.format(fileTime);
        return fileDate;
    }

    /**
     * Adapter for the navigation grid; it keeps the list it is given and shows every entry, with
     * no cap.
     */
    public static class MyAdapter1 extends RecyclerView.Adapter {
        Context context;
        List<Article> items;
        NavItemClickListener clickListener;
        NavItemLongClickListener longClickListener;

        public MyAdapter1(Context context, List<Article> items) {
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder always returns this adapter's ViewHolder.
            bindHolder(((ViewHolder) holder), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type, so RecyclerView never
            // reuses a holder made for another position; inflateHolder ignores the type.
            return position;
        }

        public ViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_1_1, parent, false));
        }

        public void bindHolder(ViewHolder holder, int position) {
            // d and e are both given R.drawable.white before the logo URL is set on the
            // SImageView.
            holder.image.d(R.drawable.white).e(R.drawable.white).setImageUrls(items.get(position).getKcPLogo());
            holder.title.setText(items.get(position).getKcEnglish());
        }

        public void setOnItemClickListener(NavItemClickListener listener) {
            clickListener = listener;
        }

        public void setOnItemLongClickListener(NavItemLongClickListener listener) {
            longClickListener = listener;
        }

        /**
         * As an inner class, the holder reads the adapter's current clickListener and items at tap
         * time, so a listener set after binding still takes effect.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            SImageView image;
            TextView title;

            public ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.sImageView);
                title = itemView.findViewById(R.id.textView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getLayoutPosition gives the position as currently laid out; when no
                            // listener is set, the tap is ignored.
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
                        // Returning true consumes the long press even when no listener is set, so
                        // no click follows it.
                        return true;
                    }
                });
            }
        }

        public interface NavItemClickListener {
            void onItemClick(View itemView, int position, Article item);
        }

        public interface NavItemLongClickListener {
            void onItemLongClick(View itemView, int position, Article item);
        }
    }

    /**
     * Adapter for the course grid; unlike MyAdapter1, it limits how many entries it shows.
     */
    public static class MyAdapter2 extends RecyclerView.Adapter {
        Context context;
        List<Article> items;
        CourseItemClickListener clickListener;
        CourseItemLongClickListener longClickListener;

        public MyAdapter2(Context context, List<Article> items) {
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder(((ViewHolder) holder), position);
        }

        // Shows at most four courses
        @Override
        public int getItemCount() {
            // With seven courses, only indices 0 to 3 are bound; with two courses, both are shown.
            return Math.min(4, items.size());
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same one-view-type-per-position scheme as MyAdapter1.
            return position;
        }

        public ViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_1_2, parent, false));
        }

        public void bindHolder(ViewHolder holder, int position) {
            Glide.with(context).load(items.get(position).getKcImage()).into(holder.image);
            holder.name.setText(items.get(position).getKcName());
            // kdtotal is appended exactly as received, so a missing kc_kdtotal shows only the
            // suffix.
            holder.count.setText(items.get(position).getKcKdtotal() + "个考点");
            // Only the exact string "0" counts as free. "0.00" or an empty value falls to the else
            // branch: "99" shows as 99.00￥, and a missing kc_money shows as .00￥.
            if (items.get(position).getKcMoney().equals("0")) {
                holder.price.setText("免费");
            } else {
                holder.price.setText(items.get(position).getKcMoney() + ".00￥");
            }
        }

        public void setOnItemClickListener(CourseItemClickListener listener) {
            clickListener = listener;
        }

        public void setOnItemLongClickListener(CourseItemLongClickListener listener) {
            longClickListener = listener;
        }

        /**
         * Uses the same click wiring as MyAdapter1's holder, over list_1_2's image and three text
         * fields.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            TextView name, price, count;

            public ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.roundedImageView);
                name = itemView.findViewById(R.id.textView1);
                price = itemView.findViewById(R.id.textView2);
                count = itemView.findViewById(R.id.textView3);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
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
                        // As in MyAdapter1, a long press is always consumed.
                        return true;
                    }
                });
            }
        }

        public interface CourseItemClickListener {
            void onItemClick(View itemView, int position, Article item);
        }

        public interface CourseItemLongClickListener {
            void onItemLongClick(View itemView, int position, Article item);
        }
    }

    /**
     * Adapter for the news grid, also capped at four entries, showing each entry's image, title
     * and time.
     */
    public static class MyAdapter3 extends RecyclerView.Adapter {
        Context context;
        List<Article> items;
        NewsItemClickListener clickListener;
        NewsItemLongClickListener longClickListener;

        public MyAdapter3(Context context, List<Article> items) {
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder(((ViewHolder) holder), position);
        }

        // Shows at most four news items
        @Override
        public int getItemCount() {
            return Math.min(4, items.size());
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same one-view-type-per-position scheme as MyAdapter1.
            return position;
        }

        public ViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_1_3, parent, false));
        }

        public void bindHolder(ViewHolder holder, int position) {
            Glide.with(context).load(items.get(position).getImage()).into(holder.image);
            holder.title.setText(items.get(position).getTitle());
            // The time is shown exactly as received in the time field.
            holder.time.setText(items.get(position).getTime());
        }

        public void setOnItemClickListener(NewsItemClickListener listener) {
            clickListener = listener;
        }

        public void setOnItemLongClickListener(NewsItemLongClickListener listener) {
            longClickListener = listener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            TextView title, time;

            public ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.roundedImageView);
                title = itemView.findViewById(R.id.textView1);
                time = itemView.findViewById(R.id.textView2);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // The tap is reported with the laid-out position and the matching
                            // entry from the shared news list.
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
                        // As in the other adapters, a long press is always consumed.
                        return true;
                    }
                });
            }
        }

        public interface NewsItemClickListener {
            void onItemClick(View itemView, int position, Article item);
        }

        public interface NewsItemLongClickListener {
            void onItemLongClick(View itemView, int position, Article item);
        }
    }
}
