/*
 * Checks MainActivity from a fresh start: the first-run agreement dialog, and what accepting or
 * declining it stores and does. It also covers the four-page tab bar with its icons and colours,
 * the login that tab two asks for, and the double back press that exits. Consent lives in the
 * shared preference xy, which accepting writes as fy and which the tab test presets so no dialog
 * appears. TestBackend is reset before each test.
 */
package com.example.a13724.ztrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.view.NoScrollViewPager;
import com.mob.MobSDK;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest {
    private Application app;

    @Before
    public void setUp() {
        TestBackend.reset();
        app = RuntimeEnvironment.getApplication();
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first-run agreement dialog, if one was shown. */
    static Dialog agreement() {
        // Picks the dialog by its button2, so other shown dialogs are skipped. Returns null when
        // none has it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.button2) != null) return d;
        }
        return null;
    }

    @Test
    public void firstRunAgreementStoresConsentAndAsksPermissions() {
        assertTrue(app instanceof FApplication);
        // The application class and MobSDK's context are checked before any screen is built.
        assertSame(app, MobSDK.getContext());
        MainActivity main = startMain();
        NoScrollViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("首页", main.tab1Label.getText().toString());

        Dialog dialog = agreement();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textView).performClick();
        // The dialog's textView link opens the app agreement in UrlActivity, loaded from
        // Constant.SERVER_IP.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(UrlActivity.class.getName(), link.getComponent().getClassName());
        UrlActivity page = Robolectric.buildActivity(UrlActivity.class, link).setup().get();
        assertEquals("示例APP注册与使用协议", ((TextView) page.findViewById(R.id.textView)).getText().toString());
        assertEquals(Constant.SERVER_IP + "agreement.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // Accepting closes the dialog, stores xy as fy and asks for permissions that include
        // CALL_PHONE.
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("fy", AppSharePreferenceMgr.get(app, "xy", ""));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CALL_PHONE));

        // Clearing the recorded dialogs makes the null check see only what the second start shows.
        // This shows that stored consent suppresses the dialog.
        ShadowDialog.reset();
        startMain();
        assertNull(agreement());
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        MainActivity main = startMain();
        // Declining finishes MainActivity and leaves xy unset, so the empty default comes back.
        agreement().findViewById(R.id.button2).performClick();
        assertTrue(main.isFinishing());
        assertEquals("", AppSharePreferenceMgr.get(app, "xy", ""));
    }

    @Test
    public void tabsTwoAndFourAskForLoginFirstAndBackTwiceLeaves() {
        // Presetting consent keeps the agreement dialog from covering the tabs.
        AppSharePreferenceMgr.put(app, "xy", "fy");
        MainActivity main = startMain();
        NoScrollViewPager pager = main.findViewById(R.id.viewPager);
        int blue = app.getResources().getColor(R.color.app_blue), grey = app.getResources().getColor(R.color.app_grey_3);

        // Tab three opens without login: page 2 gets its selected icon and blue label, and tab one
        // turns grey.
        main.tab3Container.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.ztrj_1_7, icon(main.tab3Icon));
        assertEquals(R.drawable.ztrj_1_1, icon(main.tab1Icon));
        assertEquals(blue, main.tab3Label.getCurrentTextColor());
        assertEquals(grey, main.tab1Label.getCurrentTextColor());

        // Without a login, tab two opens LoginActivity with position 2 and leaves the pager on
        // page 2. A successful login then switches the pager to page 1.
        main.tab2Container.performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(2, ask.getIntExtra("position", 0));
        assertEquals(2, pager.getCurrentItem());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ask).setup().get();
        ((EditText) login.findViewById(R.id.editText1)).setText("13800000001");
        ((EditText) login.findViewById(R.id.editText2)).setText("123456");
        login.findViewById(R.id.button).performClick();
        TestBackend.waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(R.drawable.ztrj_1_6, icon(main.tab2Icon));
        assertEquals(blue, main.tab2Label.getCurrentTextColor());

        main.tab4Container.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(R.drawable.ztrj_1_8, icon(main.tab4Icon));
        main.tab1Container.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.ztrj_1_5, icon(main.tab1Icon));
        assertNull(shadowOf(main).getNextStartedActivity());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The replacement turns System.exit into ExitAsked and allows every other check. The old
        // manager is restored in finally, so later tests run as before.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitAsked();
            }
        });
        try {
            // The first back press is consumed with a toast. The second follows without the clock
            // moving, so it asks to exit.
            assertTrue(main.dispatchKeyEvent(back));
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertThrows(ExitAsked.class, () -> main.dispatchKeyEvent(back)); // System.exit(0) asked for
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Thrown where System.exit would end the JVM. */
    static class ExitAsked extends SecurityException {
    }

    /** The drawable resource an ImageView shows. */
    static int icon(ImageView view) {
        // Robolectric records the resource id a drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
