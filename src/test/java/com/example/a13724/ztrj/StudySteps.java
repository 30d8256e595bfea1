/*
 * Helpers for the learning-screen tests. logIn seeds the shared preferences the app reads for a
 * logged-in user, and screen and next build activities from Intents. rows and showing poll through
 * TestBackend.waitFor while the main looper's clock moves, so asynchronous loads and layouts
 * complete. Lists are read by child index, so only drawn rows count.
 */
package com.example.a13724.ztrj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.a13724.ztrj.activity.DTActivity;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps the tests of the learning screens share: a logged-in user, the learning tab, lists and started screens. */
final class StudySteps {
    private StudySteps() {
    }

    /** The seeded user logged in, as LoginActivity stores it (agreement already accepted). */
    static void logIn() throws Exception {
        logIn("13800000001");
    }

    static void logIn(String mobile) throws Exception {
        // TestBackend.login returns the user's JSON, whose user_id and token are stored under the
        // keys the app reads. xy is set to fy so no agreement dialog appears.
        JSONObject user = TestBackend.login(mobile);
        AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "xy", "fy");
        AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "user_id", user.getString("user_id"));
        AppSharePreferenceMgr.put(RuntimeEnvironment.getApplication(), "token", user.getString("token"));
    }

    /** MainActivity on its learning tab (tab 2). */
    static MainActivity learningTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.relativeLayout2).performClick();
        return main;
    }

    /** A tab of MainActivity's bar (the pages above it hold views with the same ids). */
    static View tab(MainActivity main, int id) {
        // The bar is the second child of the pager's parent. Searching only inside it avoids
        // matching page views that share the ids.
        return ((ViewGroup) main.findViewById(R.id.viewPager).getParent()).getChildAt(1).findViewById(id);
    }

    /** A page of MainActivity, or of a tab's own pager (F2Fragment holds its pages as child fragments). */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Looks at the activity's fragments and one level of their children, returning the first
        // of the type.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return (T) c;
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    static RecyclerView list(Activity a, int count) {
        return rows(a.findViewById(R.id.recyclerView), count);
    }

    /** Waits until the list shows this many rows (the clock moves on so that the list lays out). */
    static RecyclerView rows(RecyclerView list, int count) {
        // Each poll moves the clock 20 ms before counting. It counts drawn children, not adapter
        // items.
        TestBackend.waitFor(() -> {
            idle(20);
            return list.getChildCount() == count;
        });
        return list;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitForToast(String text) {
        TestBackend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A screen built from the Intent its caller sends (extras as name, value pairs). */
    static <T extends Activity> T screen(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras are read in name, value pairs, so an odd count throws when the last name has no
        // value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen the activity started, checked for its class and built from the Intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from, type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** DTActivity once it shows this question. */
    static DTActivity showing(DTActivity dt, String question) {
        TestBackend.waitFor(() -> text(dt.getWindow().getDecorView(), R.id.textView3).equals(question));
        return dt;
    }

    static void click(Activity a, int id) {
        // Unlike ShopTest.click, the main looper is not idled afterwards.
        a.findViewById(id).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(RecyclerView list, int row, int id) {
        // row is a child index, so it matches the adapter position only while the list shows its
        // first row at the top.
        return text(list.getChildAt(row), id);
    }
}
