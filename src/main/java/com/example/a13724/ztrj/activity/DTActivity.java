/*
 * Drives a question-answering screen that fetches one question at a time over HTTP, shows its
 * options as a single-choice or multi-choice list of text or images, uploads the user's answer,
 * and moves between questions by buttons, horizontal swipes or an answer-sheet grid in a bottom
 * sheet. Every request runs on an OkHttp worker thread and reaches the UI through the Handler
 * built in initData: message 0 shows the loading indicator, 1 hides it, 2 toasts a string, and
 * posted Runnables do the view updates. loadQuestion writes the per-question state (questionId,
 * prevId, nextId, subId, artId, choices, correctKeys, userKeys, state). submitAnswer,
 * loadAnswerSheet, collect and the navigation handlers all read that state, so a question must
 * load before any of them runs. The form intent extra picks the endpoint family for each request
 * and decides whether handing in the test is offered.
 */
package com.example.a13724.ztrj.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.imageview.Config;
import com.example.a13724.ztrj.imageview.ShowImagesDialog;
import com.example.a13724.ztrj.model.Question;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.flipboard.bottomsheet.BottomSheetLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all per-question state in plain fields that each successful loadQuestion response
 * overwrites, so every other action works on whichever question loaded last.
 */
public class DTActivity extends BaseActivity {

    RelativeLayout backLayout, prevLayout, sheetLayout, submitLayout, nextLayout;
    TextView titleText, numberText, contentText, sheetTitleText, answerText, parsingText, collectText;
    ImageView titleImage;
    RecyclerView optionList, multiChoiceList, sheetList;
    Button submitButton;
    BottomSheetLayout bottomSheet;
    LinearLayout answerLayout;

    Context context;
    Handler handler = new Handler();
    /**
     * Set from the server's testnum field and used only to render the two-digit counter above the
     * question.
     */
    int testNum = 0; // 当前题号

    /**
     * formType is the form intent extra and is compared with "1", "2" and "3" throughout, so the
     * extra must be present. sctFrom is read only when form is "3". The URL fields keep their
     * previous value whenever no branch assigns them.
     */
    String requestUrl, uploadUrl, collectUrl, sheetUrl, submitUrl, formType, sctFrom,
            userId, token, questionId, answerId, title, subTitle, subId, artId, userAnswer,
            choices, state, parsing;
    /**
     * Ids of the neighbouring questions, taken from up_test and down_test. An empty value marks
     * the first or last question and drives the end-of-list toasts, the state flag and the hand-in
     * gate.
     */
    String prevId, nextId;

    // 提交测试
    String correctCount, wrongCount, accuracy;


    /**
     * Both option adapters hold this exact list instance. loadQuestion therefore refills it in
     * place with clear and addAll on the main thread and never assigns a new list.
     */
    List<String> optionTexts = new ArrayList<>();
    /**
     * Both hold 1-based option numbers as strings, filled from rightkey and userAnswer in
     * loadQuestion. A key of "2" maps to letters[1], which is B.
     */
    List<String> correctKeys = new ArrayList<>();
    List<String> userKeys = new ArrayList<>();


    /**
     * Maps a zero-based single-choice row to the 1-based key sent to the server: tapping row 0
     * uploads "1" and row 4 uploads "5".
     */
    String[] optionKeys = {"1", "2", "3", "4", "5"};
    /**
     * Both adapters' click listeners check this flag. It becomes 1 when a loaded question already
     * has user keys or after a successful upload, and 0 when an unanswered question loads.
     */
    int isAnswered = 0; // 0未答题，1已答题
    /**
     * Only the redo button in the result dialog sets this to 1, and nothing in this class sets it
     * back to 0. While it is 1, unanswered questions show the correct answer and parsing panel
     * straight away.
     */
    int retryFlag = 0; // 0为非重做，1为重做

    // 手势判断
    float downX = 0, upX = 0, downY = 0, upY = 0;

    MyAdapter1 letterAdapter; // 单选
    MyAdapter2 multiChoiceAdapter; // 多选


    /**
     * Rebuilt on every answer-sheet response. The grid adapter created in initSheetAdapter holds
     * this same list.
     */
    List<Question> sheetItems = new ArrayList<>(); // 答题卡数据源
    MyAdapter3 sheetAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters. initViews must run before initData, which sets text and visibility on
        // views. initData sets context and reads the extras the adapters and URLs need. Both
        // adapters must exist before loadQuestion's callback writes their contentType and
        // selection fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dt);
        initViews();
        initData();
        initListeners();
        initLetterAdapter();
        initMultiChoiceAdapter();
        // Starts from the q_id extra read in initData.
        loadQuestion(questionId);
    }

    // 初始化控件
    public void initViews() {
        // View ids are generic, so each field's role comes only from how the listeners and
        // loadQuestion use it.
        backLayout = findViewById(R.id.relativeLayout1);
        prevLayout = findViewById(R.id.relativeLayout2);
        sheetLayout = findViewById(R.id.relativeLayout3);
        submitLayout = findViewById(R.id.relativeLayout4);
        nextLayout = findViewById(R.id.relativeLayout5);
        titleText = findViewById(R.id.textView1);
        numberText = findViewById(R.id.textView2);
        contentText = findViewById(R.id.textView3);
        answerText = findViewById(R.id.textView5);
        parsingText = findViewById(R.id.textView6);
        collectText = findViewById(R.id.textView7);
        titleImage = findViewById(R.id.imageView);
        optionList = findViewById(R.id.recyclerView1);
        multiChoiceList = findViewById(R.id.recyclerView2);
        submitButton = findViewById(R.id.button);
        bottomSheet = findViewById(R.id.bottomSheetLayout);
        answerLayout = findViewById(R.id.linearLayout);
    }

    // 初始化数据
    public void initData() {
        context = this;

        // 获取屏幕高宽
        DisplayMetrics dm = new DisplayMetrics();
        // Publishes the exact screen size into Config's static fields before any image dialog can
        // be opened.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Config.EXACT_SCREEN_HEIGHT = dm.heightPixels;
        Config.EXACT_SCREEN_WIDTH = dm.widthPixels;

        // Intent extras: form selects the behaviour, sct_from matters only for form "3", q_id is
        // the first question, and aid identifies the attempt sent with most requests.
        formType = getIntent().getStringExtra("form");
        sctFrom = getIntent().getStringExtra("sct_from");
        questionId = getIntent().getStringExtra("q_id");
        answerId = getIntent().getStringExtra("aid");
        // Stored credentials are read once here and not re-read. Every request embeds these
        // copies.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        token = (String) AppSharePreferenceMgr.get(context, "token", "");

        // Form "1" takes its heading from the title extra, and every other form from sub_title.
        // Only forms "1" and "2" show the hand-in button.
        if (formType.equals("1")) {
            title = getIntent().getStringExtra("title");
            titleText.setText(title);
            submitLayout.setVisibility(View.VISIBLE);
        } else if (formType.equals("2")) {
            subTitle = getIntent().getStringExtra("sub_title");
            titleText.setText(subTitle);
            submitLayout.setVisibility(View.VISIBLE);
        } else {
            subTitle = getIntent().getStringExtra("sub_title");
            titleText.setText(subTitle);
            submitLayout.setVisibility(View.GONE);
        }


        // Replaces the Handler the field initialiser created. It is created during onCreate on the
        // main thread, so messages and Runnables sent to it from OkHttp callbacks run on the UI
        // thread. For what 2, msg.obj is cast to String.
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

                    default:
                        break;
                }
            }
        };
    }

    // 初始化监听器
    public void initListeners() {

        // 点击返回按钮
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 点击提交回答
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multi-choice only, since single choice uploads on tap. The selected keys are
                // joined in tap order with "/;/": picking C and then A gives selectedKeys
                // ["3","1"] and userAnswer "3/;/1". An empty selection only toasts and sends
                // nothing.
                if (multiChoiceAdapter.selectedKeys.size() == 0) {
                    Toast.makeText(context, "请选择答案", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < multiChoiceAdapter.selectedKeys.size(); i++) {
                        if (i == multiChoiceAdapter.selectedKeys.size() - 1) {
                            sb.append(multiChoiceAdapter.selectedKeys.get(i));
                        } else {
                            sb.append(multiChoiceAdapter.selectedKeys.get(i) + "/;/");
                        }
                    }
                    userAnswer = sb.toString();
                    submitAnswer();
                }
            }
        });

        // 点击上一页
        prevLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes an open answer sheet first so it does not stay over the newly loaded
                // question.
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }

                if (TextUtils.isEmpty(prevId)) {
                    Toast.makeText(context, "当前为第一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(prevId);
                }

            }
        });

        // 点击答题卡
        sheetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap closes the sheet. Each open inflates a fresh layout and refetches
                // the sheet data. sheetTitleText and sheetList must be assigned before
                // loadAnswerSheet, because its asynchronous response writes into them.
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                } else {
                    LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_2_2, null);
                    sheetTitleText = layout.findViewById(R.id.textView);
                    sheetList = layout.findViewById(R.id.recyclerView);
                    loadAnswerSheet();

                    Display display = getWindowManager().getDefaultDisplay();
                    // The sheet is the full display width by half the display height; a 1080x1920
                    // display gives 1080x960.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            display.getWidth(),
                            (int) (display.getHeight() * 0.5));
                    layout.setLayoutParams(params);
                    bottomSheet.showWithSheetView(layout);
                }
            }
        });

        // 点击交卷
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                // In form "1" the test can be handed in only while on the last question, meaning
                // nextId is empty. Other forms submit immediately. Outside forms "1" and "2" this
                // button is hidden, and those are the only forms submitTest builds a URL for.
                if (formType.equals("1")) {
                    if (TextUtils.isEmpty(nextId)) {
                        submitTest();
                    } else {
                        Toast.makeText(context, "做完全部才能交卷", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    submitTest();
                }
            }
        });

        // 点击下一页
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }

                if (TextUtils.isEmpty(nextId)) {
                    Toast.makeText(context, "当前为最后一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(nextId);
                }
            }
        });

        // 点击收藏
        collectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collect();
            }
        });
    }

    // 加载题目数据
    public void loadQuestion(String qid) {
        // Shows the loading indicator. Every callback path below sends what 1 first to hide it
        // again.
        handler.sendEmptyMessage(0);

        // Form "1", and form "3" with sct_from "1", use doAnswerSecretParsing; the other forms use
        // doAnswer. Forms "1" and "2" also pass the aid attempt id. Any other form value leaves
        // requestUrl as it was.
        if (formType.equals("1")) {
            if (retryFlag == 0) { // 非重做
                requestUrl = "https://app.exam-service.example/V2/Test/doAnswerSecretParsing?" +
                        "user_id=" + userId + "&token=" + token + "&q_id=" + qid + "&aid=" + answerId;
            } else { // 重做
                requestUrl = "https://app.exam-service.example/V2/Test/doAnswerSecretParsing?" +
                        "user_id=" + userId + "&token=" + token + "&q_id=" + qid + "&aid=" + answerId;
            }
        } else if (formType.equals("2")) {
            requestUrl = "https://app.exam-service.example/V2/Test/doAnswer?" +
                    "user_id=" + userId + "&token=" + token + "&q_id=" + qid + "&aid=" + answerId;
        } else if (formType.equals("3")) {
            if (sctFrom.equals("1")) {
                requestUrl = "https://app.exam-service.example/V2/Test/doAnswerSecretParsing?" +
                        "user_id=" + userId + "&token=" + token + "&q_id=" + qid;
            } else {
                requestUrl = "https://app.exam-service.example/V2/Test/doAnswer?" +
                        "user_id=" + userId + "&token=" + token + "&q_id=" + qid;
            }
        }

        // A new OkHttpClient is built per request and the call is enqueued, so this method returns
        // before any view changes.
        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(requestUrl)
                .get()
                .build();
        // Logs the URL with the token value masked.
        Log.i("url", requestUrl.replace("&token=" + token, "&token=***"));

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp worker thread, so it only posts messages to the handler.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求失败的信息
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only HTTP 200 is parsed; any other status toasts the response message. Inside
                // the body, the JSON code field must also be 200 before the question is shown.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());

                        if (code == 200) {
                            // 清空数据（本题的选项先收在这里，到主线程再交给Adapter）
                            final List<String> optionTexts = new ArrayList<>();
                            // The worker thread clears and refills correctKeys and userKeys here.
                            // The posted Runnable and later submitAnswer read them on the main
                            // thread.
                            correctKeys.clear();
                            userKeys.clear();

                            JSONObject res = jsonObject.optJSONObject("res");
                            // questionId is replaced with the server's q_id, so later collect,
                            // upload and sheet requests name the question actually shown.
                            questionId = res.optString("q_id");
                            final String title = res.optString("title"); // 题目
                            final String titleImg = res.optString("title_img"); // 题目图片
                            choices = res.optString("choices"); // 题目类型，1为单选，否则为多选
                            String answer1 = res.optString("answer1"); // 选项1
                            String answer2 = res.optString("answer2"); // 选项2
                            String answer3 = res.optString("answer3"); // 选项3
                            String answer4 = res.optString("answer4"); // 选项4
                            String answer5 = res.optString("answer5"); // 选项5
                            // Blank entries are skipped, and the kept values are cast to String,
                            // so each rightkey element must be a JSON string such as "2".
                            JSONArray rightKeyArray = res.optJSONArray("rightkey"); // 正确答案
                            if (rightKeyArray != null && rightKeyArray.length() > 0) {
                                for (int i = 0; i < rightKeyArray.length(); i++) {
                                    if (!TextUtils.isEmpty(rightKeyArray.optString(i))) {
                                        correctKeys.add((String) rightKeyArray.opt(i));
                                    }
                                }
                            }

                            // A non-empty result later marks the question as answered and switches
                            // the lists to show the stored choice.
                            JSONArray userAnswerArray = res.optJSONArray("userAnswer"); // 用户答案
                            if (userAnswerArray != null && userAnswerArray.length() > 0) {
                                for (int i = 0; i < userAnswerArray.length(); i++) {
                                    if (!TextUtils.isEmpty(userAnswerArray.optString(i))) {
                                        userKeys.add((String) userAnswerArray.opt(i));
                                    }
                                }
                            }

                            parsing = res.optString("parsing"); // 解析
                            String imgAnswer1 = res.optString("imganswer1"); // 选项1的图片
                            String imgAnswer2 = res.optString("imganswer2"); // 选项2的图片
                            String imgAnswer3 = res.optString("imganswer3"); // 选项3的图片
                            String imgAnswer4 = res.optString("imganswer4"); // 选项4的图片
                            String imgAnswer5 = res.optString("imganswer5"); // 选项5的图片
                            subId = res.optString("sub_id");
                            artId = res.optString("art_id");
                            final int testnum = res.optInt("testnum"); // 题目位置

                            // An empty up_test or down_test means there is no neighbour in that
                            // direction.
                            prevId = res.optString("up_test"); // 上一题id
                            nextId = res.optString("down_test"); // 下一题id

                            // 设置题目状态
                            if (TextUtils.isEmpty(nextId)) { // 最后一题
                                // state "1" tells the upload endpoint this is the last question;
                                // submitAnswer sends it with each answer.
                                state = "1";
                            } else {
                                state = "0";
                            }

                            // 加载选项
                            if (TextUtils.isEmpty(answer1) || answer1.equals("null")) {
                                letterAdapter.contentType = 2;
                                multiChoiceAdapter.contentType = 2;
                            } else {
                                letterAdapter.contentType = 1;
                                multiChoiceAdapter.contentType = 1;
                                if (!TextUtils.isEmpty(answer1) && !answer1.equals("null")) {
                                    optionTexts.add(answer1);
                                }
                            }

                            if (!TextUtils.isEmpty(answer2) && !answer2.equals("null")) {
                                optionTexts.add(answer2);
                            }

                            if (!TextUtils.isEmpty(answer3) && !answer3.equals("null")) {
                                optionTexts.add(answer3);
                            }

                            if (!TextUtils.isEmpty(answer4) && !answer4.equals("null")) {
                                optionTexts.add(answer4);
                            }

                            if (!TextUtils.isEmpty(answer5) && !answer5.equals("null")) {
                                optionTexts.add(answer5);
                            }


                            if (!TextUtils.isEmpty(imgAnswer1) && !imgAnswer1.equals("null")) {
                                optionTexts.add(imgAnswer1);
                            }

                            if (!TextUtils.isEmpty(imgAnswer2) && !imgAnswer2.equals("null")) {
                                optionTexts.add(imgAnswer2);
                            }

                            if (!TextUtils.isEmpty(imgAnswer3) && !imgAnswer3.equals("null")) {
                                optionTexts.add(imgAnswer3);
                            }

                            if (!TextUtils.isEmpty(imgAnswer4) && !imgAnswer4.equals("null")) {
                                optionTexts.add(imgAnswer4);
                            }

                            if (!TextUtils.isEmpty(imgAnswer5) && !imgAnswer5.equals("null")) {
                                optionTexts.add(imgAnswer5);
                            }

                            // All view and adapter work moves to the main thread. It reads only
                            // the final locals captured here and the fields written above.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Mutates the shared list in place so both adapters, which
                                    // hold this instance, see the new options when notified.
                                    DTActivity.this.optionTexts.clear();
                                    DTActivity.this.optionTexts.addAll(optionTexts);
                                    testNum = testnum;
                                    // Two-digit counter: 7 shows "07" and 12 shows "12".
                                    if (testNum < 10) {
                                        numberText.setText("0" + testNum);
                                    } else {
                                        numberText.setText(testNum + "");
                                    }
                                    // Each &nbsp; entity in the title becomes two spaces.
                                    contentText.setText(title.replaceAll("&nbsp;", "  "));


                                    // A blank or "null" title image hides the view. Otherwise
                                    // Glide loads it, and a tap opens it in ShowImagesDialog
                                    // starting at index 0.
                                    if (TextUtils.isEmpty(titleImg) || titleImg.equals("null")) {
                                        titleImage.setVisibility(View.GONE);
                                    } else {
                                        titleImage.setVisibility(View.VISIBLE);
                                        Glide.with(context).load(titleImg).into(titleImage);
                                        titleImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                List<String> imgs = new ArrayList<>();
                                                imgs.add(titleImg);
                                                ShowImagesDialog dialog = new ShowImagesDialog(context, imgs, 0);
                                                dialog.show();
                                            }
                                        });
                                    }


                                    // 每题从自己的状态开始，不带上一题的选择
                                    letterAdapter.selectedPosition = -1;
                                    multiChoiceAdapter.selectedKeys.clear();
                                    multiChoiceAdapter.reviewMode = 0;
                                    multiChoiceAdapter.userAnswers.clear();
                                    multiChoiceList.setAdapter(multiChoiceAdapter); // 丢掉上一题勾选过的行

                                    // choices "1" means single choice. Any other value uses the
                                    // checkbox list and shows the submit button.
                                    if (choices.equals("1")) { // 单选
                                        optionList.setVisibility(View.VISIBLE);
                                        multiChoiceList.setVisibility(View.GONE);
                                        submitButton.setVisibility(View.GONE);
                                        letterAdapter.notifyDataSetChanged();
                                    } else { // 多选
                                        optionList.setVisibility(View.GONE);
                                        multiChoiceList.setVisibility(View.VISIBLE);
                                        submitButton.setVisibility(View.VISIBLE);
                                        multiChoiceAdapter.notifyDataSetChanged();
                                    }

                                    // 是否回答
                                    if (userKeys.size() == 0) { // 没回答
                                        // No stored answer: the question is open for input and the
                                        // answer panel starts hidden.
                                        isAnswered = 0;
                                        answerLayout.setVisibility(View.GONE);

                                        if (retryFlag != 0) { // 重做
                                            // In redo mode the panel is shown anyway. Correct
                                            // letters are built from the 1-based keys: correctKeys
                                            // ["1","3"] gives "正确答案 AC", while single choice reads
                                            // only the first key.
                                            answerLayout.setVisibility(View.VISIBLE);
                                            if (choices.equals("1")) { // 单选
                                                answerText.setText("正确答案 " + letterAdapter.letters[Integer.parseInt(correctKeys.get(0)) - 1]); // 正确答案
                                                parsingText.setText("解析：\n" + parsing);
                                            } else { // 多选
                                                String result = "正确答案 ";
                                                for (int i = 0; i < correctKeys.size(); i++) {
                                                    result = result + letterAdapter.letters[Integer.parseInt(correctKeys.get(i)) - 1];
                                                }
                                                answerText.setText(result); // 正确答案
                                                parsingText.setText("解析：\n" + parsing);
                                            }
                                        }
                                    } else { // 已回答
                                        // Stored answer: isAnswered blocks input and the submit
                                        // button is hidden. Form "1" keeps the answer panel hidden
                                        // even though its text is still filled below.
                                        isAnswered = 1;
                                        submitButton.setVisibility(View.GONE);

                                        if (formType.equals("1")) { // formType为1时隐藏答案解析
                                            answerLayout.setVisibility(View.GONE);
                                        } else {
                                            answerLayout.setVisibility(View.VISIBLE);

                                        }

                                        if (choices.equals("1")) { // 单选
                                            answerText.setText("正确答案 " + letterAdapter.letters[Integer.parseInt(correctKeys.get(0)) - 1]); // 正确答案
                                            parsingText.setText("解析：\n" + parsing);
                                            // Highlights the user's stored single choice: key "2"
                                            // selects row 1, which is B.
                                            letterAdapter.selectedPosition = Integer.parseInt(userKeys.get(0)) - 1;
                                            letterAdapter.notifyDataSetChanged();
                                        } else { // 多选
                                            String result = "正确答案 ";
                                            for (int i = 0; i < correctKeys.size(); i++) {
                                                result = result + letterAdapter.letters[Integer.parseInt(correctKeys.get(i)) - 1];
                                            }
                                            answerText.setText(result); // 正确答案
                                            parsingText.setText("解析：\n" + parsing);
                                            // Review mode makes the checkboxes follow the stored
                                            // answers instead of selectedKeys, which were cleared
                                            // above.
                                            multiChoiceAdapter.reviewMode = 1; // 回顾模式
                                            multiChoiceAdapter.userAnswers.addAll(userKeys);
                                            multiChoiceAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        } else {
                            // On a non-200 code the server message is toasted and the question
                            // area is hidden.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    numberText.setVisibility(View.GONE);
                                    contentText.setVisibility(View.GONE);
                                    collectText.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.GONE);
                                    answerLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Parse failures toast the exception message. The loading indicator was
                        // already hidden at the top of onResponse.
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求catch的信息
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(2, response.message())); // 请求失败的信息
                    response.close();
                }
            }
        });
    }

    // 加载答题卡数据
    public void loadAnswerSheet() {
        // Uses artId, subId and questionId from the last loaded question, so it must run after a
        // successful loadQuestion. Form "1" calls answerSheetSecret and every other form calls
        // answerSheet.
        handler.sendEmptyMessage(0);

        if (formType.equals("1")) {
            sheetUrl = "https://app.exam-service.example/V2/Test/answerSheetSecret?" +
                    "user_id=" + userId + "&token=" + token + "&art_id=" + artId +
                    "&sub_id=" + subId + "&q_id=" + questionId + "&aid=" + answerId;
        } else {
            sheetUrl = "https://app.exam-service.example/V2/Test/answerSheet?" +
                    "user_id=" + userId + "&token=" + token + "&art_id=" + artId +
                    "&sub_id=" + subId + "&q_id=" + questionId + "&aid=" + answerId;
        }

        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(sheetUrl)
                .get()
                .build();
        Log.i("dtk_url", sheetUrl.replace("&token=" + token, "&token=***"));

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求失败的信息
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("答题卡", jsonObject.toString());

                        if (code == 200) {
                            // Cleared on the worker thread and refilled with one Question per data
                            // element, in server order.
                            sheetItems.clear();
                            JSONArray data = jsonObject.optJSONArray("data");
                            // An empty or missing data array leaves the sheet title and grid
                            // unset.
                            if (data != null && data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    Question question = new Question();
                                    JSONObject fieldsItem = data.optJSONObject(i);
                                    String qId = fieldsItem.optString("q_id"); // 问题编号
                                    String subId = fieldsItem.optString("sub_id");
                                    String rightKey = fieldsItem.optString("rightkey"); // 答案
                                    String distinguish = fieldsItem.optString("distinguish");
                                    String choices = fieldsItem.optString("choices");
                                    String done = fieldsItem.optString("done");
                                    String stTrue = fieldsItem.optString("st_true");
                                    String coState = fieldsItem.optString("co_state");
                                    String current = fieldsItem.optString("current");
                                    String count = fieldsItem.optString("count");
                                    question.setQId(qId);
                                    question.setSubId(subId);
                                    question.setRightKey(rightKey);
                                    question.setDistinguish(distinguish);
                                    question.setChoices(choices);
                                    question.setDone(done);
                                    question.setStTrue(stTrue);
                                    question.setCoState(coState);
                                    question.setCurrent(current);
                                    question.setCount(count);
                                    sheetItems.add(question);
                                }
                                // The header reads current and count from the first item only:
                                // current "3" and count "40" shows "综合题目 3/40". A new grid adapter
                                // is created for each fetched sheet.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sheetTitleText.setText("综合题目 " + sheetItems.get(0).getCurrent() + "/" + sheetItems.get(0).getCount());
                                        initSheetAdapter();
                                    }
                                });
                            }
                        } else {
                            // Any non-200 code here is handled as an ended session. The server
                            // message is toasted, LoginActivity opens with position 1, this screen
                            // finishes, and all stored preferences are cleared.
                            handler.sendMessage(handler.obtainMessage(2, msg));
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
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求catch的信息
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(2, response.message())); // 请求失败的信息
                    response.close();
                }
            }
        });
    }

    // 提交测试
    public void submitTest() {
        // Stores the scores into correctCount, wrongCount and accuracy, which showResultDialog
        // reads afterwards. Only form "1" (submitTest) and form "2" (submitTests) build a URL;
        // otherwise submitUrl keeps its prior value.
        handler.sendEmptyMessage(0);

        if (formType.equals("1")) {
            submitUrl = "https://app.exam-service.example/V2/Test/submitTest?" +
                    "user_id=" + userId + "&token=" + token + "&sub_id=" + subId + "&aid=" + answerId;
        } else if (formType.equals("2")) {
            submitUrl = "https://app.exam-service.example/V2/Test/submitTests?" +
                    "user_id=" + userId + "&token=" + token + "&sub_id=" + subId + "&aid=" + answerId;
        }

        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(submitUrl)
                .get()
                .build();
        Log.i("tj_url", submitUrl.replace("&token=" + token, "&token=***"));

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求失败的信息
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("交卷", jsonObject.toString());

                        if (code == 200) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // trueTest, falseTest and allTest are kept as strings and displayed as
                            // received.
                            correctCount = data.optString("trueTest"); // 正确题目数
                            wrongCount = data.optString("falseTest"); // 错误题的数目
                            accuracy = data.optString("allTest"); // 正确率
                            // Success also toasts the server message before the result dialog is
                            // posted.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showResultDialog();
                                }
                            });
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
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
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求catch的信息
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(2, response.message())); // 请求失败的信息
                    response.close();
                }
            }
        });
    }

    // 提交答案
    public void submitAnswer() {
        // Sends the answer as a POST form body rather than query parameters. The endpoint depends
        // on form (the Secret variants for "1") and on choices (One for single, More for multi).
        // The tap or submit handler must set userAnswer before this runs.
        handler.sendEmptyMessage(0);

        if (formType.equals("1")) {
            if (choices.equals("1")) {
                uploadUrl = "https://app.exam-service.example/V2/Test/inAnswerOneSecret";
            } else {
                uploadUrl = "https://app.exam-service.example/V2/Test/inAnswerMoreSecret";
            }
        } else {
            if (choices.equals("1")) {
                uploadUrl = "https://app.exam-service.example/V2/Test/inAnswerOne";
            } else {
                uploadUrl = "https://app.exam-service.example/V2/Test/inAnswerMore";
            }
        }
        Log.i("dt_url", uploadUrl);

        OkHttpClient client = new OkHttpClient();
        // The user_anwer field name is sent exactly as written, and state tells the server whether
        // this is the last question.
        FormBody formBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("art_id", artId)
                .add("sub_id", subId)
                .add("q_id", questionId)
                .add("user_anwer", userAnswer)
                .add("aid", answerId)
                .add("state", state)
                .build();
        Request request = new Request.Builder()
                .url(uploadUrl)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求失败的信息
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("上传答案", jsonObject.toString());

                        if (code == 200) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Marks the question answered once the server accepts it,
                                    // which blocks further taps on either list.
                                    isAnswered = 1;
                                    // Form "1" never reveals correctness. It advances to the next
                                    // question, or toasts completion on the last one.
                                    if (formType.equals("1")) {
                                        if (TextUtils.isEmpty(nextId)) {
                                            Toast.makeText(context, "答题完毕", Toast.LENGTH_SHORT).show();
                                        } else {
                                            loadQuestion(nextId);
                                        }
                                    } else {
                                        // Other forms advance only on a correct answer. A wrong
                                        // one stays on the question and reveals the correct answer
                                        // and parsing.
                                        if (choices.equals("1")) { // 单选
                                            // Single choice compares the uploaded key with the
                                            // first correct key; "2" against "2" advances.
                                            if (userAnswer.equals(correctKeys.get(0))) { // 答对
                                                if (TextUtils.isEmpty(nextId)) {
                                                    Toast.makeText(context, "答题完毕", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    loadQuestion(nextId);
                                                }
                                            } else { // 答错
                                                answerLayout.setVisibility(View.VISIBLE);
                                                answerText.setText("正确答案 " + letterAdapter.letters[Integer.parseInt(correctKeys.get(0)) - 1]); // 正确答案
                                                parsingText.setText("解析：\n" + parsing);
                                            }
                                        } else { // 多选
                                            // Multi choice counts as correct when both lists have
                                            // the same size and every selected key is correct, in
                                            // any order. Correct ["1","3"] with selection
                                            // ["3","1"] advances; ["1"] or ["1","2"] does not.
                                            if (correctKeys.size() == multiChoiceAdapter.selectedKeys.size()
                                                    && correctKeys.containsAll(multiChoiceAdapter.selectedKeys)) { // 答对
                                                if (TextUtils.isEmpty(nextId)) {
                                                    Toast.makeText(context, "答题完毕", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    loadQuestion(nextId);
                                                }
                                            } else { // 答错
                                                answerLayout.setVisibility(View.VISIBLE);
                                                String result = "正确答案 ";
                                                for (int i = 0; i < correctKeys.size(); i++) {
                                                    result = result + letterAdapter.letters[Integer.parseInt(correctKeys.get(i)) - 1];
                                                }
                                                answerText.setText(result); // 正确答案
                                                parsingText.setText("解析：\n" + parsing);
                                                // Hides submit after a wrong multi-choice answer,
                                                // and isAnswered already blocks new selections.
                                                submitButton.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        // Catches any exception, not only JSON errors, and toasts its message.
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                    response.close();
                }
            }
        });
    }

    // 收藏
    public void collect() {
        // Sends the current question ids and form to the collection endpoint, collectionSecret for
        // form "1". Success only toasts the server message. Any other code logs the user out, the
        // same way the sheet and hand-in requests do.
        handler.sendEmptyMessage(0);
        if (formType.equals("1")) {
            collectUrl = "https://app.exam-service.example/V2/Test/collectionSecret";
        } else {
            collectUrl = "https://app.exam-service.example/V2/Test/collection";
        }

        Log.i("collect_url", collectUrl);

        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("art_id", artId)
                .add("sub_id", subId)
                .add("q_id", questionId)
                .add("form", formType)
                .build();
        Log.i("收藏上传数据", userId + " " + artId + " " + subId + " " + questionId + " " + formType);
        Request request = new Request.Builder()
                .url(collectUrl)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage())); // 请求失败的信息
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("收藏", jsonObject.toString());

                        if (code == 200) {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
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

    // 初始化字母Adapter
    public void initLetterAdapter() {
        // Passes the shared optionTexts list, so the in-place refills in loadQuestion reach this
        // adapter.
        letterAdapter = new MyAdapter1(context, optionTexts);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        optionList.setLayoutManager(manager);
        optionList.setAdapter(letterAdapter);
        letterAdapter.setOnItemClickListener(new MyAdapter1.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String data) {
                // On an unanswered question, a tap highlights the row and uploads immediately;
                // single choice has no separate confirm step. Tapping row 2 uploads key "3".
                if (isAnswered == 0) {
                    letterAdapter.selectedPosition = position;
                    letterAdapter.notifyDataSetChanged();

                    userAnswer = optionKeys[position];
                    submitAnswer();
                } else {
                    Toast.makeText(context, "本题已做答", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 初始化多选Adapter
    public void initMultiChoiceAdapter() {
        multiChoiceAdapter = new MyAdapter2(context, optionTexts);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        multiChoiceList.setLayoutManager(manager);
        multiChoiceList.setAdapter(multiChoiceAdapter);
        multiChoiceAdapter.setOnItemClickListener(new MyAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String data) {
                if (isAnswered == 0) {
                    // Toggles the 1-based key. remove returns false when the key was absent, and
                    // only then is it added, so tapping row 0 twice leaves selectedKeys unchanged.
                    if (!multiChoiceAdapter.selectedKeys.remove(String.valueOf(position + 1))) { // 点击切换选中
                        multiChoiceAdapter.selectedKeys.add(String.valueOf(position + 1));
                    }
                    multiChoiceAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "本题已做答", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 初始化答题卡Adapter
    public void initSheetAdapter() {
        // Eight cells per row. A tap loads that question by its q_id and closes the sheet.
        sheetAdapter = new MyAdapter3(context, sheetItems);
        sheetList.setLayoutManager(new GridLayoutManager(context, 8));
        sheetList.setAdapter(sheetAdapter);
        sheetAdapter.setOnItemClickListener(new MyAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Question data) {
                loadQuestion(sheetItems.get(position).getQId());
                bottomSheet.dismissSheet();
            }
        });
    }

    /**
     * Single-choice list. Row i shows letters[i] next to either text or an image loaded from the
     * URL in items, and the row at selectedPosition gets the filled circle style. -1 means no row
     * is selected.
     */
    public static class MyAdapter1 extends RecyclerView.Adapter {

        Context context;
        List<String> items;
        int contentType = 1; // 1为文字，2为图片
        int selectedPosition = -1;
        String[] letters = {"A", "B", "C", "D", "E"};

        public MyAdapter1(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView letterText, contentText;
            ImageView imageView;

            public ViewHolder(View itemView) {
                super(itemView);
                letterText = itemView.findViewById(R.id.textView1);
                contentText = itemView.findViewById(R.id.textView2);
                imageView = itemView.findViewById(R.id.imageView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getLayoutPosition supplies both the callback position and the item
                            // passed with it.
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
                        // Returns true, so a long press is consumed even when no long-click
                        // listener is set.
                        return true;
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_6, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.letterText.setText(letters[i]);

            if (selectedPosition == i) {
                holder.letterText.setTextColor(context.getResources().getColor(R.color.app_white));
                holder.letterText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_2));
            } else {
                holder.letterText.setTextColor(context.getResources().getColor(R.color.app_blue));
                holder.letterText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_1));
            }

            // loadQuestion sets contentType before notifying. Value 2 treats items.get(i) as an
            // image URL for Glide.
            if (contentType == 1) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.contentText.setText(items.get(i));
            } else {
                holder.contentText.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                Glide.with(context).load(items.get(i)).into(holder.imageView);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returning the position gives each row its own view type, so a holder is reused only for
         * the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, String data);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, String data);
        }

    }


    /**
     * Multi-choice list with a CheckBox per row labelled from letters. In answering mode
     * (reviewMode 0) a row is checked when selectedKeys holds its key. In review mode (1) it is
     * checked when userAnswers holds it. The activity fills and clears both lists.
     */
    public static class MyAdapter2 extends RecyclerView.Adapter {

        Context context;
        List<String> items;
        int contentType = 1; // 1为文字，2为图片
        List<String> selectedKeys = new ArrayList<>(); // 选中时的数据

        String[] letters = {"A", "B", "C", "D", "E"};
        int reviewMode = 0; // 0为未做答，1为回顾
        List<String> userAnswers = new ArrayList<>(); // 回顾时的数据

        public MyAdapter2(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            CheckBox checkBox;
            TextView textView;
            ImageView imageView;

            public ViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox);
                textView = itemView.findViewById(R.id.textView);
                imageView = itemView.findViewById(R.id.imageView);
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
                        return true;
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_7, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.checkBox.setText(letters[i]);

            if (contentType == 1) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(items.get(i));
            } else {
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                Glide.with(context).load(items.get(i)).into(holder.imageView);
            }

            // 更新选中状态
            if (reviewMode == 0) { // 答题模式
                // Row i is keyed as i + 1, matching the keys the click handler stores and the
                // server returns, so row 2 is checked when "3" is present.
                if (!selectedKeys.contains(String.valueOf(i + 1))) { // 未选中
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_blue));
                    holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_1));
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_white));
                    holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_2));
                    holder.checkBox.setChecked(true);
                }
            } else { // 进入回顾模式
                if (userAnswers.contains(String.valueOf(i + 1))) { // 存在
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_white));
                    holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_2));
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_blue));
                    holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_1));
                    holder.checkBox.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        private MyAdapter2.OnItemClickListener clickListener;
        private MyAdapter2.OnItemLongClickListener longClickListener;

        public void setOnItemClickListener(MyAdapter2.OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(MyAdapter2.OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, String data);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, String data);
        }

    }

    /**
     * Answer-sheet grid. Each cell shows its 1-based index padded to two digits, with a background
     * chosen by the question's status string.
     */
    public static class MyAdapter3 extends RecyclerView.Adapter {

        Context context;
        List<Question> items;

        public MyAdapter3(Context context, List<Question> items) {
            this.context = context;
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView numberText;

            public ViewHolder(View itemView) {
                super(itemView);
                numberText = itemView.findViewById(R.id.textView);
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
                        return true;
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_8, viewGroup, false));
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // Cell 0 shows "01" and cell 9 shows "10".
            if (i + 1 < 10) {
                holder.numberText.setText("0" + (i + 1));
            } else {
                holder.numberText.setText((i + 1) + "");
            }

            // Status "0" to "4" selects circle_3 to circle_7. Any other value sets no background
            // in this bind.
            if (items.get(i).getStatus().equals("0")) {
                holder.numberText.setBackgroundDrawable(context.getDrawable(R.drawable.circle_3));
            } else if (items.get(i).getStatus().equals("1")) {
                holder.numberText.setBackgroundDrawable(context.getDrawable(R.drawable.circle_4));
            } else if (items.get(i).getStatus().equals("2")) {
                holder.numberText.setBackgroundDrawable(context.getDrawable(R.drawable.circle_5));
            } else if (items.get(i).getStatus().equals("3")) {
                holder.numberText.setBackgroundDrawable(context.getDrawable(R.drawable.circle_6));
            } else if (items.get(i).getStatus().equals("4")) {
                holder.numberText.setBackgroundDrawable(context.getDrawable(R.drawable.circle_7));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, Question data);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Question data);
        }

    }


    // 显示提交成绩弹出框
    public void showResultDialog() {
        // Must run after submitTest has stored the three score strings. The dialog is pinned to
        // the top of the window and offers closing, a new attempt, a redo, or leaving for an exam
        // list.
        final Dialog dialog = new Dialog(context);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_2_3, null);
        TextView accuracyText = layout.findViewById(R.id.textView1);
        TextView correctText = layout.findViewById(R.id.textView2);
        TextView wrongText = layout.findViewById(R.id.textView3);
        ImageView closeImage = layout.findViewById(R.id.imageView);
        RelativeLayout againLayout = layout.findViewById(R.id.relativeLayout1);
        RelativeLayout redoLayout = layout.findViewById(R.id.relativeLayout2);
        RelativeLayout chapterExamLayout = layout.findViewById(R.id.relativeLayout3);
        RelativeLayout mockExamLayout = layout.findViewById(R.id.relativeLayout4);

        accuracyText.setText("正确率 " + accuracy);
        correctText.setText("做对" + correctCount + "题");
        wrongText.setText("做错" + wrongCount + "题");
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Starting again increments answerId as an integer ("5" becomes "6"), so it must hold a
        // numeric string. It then reloads the question from the original q_id extra, not the
        // current one.
        againLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 再来一遍
                answerId = String.valueOf(Integer.parseInt(answerId) + 1);
                loadQuestion(getIntent().getStringExtra("q_id"));


                dialog.dismiss();
            }
        });
        // Redo sets retryFlag and reloads the current question. The flag stays set for the rest of
        // this screen.
        redoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 重新做题
                retryFlag = 1;
                loadQuestion(questionId);

                dialog.dismiss();
            }
        });
        // Both exam buttons broadcast the action "back" with position "2" or "1", then close the
        // dialog and finish the activity.
        chapterExamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent("back");
                intent.putExtra("position", "2");
                sendBroadcast(intent);

                dialog.dismiss();
                finish();
            }
        });
        mockExamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent("back");
                intent.putExtra("position", "1");
                sendBroadcast(intent);

                dialog.dismiss();
                finish();
            }
        });
        dialog.setContentView(layout);
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    // 拦截屏幕触摸事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records where a touch starts; the comparison happens when it is released.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            upX = ev.getX();
            upY = ev.getY();
            // A leftward move of more than 200 px with under 50 px of upward travel goes to the
            // next question. Down (500,300) to up (250,310) gives dx 250 and dy -10, so it fires.
            if (downX - upX > 200 && downY - upY < 50) { // 下一题
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }

                if (TextUtils.isEmpty(nextId)) {
                    Toast.makeText(context, "当前为最后一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(nextId);
                }
            } else if (upX - downX > 200 && upY - downY < 50) { // 上一题
                // Mirror case for a rightward move to the previous question. Here the vertical
                // check limits downward travel.
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }

                if (TextUtils.isEmpty(prevId)) {
                    Toast.makeText(context, "当前为第一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(prevId);
                }
            }
        }
        // The event is always passed on, so buttons and list rows still receive taps after the
        // swipe check.
        return super.dispatchTouchEvent(ev);
    }
}
