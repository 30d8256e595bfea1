/*
 * Shows a category list and a paged course list, both filled from JSON fetched with OkHttp. A
 * broadcast with action "F3Fragment" carries a category index in the extra "wz". The receiver
 * stores that index and requests the categories; when they arrive, that category is selected and a
 * course refresh starts. Pull-to-refresh and load-more from BGARefreshLayout call requestCourses,
 * either with page reset to 1 or with the next page while hasNextPage is true. Network callbacks
 * only post numbered messages to messageHandler, which alone changes the lists, the adapters and
 * the refresh state on the UI thread.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F31Activity;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.CartItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the BGARefreshLayout delegate, so pull-to-refresh and load-more gestures arrive in
 * the two callbacks near the end of the class.
 */
public class F3Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Created and registered in initRefreshAndHandler and unregistered in onDestroyView; both
     * calls go through the field context, so that field must still hold the same object at destroy
     * time.
     */
    PositionReceiver positionReceiver;
    /**
     * Set to getActivity() in initRefreshAndHandler before any adapter is built; the adapters,
     * toasts and receiver registration all use it.
     */
    Context context;

    // views
    RecyclerView categoryList, courseList;

    // adapters
    MyAdapter1 categoryAdapter;
    /**
     * Built in initCategoryList and initCourseList, after initRefreshAndHandler has set context;
     * the handler's messages 3 and 4 dereference these adapters.
     */
    MyAdapter2 courseAdapter;


    // datas
    List<CartItem> categories = new ArrayList<>();
    /**
     * Both lists are handed by reference to the adapters, so they are only cleared and refilled in
     * place; assigning a new list to either field would leave its adapter showing the old one.
     */
    List<CartItem> courses = new ArrayList<>();
    /**
     * Page number sent as "p"; it is reset to 1 on each refresh and incremented just before each
     * load-more request.
     */
    int page = 1;

    // refresh
    BGARefreshLayout refreshLayout;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    /**
     * Written on the OkHttp callback thread when a course response has a "pagination" object, and
     * read in onBGARefreshLayoutBeginLoadingMore; it starts false, so load-more before any course
     * response reports no more data.
     */
    boolean hasNextPage;

    // load modes: 1 = refresh, 2 = load more
    int loadMode = -1;
    /**
     * Replaced in initRefreshAndHandler by the handler that has the message switch; this first
     * instance has no handleMessage of its own.
     */
    Handler messageHandler = new Handler();

    // used to store selected category index
    int selectedPosition = -1;
    // request extras
    String sortId;

    // =============================================================== life cycle
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_f3, container, false);
        // Must run before initRefreshAndHandler, which calls methods on refreshLayout.
        bindViews(view);
        // Sets context before initCategoryList and initCourseList pass it to the adapters.
        initRefreshAndHandler();
        // Empty hook run after the refresh setup and before the lists are built.
        onPostInit();

        initCategoryList();
        initCourseList();
        return view;
    }

    public void bindViews(View view) {
        categoryList = (RecyclerView) view.findViewById(R.id.recyclerView1);
        courseList = (RecyclerView) view.findViewById(R.id.recyclerView2);
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bgaRefreshLayout);
    }

    public void initRefreshAndHandler() {
        context = getActivity();
        positionReceiver = new PositionReceiver();
        // 广播
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts sent with exactly this action string reach PositionReceiver.
        intentFilter.addAction("F3Fragment");

        // The receiver listens for the action "F3Fragment" on the activity context. onDestroyView
        // unregisters it with that same context.
        context.registerReceiver(positionReceiver, intentFilter);

        // refresh
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);

        // The view holder is attached before the loading-more text is changed and before the
        // delegate is set, so the first gesture already uses this holder.
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // handler
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes: 0 shows loading, 1 hides it, 2 toasts a String, 3 delivers categories, 4
                // delivers courses, 5 ends the refresh or load-more spinner, 6 ends load-more.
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
                        // msg.obj comes from an exception message, the server's "msg" field or the
                        // HTTP reason phrase.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 3: {
                        // obj is the category list parsed from the response. categories itself is
                        // changed only here, on the UI thread.
                        categories.clear();
                        categories.addAll((List<CartItem>) msg.obj);
                        categoryAdapter.notifyDataSetChanged();
                        // Example: with selectedPosition 2 and five categories, index 2 is
                        // highlighted, its id becomes sortId and a refresh starts; with
                        // selectedPosition 5 and five categories, only the list is shown.
                        if(selectedPosition < 0 || selectedPosition >= categories.size()) {
                            break;
                        }
                        // Only the adapter's own selectedPosition drives highlighting; the
                        // fragment's field just carries the broadcast index.
                        categoryAdapter.selectedPosition = selectedPosition;
                        categoryAdapter.notifyDataSetChanged();

                        // sortId must be set before beginRefreshing, because the refresh callback
                        // builds the course URL from it right away.
                        sortId = categories.get(selectedPosition).getId();
                        refreshLayout.beginRefreshing();
                        break;
                    }
                    case 4: {
                        // Mode 1 replaces the list and mode 2 appends. Example: a refresh
                        // returning 10 courses leaves 10; a following load-more of page 2 with 10
                        // more leaves 20.
                        if(loadMode == 1) {
                            courses.clear();
                            refreshLayout.endRefreshing();
                        }
                        else {
                            refreshLayout.endLoadingMore();
                        }

                        // An empty list still reaches this point, so a refresh with no courses
                        // leaves courses empty.
                        List<CartItem> items = (List<CartItem>) msg.obj;
                        courses.addAll(items);
                        courseAdapter.notifyDataSetChanged();

                        break;
                    }
                    // Posted by requestCourses on failure and before parsing any response, so the
                    // spinner stops even when parsing fails or "data" is missing.
                    case 5: {
                        if(loadMode == 1) {
                            refreshLayout.endRefreshing();
                        }
                        else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    }
                    case 6: {
                        // Arrives 1000 ms after load-more found no next page, so the text set
                        // there stays visible for that long before the footer closes.
                        refreshLayout.endLoadingMore();
                        break;
                    }
                }
            }
        };
    }

    public void onPostInit() {

    }
    // =============================================================== life cycle

    // =============================================================== request
    // get categories
    public void requestCategories() {
        // Message 0 calls showLoading from BaseFragment; every callback path posts message 1 to
        // undo it.
        messageHandler.sendEmptyMessage(0);

        // okHttp
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://app.course-site.example/V2/Index/moreClass")
                .get()
                .build();
        Log.i("url", "https://app.course-site.example/V2/Index/moreClass");

        // enqueue runs these callbacks on an OkHttp background thread, which is why they post
        // messages instead of touching views.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Loading is hidden before the error toast is queued; both messages go to the same
                // handler, so they run in that order.
                messageHandler.sendEmptyMessage(1);
                messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                messageHandler.sendEmptyMessage(1);
                // A non-200 HTTP status skips parsing and shows the reason phrase; the body is
                // closed in that branch.
                if(response.code() == 200) {
                    try {
                        ResponseBody body = response.body();
                        // bytes() reads the whole body, which also closes it, before it is decoded
                        // as UTF-8.
                        JSONObject jsonObject = new JSONObject(new String(body.bytes(), "UTF-8"));

                        int code;
                        String msg;
                        // optInt gives 0 when "code" is absent, so such a reply takes the error
                        // branch and toasts "msg", which optString turns into an empty string when
                        // missing.
                        code = jsonObject.optInt("code");
                        msg = jsonObject.optString("msg");

                        Log.i("jsonObject", jsonObject.toString());

                        if(code == 200) {
                            // The list is replaced whenever code is 200, even if "data" is missing
                            // or empty. An empty result selects nothing and starts no course
                            // refresh, as message 3 finds selectedPosition out of range.
                            List<CartItem> items = new ArrayList<>();

                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            if(dataArray != null && dataArray.length() > 0) {

                                // categories
                                JSONObject dataObject;
                                CartItem category;
                                for(int i = 0; i < dataArray.length(); i++) {
                                    category = new CartItem();
                                    dataObject = dataArray.optJSONObject(i);
                                    category.setId(dataObject.optString("id"));
                                    // The display name is taken from the field "englishi".
                                    category.setName(dataObject.optString("englishi"));
                                    items.add(category);
                                }
                            }

                            // The finished list is handed to the UI thread as the message object,
                            // so categories is never changed from this background thread.
                            messageHandler.sendMessage(messageHandler.obtainMessage(3, items));
                        }
                        else {
                            messageHandler.sendMessage(messageHandler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        // A malformed body goes to the toast path with the parser's message
                        // instead of propagating out of the callback.
                        e.printStackTrace();
                        messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
                    }
                }
                else {
                    messageHandler.sendMessage(messageHandler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    // get courses
    public void requestCourses() {
        // url
        String url = "https://app.course-site.example/V2/Index/getClass?sort_id=" + sortId + "&p=" + page;

        // okHttp
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url);

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Message 5 ends whichever spinner is active, and message 2 then shows the failure
                // text.
                messageHandler.sendEmptyMessage(5);
                messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Sent before the status and body are checked, so every reply, good or bad, stops
                // the spinner.
                messageHandler.sendEmptyMessage(5);
                if(response.code() == 200) {
                    try {
                        ResponseBody body = response.body();
                        JSONObject jsonObject = new JSONObject(new String(body.bytes(), "UTF-8"));

                        int code;
                        String msg;
                        code = jsonObject.optInt("code");
                        msg = jsonObject.optString("msg");

                        Log.i("jsonObject", jsonObject.toString());

                        if(code == 200) {
                            // A code of 200 without a "data" object posts nothing further, so the
                            // course list keeps its old content.
                            JSONObject data = jsonObject.optJSONObject("data");
                            if(data != null) {
                                List<CartItem> items = new ArrayList<>();

                                // courses in data
                                JSONArray coursesArray = data.optJSONArray("classes");
                                // Message 4 is posted for an empty or missing "classes" array too, so
                                // a refresh that returns no courses empties the list.
                                if(coursesArray != null && coursesArray.length() > 0) {
                                    JSONObject singleCourse;
                                    CartItem course;
                                    for(int i = 0; i < coursesArray.length(); i++) {
                                        course = new CartItem();
                                        singleCourse = coursesArray.optJSONObject(i);
                                        course.setKcId(singleCourse.optString("kc_id"));
                                        course.setKcSortId(singleCourse.optString("kc_sortid"));
                                        course.setKcName(singleCourse.optString("kc_name"));
                                        course.setKcMoney(singleCourse.optString("kc_money"));
                                        course.setKcImage(singleCourse.optString("kc_image"));
                                        course.setKcKdTotal(singleCourse.optString("kc_kdtotal"));
                                        items.add(course);
                                    }
                                }
                                // The course list is posted before hasNextPage is updated below;
                                // the next load-more gesture reads the new value.
                                messageHandler.sendMessage(messageHandler.obtainMessage(4, items));

                                // pagination in data
                                JSONObject pagination = data.optJSONObject("pagination");
                                if(pagination != null) {
                                    // optBoolean gives false when "has_next_page" is absent; when
                                    // "pagination" itself is missing, the previous value stays.
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }
                            }
                        }
                        else {
                            messageHandler.sendMessage(messageHandler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
                    }
                }
                else {
                    messageHandler.sendMessage(messageHandler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }
    // =============================================================== request

    // =============================================================== init
    public void initCategoryList() {
        // adapter
        categoryAdapter = new MyAdapter1(context, categories);
        // layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        // set
        categoryList.setLayoutManager(layoutManager);
        categoryList.setAdapter(categoryAdapter);

        // set item click listener
        categoryAdapter.setClickListener(new MyAdapter1.CategoryClickListener() {
            @Override
            public void onItemClick(View view, int position, CartItem category) {
                // A tap updates only the adapter's highlight and sortId; the fragment's
                // selectedPosition still holds the last broadcast index.
                categoryAdapter.selectedPosition = position;
                categoryAdapter.notifyDataSetChanged();

                // categories is the same list object the adapter shows, so position indexes the
                // tapped row.
                sortId = categories.get(position).getId();
                refreshLayout.beginRefreshing();
            }
        });
    }

    public void initCourseList() {
        // adapter
        courseAdapter = new MyAdapter2(context, courses);
        // layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        // set
        courseList.setLayoutManager(layoutManager);
        courseList.setAdapter(courseAdapter);

        // set item click listener
        courseAdapter.setClickListener(new MyAdapter2.CourseClickListener() {
            @Override
            public void onItemClick(View view, int position, CartItem course) {
                Intent intent = new Intent(context, F31Activity.class);
                // F31Activity receives the course id under the key "kc_id".
                intent.putExtra("kc_id", courses.get(position).getKcId());
                startActivity(intent);
            }
        });
    }
    // =============================================================== init

    // =============================================================== refresh
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Restores the loading text and image, which the no-more-data branch of load-more may have
        // changed.
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();

        // A refresh always starts again from page 1, and message 4 then clears the old courses.
        page = 1;
        requestCourses();
        // Set after the request is queued: this callback runs on the UI thread, so message 4 or 5
        // cannot be handled until it returns and will see this mode.
        loadMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Without a next page, no request is sent; the footer shows its end text, hides the image,
        // and message 6 closes it after 1000 ms.
        if(!hasNextPage) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            messageHandler.sendEmptyMessageDelayed(6, 1000);
        }
        else {
            // Incremented before the request, so the URL carries the next page number; loadMode 2
            // makes message 4 append.
            page++;
            requestCourses();
            loadMode = 2;
        }

        // Returns true in both branches, so the layout shows its loading-more footer until message
        // 4, 5 or 6 ends it.
        return true;
    }
    // =============================================================== refresh


    // =============================================================== adapters
    public static class MyAdapter1 extends RecyclerView.Adapter {

        Context context;
        /**
         * The fragment's categories list itself, so changes made by the handler show after
         * notifyDataSetChanged.
         */
        List<CartItem> categories;

        // index that shows the category is selected
        int selectedPosition;

        // inflate
        public ViewHolder inflateViewHolder(ViewGroup itemParent, int index) {
            // The index argument is unused; every row inflates list_3_1 without attaching it to
            // the parent.
            View view = LayoutInflater.from(context).inflate(R.layout.list_3_1, itemParent, false);
            return new ViewHolder(view);
        }
        // bind
        public void bindViewHolder(ViewHolder holder, int index) {
            // set text
            holder.titleText.setText(categories.get(index).getName());

            // The selected row shows the indicator on an app_white background; other rows hide it
            // with INVISIBLE, which keeps its space, on app_grey_1.
            if(selectedPosition == index) {

                holder.indicator.setVisibility(View.VISIBLE);
                holder.titleText.setBackgroundColor(context.getResources().getColor(R.color.app_white));
            }
            else {
                holder.indicator.setVisibility(View.INVISIBLE);
                holder.titleText.setBackgroundColor(context.getResources().getColor(R.color.app_grey_1));
            }
        }

        // constructor
        public MyAdapter1(Context context1, List<CartItem> categories1) {
            context = context1;
            categories = categories1;
        }

        // implements methods
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType equals the position because getItemViewType returns it.
            return inflateViewHolder(parent, viewType);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ViewHolder) holder, position);
        }
        @Override
        public int getItemCount() {
            return categories.size();
        }
        @Override
        public int getItemViewType(int position) {
            // Giving each position its own view type means RecyclerView reuses a holder only for
            // the same position.
            return position;
        }

        // ======================================== ViewHolder
        public class ViewHolder extends RecyclerView.ViewHolder {

            // views
            View indicator;
            TextView titleText;

            // inflate
            public ViewHolder(View view) {
                super(view);

                indicator = view.findViewById(R.id.view);
                titleText = (TextView) view.findViewById(R.id.textView);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(clickListener != null) {
                            // getLayoutPosition gives the row's current position, and the item is
                            // read from the adapter's shared list.
                            clickListener.onItemClick(view, getLayoutPosition(), categories.get(getLayoutPosition()));
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(longClickListener != null) {
                            longClickListener.onItemLongClick(view, getLayoutPosition(), categories.get(getLayoutPosition()));
                        }
                        // Returns true even without a listener, so a long press is always consumed
                        // and never also fires the click.
                        return true;
                    }
                });
            }
        }
        // ======================================== ViewHolder

        // ======================================== listeners
        // listener interfaces
        public interface CategoryClickListener {
            void onItemClick(View clickedView, int position, CartItem category);
        }
        public interface CategoryLongClickListener {
            void onItemLongClick(View longClickedView, int position, CartItem category);
        }

        // listener variables
        CategoryClickListener clickListener;
        CategoryLongClickListener longClickListener;

        // set listeners
        public void setClickListener(CategoryClickListener l1) {
            // Set once by initCategoryList; without it, taps do nothing.
            clickListener = l1;
        }
        public void setLongClickListener(CategoryLongClickListener l2) {
            longClickListener = l2;
        }
        // ======================================== listeners
    }

    public static class MyAdapter2 extends RecyclerView.Adapter {

        Context context;
        /**
         * The fragment's courses list itself, mutated in place by the handler.
         */
        List<CartItem> courses;

        // inflate
        public ViewHolder inflateViewHolder(ViewGroup itemParent, int index) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_3_2, itemParent, false);
            return new ViewHolder(view);
        }
        // bind
        public void bindViewHolder(ViewHolder holder, int index) {
            // Only the image is bound; Glide loads whatever "kc_image" held into the row's
            // ImageView.
            Glide.with(context).load(courses.get(index).getKcImage()).into(holder.image);
        }

        // constructor
        public MyAdapter2(Context context1, List<CartItem> datas) {
            context = context1;
            courses = datas;
        }

        // implements methods
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ViewHolder) holder, position);
        }
        @Override
        public int getItemCount() {
            return courses.size();
        }
        @Override
        public int getItemViewType(int position) {
            // One view type per position, as in MyAdapter1.
            return position;
        }

        // ======================================== ViewHolder
        public class ViewHolder extends RecyclerView.ViewHolder {

            // views
            ImageView image;

            // inflate
            public ViewHolder(View view) {
                super(view);

                image = (ImageView) view.findViewById(R.id.imageView);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(clickListener != null) {
                            // The clicked item comes from the shared courses list at the holder's
                            // current position.
                            clickListener.onItemClick(view, getLayoutPosition(), courses.get(getLayoutPosition()));
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(longClickListener != null) {
                            longClickListener.onItemLongClick(view, getLayoutPosition(), courses.get(getLayoutPosition()));
                        }
                        // Consumes every long press, with or without a listener.
                        return true;
                    }
                });
            }
        }
        // ======================================== ViewHolder

        // ======================================== listeners
        // listener interfaces
        public interface CourseClickListener {
            void onItemClick(View clickedView, int position, CartItem course);
        }
        public interface CourseLongClickListener {
            void onItemLongClick(View longClickedView, int position, CartItem course);
        }

        // listener variables
        CourseClickListener clickListener;
        CourseLongClickListener longClickListener;

        // set listeners
        public void setClickListener(CourseClickListener l1) {
            // Set by initCourseList to open F31Activity for the tapped course.
            clickListener = l1;
        }
        public void setLongClickListener(CourseLongClickListener l2) {
            longClickListener = l2;
        }
        // ======================================== listeners
    }
    // ============================================================== adapters

    // =============================================================== destroy
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initRefreshAndHandler; since onCreateView registers a new
        // receiver each time, each view lifetime registers and unregisters once.
        context.unregisterReceiver(positionReceiver);
    }
    // =============================================================== destroy

    // =====================================================receiver
    public class PositionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getIntExtra gives 0 when "wz" is absent, so such a broadcast selects the first
            // category.
            selectedPosition = intent.getIntExtra("wz", 0);
            // The stored index is applied only once the categories arrive and message 3 runs.
            requestCategories();
        }
    }
    // =====================================================receiver
}
