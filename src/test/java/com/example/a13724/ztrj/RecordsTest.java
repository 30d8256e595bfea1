/*
 * Answers one practice question wrongly, then checks two things. The records screen must list that
 * attempt above a seeded earlier one, with its chapter, right and wrong counts and time. Tapping
 * the attempt must reopen it in DTActivity with the correct answer shown.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.StudySteps.*;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.a13724.ztrj.activity.DTActivity;
import com.example.a13724.ztrj.activity.LSActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tall screen qualifier lets every record row be laid out, since the row checks read children
 * by index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecordsTest {

    @Test
    public void recordsListTheTestsDoneAndOpenThem() throws Exception {
        TestBackend.reset();
        logIn();
        DTActivity practice = showing(screen(DTActivity.class, "form", "2", "q_id", "5", "aid", "1", "sub_title", "第二章 资产"), "库存现金属于哪类资产？");
        // Row child 1 is the second option, and the reopened attempt shows A as correct, so this
        // records one wrong answer.
        rows(practice.findViewById(R.id.recyclerView1), 2).getChildAt(1).performClick();
        TestBackend.waitFor(() -> practice.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);

        LSActivity records = screen(LSActivity.class);
        RecyclerView list = list(records, 2);
        assertEquals("第二章 资产", text(list, 0, R.id.textView1));
        assertEquals("答对0题", text(list, 0, R.id.textView2));
        assertEquals("错误1题", text(list, 0, R.id.textView3));
        assertEquals("第一章 会计概述", text(list, 1, R.id.textView1));
        assertEquals("答对1题", text(list, 1, R.id.textView2));
        // The seeded record's time is formatted in the JVM's default zone, so the expected text
        // holds wherever the test runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1710003600000L)), text(list, 1, R.id.textView4));

        list.getChildAt(0).performClick();
        DTActivity done = showing(next(records, DTActivity.class), "库存现金属于哪类资产？");
        assertEquals("第二章 资产", text(done.getWindow().getDecorView(), R.id.textView1));
        assertEquals("正确答案 A", text(done.getWindow().getDecorView(), R.id.textView5));
    }
}
