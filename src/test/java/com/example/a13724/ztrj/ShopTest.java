package com.example.a13724.ztrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.activity.AgreementActivity;
import com.example.a13724.ztrj.activity.F32Activity;
import com.example.a13724.ztrj.activity.F33Activity;
import com.example.a13724.ztrj.activity.F34Activity;
import com.example.a13724.ztrj.activity.F35Activity;
import com.example.a13724.ztrj.activity.F36Activity;
import com.example.a13724.ztrj.activity.F41Activity;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-17: cart, order confirmation and address, payment and result. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    /** Stores the user as LoginActivity does after a good login. */
    static void logIn(String mobile) throws Exception {
        JSONObject user = TestBackend.login(mobile);
        AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "user_id", user.optString("user_id"));
        AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "token", user.optString("token"));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent == null ? new Intent(RuntimeEnvironment.getApplication(), type) : intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next screen the activity started, built from its Intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The view of this id outside the screen's lists (their rows reuse the ids). */
    static View find(View root, int id) {
        if (root.getId() == id) return root;
        if (!(root instanceof ViewGroup) || root instanceof RecyclerView) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) find(a.getWindow().getDecorView(), id)).getText().toString();
    }

    static void click(Activity a, int id) {
        find(a.getWindow().getDecorView(), id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list once it holds n rows. */
    static RecyclerView rows(Activity a, int id, int n) {
        RecyclerView list = a.findViewById(id);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == n);
        return list;
    }

    /** The row at this position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Swipes the cart row open and taps its delete button. */
    static void swipeDelete(SwipeMenuRecyclerView list, int position) {
        View item = row(list, position);
        list.smoothOpenRightMenu(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.computeScroll();
        ((ViewGroup) item.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right)).getChildAt(0).performClick();
    }

    static void toast(String text) {
        TestBackend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static JSONObject order(String orId) {
        try {
            return TestBackend.items("orders", "or_id", orId).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int cartSize() {
        try {
            return TestBackend.items("carts", "user_id", "1").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cartPagesSumsDeletesAndChecksOut() throws Exception {
        logIn("13800000001");
        StringBuilder carts = new StringBuilder("[");
        for (int i = 1; i <= 6; i++) carts.append(i > 1 ? "," : "").append("{\"sh_id\":\"" + i + "\",\"user_id\":\"1\",\"cou_id\":\"" + i + "\"}");
        TestBackend.put("carts", carts + "]");
        F32Activity cart = start(F32Activity.class, null);
        rows(cart, R.id.swipeMenuRecyclerView, 5);
        ((BGARefreshLayout) cart.findViewById(R.id.bgaRefreshLayout)).beginLoadingMore();
        SwipeMenuRecyclerView list = (SwipeMenuRecyclerView) rows(cart, R.id.swipeMenuRecyclerView, 6);

        click(cart, R.id.textView2);
        assertEquals("请选择需要结算的课程", ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.linearLayout).performClick();
        row(list, 1).findViewById(R.id.linearLayout).performClick();
        TestBackend.waitFor(() -> text(cart, R.id.textView1).equals("358.0元"));

        swipeDelete(list, 0);
        TestBackend.waitFor(() -> cartSize() == 5);
        toast("删除成功");
        rows(cart, R.id.swipeMenuRecyclerView, 5);

        row(list, 0).findViewById(R.id.linearLayout).performClick();
        click(cart, R.id.textView2);
        TestBackend.waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        F33Activity confirm = next(cart, F33Activity.class);
        assertEquals("159.0元", text(confirm, R.id.textView1));
        assertTrue(cart.isFinishing());
    }

    @Test
    public void cartTellsWhyAnItemWasNotDeleted() throws Exception {
        logIn("13800000001");
        F32Activity cart = start(F32Activity.class, null);
        SwipeMenuRecyclerView list = (SwipeMenuRecyclerView) rows(cart, R.id.swipeMenuRecyclerView, 1);
        TestBackend.put("carts", "[]");
        swipeDelete(list, 0);
        toast("购物车中没有这门课程");
    }
}
