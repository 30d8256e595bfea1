/*
 * Tests the question-bank page (F22Fragment) on the learning tab. It covers the current bank's
 * statistics, the bank picker dialog and the five entry points, each opening a screen with the
 * right extras. logInWithTwoBanks gives the logged-in user a second order so the picker has two
 * banks. Other tests cover a user without a course, confirming the picker before the bank has
 * loaded, and reopening the tab, which makes the first bank current again. The h2000dp qualifier
 * gives a tall screen.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.StudySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.a13724.ztrj.activity.CollectActivity;
import com.example.a13724.ztrj.activity.KSActivity;
import com.example.a13724.ztrj.activity.LSActivity;
import com.example.a13724.ztrj.fragment.F22Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BankTest {

    /**
     * Tapping radioButton2 shows the bank page; calling this again re-enters the tab, which
     * reloads the bank.
     */
    static View bankPage(MainActivity main) {
        main.findViewById(R.id.radioButton2).performClick();
        return fragment(main, F22Fragment.class).getView();
    }

    /** The seeded user, logged in, owning the second bank too. */
    static void logInWithTwoBanks() throws Exception {
        TestBackend.reset();
        // Copies order 0 through toString, so the put calls change only the new object: it becomes
        // order 5 holding item 2. The whole array is then written back as a string before logging
        // in.
        JSONArray orders = TestBackend.state().getJSONArray("orders");
        orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("or_id", "5").put("items", new JSONArray().put("2")));
        TestBackend.put("orders", orders.toString());
        logIn();
    }

    @Test
    public void banksStatisticsPickerAndEntries() throws Exception {
        logInWithTwoBanks();
        MainActivity main = learningTab();
        View page = bankPage(main);
        // Waits until the statistics have arrived, with textView3 reading 2, before the other
        // fields are read.
        TestBackend.waitFor(() -> text(page, R.id.textView3).equals("2"));
        assertEquals("初级会计实务", text(page, R.id.textView1));
        assertEquals("50%", text(page, R.id.textView4));
        assertEquals("已练习2道", text(page, R.id.textView7));

        page.findViewById(R.id.textView2).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Waits for the picker list to lay out both banks; row 1 is the second bank.
        RecyclerView banks = rows(picker.findViewById(R.id.recyclerView), 2);
        assertEquals("— 经济法基础 —", text(banks, 1, R.id.textView3));
        banks.getChildAt(1).performClick();
        // textView confirms the choice; the page then reloads with the second bank's statistics,
        // which are all zero.
        picker.findViewById(R.id.textView).performClick();
        TestBackend.waitFor(() -> text(page, R.id.textView3).equals("0"));
        assertEquals("经济法基础", text(page, R.id.textView1));
        assertEquals("0%", text(page, R.id.textView4));

        // Three parallel arrays, one entry per button. The first two open KSActivity with flag 1
        // or 2 and txt_id 2, the picked bank. The next two open CollectActivity with position 1 or
        // 2. The last opens LSActivity without a position extra, so null is expected.
        int[] entries = {R.id.relativeLayout1, R.id.relativeLayout2, R.id.relativeLayout3, R.id.relativeLayout4, R.id.relativeLayout5};
        Class<?>[] screens = {KSActivity.class, KSActivity.class, CollectActivity.class, CollectActivity.class, LSActivity.class};
        String[] extras = {"1", "2", "1", "2", null};
        for (int i = 0; i < entries.length; i++) {
            page.findViewById(entries[i]).performClick();
            Intent intent = started(main, screens[i]);
            assertEquals(extras[i], intent.getStringExtra(i < 2 ? "flag" : "position"));
            if (i < 2) assertEquals("2", intent.getStringExtra("txt_id"));
        }
    }

    @Test
    public void userWithoutCourseHasNoBank() throws Exception {
        TestBackend.reset();
        // 13800000003 owns no course. The page shows the no-bank message and a toast, and the
        // picker control stops being clickable.
        logIn("13800000003");
        View page = bankPage(learningTab());
        TestBackend.waitFor(() -> text(page, R.id.textView1).equals("暂无题库，请先购买课程"));
        waitForToast("暂无题库，请先购买课程");
        assertFalse(page.findViewById(R.id.textView2).isClickable());
    }

    @Test
    public void pickerConfirmedBeforeTheBankLoadsChangesNothing() throws Exception {
        TestBackend.reset();
        logIn();
        View page = bankPage(learningTab());
        page.findViewById(R.id.textView2).performClick();
        // Confirms immediately, before the bank has loaded; the page must still settle on the
        // first bank.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView).performClick();
        TestBackend.waitFor(() -> text(page, R.id.textView1).equals("初级会计实务"));
    }

    @Test
    public void bankReloadMakesTheFirstBankCurrentAgain() throws Exception {
        logInWithTwoBanks();
        MainActivity main = learningTab();
        View page = bankPage(main);
        TestBackend.waitFor(() -> text(page, R.id.textView1).equals("初级会计实务"));
        page.findViewById(R.id.textView2).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        rows(picker.findViewById(R.id.recyclerView), 2).getChildAt(1).performClick();
        picker.findViewById(R.id.textView).performClick();
        assertEquals("经济法基础", text(page, R.id.textView1));

        // After the reload the first bank is current again. Confirming the picker without a new
        // choice keeps it, so the picker's selection was reset as well.
        bankPage(main); // the tab again: the bank reloads
        TestBackend.waitFor(() -> text(page, R.id.textView1).equals("初级会计实务"));
        page.findViewById(R.id.textView2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView).performClick();
        assertEquals("初级会计实务", text(page, R.id.textView1));
    }
}
