/*
 * Tests the home tab (F1Fragment) and the news screens. The home tab shows a banner, a category
 * grid, a course list and a news list; the tests check that each item opens its target, including
 * the catalogue tab filtered to a category. Other tests check the toast shown when the index call
 * fails, and the news list opening each article in UrlActivity. The static helpers page, item,
 * outsideLists, text and started are shared with CatalogueAndDetailTest.
 */
package com.example.a13724.ztrj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.a13724.ztrj.activity.F31Activity;
import com.example.a13724.ztrj.activity.NewsActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.fragment.F1Fragment;
import com.example.a13724.ztrj.fragment.F3Fragment;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndNewsTest {

    @Before
    public void setUp() {
        TestBackend.reset();
        AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "xy", "fy");
    }

    /** The fragment of this type that MainActivity's pager holds. */
    static View page(MainActivity main, Class<? extends Fragment> type) {
        // Searches only the fragments the activity's fragment manager holds, and throws
        // AssertionError if none matches the type.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** The row of a list, laid out as the screen would. */
    static View item(RecyclerView list, int position) {
        // Forces a layout 1080 pixels wide with unbounded height, so every row gets a view holder.
        // Without it, findViewHolderForAdapterPosition can return null for a row not yet laid out,
        // and itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view of this id outside the page's lists (their rows reuse the page's ids). */
    static View outsideLists(View root, int id) {
        if (root.getId() == id) return root;
        // Depth-first search that never enters a RecyclerView. It returns the first match in child
        // order, or null if there is none.
        for (int i = 0; root instanceof ViewGroup && !(root instanceof RecyclerView) && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = outsideLists(((ViewGroup) root).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The activity the app started last (from an activity or one of its fragments). */
    static Intent started(Class<?> to) {
        // The application's shadow sees starts from any activity or fragment. Each call consumes
        // one intent, so the next call sees the following start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeShowsTheIndexAndOpensEachTarget() {
        MainActivity main = StartAndTabsTest.startMain();
        View home = page(main, F1Fragment.class);
        RecyclerView nav = home.findViewById(R.id.recyclerView1), courses = home.findViewById(R.id.recyclerView2),
                news = home.findViewById(R.id.recyclerView3);
        // The adapters are set only once the index answer has arrived.
        TestBackend.waitFor(() -> nav.getAdapter() != null && courses.getAdapter() != null && news.getAdapter() != null);

        ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.customBanner)).getChildAt(0);
        // The banner holds three slides and the category grid has five columns.
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(5, ((GridLayoutManager) nav.getLayoutManager()).getSpanCount());
        assertEquals(5, nav.getAdapter().getItemCount());
        assertEquals("金融", text(item(nav, 1), R.id.textView));
        assertEquals(4, courses.getAdapter().getItemCount()); // of ten
        assertEquals("初级会计职称", text(item(courses, 0), R.id.textView1));
        assertEquals("159.00￥", text(item(courses, 0), R.id.textView2));
        assertEquals(4, news.getAdapter().getItemCount()); // of five

        item(courses, 1).performClick();
        assertEquals("2", started(F31Activity.class).getStringExtra("kc_id"));
        item(news, 1).performClick();
        Intent article = started(UrlActivity.class);
        assertEquals("中级会计考试大纲发布", article.getStringExtra("title"));
        assertEquals("https://app.coursehub.example/article/2.html", article.getStringExtra("url"));
        // The rows reuse textView2, so the page-level view is found with outsideLists; it opens
        // NewsActivity.
        outsideLists(home, R.id.textView2).performClick();
        started(NewsActivity.class);

        // a category opens the courses tab on that category; "more" opens it on the first
        ViewPager pager = main.findViewById(R.id.viewPager);
        View catalogue = page(main, F3Fragment.class);
        RecyclerView categories = catalogue.findViewById(R.id.recyclerView1), classes = catalogue.findViewById(R.id.recyclerView2);
        // Category 1 switches the pager to page 2 and narrows the courses to one, kc_id 7; only
        // category 1's indicator shows.
        item(nav, 1).performClick();
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 1);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, item(categories, 1).findViewById(R.id.view).getVisibility());
        assertEquals(View.INVISIBLE, item(categories, 0).findViewById(R.id.view).getVisibility());
        item(classes, 0).performClick();
        assertEquals("7", started(F31Activity.class).getStringExtra("kc_id"));

        // Back on home, the page-level textView1 opens the catalogue on the first category with
        // its five courses.
        main.tab1Container.performClick();
        outsideLists(home, R.id.textView1).performClick();
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 5);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, item(categories, 0).findViewById(R.id.view).getVisibility());
    }

    @Test
    public void homeShowsTheMessageOfAFailedCall() {
        TestBackend.put("banners", "[1]"); // a broken record: Index/index answers 500
        StartAndTabsTest.startMain();
        // The toast shows the HTTP status's reason phrase rather than text of the app's own.
        TestBackend.waitFor(() -> ShadowToast.showedToast("Internal Server Error"));
    }

    @Test
    public void newsListOpensEachArticleInTheWebPage() {
        // Built without an intent; the list loads by itself.
        NewsActivity list = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView articles = list.findViewById(R.id.recyclerView);
        TestBackend.waitFor(() -> articles.getAdapter() != null);
        assertEquals(4, articles.getAdapter().getItemCount());
        assertEquals("2024年初级会计考试报名通知", text(item(articles, 0), R.id.textView1));
        assertEquals("2024-01-05", text(item(articles, 0), R.id.textView2));

        item(articles, 2).performClick();
        Intent open = started(UrlActivity.class);
        UrlActivity web = Robolectric.buildActivity(UrlActivity.class, open).setup().get();
        // The title carried by the intent appears as the web screen's heading, and the article's
        // URL is loaded into its WebView.
        assertEquals(text(item(articles, 2), R.id.textView1), text(web.getWindow().getDecorView(), R.id.textView));
        assertEquals("https://app.backend.example/article/3.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // relativeLayout is the back control; tapping it finishes the screen.
        web.findViewById(R.id.relativeLayout).performClick();
        assertEquals(true, web.isFinishing());
    }
}
