/*
 * Tests the course catalogue tab (F3Fragment) and the course detail screen (F31Activity). In the
 * catalogue, categories sit in one list and their courses in a second list paged by
 * BGARefreshLayout; the tests cover loading more, the "no more" end, refreshing and switching
 * category. On the detail screen, subjects carry checkboxes that feed the cart badge, add-to-cart
 * and buy-now; the buy-now path hands the chosen subjects to F33Activity. Further tests check the
 * login redirects while logged out, a missing course, and a hotline that requests CALL_PHONE
 * before dialling. setUp resets TestBackend and writes the "xy" preference before each test.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.HomeAndNewsTest.item;
import static com.example.a13724.ztrj.HomeAndNewsTest.page;
import static com.example.a13724.ztrj.HomeAndNewsTest.started;
import static com.example.a13724.ztrj.HomeAndNewsTest.text;
import static com.example.a13724.ztrj.StudySteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.activity.F31Activity;
import com.example.a13724.ztrj.activity.F32Activity;
import com.example.a13724.ztrj.activity.F33Activity;
import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.fragment.F3Fragment;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogueAndDetailTest {
    /**
     * Used for the preferences, for permission grants and to read the activities started from any
     * screen.
     */
    private Application app;

    @Before
    public void setUp() {
        TestBackend.reset();
        app = RuntimeEnvironment.getApplication();
        // HomeAndNewsTest writes the same preference before starting MainActivity.
        AppSharePreferenceMgr.put(app, "xy", "fy");
    }

    /**
     * Builds the detail screen with an explicit intent carrying kc_id, the same extra the
     * catalogue puts on its intent when a course is tapped.
     */
    private static F31Activity detail(String kcId) {
        return Robolectric.buildActivity(F31Activity.class, new Intent(RuntimeEnvironment.getApplication(), F31Activity.class)
                .putExtra("kc_id", kcId)).setup().get();
    }

    @Test
    public void catalogueShowsCategoriesAndPagesTheirCourses() {
        MainActivity main = StartAndTabsTest.startMain();
        View catalogue = page(main, F3Fragment.class);
        RecyclerView categories = catalogue.findViewById(R.id.recyclerView1), classes = catalogue.findViewById(R.id.recyclerView2);
        BGARefreshLayout refresh = catalogue.findViewById(R.id.bgaRefreshLayout);
        // Selecting the catalogue tab loads the categories and the first page of the first
        // category.
        main.tab3Container.performClick();
        // The first category has six courses, so loading more must add exactly the sixth.
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 5); // first page of six
        assertEquals(5, categories.getAdapter().getItemCount());
        assertEquals("会计", text(item(categories, 0), R.id.textView));

        refresh.beginLoadingMore();
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 6);
        item(classes, 5).performClick();
        // The sixth course opens the detail screen with kc_id 6.
        assertEquals("6", started(F31Activity.class).getStringExtra("kc_id"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the footer hides
        refresh.beginLoadingMore(); // the stand-in said there is no next page
        // The footer's id comes from the refresh library's R, not the app's.
        TextView footer = refresh.findViewById(cn.bingoogolapple.refreshlayout.R.id.tv_normal_refresh_footer_status);
        assertEquals("没有更多数据了", footer.getText().toString());
        // Two more seconds let the footer close; loading has ended without adding rows, so the
        // count stays at 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(refresh.isLoadingMore());
        assertEquals(6, classes.getAdapter().getItemCount());

        // Refreshing switches the footer back to its loading label and reloads only the first
        // page, so the count drops back to 5.
        refresh.beginRefreshing();
        assertEquals("加载中...", footer.getText().toString());
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 5);

        // The category at index 3 holds a single course, kc_id 9, and its indicator view becomes
        // VISIBLE.
        item(categories, 3).performClick();
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, item(categories, 3).findViewById(R.id.view).getVisibility());
        item(classes, 0).performClick();
        assertEquals("9", started(F31Activity.class).getStringExtra("kc_id"));
    }

    @Test
    public void categoryWithoutCoursesShowsNone() throws Exception {
        // Keeps only courses whose kc_sortid is not 4 and stores them, which empties the category
        // at index 3.
        JSONArray all = TestBackend.state().getJSONArray("courses"), kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (!all.getJSONObject(i).optString("kc_sortid").equals("4")) kept.put(all.getJSONObject(i));
        TestBackend.put("courses", kept.toString());
        MainActivity main = StartAndTabsTest.startMain();
        View catalogue = page(main, F3Fragment.class);
        RecyclerView categories = catalogue.findViewById(R.id.recyclerView1), classes = catalogue.findViewById(R.id.recyclerView2);
        main.tab3Container.performClick();
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 5);
        item(categories, 3).performClick();
        TestBackend.waitFor(() -> classes.getAdapter().getItemCount() == 0);
    }

    @Test
    public void courseDetailAddsToCartAndBuysNow() throws Exception {
        logIn();
        F31Activity course = detail("1");
        RecyclerView subjects = course.findViewById(R.id.recyclerView1);
        TextView badge = course.findViewById(R.id.textView5);
        // The badge starts at 1 because user 1 already has one cart row before this test adds
        // anything.
        TestBackend.waitFor(() -> subjects.getAdapter().getItemCount() == 2 && "1".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("初级会计职称", text(course.getWindow().getDecorView(), R.id.textView3));
        assertEquals("¥159-199", text(course.getWindow().getDecorView(), R.id.textView4));
        assertEquals("初级会计实务", text(item(subjects, 0), R.id.textView1));
        assertEquals("https://app.example/course/1.html", shadowOf((WebView) course.findViewById(R.id.webView)).getLastLoadedUrl());

        course.findViewById(R.id.textView2).performClick(); // the catalogue tab: one entry per subject, with its chapters
        RecyclerView catalog = course.findViewById(R.id.recyclerView2);
        assertEquals(2, catalog.getAdapter().getItemCount());
        assertEquals("经济法基础", text(item(catalog, 1), R.id.textView));
        assertTrue(((LinearLayout) item(catalog, 0).findViewById(R.id.linearLayout)).getChildCount() > 0);

        item(subjects, 0).performClick();
        // Tapping a subject row checks its checkbox; textView6 below adds every checked subject to
        // the cart.
        assertTrue(((CheckBox) item(subjects, 0).findViewById(R.id.checkBox)).isChecked());
        course.findViewById(R.id.textView6).performClick();
        // The badge moves from 1 to 2, and the carts now hold exactly one row for cou_id 1.
        TestBackend.waitFor(() -> "2".equals(badge.getText().toString()));
        assertEquals(2, TestBackend.items("carts", "user_id", "1").size());
        assertEquals(1, TestBackend.items("carts", "cou_id", "1").size());

        // Buy now finishes the detail screen and starts F33Activity. The extra "s" holds
        // cou_id[]=1, and "list" holds the chosen CartItem priced 199, compared as a double with
        // no tolerance.
        course.findViewById(R.id.textView7).performClick();
        TestBackend.waitFor(course::isFinishing);
        Intent confirm = started(F33Activity.class);
        assertEquals("cou_id[]=1", confirm.getStringExtra("s"));
        // The extra is read back with an unchecked cast to List<CartItem>.
        List<CartItem> chosen = (List<CartItem>) confirm.getSerializableExtra("list");
        assertEquals("初级会计实务", chosen.get(0).getAbbreviation());
        assertEquals(199, chosen.get(0).getCouMoney(), 0);
    }

    @Test
    public void aChosenSubjectStaysChosenWhenScrolledBackTo() {
        StringBuilder subjects = new StringBuilder();
        // Builds five subject objects with cou_id 1 to 5, each priced 99. A comma goes before
        // every object after the first, so i=2 appends ,{"cou_id":"2",...}.
        for (int i = 1; i <= 5; i++) subjects.append(i > 1 ? "," : "").append("{\"cou_id\":\"" + i + "\",\"abbreviation\":\"科目" + i + "\",\"cou_money\":99,\"txt_id\":\"" + i + "\"}");
        // Replaces every course with one course, kc_id 1, holding the five subjects, so the list
        // has enough rows to reuse views.
        TestBackend.put("courses", "[{\"kc_id\":\"1\",\"kc_name\":\"五科\",\"kc_image\":\"/img/kc1.png\",\"subjects\":[" + subjects + "]}]");
        F31Activity course = detail("1");
        RecyclerView list = course.findViewById(R.id.recyclerView1);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 5);
        item(list, 0).performClick();
        // Scrolls to each position and back to 0, laying the list out each time. Row 0 is bound
        // again on return and must still show its stored choice.
        for (int p : new int[] {0, 1, 2, 3, 4, 0}) {
            list.scrollToPosition(p);
            item(list, p);
        }
        assertTrue(((CheckBox) item(list, 0).findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void courseDetailAsksForLoginAndAChoice() throws Exception {
        F31Activity course = detail("1");
        RecyclerView subjects = course.findViewById(R.id.recyclerView1);
        TestBackend.waitFor(() -> subjects.getAdapter().getItemCount() == 2);
        // While logged out, the badge is GONE.
        assertEquals(View.GONE, course.findViewById(R.id.textView5).getVisibility()); // nobody's cart
        // Each of the three buttons must open LoginActivity with the int extra position set to 5.
        // started consumes one intent per call, so each check sees the next one.
        for (int button : new int[] {R.id.linearLayout3, R.id.textView6, R.id.textView7}) {
            course.findViewById(button).performClick();
            assertEquals(5, started(LoginActivity.class).getIntExtra("position", 0));
        }

        logIn();
        // Once logged in, linearLayout3 opens F32Activity.
        course.findViewById(R.id.linearLayout3).performClick();
        started(F32Activity.class);
        course.findViewById(R.id.textView6).performClick();
        assertEquals("请选择需要加入购物车的科目", ShadowToast.getTextOfLatestToast());
        course.findViewById(R.id.textView7).performClick();
        assertEquals("请先选择科目", ShadowToast.getTextOfLatestToast());
        // Neither tap without a chosen subject added a cart row; the one row from before is still
        // the only one.
        assertEquals(1, TestBackend.items("carts", "user_id", "1").size());

        // kc_id 99 matches no course, so the screen shows the course-not-found toast.
        detail("99");
        TestBackend.waitFor(() -> ShadowToast.showedToast("课程不存在"));
    }

    @Test
    public void hotlineAsksThePermissionThenDials() {
        F31Activity course = detail("1");
        TestBackend.waitFor(() -> ((RecyclerView) course.findViewById(R.id.recyclerView1)).getAdapter().getItemCount() == 2);
        String[] call = {Manifest.permission.CALL_PHONE};
        // CALL_PHONE is not yet granted, so the tap requests it. The result callback is then
        // invoked by hand with request code 1 and a denial, which must give the enable-permission
        // toast.
        course.findViewById(R.id.linearLayout1).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(course).getLastRequestedPermission().requestedPermissions[0]);
        course.onRequestPermissionsResult(1, call, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("请开启权限以拨号", ShadowToast.getTextOfLatestToast());

        // The grant goes into the shadow application before the granted callback, so the
        // permission check on the dialling path passes and ACTION_CALL to tel:4000000000 starts.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        course.onRequestPermissionsResult(1, call, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
        course.findViewById(R.id.linearLayout2).performClick(); // granted: dials at once
        assertEquals("tel:4000000000", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
