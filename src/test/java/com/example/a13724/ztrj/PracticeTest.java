/*
 * Robolectric tests of the question screens: KSActivity lists the papers of bank 1 for a flag, and
 * DTActivity shows one question at a time, with an answer sheet and hand-in. Helpers build
 * KSActivity with its extras, open a paper row and wait for its first question, and read the
 * drawable behind a sheet circle. One test covers chapter practice, where each answer is checked
 * at once. Another covers the mock exam, where explanations stay hidden and hand-in needs every
 * question done. The last shows that after a redo each question starts from its own empty choices.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.StudySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.example.a13724.ztrj.activity.DTActivity;
import com.example.a13724.ztrj.activity.KSActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The 2000dp-tall screen lets every list lay out all its rows as children, which getChildAt(row)
 * in these tests depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PracticeTest {

    /** KSActivity as F22Fragment opens it for bank 1. */
    static KSActivity tests(String flag) {
        // "flag" chooses the kind of test list, which is "1" for the mock exam and "2" for chapter
        // practice in the tests below, and "txt_id" chooses bank 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KSActivity.class).putExtra("flag", flag).putExtra("txt_id", "1");
        return Robolectric.buildActivity(KSActivity.class, intent).setup().get();
    }

    /** Opens the test of that row ("开始答题") and waits for its first question. */
    static DTActivity open(KSActivity ks, RecyclerView papers, int row, String question) {
        // The row's linearLayout1 is clicked before its button. next then takes the DTActivity
        // that ks started and waits for the given question.
        papers.getChildAt(row).findViewById(R.id.linearLayout1).performClick();
        papers.getChildAt(row).findViewById(R.id.button).performClick();
        return showing(next(ks, DTActivity.class), question);
    }

    static int circle(RecyclerView sheet, int row) {
        // getCreatedFromResId gives the drawable resource the circle's background was inflated
        // from, which the tests compare with R.drawable.circle_N ids.
        return shadowOf(sheet.getChildAt(row).findViewById(R.id.textView).getBackground()).getCreatedFromResId();
    }

    @Test
    public void chapterPracticeAnswersSheetFavouriteAndHandIn() throws Exception {
        TestBackend.reset();
        logIn();
        KSActivity ks = tests("2");
        RecyclerView papers = list(ks, 2);
        assertEquals("章节考试", text(ks.getWindow().getDecorView(), R.id.textView));
        assertEquals("第二章 资产", text(papers, 1, R.id.textView));
        DTActivity dt = open(ks, papers, 1, "库存现金属于哪类资产？");
        View page = dt.getWindow().getDecorView();
        assertEquals("01", text(page, R.id.textView2));
        RecyclerView options = rows(dt.findViewById(R.id.recyclerView1), 2);
        // A single-choice answer at once shows the explanation panel with the right option. A
        // second tap on the same question is refused with a toast.
        options.getChildAt(1).performClick();
        TestBackend.waitFor(() -> dt.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);
        assertEquals("正确答案 A", text(page, R.id.textView5));
        assertEquals("解析：\n库存现金是流动资产。", text(page, R.id.textView6));
        options.getChildAt(0).performClick();
        waitForToast("本题已做答");
        // Going back from the first question is refused with a toast.
        click(dt, R.id.relativeLayout2);
        waitForToast("当前为第一题");

        click(dt, R.id.relativeLayout5);
        showing(dt, "下列属于货币资金的有？");
        click(dt, R.id.button);
        // The multi-choice question refuses submit while nothing is ticked. The short idle after
        // each tick lets the row update before the next tap.
        waitForToast("请选择答案");
        RecyclerView ticks = rows(dt.findViewById(R.id.recyclerView2), 4);
        for (int row : new int[] {0, 1, 3}) {
            ticks.getChildAt(row).performClick();
            idle(20);
        }
        click(dt, R.id.button);
        waitForToast("答题完毕");
        click(dt, R.id.relativeLayout5);
        waitForToast("当前为最后一题");
        click(dt, R.id.textView7);
        waitForToast("收藏成功");

        click(dt, R.id.relativeLayout3);
        RecyclerView sheet = rows(dt.findViewById(R.id.recyclerView), 2);
        // Both questions are answered, so the sheet reports 2 of 2. The circles for the two
        // questions use different drawables.
        assertEquals("综合题目 2/2", text((View) sheet.getParent(), R.id.textView));
        assertEquals(R.drawable.circle_5, circle(sheet, 0));
        assertEquals(R.drawable.circle_4, circle(sheet, 1));
        // Tapping a sheet row jumps to that question, which still shows its explanation.
        sheet.getChildAt(0).performClick();
        showing(dt, "库存现金属于哪类资产？");
        assertEquals(View.VISIBLE, dt.findViewById(R.id.linearLayout).getVisibility());

        click(dt, R.id.relativeLayout4);
        waitForToast("交卷成功");
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == Dialog.class); // the result dialog is posted after the toast, on top of the loading one
        Dialog result = ShadowDialog.getLatestDialog();
        // With one of two questions right, the rate is 50%. The backend records a submitted
        // attempt, one wrong answer and the favourite.
        assertEquals("正确率 50%", text(result.getWindow().getDecorView(), R.id.textView1));
        assertEquals("做对1题", text(result.getWindow().getDecorView(), R.id.textView2));
        assertEquals("做错1题", text(result.getWindow().getDecorView(), R.id.textView3));
        JSONObject attempt = TestBackend.items("attempts", "sub_id", "2").get(0);
        assertTrue(attempt.getBoolean("submitted"));
        assertEquals(1, TestBackend.items("wrongs", "q_id", "5").size());
        assertEquals(1, TestBackend.items("favourites", "q_id", "6").size());

        // Closing the result dialog finishes DTActivity. Opening the same paper again then starts
        // DTActivity with an "aid" extra of "2".
        result.findViewById(R.id.relativeLayout3).performClick();
        assertTrue(dt.isFinishing());
        idle(20);
        papers = list(ks, 2);
        papers.getChildAt(1).findViewById(R.id.button).performClick();
        assertEquals("2", started(ks, DTActivity.class).getStringExtra("aid"));
    }

    @Test
    public void mockExamHidesAnswersAndHandsInOnlyAtTheEnd() throws Exception {
        TestBackend.reset();
        logIn();
        KSActivity ks = tests("1");
        RecyclerView papers = list(ks, 1);
        assertEquals("模拟考试", text(ks.getWindow().getDecorView(), R.id.textView));
        DTActivity dt = open(ks, papers, 0, "企业的会计期间分为？");
        assertEquals("初级会计实务模拟卷一", text(dt.getWindow().getDecorView(), R.id.textView1));
        // In the mock exam, picking an option moves straight on to the next question, and the
        // explanation panel stays hidden.
        rows(dt.findViewById(R.id.recyclerView1), 3).getChildAt(0).performClick();
        showing(dt, "下列属于负债的有？");
        assertEquals(View.GONE, dt.findViewById(R.id.linearLayout).getVisibility());
        click(dt, R.id.relativeLayout4);
        // Hand-in is refused while questions remain.
        waitForToast("做完全部才能交卷");

        click(dt, R.id.relativeLayout5);
        showing(dt, "借贷记账法的记账规则是？");
        rows(dt.findViewById(R.id.recyclerView1), 3).getChildAt(1).performClick();
        waitForToast("答题完毕");
        assertEquals(View.GONE, dt.findViewById(R.id.linearLayout).getVisibility());
        click(dt, R.id.relativeLayout4);
        waitForToast("交卷成功");
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == Dialog.class); // the result dialog is posted after the toast, on top of the loading one
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("正确率 33%", text(result.getWindow().getDecorView(), R.id.textView1));
        assertEquals("做错1题", text(result.getWindow().getDecorView(), R.id.textView3));
        // The wrong-answer record carries form "1", the same value as the flag this exam was
        // opened with.
        assertEquals("1", TestBackend.items("wrongs", "q_id", "9").get(0).getString("form"));
    }

    @Test
    public void eachQuestionStartsFromItsOwnChoices() throws Exception {
        TestBackend.reset();
        logIn();
        KSActivity ks = tests("2");
        DTActivity dt = open(ks, list(ks, 2), 0, "会计的基本职能是什么？");
        click(dt, R.id.relativeLayout5);
        showing(dt, "下列属于会计要素的有哪些？");
        click(dt, R.id.relativeLayout5);
        showing(dt, "如图所示的账户属于哪一类？");
        // On reaching the third question, its first option still shows the circle_1 background, so
        // no choice carries over from the questions before it.
        View a = rows(dt.findViewById(R.id.recyclerView1), 3).getChildAt(0).findViewById(R.id.textView1);
        assertEquals(R.drawable.circle_1, shadowOf(a.getBackground()).getCreatedFromResId());
        click(dt, R.id.relativeLayout4);
        waitForToast("交卷成功");
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == Dialog.class); // the result dialog is posted after the toast, on top of the loading one
        // The result dialog's relativeLayout1 restarts the paper at question 01.
        ShadowDialog.getLatestDialog().findViewById(R.id.relativeLayout1).performClick();
        TestBackend.waitFor(() -> text(dt.getWindow().getDecorView(), R.id.textView2).equals("01"));
        click(dt, R.id.relativeLayout5);
        RecyclerView ticks = rows(showing(dt, "下列属于会计要素的有哪些？").findViewById(R.id.recyclerView2), 4);
        // After the restart, the multi-choice question shows every box unticked.
        for (int row = 0; row < 4; row++) assertFalse(((CheckBox) ticks.getChildAt(row).findViewById(R.id.checkBox)).isChecked());
        ticks.getChildAt(3).performClick();
        idle(20);
        click(dt, R.id.button);
        TestBackend.waitFor(() -> dt.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);
        // Only the newly ticked fourth option is stored for question "2", which shows that no
        // choice from the earlier round leaked into the new answer.
        JSONObject given = TestBackend.items("attempts", "aid", "2").get(0).getJSONObject("answers").getJSONObject("2");
        assertEquals("[\"4\"]", given.getJSONArray("answer").toString());
    }
}
