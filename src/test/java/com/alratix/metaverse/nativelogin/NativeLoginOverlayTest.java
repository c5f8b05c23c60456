/*
 * Tests NativeLoginOverlay on BlindUnityPlayerActivity. Each test starts with the form shown and
 * ends by hiding it, finding views by their text or hint. It reads what the form sent to the game
 * from the UnityPlayer log, where every message must carry the NativeLoginBridge OnNativeAction
 * prefix. The tests cover the accessibility hiding of the game view, how state JSON updates the
 * form, the JSON each button sends, and the back key.
 */
package com.alratix.metaverse.nativelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alratix.metaverse.BlindUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginOverlayTest {
    /**
     * UnityPlayer.UnitySendMessage logs the game object, method and message joined by spaces, so
     * this is everything before the JSON.
     */
    private static final String SENT = "NativeLoginBridge OnNativeAction ";

    private BlindUnityPlayerActivity activity;
    private ViewGroup decor;

    @Before
    public void showForm() {
        activity = Robolectric.buildActivity(BlindUnityPlayerActivity.class).setup().get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
        // Setting the game view to YES first lets the hide test check that this exact value is put
        // back.
        decor.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        NativeLoginOverlay.show(activity);
    }

    @After
    public void hideForm() {
        NativeLoginOverlay.hide(activity);
    }

    /** The views showing this text, or this hint, in the order the form lays them out. */
    private List<TextView> all(String text) {
        List<TextView> found = new ArrayList<>();
        // The form is the last child of the decor view, so the search covers the form and not the
        // game view beneath.
        collect(decor.getChildAt(decor.getChildCount() - 1), text, found);
        return found;
    }

    private static void collect(View v, String text, List<TextView> found) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Empty text fields are found by their hint, which is how the tests reach input boxes
            // before anything is typed.
            if (text.equals(tv.getText().toString()) || (tv.getHint() != null && text.equals(tv.getHint().toString()))) {
                found.add(tv);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, found);
        }
    }

    /**
     * Takes the first match in layout order; where a text appears twice, callers use
     * all(...).get(i).
     */
    private TextView view(String text) { return all(text).get(0); }

    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Every UnityPlayer log line must be a message to the game, or the test fails with
            // that line as its message.
            assertTrue(item.msg, item.msg.startsWith(SENT));
            messages.add(item.msg.substring(SENT.length()));
        }
        return messages;
    }

    private static JSONObject lastSent() throws Exception {
        List<String> messages = sent();
        return new JSONObject(messages.get(messages.size() - 1));
    }

    @Test
    public void showCoversGameAndHidesViewsBeneathFromAccessibility() {
        assertTrue(NativeLoginOverlay.isShowing());
        // The form is added as a second child beside the game view rather than replacing it.
        assertEquals(2, decor.getChildCount());
        // While the form shows, the game view and all its descendants are kept out of
        // accessibility services.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, decor.getChildAt(0).getImportantForAccessibility());
        View form = decor.getChildAt(1);
        assertTrue(form.isShown());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, form.getImportantForAccessibility());
    }

    @Test
    public void secondShowKeepsFormAndTypedText() {
        View form = decor.getChildAt(1);
        view("请输入手机号").setText("13800000000");
        NativeLoginOverlay.show(activity);
        assertEquals(2, decor.getChildCount());
        // A second show reuses the form in place, so the phone number typed before it survives.
        assertSame(form, decor.getChildAt(1));
        assertEquals("13800000000", all("13800000000").get(0).getText().toString());
    }

    @Test
    public void hideRestoresAccessibilityAndLaterStateDoesNothing() {
        View form = decor.getChildAt(1);
        NativeLoginOverlay.hide(activity);
        assertFalse(NativeLoginOverlay.isShowing());
        assertEquals(1, decor.getChildCount());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, decor.getChildAt(0).getImportantForAccessibility());
        // With the form hidden, a state update has nothing to write to and adds no view.
        NativeLoginOverlay.updateState(activity, "{\"status\":\"s\",\"loginSendText\":\"60s\"}");
        assertEquals(1, decor.getChildCount());
        NativeLoginOverlay.show(activity);
        // Showing after a hide builds a new form instead of reusing the removed one.
        assertNotSame(form, decor.getChildAt(1));
    }

    @Test
    public void updateStateWritesStatusErrorAndButtons() {
        // Index 0 of each label is the tab and index 1 is the submit button, so get(1) below
        // checks the buttons.
        NativeLoginOverlay.updateState(activity, "{\"status\":\"正在登录\",\"error\":\"密码错误\","
                + "\"loginSendText\":\"60秒\",\"loginSendEnabled\":false,\"loginEnabled\":false,"
                + "\"regSendText\":\"59秒\",\"regSendEnabled\":false,\"regEnabled\":false}");
        TextView status = view("正在登录");
        TextView error = view("密码错误");
        assertFalse(view("60秒").isEnabled());
        assertFalse(view("59秒").isEnabled());
        assertFalse(all("登录").get(1).isEnabled());
        assertFalse(all("注册").get(1).isEnabled());

        final int[] writes = new int[2];
        status.addTextChangedListener(counter(writes, 0));
        error.addTextChangedListener(counter(writes, 1));
        // The status text is unchanged and its view is not written, while the error view is
        // written once although its text is also the same.
        NativeLoginOverlay.updateState(activity, "{\"status\":\"正在登录\",\"error\":\"密码错误\",\"loginEnabled\":true}");
        assertEquals(0, writes[0]);
        assertEquals(1, writes[1]);
        assertTrue(all("登录").get(1).isEnabled());
        // Keys missing from a state, here error and the button fields, are not asserted on; only
        // status is checked for change.
        NativeLoginOverlay.updateState(activity, "{\"status\":\"登录成功\"}");
        assertEquals(1, writes[0]);
        assertEquals("登录成功", status.getText().toString());
    }

    private static TextWatcher counter(final int[] writes, final int slot) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { writes[slot]++; }
        };
    }

    @Test
    public void malformedStateChangesNothing() {
        // The JSON lacks its closing brace, so nothing from it may be applied, not even the fields
        // before the break.
        NativeLoginOverlay.updateState(activity, "{\"status\":\"s1\",\"loginSendText\":\"60秒\"");
        assertTrue(all("s1").isEmpty());
        assertTrue(all("60秒").isEmpty());
        assertTrue(all("发送验证码").get(0).isEnabled());
    }

    @Test
    public void loginCodeModeFromStateSwitchesFieldsWithoutSendingLoginMode() {
        // Code mode set by state flips the toggle and swaps the password and code fields, but
        // unlike a tap it sends no loginMode message.
        NativeLoginOverlay.updateState(activity, "{\"loginCodeMode\":true}");
        assertTrue(((CompoundButton) view("验证码登录")).isChecked());
        assertFalse(all("请输入密码").get(0).isShown());
        assertTrue(all("请输入验证码").get(0).isShown());
        NativeLoginOverlay.updateState(activity, "{\"loginCodeMode\":false}");
        assertTrue(all("请输入密码").get(0).isShown());
        assertFalse(all("请输入验证码").get(0).isShown());
        assertTrue(sent().isEmpty());
    }

    @Test
    public void tabsSwapPagesAndSendSwitch() throws Exception {
        TextView loginTab = all("登录").get(0), registerTab = all("注册").get(0);
        // The current page's tab is disabled and its content description announces which page is
        // showing.
        assertFalse(loginTab.isEnabled());
        assertEquals("当前为登录页面", loginTab.getContentDescription());
        // A tab tap sends switchRegister or switchLogin and swaps the register-only fields with
        // the login-mode toggle.
        registerTab.performClick();
        assertEquals("switchRegister", lastSent().getString("action"));
        assertTrue(view("请再次输入密码").isShown());
        assertFalse(view("密码登录").isShown());
        assertFalse(registerTab.isEnabled());
        assertTrue(loginTab.isEnabled());
        assertEquals("当前为注册页面", registerTab.getContentDescription());
        loginTab.performClick();
        assertEquals("switchLogin", lastSent().getString("action"));
        assertTrue(view("密码登录").isShown());
        assertFalse(view("请再次输入密码").isShown());
    }

    @Test
    public void dialCodeChoiceUpdatesToggleAndActions() throws Exception {
        TextView toggle = view("国家/地区代码：+86 中国大陆");
        // The first tap opens the dial code list, the second closes it, and picking an entry
        // closes it too.
        toggle.performClick();
        assertTrue(view("+852 中国香港").isShown());
        toggle.performClick();
        assertFalse(view("+852 中国香港").isShown());
        toggle.performClick();
        view("+852 中国香港").performClick();
        assertFalse(view("+852 中国香港").isShown());
        assertEquals("国家/地区代码：+852 中国香港", toggle.getText().toString());
        // The toggle's text and its content description both follow the chosen code.
        assertEquals("当前选择 +852 中国香港，双击展开国家/地区代码选择", toggle.getContentDescription());
        // Choosing a dial code is local to the form and sends nothing.
        assertTrue(sent().isEmpty());
        view("请输入手机号").setText("51234567");
        all("发送验证码").get(0).performClick();
        // The chosen code travels with the phone number in the next send.
        assertEquals("{\"action\":\"sendLoginCode\",\"dialCode\":\"+852\",\"phone\":\"51234567\"}", sent().get(0));
    }

    @Test
    public void loginModeSendCodeAndLogin() throws Exception {
        // The surrounding spaces are trimmed, as the expected JSON shows for both the phone and
        // the password.
        view("请输入手机号").setText(" 13800000000 ");
        all("请输入密码").get(0).setText(" secret ");
        all("登录").get(1).performClick();
        // In password mode the code field is still sent, as an empty string.
        assertEquals("{\"action\":\"login\",\"dialCode\":\"+86\",\"phone\":\"13800000000\","
                + "\"mode\":\"password\",\"pwd\":\"secret\",\"code\":\"\"}", sent().get(0));

        view("验证码登录").performClick();
        // A tap on the mode toggle, unlike a state update, sends loginMode, here as the second
        // message.
        assertEquals("{\"action\":\"loginMode\",\"mode\":\"code\"}", sent().get(1));
        assertFalse(all("请输入密码").get(0).isShown());
        all("发送验证码").get(0).performClick();
        assertEquals("{\"action\":\"sendLoginCode\",\"dialCode\":\"+86\",\"phone\":\"13800000000\"}", sent().get(2));
        all("请输入验证码").get(0).setText("1234");
        all("登录").get(1).performClick();
        // In code mode the login sends the typed code and mode code; this is the fourth message.
        assertEquals("code", lastSent().getString("mode"));
        assertEquals("1234", lastSent().getString("code"));

        view("密码登录").performClick();
        assertEquals("{\"action\":\"loginMode\",\"mode\":\"password\"}", sent().get(4));
        assertTrue(all("请输入密码").get(0).isShown());
        assertFalse(all("请输入验证码").get(0).isShown());
    }

    @Test
    public void registerSendsCodeAndForm() throws Exception {
        all("注册").get(0).performClick();
        view("请输入手机号").setText("13800000000");
        all("发送验证码").get(1).performClick();
        assertEquals("{\"action\":\"sendRegCode\",\"dialCode\":\"+86\",\"phone\":\"13800000000\"}", lastSent().toString());

        // Submitting an empty register form still sends it, with an empty gender and the agreement
        // false.
        all("注册").get(1).performClick();
        JSONObject empty = lastSent();
        // The gender is empty until one of the two gender options is tapped.
        assertEquals("", empty.getString("gender"));
        assertFalse(empty.getBoolean("agreement"));

        all("请输入验证码").get(1).setText("5678");
        all("请输入密码").get(1).setText("pw1");
        view("请再次输入密码").setText("pw2");
        // The activation code is trimmed; the two passwords are sent as typed, so the game can
        // compare them.
        view("激活码（选填）").setText(" ACT ");
        view("女").performClick();
        view("我已阅读并同意用户协议和隐私政策").performClick();
        all("注册").get(1).performClick();
        assertEquals("{\"action\":\"register\",\"dialCode\":\"+86\",\"phone\":\"13800000000\",\"code\":\"5678\","
                + "\"pwd\":\"pw1\",\"confirmPwd\":\"pw2\",\"activationCode\":\"ACT\",\"gender\":\"female\","
                + "\"agreement\":true}", lastSent().toString());
        // The two gender options are exclusive, so the later tap replaces female with male.
        view("男").performClick();
        all("注册").get(1).performClick();
        assertEquals("male", lastSent().getString("gender"));
    }

    @Test
    public void agreementPrivacyAndQuitAreSent() throws Exception {
        all("注册").get(0).performClick();
        view("阅读用户协议").performClick();
        assertEquals("openUserAgreement", lastSent().getString("action"));
        view("阅读隐私政策").performClick();
        assertEquals("openPrivacyPolicy", lastSent().getString("action"));
        view("退出应用").performClick();
        // Quit sends only its action, with no form fields.
        assertEquals("{\"action\":\"quit\"}", lastSent().toString());
    }

    @Test
    public void backKeyOnFormSendsTaskToBackgroundOnRelease() {
        // The form must hold focus so the back key events reach it and not the game view.
        assertTrue(decor.getChildAt(1).requestFocus());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Nothing happens on key down; the move to the background comes on key up.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertTrue(NativeLoginOverlay.isShowing());
        // Back is handled on the Android side and never sends anything to the game.
        assertTrue(sent().isEmpty());
    }

    @Test
    public void backKeyReachesFormFromGameViewAndTextField() {
        // The shared activity's form is hidden first, since this test shows the form on a separate
        // host.
        NativeLoginOverlay.hide(activity);
        // A host whose own back finishes it, under a game view that takes every key.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View game = new View(host);
        game.setFocusableInTouchMode(true);
        // The game view consumes every key, so a back press reaching the form proves the overlay
        // gets it ahead of the focused game view.
        game.setOnKeyListener((v, keyCode, e) -> true);
        host.setContentView(game);
        assertTrue(game.requestFocus());
        NativeLoginOverlay.show(host);
        // Running pending main-looper work lets anything the overlay posted finish before the keys
        // are sent.
        shadowOf(Looper.getMainLooper()).idle();
        decor = (ViewGroup) host.getWindow().getDecorView();
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(host).isTaskMovedToBack());
        // With a text field focused, back must still not finish the host, whose own back handling
        // would finish it.
        assertTrue(view("请输入手机号").requestFocus());
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(host.isFinishing());
        NativeLoginOverlay.hide(host);
    }
}
