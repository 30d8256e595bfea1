/*
 * Tests the personal tab of MainActivity and the personal-info screen it opens, against the
 * TestBackend fake server. setUp resets the backend, taps the fourth bottom tab, finishes the
 * LoginActivity that tap starts, waits for the pager to land on page 3 and keeps F4Fragment's view
 * in tab. Each test then clicks rows of that view and checks what follows: started intents and
 * their extras, ShareSDK share records, clipboard, dialogs, toasts, shared preferences and backend
 * records. Two private text helpers read a TextView from an activity's decor view or from any root
 * view.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.AccountTest.submit;
import static com.example.a13724.ztrj.StudySteps.tab;
import static com.example.a13724.ztrj.AccountTest.type;
import static com.example.a13724.ztrj.AccountTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.PersonActivity;
import com.example.a13724.ztrj.fragment.F4Fragment;
import com.example.a13724.ztrj.imageview.ShowImagesDialog;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.flipboard.bottomsheet.BottomSheetLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 21 and 22: the personal tab and the personal info screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    /**
     * Rebuilt for each test by setUp.
     */
    MainActivity main;
    /**
     * Root view of the F4Fragment found after login. It stays null if no such fragment is
     * attached, and every test would then fail on its first lookup.
     */
    View tab;

    @Before
    public void setUp() {
        TestBackend.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.relativeLayout4).performClick();
        // LoginActivity is built from the intent the tab click actually started, so its extras are
        // the ones the app sent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("登录成功", submit(login, "13800000001", "123456"));
        // After a successful login the pager must move to page 3 before the personal tab's
        // fragment is looked up.
        TestBackend.waitFor(() -> ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem() == 3);
        // If several F4Fragment instances were attached, the last one in the list would be kept.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof F4Fragment) tab = f.getView();
        }
    }

    @Test
    public void personalTabShowsUserAndOpensEachScreen() {
        assertEquals("学员小王", text(tab, R.id.textView1));
        assertEquals("账号:13800000001", text(tab, R.id.textView2));
        // rows and screens are parallel arrays: each row's click must start the screen named at
        // the same index.
        int[] rows = {R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3, R.id.linearLayout4, R.id.linearLayout5,
                R.id.linearLayout6, R.id.linearLayout7, R.id.linearLayout8};
        String[] screens = {"PersonActivity", "CollectActivity 2", "LSActivity", "CollectActivity 1", "PWD1Activity 修改密码",
                "F41Activity", "F42Activity", "F44Activity"};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            // "position" is checked before "title", and an intent with neither adds nothing. For
            // example, row 2 gives "CollectActivity 2", and row 5 adds its title after the class
            // name.
            String extra = started.hasExtra("position") ? " " + started.getStringExtra("position")
                    : started.hasExtra("title") ? " " + started.getStringExtra("title") : "";
            // getShortClassName gives the name relative to the package, such as
            // ".activity.PersonActivity", and the replace turns it into "PersonActivity".
            assertEquals(screens[i], started.getComponent().getShortClassName().replace(".activity.", "") + extra);
        }
    }

    @Test
    public void shareSheetSharesToFourPlatformsAndCopiesTheLink() {
        BottomSheetLayout sheet = tab.findViewById(R.id.bottomSheetLayout);
        int[] rows = {R.id.relativeLayout1, R.id.relativeLayout2, R.id.relativeLayout3, R.id.relativeLayout4};
        int before = ShareSDK.getShared().size();
        // The sheet is opened again for every platform, and the wait for it to close keeps one
        // share from overlapping the next.
        for (int row : rows) {
            tab.findViewById(R.id.linearLayout9).performClick();
            sheet.findViewById(row).performClick();
            TestBackend.waitFor(() -> !sheet.isSheetShowing());
        }
        ArrayList<String> platforms = new ArrayList<>();
        for (ShareSDK.Shared s : ShareSDK.getShared().subList(before, before + 4)) {
            platforms.add(s.platform);
            assertTrue(s.params.containsValue("https://app.example/shareApp.html#"));
        }
        assertEquals("[Wechat, WechatMoments, QQ, QZone]", platforms.toString());
        // The size check proves that four clicks recorded exactly four shares and nothing more.
        assertEquals(before + 4, ShareSDK.getShared().size());

        tab.findViewById(R.id.linearLayout9).performClick();
        // The fifth sheet row copies the share link to the clipboard instead of sharing, shows a
        // toast and closes the sheet.
        sheet.findViewById(R.id.relativeLayout5).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://app.example/shareApp.html#", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", waitToast());
        assertFalse(sheet.isSheetShowing());
    }

    @Test
    public void logoutAsksThenEndsTheSessionAndOpensLogin() throws Exception {
        tab.findViewById(R.id.linearLayout10).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("退出登录?", text(ask.getWindow().getDecorView(), R.id.textView1));
        // textView3 dismisses the dialog and leaves the saved user_id untouched.
        ask.findViewById(R.id.textView3).performClick();
        assertFalse(ask.isShowing());
        assertEquals("1", AppSharePreferenceMgr.get(main, "user_id", ""));

        tab.findViewById(R.id.linearLayout10).performClick();
        // Confirming with textView2 logs out. It starts LoginActivity with position 4, clears the
        // saved user_id and removes the token from the backend user record.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView2).performClick();
        assertEquals("退出成功", waitToast());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(4, login.getIntExtra("position", 0));
        assertEquals("", AppSharePreferenceMgr.get(main, "user_id", ""));
        assertFalse(TestBackend.items("users", "user_id", "1").get(0).has("token"));
    }

    @Test
    public void personInfoEditsUserUploadsAvatarAndTheTabShowsIt() throws Exception {
        tab.findViewById(R.id.linearLayout1).performClick();
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.waitFor(() -> text(person, R.id.textView5).equals("13800000001"));
        assertEquals("学员小王", text(person, R.id.editText1));
        assertEquals("北京市海淀区学院路1号", text(person, R.id.editText2));

        // textView4 and textView6 are tapped before typing into the name and address fields.
        person.findViewById(R.id.textView4).performClick();
        type(person, R.id.editText1, "小王同学");
        person.findViewById(R.id.textView6).performClick();
        type(person, R.id.editText2, "上海市徐汇区1号");
        // The read permission is granted first, so that tapping the avatar starts the multi-image
        // selector for a result.
        shadowOf(person.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        person.findViewById(R.id.textView3).performClick();
        Intent pick = shadowOf(person).getNextStartedActivityForResult().intent;
        assertEquals("me.nereo.multi_image_selector.MultiImageSelectorActivity", pick.getComponent().getClassName());
        File image = new File(person.getFilesDir(), "me.png");
        // Writes a real 7×5 PNG and returns its path in the "select_result" list, as the selector
        // would.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", image);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(image.getPath());
        shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));

        person.findViewById(R.id.textView2).performClick();
        assertEquals("保存成功", waitToast());
        JSONObject user = TestBackend.items("users", "user_id", "1").get(0);
        assertEquals("小王同学", user.getString("name"));
        assertEquals("上海市徐汇区1号", user.getString("delivery"));
        String avatar = user.getString("head_img");
        // The backend records each upload under its stored path with its byte size. Equality with
        // the file length shows that the picked image itself was sent.
        assertEquals(image.length(), TestBackend.state().getJSONObject("uploads").getLong(avatar));
        // After saving, the edit fields are turned off again.
        TestBackend.waitFor(() -> !person.findViewById(R.id.editText1).isEnabled());

        person.findViewById(R.id.imageView).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShowImagesDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Leaving the screen with textView1 finishes it. The personal tab then shows the new name,
        // and the avatar path is saved in preferences with the server address in front.
        person.findViewById(R.id.textView1).performClick();
        assertTrue(person.isFinishing());
        TestBackend.waitFor(() -> text(tab, R.id.textView1).equals("小王同学"));
        assertEquals("https://app.example" + avatar, AppSharePreferenceMgr.get(main, "head_img", ""));
    }

    @Test
    public void personInfoWithAStaleTokenGoesBackToLogin() throws Exception {
        // Logs the same number in again on the backend, after which the test expects the token the
        // app holds to be refused.
        TestBackend.login("13800000001");
        tab.findViewById(R.id.linearLayout1).performClick();
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("登录已失效，请重新登录", waitToast());
        TestBackend.waitFor(person::isFinishing);
        // Besides returning to login, the stale session's token is cleared from preferences.
        assertEquals(LoginActivity.class.getName(), shadowOf(person).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppSharePreferenceMgr.get(person, "token", ""));
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
