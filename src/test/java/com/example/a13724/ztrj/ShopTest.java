/*
 * Drives the cart, order confirmation, address and payment screens under Robolectric against
 * TestBackend. Each test reseeds the backend's carts, orders and users, then reads them back to
 * check what the screens wrote. Helpers start a screen from an Intent and idle the main looper,
 * follow the Intent a screen started, find views outside lists, and wait on list sizes or toasts.
 * cartOf seeds a cart of n subjects and opens its first page of five rows, and more pulls up the
 * next page. Payment screens are built the way the confirmation opens them, so they can be tested
 * apart from checkout.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.StudySteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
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
import com.example.a13724.ztrj.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-17: cart, order confirmation and address, payment and result. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void setUp() {
        // Every test starts from the seeded data, since tests delete carts and change orders and
        // users.
        TestBackend.reset();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A plain Intent for the type is used when none is given. Idling afterwards runs the work
        // the screen posted while being created, before the caller looks at it.
        T activity = Robolectric.buildActivity(type, intent == null ? new Intent(RuntimeEnvironment.getApplication(), type) : intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next screen the activity started, built from its Intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the Intent it returns, so a second call sees the
        // following start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The view of this id outside the screen's lists (their rows reuse the ids). */
    static View find(View root, int id) {
        // Searches depth first and returns the first match, the root included. RecyclerViews are
        // never entered, so a row's view with the same id is skipped. A null result makes text and
        // click fail with a NullPointerException.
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
        // Idling runs what the click posted, such as a toast or a started screen, before the
        // caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list once it holds n rows. */
    static RecyclerView rows(Activity a, int id, int n) {
        RecyclerView list = a.findViewById(id);
        // Counts adapter items, not drawn rows, so n may exceed what fits on screen. The wait only
        // ends once the count is exactly n.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == n);
        return list;
    }

    /** The row at this position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // scroll and idle must come first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Swipes the cart row open and taps its delete button. */
    static void swipeDelete(SwipeMenuRecyclerView list, int position) {
        View item = row(list, position);
        list.smoothOpenRightMenu(position);
        // The menu opens by animation. Moving the clock a second and calling computeScroll bring
        // the row to its open position before the first button of the right menu is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.computeScroll();
        ((ViewGroup) item.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right)).getChildAt(0).performClick();
    }

    static void toast(String text) {
        // An older toast with the same words still being the latest also ends the wait.
        TestBackend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static JSONObject order(String orId) {
        try {
            // Checked exceptions become AssertionErrors so these helpers can run inside waitFor
            // conditions. get(0) fails when no order has that id.
            return TestBackend.items("orders", "or_id", orId).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int cartSize() {
        try {
            // Counts only user 1's rows, the user the tests log in as with the first seeded
            // mobile.
            return TestBackend.items("carts", "user_id", "1").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** User 1's cart holding subjects 1..n (n > 5), opened on its first page. */
    static F32Activity cartOf(int n) {
        StringBuilder carts = new StringBuilder("[");
        // For n = 2 this writes two entries, sh_id 1 and 2, each with user_id 1. Subject i is both
        // the cart row id and the course id, and a comma goes before every entry but the first.
        for (int i = 1; i <= n; i++) carts.append(i > 1 ? "," : "").append("{\"sh_id\":\"" + i + "\",\"user_id\":\"1\",\"cou_id\":\"" + i + "\"}");
        TestBackend.put("carts", carts + "]");
        F32Activity cart = start(F32Activity.class, null);
        // The first page holds five rows, so the wait for exactly five needs n of at least five. n
        // > 5 leaves a second page for more to load.
        rows(cart, R.id.swipeMenuRecyclerView, 5);
        return cart;
    }

    /** Pulls up the cart's next page and waits until it shows n rows. */
    static SwipeMenuRecyclerView more(F32Activity cart, int n) {
        ((BGARefreshLayout) cart.findViewById(R.id.bgaRefreshLayout)).beginLoadingMore();
        return (SwipeMenuRecyclerView) rows(cart, R.id.swipeMenuRecyclerView, n);
    }

    @Test
    public void cartPagesSumsDeletesAndChecksOut() throws Exception {
        logIn("13800000001");
        F32Activity cart = cartOf(6);
        SwipeMenuRecyclerView list = more(cart, 6);

        click(cart, R.id.textView2);
        // Checking out with nothing selected is refused with a toast, and no screen opens.
        assertEquals("请选择需要结算的课程", ShadowToast.getTextOfLatestToast());
        // Tapping a row's linearLayout selects it. The two selected rows together come to 358.0.
        row(list, 0).findViewById(R.id.linearLayout).performClick();
        row(list, 1).findViewById(R.id.linearLayout).performClick();
        TestBackend.waitFor(() -> text(cart, R.id.textView1).equals("358.0元"));

        // Deleting the first row removes it from the stored cart, shows a toast and reloads the
        // list to five rows.
        swipeDelete(list, 0);
        TestBackend.waitFor(() -> cartSize() == 5);
        toast("删除成功");
        rows(cart, R.id.swipeMenuRecyclerView, 5);

        // With one row selected, checkout opens the confirmation at 159.0 and finishes the cart
        // screen.
        row(list, 0).findViewById(R.id.linearLayout).performClick();
        click(cart, R.id.textView2);
        TestBackend.waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        F33Activity confirm = next(cart, F33Activity.class);
        assertEquals("159.0元", text(confirm, R.id.textView1));
        assertTrue(cart.isFinishing());
    }

    @Test
    public void selectAllCountsEveryCartItemOnceDrawnOrNot() throws Exception {
        logIn("13800000001");
        F32Activity cart = cartOf(10);
        // Select all on the first page counts only the five loaded items, 1315.0. Once the second
        // page loads and rows 9 and 0 have been drawn, all ten are counted once each, 2611.0. The
        // stored order then lists ids 1 to 10 with that total.
        click(cart, R.id.linearLayout);
        assertEquals("1315.0元", text(cart, R.id.textView1));
        RecyclerView list = more(cart, 10);
        row(list, 9);
        row(list, 0);
        assertEquals("2611.0元", text(cart, R.id.textView1));
        click(cart, R.id.textView2);
        TestBackend.waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        F33Activity confirm = next(cart, F33Activity.class);
        // The agreement checkbox must be ticked before the submit button stores the order.
        click(confirm, R.id.checkBox);
        click(confirm, R.id.textView3);
        TestBackend.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        JSONObject stored = order(shadowOf(confirm).getNextStartedActivity().getStringExtra("order_id"));
        assertEquals("[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\"]", stored.optString("items"));
        assertEquals(2611, stored.optDouble("or_total"), 0);
    }

    @Test
    public void cartRowsShowTheirOwnChoiceAfterScrolling() throws Exception {
        logIn("13800000001");
        F32Activity cart = cartOf(10);
        RecyclerView list = more(cart, 10);
        row(list, 0).findViewById(R.id.linearLayout).performClick();
        // Scrolling from the last row back to the first rebinds recycled views. Only row 0, the
        // one tapped, may show a ticked checkbox.
        for (int i = 9; i >= 0; i--) assertEquals("row " + i, i == 0, ((CheckBox) row(list, i).findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void cartTellsWhyAnItemWasNotDeleted() throws Exception {
        logIn("13800000001");
        F32Activity cart = start(F32Activity.class, null);
        SwipeMenuRecyclerView list = (SwipeMenuRecyclerView) rows(cart, R.id.swipeMenuRecyclerView, 1);
        // Emptying the stored cart after the list has loaded makes the delete ask for an item the
        // backend no longer has. The reason comes back as a toast.
        TestBackend.put("carts", "[]");
        swipeDelete(list, 0);
        toast("购物车中没有这门课程");
    }

    /** The order confirmation a user reaches by checking out the first item of the cart. */
    static F33Activity confirmation() {
        // Needs a logged-in user with at least one cart item. Only the first row is selected, so
        // the confirmation shows that item alone.
        F32Activity cart = start(F32Activity.class, null);
        row(rows(cart, R.id.swipeMenuRecyclerView, 1), 0).findViewById(R.id.linearLayout).performClick();
        click(cart, R.id.textView2);
        TestBackend.waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        return next(cart, F33Activity.class);
    }

    static void type(Activity a, String name, String phone, String address) {
        ((TextView) a.findViewById(R.id.editText1)).setText(name);
        ((TextView) a.findViewById(R.id.editText2)).setText(phone);
        ((TextView) a.findViewById(R.id.editText3)).setText(address);
        // click idles, so a rejection toast is already the latest when this returns.
        click(a, R.id.button);
    }

    @Test
    public void confirmationStoresTheOrderWithTheAddressAndOpensPayment() throws Exception {
        logIn("13800000001");
        F33Activity confirm = confirmation();
        // The user's address loads asynchronously, so the name is awaited before the other fields
        // are read.
        TestBackend.waitFor(() -> text(confirm, R.id.textView01).equals("王小明"));
        assertEquals("北京市海淀区学院路1号", text(confirm, R.id.textView03));
        assertEquals("159.0元", text(confirm, R.id.textView2));

        // The agreement link sits in the first row of the confirmation's own list. It opens
        // AgreementActivity with txt_id 2, which loads agreement.html for that id from
        // Constant.SERVER_IP.
        row(confirm.findViewById(R.id.swipeMenuRecyclerView), 0).findViewById(R.id.textView3).performClick();
        Intent agreement = shadowOf(confirm).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("2", agreement.getStringExtra("txt_id"));
        AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get();
        assertEquals("购买协议", text(page, R.id.textView));
        assertEquals(Constant.SERVER_IP + "agreement.html?txt_id=2", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // Saving the edited address finishes the edit screen and refreshes the confirmation. It
        // also stores the new phone as the user's address_phone.
        click(confirm, R.id.relativeLayout2);
        F34Activity edit = next(confirm, F34Activity.class);
        assertEquals("修改地址", text(edit, R.id.textView));
        type(edit, "王大明", "13900000009", "上海市浦东新区1号");
        TestBackend.waitFor(edit::isFinishing);
        TestBackend.waitFor(() -> text(confirm, R.id.textView03).equals("上海市浦东新区1号"));
        assertEquals("13900000009", TestBackend.items("users", "user_id", "1").get(0).optString("address_phone"));

        // Submitting without the agreement ticked is refused. Once ticked, submission stores the
        // order with or_state 4 and empties the cart. It then opens payment with the amount as
        // extra c plus the order's id and number.
        click(confirm, R.id.textView3);
        assertEquals("需同意协议才能提交订单", ShadowToast.getTextOfLatestToast());
        click(confirm, R.id.checkBox);
        click(confirm, R.id.textView3);
        TestBackend.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent pay = shadowOf(confirm).getNextStartedActivity();
        assertEquals(F35Activity.class.getName(), pay.getComponent().getClassName());
        assertEquals(159.0, pay.getDoubleExtra("c", 0), 0);
        JSONObject stored = order(pay.getStringExtra("order_id"));
        assertEquals(stored.optString("or_number"), pay.getStringExtra("or_number"));
        assertEquals("4", stored.optString("or_state"));
        assertEquals(0, cartSize());
    }

    @Test
    public void confirmationOffersToAddAMissingAddressAndRefusesEmptyFields() throws Exception {
        logIn("13800000002");
        // User 2's confirmation shows the add-address row linearLayout01 instead of the address
        // block linearLayout02.
        TestBackend.put("carts", "[{\"sh_id\":\"1\",\"user_id\":\"2\",\"cou_id\":\"9\"}]");
        F33Activity confirm = confirmation();
        TestBackend.waitFor(() -> find(confirm.getWindow().getDecorView(), R.id.linearLayout01).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(confirm.getWindow().getDecorView(), R.id.linearLayout02).getVisibility());

        click(confirm, R.id.linearLayout01);
        F34Activity add = next(confirm, F34Activity.class);
        assertEquals("添加地址", text(add, R.id.textView));
        // Each empty field is refused with its own toast, checked in the order name, phone,
        // address. Only the complete entry is saved: it fills the confirmation's name, shows the
        // address block and stores the address as delivery.
        type(add, "", "13800000002", "杭州市");
        assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
        type(add, "李四", "", "杭州市");
        assertEquals("请输入您的手机号", ShadowToast.getTextOfLatestToast());
        type(add, "李四", "13800000002", "");
        assertEquals("请输入您的收货地址", ShadowToast.getTextOfLatestToast());
        type(add, "李四", "13800000002", "杭州市西湖区");
        TestBackend.waitFor(() -> text(confirm, R.id.textView01).equals("李四"));
        assertEquals(View.VISIBLE, find(confirm.getWindow().getDecorView(), R.id.linearLayout02).getVisibility());
        assertEquals("杭州市西湖区", TestBackend.items("users", "user_id", "2").get(0).optString("delivery"));
    }

    /** The payment screen as the order confirmation opens it. */
    static F35Activity payment(String orId, double amount) {
        // Sends the same extras as the confirmation: amount c, order_id and the stored or_number.
        // This lets payment be tested without checking out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), F35Activity.class);
        intent.putExtra("c", amount);
        intent.putExtra("order_id", orId);
        intent.putExtra("or_number", order(orId).optString("or_number"));
        return start(F35Activity.class, intent);
    }

    @Test
    public void paymentDeductsPointsAndTheSdksLeaveTheOrderUnpaid() throws Exception {
        logIn("13800000001");
        F35Activity pay = payment("3", 558);
        // For order 3 at 558, the screen deducts 50.0 in points and shows 558 − 50 = 508.00 to
        // pay. Tapping linearLayout1 turns the deduction off (558.0 and 0.0), and tapping again
        // restores 508.00.
        TestBackend.waitFor(() -> text(pay, R.id.textView4).equals("508.00"));
        assertEquals("50.0", text(pay, R.id.textView3));
        assertEquals("订单号：202404010003", text(pay, R.id.textView1));
        click(pay, R.id.linearLayout1);
        assertEquals("558.0", text(pay, R.id.textView4));
        assertEquals("0.0", text(pay, R.id.textView3));
        click(pay, R.id.linearLayout1);
        assertEquals("508.00", text(pay, R.id.textView4));

        // Paying with no method chosen is refused. With the method under linearLayout2, the
        // payment ends on the result screen, which reports the order unpaid, and the stored
        // or_state stays 4.
        click(pay, R.id.button);
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        click(pay, R.id.linearLayout2);
        click(pay, R.id.button);
        // This wait is given a longer limit than the others.
        TestBackend.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null, 30_000);
        F36Activity result = next(pay, F36Activity.class);
        TestBackend.waitFor(() -> text(result, R.id.textView).equals("订单未支付"));
        assertEquals("4", order("3").optString("or_state"));
    }

    @Test
    public void pointsThatCoverTheOrderPayItAndTheResultOpensMyOrders() throws Exception {
        logIn("13800000001");
        // Order 5 costs 49, which the user's points cover, so nothing is left to pay. Paying it
        // sets or_state 1 and leaves the user's integral at 100, and the result's button opens
        // F41Activity.
        TestBackend.put("orders", "[{\"or_id\":\"5\",\"or_number\":\"202405010005\",\"user_id\":\"1\",\"items\":[\"12\"],\"or_total\":49,"
                + "\"or_jiftotal\":0,\"or_sftotal\":49,\"or_state\":\"4\",\"or_time\":\"2024-05-01 08:00:00\"}]");
        F35Activity pay = payment("5", 49);
        TestBackend.waitFor(() -> text(pay, R.id.textView4).equals("0.0"));
        click(pay, R.id.linearLayout2);
        click(pay, R.id.button);
        TestBackend.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        F36Activity result = next(pay, F36Activity.class);
        TestBackend.waitFor(() -> text(result, R.id.textView).equals("支付成功"));
        assertEquals("1", order("5").optString("or_state"));
        assertEquals(100, TestBackend.items("users", "user_id", "1").get(0).optInt("integral"));
        click(result, R.id.button);
        assertEquals(F41Activity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weChatPayResultOpensTheOrdersResult() throws Exception {
        logIn("13800000001");
        F35Activity pay = payment("3", 558);
        TestBackend.waitFor(() -> text(pay, R.id.textView4).equals("508.00"));
        // Choosing linearLayout3 shows a dialog that closes without any screen opening. The order
        // stays unpaid until a response comes back through the SDK.
        click(pay, R.id.linearLayout3);
        click(pay, R.id.button);
        TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertEquals("4", order("3").optString("or_state"));
        // what the WeChat app sends back after paying: a pay response through the SDK's message channel
        Bundle bundle = new Bundle();
        new PayResp().toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = pay.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts WXPayEntryActivity in this package, and its Intent is taken from the
        // application's started activities. Since the result is read from pay's started
        // activities, the payment screen opens it and finishes. With a default PayResp the order
        // stays unpaid.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        start(WXPayEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        F36Activity result = next(pay, F36Activity.class);
        TestBackend.waitFor(() -> text(result, R.id.textView).equals("订单未支付"));
        assertTrue(pay.isFinishing());
    }
}
