/*
 * Shows a question-bank picker, the statistics for the chosen bank entry, and shortcuts to
 * practice, review, favourites, wrong answers and history screens. A "get" broadcast triggers
 * loadBank, which fetches the bank groups over HTTP and flattens them into itemList. It then makes
 * the first entry current and calls loadStatistics to fill the count views for that entry's txtId.
 * The picker dialog lists itemList through MyAdapter and commits a new entry only on its confirm
 * button. Network callbacks run off the main thread and reach the views only through the handler,
 * either as numbered messages or as posted runnables.
 */
package com.example.a13724.ztrj.fragment;

import android.app.Dialog;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.Question;
import com.example.a13724.ztrj.activity.CollectActivity;
import com.example.a13724.ztrj.activity.KSActivity;
import com.example.a13724.ztrj.activity.LSActivity;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.view.CornerLabelView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F22Fragment extends BaseFragment {

    TextView titleView;
    TextView selectView,totalView,correctView,testCountView,secretView,testView;

    RelativeLayout practiceLayout,reviewLayout,collectLayout,wrongLayout,historyLayout;

    /**
     * Set from getActivity() in initReceiver, before setListeners runs, and used for receiver
     * registration, dialogs, preferences, toasts and intents.
     */
    Context context;
    RefreshReceiver receiver;
    RecyclerView recyclerView;
    MyAdapter adapter;

    /**
     * The current bank entry: txtId is sent as txt_id to KSActivity and to the statistics query,
     * and txtTitle is shown in titleView; both stay null until a load or a confirmation sets them.
     */
    String txtId,txtTitle;

    /**
     * Replaced in initReceiver by a handler that understands the message codes 0, 1 and 2.
     */
    Handler handler = new Handler();
    /**
     * sortList holds one Question per group with its children attached, and itemList holds every
     * child in one flat list; the picker and selectedIndex work on itemList only.
     */
    List<Question> sortList = new ArrayList<>();
    List<Question> itemList = new ArrayList<>();

    /**
     * Index into itemList. It is kept between dialog openings so the picker reopens on the last
     * confirmed entry, until a bank load makes the first entry current again.
     */
    int selectedIndex = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // bindViews must run before setListeners, which attaches listeners to the bound views, and
        // initReceiver must run before it too because the listeners use context.
        View view = inflater.inflate(R.layout.fragment_f22, container, false);
        bindViews(view);
        initReceiver();
        setListeners();
        return view;
    }

    public void bindViews(View view){
        titleView = view.findViewById(R.id.textView1);
        selectView = view.findViewById(R.id.textView2);
        totalView = view.findViewById(R.id.textView3);
        correctView = view.findViewById(R.id.textView4);
        testCountView = view.findViewById(R.id.textView5);
        secretView = view.findViewById(R.id.textView6);
        testView = view.findViewById(R.id.textView7);

        practiceLayout = view.findViewById(R.id.relativeLayout1);
        reviewLayout = view.findViewById(R.id.relativeLayout2);
        collectLayout = view.findViewById(R.id.relativeLayout3);
        wrongLayout = view.findViewById(R.id.relativeLayout4);
        historyLayout = view.findViewById(R.id.relativeLayout5);
    }

    /**
     * Registers for the "get" action and builds the message handler; onDestroyView unregisters the
     * receiver, so each created view registers exactly once.
     */
    public void initReceiver(){
        context = getActivity();
        receiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("get");
        context.registerReceiver(receiver,filter);

        // Created without a looper argument, so it runs on the thread calling onCreateView, the
        // main thread, and OkHttp callbacks can hand UI work to it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 0 shows the loading indicator, 1 hides it, and 2 shows msg.obj as a toast, so
                // obj must be a String (a null message gives an empty-text toast).
                switch (msg.what){
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(context, (String) msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    public void setListeners(){

        //选择
        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog, RecyclerView and adapter are built on every tap, so row highlights
                // from an earlier opening never carry over except through selectedIndex.
                final Dialog dialog = new Dialog(context);
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_2_1,null);
                TextView textView = layout.findViewById(R.id.textView);
                recyclerView = layout.findViewById(R.id.recyclerView);
                initRecyclerView();
                // Starts the highlight on the last confirmed entry, or on entry 0 after a load.
                adapter.selectedPosition = selectedIndex;
                adapter.notifyDataSetChanged();
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this confirm button commits a choice. Tapping rows only moves the
                        // highlight, and closing the dialog any other way keeps the old selection.
                        // Before a bank load has filled the list there is nothing to choose.
                        if (itemList.isEmpty()) {
                            dialog.dismiss();
                            return;
                        }
                        // Commits the highlighted row; txtId is set before loadStatistics because
                        // the request reads txtId when it builds its URL.
                        selectedIndex = adapter.selectedPosition;
                        txtId = itemList.get(selectedIndex).getTxtId();
                        txtTitle = itemList.get(selectedIndex).getTxtTitle();
                        loadStatistics();
                        titleView.setText(txtTitle);
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(layout);
                // Sizing needs the window that setContentView prepared, so it comes after it and
                // before show.
                setDialogSize(dialog);
                //显示该dialog
                dialog.show();
            }
        });

        practiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flag "1" and flag "2" (review, below) open the same activity for the current
                // txtId; only the flag differs.
                Intent i = new Intent(context, KSActivity.class);
                i.putExtra("flag","1");
                i.putExtra("txt_id",txtId);
                startActivity(i);
            }
        });

        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, KSActivity.class);
                i.putExtra("flag","2");
                i.putExtra("txt_id",txtId);
                startActivity(i);
            }
        });

        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favourites and wrong answers (below) share CollectActivity and differ only by
                // position "1" or "2"; neither passes txtId.
                Intent i = new Intent(context, CollectActivity.class);
                i.putExtra("position","1");
                startActivity(i);
            }
        });

        wrongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, CollectActivity.class);
                i.putExtra("position","2");
                startActivity(i);
            }
        });

        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, LSActivity.class);
                startActivity(i);
            }
        });

    }

    //设置弹框窗口大小
    public void setDialogSize(Dialog dialog){
        // Reads the default display's pixel size so the dialog fills the whole screen, for example
        // 1080 by 1920 on such a display.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        //设置宽度和高度
        params.width = width;
        params.height = height;
        dialog.getWindow().setAttributes(params);
        //会按照我们的设置显示大小
    }

    /**
     * Fetches the question bank for the stored user, rebuilds sortList and itemList from it, and
     * on success selects the first entry and chains loadStatistics.
     */
    public void loadBank(){
        // Loading is shown before the request, and every response path first sends message 1, so
        // the indicator is hidden on failure, on an HTTP error and on a JSON error alike.
        handler.sendEmptyMessage(0);

        // user_id and token come from shared preferences, with an empty string when absent.
        String mUrl = "https://app.testbank.example/V2/Test/testBank?" +
                "user_id="+(String) AppSharePreferenceMgr.get(context, "user_id","") + "&" +
                "token=" + (String) AppSharePreferenceMgr.get(context, "token","");

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(mUrl)
                .get()
                .build();
        // token is left out of the log
        Log.i("url",mUrl.substring(0, mUrl.indexOf("&token=")));
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the lists and selection stay as they were; only a toast
                // with the exception message appears.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code()==200){
                    try {
                        // The body is decoded as UTF-8 and must be a JSON object; anything else
                        // lands in the JSONException branch as a toast.
                        JSONObject obj = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = obj.optInt("code");
                        final String msg = obj.optString("msg");
                        Log.i("jsonObject",obj.toString());
                        if (code == 200){
                            // Both lists are cleared only when the server reports code 200, so 404
                            // and other codes keep the previously loaded entries.
                            sortList.clear();
                            itemList.clear();
                            JSONArray arr = obj.optJSONArray("data");
                            // For example, groups A with entries a1 and a2 and B with b1 give
                            // itemList [a1, a2, b1] with section titles "A", "", "B", so the
                            // picker draws headers above rows 0 and 2, while sortList gets two
                            // entries.
                            if (arr!=null&&arr.length()>0){
                                for(int i=0;i<arr.length();i++){
                                    Question listData = new Question();
                                    JSONObject jsonObject = arr.optJSONObject(i);
                                    String sortId = jsonObject.optString("sort_id");
                                    String sortAlias = jsonObject.optString("sort_alias");

                                    List<Question> list = new ArrayList<>();

                                    JSONArray subArray = jsonObject.optJSONArray("next");
                                    if (subArray!=null&&subArray.length()>0){
                                        for(int j=0;j<subArray.length();j++){
                                            Question subListData = new Question();
                                            JSONObject subObj = subArray.optJSONObject(j);
                                            String txtId = subObj.optString("txt_id");
                                            String txtTitle = subObj.optString("txt_title");
                                            // only the first entry of a group shows the group alias
                                            String displayAlias="";
                                            if (j==0){
                                                displayAlias = sortAlias;
                                            }

                                            subListData.setTxtId(txtId);
                                            subListData.setTxtTitle(txtTitle);
                                            // Every child keeps its group alias for the corner
                                            // label, even though only the first child gets it as a
                                            // section title.
                                            subListData.setSortAlias(sortAlias);
                                            subListData.setSectionTitle(displayAlias);

                                            list.add(subListData);
                                        }
                                    }
                                    listData.setSortId(sortId);
                                    listData.setSectionTitle(sortAlias);
                                    listData.setChildren(list);
                                    sortList.add(listData);
                                    // Children are appended in group order and then in entry
                                    // order, so an itemList index equals the adapter position used
                                    // by selectedIndex.
                                    itemList.addAll(list);
                                }
                            }

                            // Posted because it touches views and selection state from the OkHttp
                            // callback thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Each successful load makes the first item current, replacing
                                    // any earlier selection. A bank with no items leaves it as it is.
                                    if (itemList.isEmpty()) {
                                        return;
                                    }
                                    selectedIndex = 0;
                                    txtId = itemList.get(0).getTxtId();
                                    titleView.setText(itemList.get(0).getTxtTitle());
                                    // Re-enables the picker that a 404 response may have disabled.
                                    selectView.setClickable(true);
                                    loadStatistics();
                                }
                            });
                        }else if (code == 404){
                            // On 404 the server message is both toasted and put in the title, and
                            // the picker is made unclickable until a later successful load.
                            handler.sendMessage(handler.obtainMessage(2,msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    titleView.setText(msg);
                                    selectView.setClickable(false);
                                }
                            });
                        }else {
                            // Any other server code only shows the message; the lists were not
                            // touched.
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                }else {
                    // For HTTP statuses other than 200 the status message is toasted and the
                    // response closed; the body is not read.
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                    response.close();
                }
            }
        });
    }

    /**
     * Fetches the counts for the current txtId and writes them into the five statistic views.
     */
    public void loadStatistics(){
        handler.sendEmptyMessage(0);

        // txt_id is appended last; before any entry is set, txtId is null here.
        String mUrl = "https://app.testbank.example/V2/Test/testIndex?" +
                "user_id="+(String) AppSharePreferenceMgr.get(context, "user_id","") + "&" +
                "token=" + (String) AppSharePreferenceMgr.get(context, "token","")+"&"+
                "txt_id="+txtId;

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(mUrl)
                .get()
                .build();
        // token is left out of the log
        Log.i("url",mUrl.substring(0, mUrl.indexOf("&token=")));
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code()==200){
                    try {
                        JSONObject obj = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = obj.optInt("code");
                        String msg = obj.optString("msg");
                        Log.i("jsonObject",obj.toString());
                        if (code == 200){
                            // The fields are read as strings and shown as they are; a missing
                            // field gives an empty string from optString.
                            JSONObject obj2 = obj.optJSONObject("data");
                            final String total = obj2.optString("total");
                            final String correct = obj2.optString("correct");
                            final String testCount = obj2.optString("testcount");
                            final String secret = obj2.optString("secret");
                            final String test = obj2.optString("test");

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    totalView.setText(total);
                                    correctView.setText(correct);
                                    testCountView.setText(testCount);
                                    // The last two counts are shown inside a fixed phrase, the
                                    // others as bare numbers.
                                    secretView.setText("已练习"+secret+"道");
                                    testView.setText("已练习"+test+"道");
                                }
                            });

                        }else {
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                }else {
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                    response.close();
                }
            }
        });
    }


    public void initRecyclerView(){
        // The adapter keeps the same itemList reference, so it shows the entries from the latest
        // load.
        adapter = new MyAdapter(context,itemList);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        // Caches as many item views as there are entries, so scrolling the picker does not rebind
        // rows.
        recyclerView.setItemViewCacheSize(itemList.size());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Question data) {
                // A row tap only moves the highlight; selectedIndex changes only on confirm.
                adapter.selectedPosition = position;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Draws the flattened entries with a section header above each group's first row, a corner
     * label with the group alias, and a check icon on selectedPosition.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

        Context context;
        List<Question> items;
        /**
         * Position of the highlighted row; it is set from outside and compared against each bound
         * position.
         */
        int selectedPosition;

        OnItemClickListener onItemClickListener;
        OnItemLongClickListener onItemLongClickListener;

        public interface OnItemClickListener{
            void onItemClick(View view,int position,Question data);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener){
            this.onItemClickListener = onItemClickListener;
        }

        public interface OnItemLongClickListener{
            void onItemLongClick(View view,int position,Question data);
        }

        public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener){
            this.onItemLongClickListener = onItemLongClickListener;
        }

        public MyAdapter(Context context, List<Question> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_4,parent,false));
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // An empty section title hides both the header text and its divider, so only a group's
            // first row shows them.
            if (TextUtils.isEmpty(items.get(position).getSectionTitle())){
                holder.titleView.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.GONE);
            }else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.titleView.setText(items.get(position).getSectionTitle());
            }

            if (selectedPosition == position){
                // Exactly one row, the one whose position equals selectedPosition, gets the
                // checked image; every other row gets the unchecked one.
                holder.checkView.setImageResource(R.drawable.ztrj_2_10);
            }else {
                holder.checkView.setImageResource(R.drawable.ztrj_2_9);
            }
            holder.cornerView.setText(items.get(position).getSortAlias());
            // The title is wrapped in dashes on each side, for example "— Chapter 1 —".
            holder.nameView.setText("— "+items.get(position).getTxtTitle()+" —");
        }


        public class ViewHolder extends RecyclerView.ViewHolder{

            TextView titleView,nameView;
            CornerLabelView cornerView;
            View dividerView;
            ImageView checkView;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.textView1);
                cornerView = itemView.findViewById(R.id.textView2);
                nameView = itemView.findViewById(R.id.textView3);
                dividerView = itemView.findViewById(R.id.view);
                checkView = itemView.findViewById(R.id.imageView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLayoutPosition gives the row's current position, and the same
                        // position picks the item from items that is passed to the listener.
                        if (onItemClickListener!=null){
                            onItemClickListener.onItemClick(v,getLayoutPosition(),items.get(getLayoutPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (onItemLongClickListener!=null){
                            onItemLongClickListener.onItemLongClick(v,getLayoutPosition(),items.get(getLayoutPosition()));
                        }
                        // Returning true consumes the long press even when no long-click listener
                        // is set, so it never falls through to the click.
                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initReceiver; without it the receiver would outlive the
        // view and a later broadcast would call loadBank on a dead view.
        context.unregisterReceiver(receiver);
    }

    /**
     * Each "get" broadcast, for example the one F2Fragment sends when its second tab is chosen,
     * reloads the bank.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBank();
        }
    }

}
