/*
 * Three Robolectric tests drive the app's learning tab against a freshly reset backend. The first
 * follows a course down to its video; the second pages the course list to its end and then shows a
 * stale token sending the user to login; the third checks a course whose time is missing. Each
 * test first edits the backend state where it needs to, then logs in and opens the tab through the
 * `StudySteps` helpers.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.StudySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.VideoActivity;
import com.example.a13724.ztrj.activity.VideoList1Activity;
import com.example.a13724.ztrj.activity.VideoList2Activity;
import com.example.a13724.ztrj.fragment.F21Fragment;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The h2000dp qualifier gives a 2000dp-tall screen, so the lists can lay out every row the tests
 * read as child views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VideoTest {

    @Test
    public void videoCourseToLesson() throws Exception {
        TestBackend.reset();
        logIn();
        MainActivity main = learningTab();
        RecyclerView courses = rows(fragment(main, F21Fragment.class).getView().findViewById(R.id.recyclerView), 3);
        assertEquals("初级会计实务精讲", text(courses, 0, R.id.textView1));
        // The seed has one watched lesson under the first course and none under the second, and
        // the list shows these counts.
        assertEquals("已学习1考点", text(courses, 0, R.id.textView2));
        assertEquals("已学习0集", text(courses, 1, R.id.textView2));

        courses.getChildAt(0).performClick();
        VideoList1Activity chapters = next(main, VideoList1Activity.class);
        RecyclerView subs = list(chapters, 2);
        assertEquals("第二章 资产", text(subs, 1, R.id.textView1));

        subs.getChildAt(1).performClick();
        VideoList2Activity lessons = next(chapters, VideoList2Activity.class);
        RecyclerView rows = list(lessons, 3);
        assertEquals("存货", text(rows, 2, R.id.textView1));
        assertEquals("3集", text(rows, 2, R.id.textView4));

        rows.getChildAt(2).performClick();
        VideoActivity video = next(lessons, VideoActivity.class);
        assertEquals("第二章 资产", text(video.getWindow().getDecorView(), R.id.textView));
        String url = shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString();
        // The video address carries the logged-in user's id and token. The token is new at each
        // login, so only the part up to `token=` is checked.
        assertTrue(url, url.startsWith("https://app.videocourse.example/video/105.mp4?user_id=1&token="));
    }

    @Test
    public void courseListPagesToItsCountAndStaleTokenGoesToLogin() throws Exception {
        TestBackend.reset();
        JSONArray videos = TestBackend.state().getJSONArray("videos");
        // Four copies of the third course, with sort_ids 4 to 7, give seven courses. The first
        // page shows 5 of them.
        for (int i = 4; i <= 7; i++) videos.put(new JSONObject(videos.getJSONObject(2).toString()).put("sort_id", String.valueOf(i)));
        TestBackend.put("videos", videos.toString());
        logIn();
        MainActivity main = learningTab();
        F21Fragment f21 = fragment(main, F21Fragment.class);
        RecyclerView courses = rows(f21.getView().findViewById(R.id.recyclerView), 5);
        BGARefreshLayout refresh = f21.getView().findViewById(R.id.bgaRefreshLayout);
        // The first load-more brings in the last 2 rows (7 in all). The second finds nothing more
        // and the footer says so, while the count stays at 7.
        refresh.beginLoadingMore();
        rows(courses, 7);
        idle(1000);
        refresh.beginLoadingMore();
        assertEquals("没有更多数据了", text(refresh, cn.bingoogolapple.refreshlayout.R.id.tv_normal_refresh_footer_status));
        idle(1000);
        assertEquals(7, courses.getAdapter().getItemCount());

        // Overwrites the token the app keeps, so that the app's next list call fails the backend's
        // token check and gets code 401.
        AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "token", "stale");
        tab(main, R.id.relativeLayout2).performClick();
        waitForToast("登录已失效，请重新登录");
        Intent login = started(main, LoginActivity.class);
        assertEquals(2, login.getIntExtra("position", 0));
    }

    @Test
    public void courseWithoutATimeShowsNoDate() throws Exception {
        TestBackend.reset();
        JSONArray videos = TestBackend.state().getJSONArray("videos");
        videos.getJSONObject(0).put("v_time", JSONObject.NULL);
        TestBackend.put("videos", videos.toString());
        logIn();
        RecyclerView courses = rows(fragment(learningTab(), F21Fragment.class).getView().findViewById(R.id.recyclerView), 3);
        // With `v_time` set to JSON null, the row's date text stays empty.
        assertEquals("", text(courses, 0, R.id.textView3));
    }
}
