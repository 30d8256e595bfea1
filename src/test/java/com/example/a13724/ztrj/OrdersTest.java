/*
 * Robolectric tests drive the order, promotion and commission screens against TestBackend, whose
 * JSON state each test edits before it opens a screen. setUp resets that state and logs in before
 * every test. The helper tab selects a tab, finds the fragment of the wanted class and waits until
 * its RecyclerView holds an exact row count. cell reads a TextView inside a row, and loadMore
 * starts the load-more of the BGARefreshLayout around a list. Most tests add backend records until
 * a list runs past the five rows its first page shows, so the rest can only arrive through a
 * load-more.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.ShopTest.click;
import static com.example.a13724.ztrj.StudySteps.idle;
import static com.example.a13724.ztrj.StudySteps.logIn;
import static com.example.a13724.ztrj.ShopTest.next;
import static com.example.a13724.ztrj.ShopTest.row;
import static com.example.a13724.ztrj.ShopTest.start;
import static com.example.a13724.ztrj.ShopTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import cn.sharesdk.framework.ShareSDK;

import com.example.a13724.ztrj.activity.F35Activity;
import com.example.a13724.ztrj.activity.F41Activity;
import com.example.a13724.ztrj.activity.F42Activity;
import com.example.a13724.ztrj.activity.F43Activity;
import com.example.a13724.ztrj.activity.F44Activity;
import com.example.a13724.ztrj.activity.F45Activity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.fragment.F41Fragment;
import com.example.a13724.ztrj.fragment.F42Fragment;
import com.example.a13724.ztrj.fragment.F43Fragment;
import com.example.a13724.ztrj.fragment.F45Fragment;
import com.example.a13724.ztrj.fragment.F46Fragment;
import com.example.a13724.ztrj.fragment.F47Fragment;
import com.example.a13724.ztrj.framelayout.EnhanceTabLayout;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18-20: my orders, promotion, commission. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * The reset has to come before logIn, so that every test starts from the same seeded data and
     * logs in against it rather than against records a previous test changed.
     */
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        logIn("13800000001");
    }

    /** Taps tab i and gives the list of the page it shows, once it holds n rows. */
    static RecyclerView tab(FragmentActivity a, int i, Class<? extends Fragment> page, int n) {
        ((EnhanceTabLayout) a.findViewById(R.id.tabLayout)).getTabLayout().getTabAt(i).select();
        // Running the main looper lets the tab switch attach its fragment and build its view
        // before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment of the requested class wins. If none is attached, the loop ends and
        // the AssertionError below reports the class.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                RecyclerView list = f.getView().findViewById(R.id.recyclerView);
                // The count must equal n exactly, so a page that overshoots never satisfies the
                // wait, just as one that falls short does not.
                TestBackend.waitFor(() -> list.getAdapter().getItemCount() == n);
                return list;
            }
        }
        throw new AssertionError(page + " not shown");
    }

    /**
     * Throws if the id is missing from the row or is not a TextView, which makes a layout change
     * fail loudly.
     */
    static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Relies on the list's direct parent being the BGARefreshLayout. beginLoadingMore asks the
     * layout to start a load-more, which is what pulls in the next page.
     */
    static void loadMore(RecyclerView list) {
        ((BGARefreshLayout) list.getParent()).beginLoadingMore();
    }

    @Test
    public void myOrdersTabsPageAndPayAnUnpaidOrder() throws Exception {
        // Adds three copies of the third seeded order with or_id 5 to 7 and distinct order
        // numbers, then writes the array back with put before any screen is opened.
        JSONArray orders = TestBackend.state().getJSONArray("orders");
        for (int i = 5; i <= 7; i++) {
            orders.put(new JSONObject(orders.getJSONObject(2).toString()).put("or_id", "" + i).put("or_number", "20240501000" + i));
        }
        TestBackend.put("orders", orders.toString());
        F41Activity mine = start(F41Activity.class, null);
        // The all-orders tab shows five rows first, and the load-more brings in the sixth, which
        // is asserted to be a completed order.
        RecyclerView all = tab(mine, 0, F41Fragment.class, 5);
        loadMore(all);
        TestBackend.waitFor(() -> all.getAdapter().getItemCount() == 6);
        assertEquals("订单号：202403010001", cell(row(all, 5), R.id.textView2));
        assertEquals("已完成", cell(row(all, 5), R.id.textView3));

        // Each later tab is selected on the same activity, and tab waits for that tab's own
        // fragment and row count.
        RecyclerView done = tab(mine, 1, F42Fragment.class, 1);
        assertEquals("总金额：199元", cell(row(done, 0), R.id.textView5));
        RecyclerView open = tab(mine, 2, F43Fragment.class, 5);
        View unpaid = row(open, 3);
        assertEquals("订单号：202404010003", cell(unpaid, R.id.textView2));
        assertEquals("待付款", cell(unpaid, R.id.textView3));

        // Paying from the unpaid row closes the orders screen and starts F35Activity. The first
        // amount is asserted at once, while the second is waited for because it only appears once
        // the payment screen has loaded its data.
        unpaid.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mine.isFinishing());
        F35Activity pay = next(mine, F35Activity.class);
        assertEquals("558.0", text(pay, R.id.textView2));
        TestBackend.waitFor(() -> text(pay, R.id.textView4).equals("508.00"));
    }

    @Test
    public void myAddressTabShowsAndSavesTheAddress() throws Exception {
        // Tab 3 holds no RecyclerView, so the tab helper cannot be used. The wait also covers the
        // edit field not being inflated yet.
        F41Activity mine = start(F41Activity.class, null);
        ((EnhanceTabLayout) mine.findViewById(R.id.tabLayout)).getTabLayout().getTabAt(3).select();
        TestBackend.waitFor(() -> mine.findViewById(R.id.editText1) != null && text(mine, R.id.editText1).equals("王小明"));
        assertEquals("北京市海淀区学院路1号", text(mine, R.id.editText3));
        ((TextView) mine.findViewById(R.id.editText3)).setText("");
        click(mine, R.id.button);
        assertEquals("请输入您的收货地址", ShadowToast.getTextOfLatestToast());
        ((TextView) mine.findViewById(R.id.editText3)).setText("广州市天河区");
        click(mine, R.id.button);
        TestBackend.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("广州市天河区", TestBackend.items("users", "user_id", "1").get(0).optString("delivery"));
    }

    @Test
    public void promotionSharesTheInvitationAndPagesPromotedUsers() throws Exception {
        F42Activity promote = start(F42Activity.class, null);
        // ShareSDK keeps every share of the run, so only the four shares after this count are
        // examined, one for each clicked row and in click order.
        int before = ShareSDK.getShared().size();
        click(promote, R.id.relativeLayout3);
        click(promote, R.id.relativeLayout4);
        click(promote, R.id.relativeLayout5);
        click(promote, R.id.relativeLayout6);
        List<ShareSDK.Shared> shared = ShareSDK.getShared().subList(before, before + 4);
        assertEquals("Wechat", shared.get(0).platform);
        // The WeChat share carries the link under "url", while the QQ share carries it under
        // "titleUrl".
        assertEquals("https://www.company.example/register1", shared.get(0).params.get("url"));
        assertEquals("WechatMoments", shared.get(1).platform);
        assertEquals("QQ", shared.get(2).platform);
        assertEquals("https://www.company.example/register1", shared.get(2).params.get("titleUrl"));
        assertEquals("QZone", shared.get(3).platform);

        // Four copies of the second seeded user with ids 4 to 7 raise the promoted total to six:
        // five rows on the first page and one after load-more.
        JSONArray users = TestBackend.state().getJSONArray("users");
        for (int i = 4; i <= 7; i++) {
            users.put(new JSONObject(users.getJSONObject(1).toString()).put("user_id", "" + i).put("phone", "1380000000" + i));
        }
        TestBackend.put("users", users.toString());
        click(promote, R.id.relativeLayout2);
        F43Activity promoted = next(promote, F43Activity.class);
        RecyclerView list = promoted.findViewById(R.id.recyclerView);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("总人数：6人", text(promoted, R.id.textView));
        View first = row(list, 0);
        assertEquals("学员小李", cell(first, R.id.textView1));
        // The phone number is shown with its middle four digits masked.
        assertEquals("138****0002", cell(first, R.id.textView2));
        assertEquals("拥有课程（1）", cell(first, R.id.textView3));
        loadMore(list);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 6);
    }

    @Test
    public void commissionShowsTotalsInvoiceAndTheThreeTabs() throws Exception {
        F44Activity commission = start(F44Activity.class, null);
        RecyclerView list = commission.findViewById(R.id.recyclerView);
        // The commission screen loads its total and its first flow list together, and the wait on
        // two rows covers both.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("15.90金币", text(commission, R.id.textView1));
        assertEquals("-10.00", cell(row(list, 0), R.id.textView4));
        assertEquals("收入", cell(row(list, 1), R.id.textView2));

        click(commission, R.id.relativeLayout2);
        // The invoice row opens UrlActivity and passes the address in the "url" extra.
        Intent invoice = shadowOf(commission).getNextStartedActivity();
        assertEquals(UrlActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals("https://www.ledger.example/invoice", invoice.getStringExtra("url"));

        click(commission, R.id.relativeLayout3);
        // F45Activity uses the same tab layout id, so the tab helper checks each of its three
        // pages: two rows, one row and one row.
        F45Activity flows = next(commission, F45Activity.class);
        tab(flows, 0, F45Fragment.class, 2);
        assertEquals("+15.90", cell(row(tab(flows, 1, F46Fragment.class, 1), 0), R.id.textView4));
        assertEquals("佣金提现", cell(row(tab(flows, 2, F47Fragment.class, 1), 0), R.id.textView1));
    }

    @Test
    public void orderRowsListTheirOwnItemsAfterLoadMore() throws Exception {
        // Item lists are picked by or_id mod 3. For example, order 7 gives 7 % 3 = 1 and so the
        // two-item list, while order 9 gives 0 and the one-item list.
        String[] items = {"[\"1\"]", "[\"3\",\"4\"]", "[\"2\",\"3\",\"4\"]"};
        JSONArray orders = new JSONArray();
        // Twelve orders: ids 1 to 6 get or_state "1" and ids 7 to 12 get "4". Each of tabs 1 and 2
        // then pages its six orders as five rows plus one.
        for (int i = 1; i <= 12; i++) {
            orders.put(new JSONObject(TestBackend.state().getJSONArray("orders").getJSONObject(2).toString()).put("or_id", "" + i)
                    .put("or_number", "" + i).put("or_state", i <= 6 ? "1" : "4").put("items", new JSONArray(items[i % 3])));
        }
        TestBackend.put("orders", orders.toString());
        F41Activity mine = start(F41Activity.class, null);
        // The loop variable is effectively final inside each pass, so the lambdas below can
        // capture list.
        for (int t = 1; t <= 2; t++) {
            RecyclerView list = tab(mine, t, t == 1 ? F42Fragment.class : F43Fragment.class, 5);
            loadMore(list);
            TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 6);
            for (int step = 0; step < 8; step++) { // back up the list, its rows rebound as they come in
                list.scrollBy(0, -300);
                shadowOf(Looper.getMainLooper()).idle();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View order = list.getChildAt(i);
                    // The order number is set equal to or_id, so stripping the label from the
                    // row's number gives n back. n selects the item list the row's inner
                    // RecyclerView must match in size.
                    int n = Integer.parseInt(cell(order, R.id.textView2).replace("订单号：", ""));
                    RecyclerView own = order.findViewById(R.id.recyclerView);
                    // Checking every attached row after each scroll catches an inner list that
                    // kept the items of the order its row showed before being rebound.
                    assertEquals("order " + n, new JSONArray(items[n % 3]).length(), own.getAdapter().getItemCount());
                }
            }
        }
    }

    @Test
    public void aLoadMoreThatFailedIsAskedForAgain() throws Exception {
        JSONArray orders = TestBackend.state().getJSONArray("orders"), flows = TestBackend.state().getJSONArray("commissions");
        for (int i = 5; i <= 9; i++) { // six open orders and six withdrawals: a second page of one
            // The i < 9 guard adds one order fewer than commission flows, because the seeded
            // counts differ and each list must end one page item past five. The commission list
            // starts at five rows and ends at seven.
            if (i < 9) orders.put(new JSONObject(orders.getJSONObject(2).toString()).put("or_id", "" + i));
            flows.put(new JSONObject(flows.getJSONObject(1).toString()));
        }
        TestBackend.put("orders", orders.toString());
        TestBackend.put("commissions", flows.toString());
        RecyclerView commission = start(F44Activity.class, null).findViewById(R.id.recyclerView);
        TestBackend.waitFor(() -> commission.getAdapter().getItemCount() == 5);
        // Builds the three lists in order: the third tab of the orders screen, the third tab of
        // F45Activity, and the commission list. Each is retried in turn by the loop.
        RecyclerView[] lists = {tab(start(F41Activity.class, null), 2, F43Fragment.class, 5), tab(start(F45Activity.class, null), 2, F47Fragment.class, 5), commission};
        for (RecyclerView list : lists) {
            // The expected final count differs only for the commission list.
            int full = list == commission ? 7 : 6;
            AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "user_id", "99"); // the server refuses the load-more
            // Clearing earlier toasts makes sure the wait sees the refusal's own toast.
            ShadowToast.reset();
            loadMore(list);
            TestBackend.waitFor(() -> { // the failure's toast comes after the layout is told the load has ended
                idle(50);
                return "请先登录".equals(ShadowToast.getTextOfLatestToast()) && !((BGARefreshLayout) list.getParent()).isLoadingMore();
            });
            // Restoring user 1 and loading more again must bring the count up to full. That only
            // happens if the failed page is requested again rather than skipped.
            AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "user_id", "1");
            loadMore(list);
            TestBackend.waitFor(() -> list.getAdapter().getItemCount() == full);
        }
    }
}
