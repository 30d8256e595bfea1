/*
 * Drives the account screens with Robolectric: logging in from the tab that asked for it,
 * registering with an SMS code, and the forgotten-password path through a slider dialog, a captcha
 * screen and a new-password screen. Each test builds the next activity from the intent the
 * previous screen started. It fills fields with type, taps buttons and reads the outcome from the
 * latest toast through submit and waitToast. Because TestBackend.reset runs before every test,
 * each test starts from the same records, such as user 13800000001 with password 123456; the
 * password test depends on this, because it changes that user's password.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.StudySteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.a13724.ztrj.activity.CaptchaActivity;
import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.PWD1Activity;
import com.example.a13724.ztrj.activity.PWD2Activity;
import com.example.a13724.ztrj.activity.Register1Activity;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6, 7: login, register, forgotten/changed password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Without this reset, the user registered in one test or the password changed in another
        // would carry over into the tests that run after it.
        TestBackend.reset();
    }

    @Test
    public void loginChecksFormStoresUserAndOpensTheTabThatAsked() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping this tab while logged out must start LoginActivity. That exact intent is then
        // used to build the login screen, which is how the login later knows which tab to bring
        // forward.
        tab(main, R.id.relativeLayout4).performClick();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();

        // The checks run in a fixed order. A ten-digit phone fails the length check before the
        // password is looked at, an empty password fails next, and only a well-formed form reaches
        // the backend, which rejects 654321.
        assertEquals("请输入11位数手机号", submit(login, "1380000000", "123456"));
        assertEquals("请输入密码", submit(login, "13800000001", ""));
        assertEquals("密码错误", submit(login, "13800000001", "654321"));

        // On the login screen relativeLayout4 toggles the password's visibility. Two taps must
        // restore the original type, which is checked as the class and variation bits ORed
        // together.
        EditText pwd = login.findViewById(R.id.editText2);
        login.findViewById(R.id.relativeLayout4).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        login.findViewById(R.id.relativeLayout4).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, pwd.getInputType());

        assertEquals("登录成功", submit(login, "13800000001", "123456"));
        // The success toast can appear before the stored values are written, so the test waits for
        // the activity to finish before it reads the preferences.
        TestBackend.waitFor(login::isFinishing);
        // The token is read back from the users record rather than written out, so the test does
        // not depend on its value.
        JSONObject user = TestBackend.items("users", "phone", "13800000001").get(0);
        assertEquals("1", AppSharePreferenceMgr.get(login, "user_id", ""));
        assertEquals("学员小王", AppSharePreferenceMgr.get(login, "name", ""));
        assertEquals("13800000001", AppSharePreferenceMgr.get(login, "phone", ""));
        assertEquals(user.getString("token"), AppSharePreferenceMgr.get(login, "token", ""));
        assertEquals("https://app.backend.example/img/avatar1.png", AppSharePreferenceMgr.get(login, "head_img", ""));
        // Page 3 of the main ViewPager is the tab that asked for the login, and the main activity
        // must switch to it after a successful login.
        TestBackend.waitFor(() -> ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem() == 3);
    }

    @Test
    public void registerSendsCodeRefusesWrongCodeThenLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.relativeLayout2).performClick();
        Register1Activity reg = Robolectric.buildActivity(Register1Activity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(reg, R.id.editText1, "13900000009");
        reg.findViewById(R.id.textView).performClick();
        assertEquals("验证码已发送", waitToast());
        String code = TestBackend.smsCode("13900000009");

        // This always picks a code that differs from the one sent: 111111 if the sent code is
        // 000000, otherwise 000000.
        type(reg, R.id.editText2, code.equals("000000") ? "111111" : "000000");
        type(reg, R.id.editText3, "abc123");
        reg.findViewById(R.id.button).performClick();
        assertEquals("验证码错误", waitToast());
        // A wrong code keeps the registration screen open so the user can retry.
        assertFalse(reg.isFinishing());

        type(reg, R.id.editText2, code);
        reg.findViewById(R.id.button).performClick();
        assertEquals("注册成功", waitToast());
        assertTrue(reg.isFinishing());
        // Exactly one record exists for the new phone, so the failed attempt created none.
        assertEquals(1, TestBackend.items("users", "phone", "13900000009").size());
        // The login activity from the start of the test is still alive and accepts the new
        // account.
        assertEquals("登录成功", submit(login, "13900000009", "abc123"));
    }

    @Test
    public void passwordChangeThroughSliderCaptchaAndNewPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.textView).performClick();
        PWD1Activity pwd1 = Robolectric.buildActivity(PWD1Activity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("忘记密码", ((TextView) pwd1.findViewById(R.id.textView)).getText().toString());
        type(pwd1, R.id.editText, "1380000000");
        pwd1.findViewById(R.id.button).performClick();
        // The toast is read at once, without waitToast, because the phone-length check shows its
        // toast during the click itself.
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());

        type(pwd1, R.id.editText, "13800000001");
        pwd1.findViewById(R.id.button).performClick();
        Dialog slider = ShadowDialog.getLatestDialog();
        SeekBar seekBar = slider.findViewById(R.id.seekBar);
        // Sliding only halfway must fail: the bar snaps back to 0 and the dialog stays up. Only a
        // slide to the maximum closes it.
        slide(seekBar, seekBar.getMax() / 2);
        assertEquals(0, seekBar.getProgress());
        assertTrue(slider.isShowing());
        slide(seekBar, seekBar.getMax());
        assertFalse(slider.isShowing());
        TestBackend.waitFor(pwd1::isFinishing);
        // PWD1Activity finishes and hands the phone number to the captcha screen under the
        // "mobile" extra.
        Intent next = shadowOf(pwd1).getNextStartedActivity();
        assertEquals("13800000001", next.getStringExtra("mobile"));

        CaptchaActivity captcha = Robolectric.buildActivity(CaptchaActivity.class, next).setup().get();
        // The code typed is the one the backend holds for this phone, so the captcha check sees
        // the code that was actually sent.
        type(captcha, R.id.editText, TestBackend.smsCode("13800000001"));
        captcha.findViewById(R.id.button).performClick();
        PWD2Activity pwd2 = Robolectric.buildActivity(PWD2Activity.class, shadowOf(captcha).getNextStartedActivity()).setup().get();
        type(pwd2, R.id.editText1, "newpass");
        type(pwd2, R.id.editText2, "newpas");
        pwd2.findViewById(R.id.button).performClick();
        assertEquals("两次输入密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        type(pwd2, R.id.editText2, "newpass");
        // Without this reset, waitToast would return at once with the mismatch toast instead of
        // waiting for the success toast.
        ShadowToast.reset();
        pwd2.findViewById(R.id.button).performClick();
        assertEquals("密码修改成功", waitToast());
        assertTrue(pwd2.isFinishing());

        // The old password is now refused and the new one accepted.
        assertEquals("密码错误", submit(login, "13800000001", "123456"));
        assertEquals("登录成功", submit(login, "13800000001", "newpass"));
    }

    /**
     * The view with this id must be an EditText, otherwise the cast throws.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * setProgress alone does not signal the end of a drag. The listener's onStopTrackingTouch is
     * called by hand, and that is where the slider dialog judges the position.
     */
    private static void slide(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /** Fills the login form, taps login and returns the toast it ends with. */
    static String submit(LoginActivity login, String phone, String password) {
        type(login, R.id.editText1, phone);
        type(login, R.id.editText2, password);
        // Clears any earlier toast so the value returned belongs to this tap.
        ShadowToast.reset();
        login.findViewById(R.id.button).performClick();
        return waitToast();
    }

    /**
     * Returns as soon as any toast exists, then resets so the next call waits for a new one. A
     * toast left over from before the action would be returned at once, which is why callers reset
     * first.
     */
    static String waitToast() {
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }
}
