/*
 * Checks the favourites list and the wrong-question book, both shown by CollectActivity. A
 * DTActivity practice session on chapter 2 first answers question 5 wrongly, then moves to
 * question 6 and favourites it. The favourites list (position 1) must then show the new favourite
 * ahead of the earlier one. Opening it shows the question without relativeLayout4, and a submitted
 * answer reveals ABD. The wrong-question book (position 2) must hold the two questions answered
 * here ahead of the earlier entry, and opening one shows its correct answer.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.StudySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.a13724.ztrj.activity.CollectActivity;
import com.example.a13724.ztrj.activity.DTActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FavouritesTest {

    @Test
    public void favouritesAndWrongQuestionsOpenTheirQuestion() throws Exception {
        TestBackend.reset();
        logIn();
        // practice as KSActivity opens chapter 2: question 5 answered wrongly, question 6 favourited
        DTActivity practice = showing(screen(DTActivity.class, "form", "2", "q_id", "5", "aid", "1", "sub_title", "第二章 资产"), "库存现金属于哪类资产？");
        // The second option of question 5 is the wrong answer; the answer panel, linearLayout,
        // appears once the choice is judged.
        rows(practice.findViewById(R.id.recyclerView1), 2).getChildAt(1).performClick();
        TestBackend.waitFor(() -> practice.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);
        // relativeLayout5 moves on to the next question; textView7 then favourites it.
        click(practice, R.id.relativeLayout5);
        showing(practice, "下列属于货币资金的有？");
        click(practice, R.id.textView7);
        waitForToast("收藏成功");

        CollectActivity favourites = screen(CollectActivity.class, "position", "1");
        assertEquals("我的收藏", text(favourites.getWindow().getDecorView(), R.id.textView));
        RecyclerView list = list(favourites, 2);
        assertEquals("下列属于货币资金的有？", text(list, 0, R.id.textView));
        assertEquals("会计的基本职能是什么？", text(list, 1, R.id.textView));
        list.getChildAt(0).performClick();
        DTActivity favourite = showing(next(favourites, DTActivity.class), "下列属于货币资金的有？");
        // Opened from favourites, the question screen hides relativeLayout4.
        assertEquals(View.GONE, favourite.findViewById(R.id.relativeLayout4).getVisibility());
        // Waits for the four options to be laid out; the first is ticked and the button submits
        // the choice.
        RecyclerView ticks = rows(favourite.findViewById(R.id.recyclerView2), 4);
        ticks.getChildAt(0).performClick();
        idle(20);
        click(favourite, R.id.button);
        TestBackend.waitFor(() -> favourite.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);
        assertEquals("正确答案 ABD", text(favourite.getWindow().getDecorView(), R.id.textView5));

        CollectActivity wrongs = screen(CollectActivity.class, "position", "2");
        assertEquals("错题本", text(wrongs.getWindow().getDecorView(), R.id.textView));
        list = list(wrongs, 3);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) titles.add(text(list, i, R.id.textView));
        // the two answered in this test (same second, either order) before the seeded one
        assertEquals("下列属于会计要素的有哪些？", titles.get(2));
        assertTrue(titles.contains("下列属于货币资金的有？"));
        // The row is found by its title, because the order of the two new entries is not fixed.
        list.getChildAt(titles.indexOf("库存现金属于哪类资产？")).performClick();
        DTActivity wrong = showing(next(wrongs, DTActivity.class), "库存现金属于哪类资产？");
        assertEquals("正确答案 A", text(wrong.getWindow().getDecorView(), R.id.textView5));
    }
}
