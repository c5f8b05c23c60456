/*
 * Builds an accessible Android login and registration form in code and lays it over the game as an
 * extra child of the activity's decor view, hiding the views beneath it from accessibility
 * services. Form state lives in static fields, so at most one form exists per process. show builds
 * and attaches the form; hide detaches it, restores the saved accessibility settings and drops
 * every widget reference. User actions are collected into small JSON objects by Action and posted
 * to Unity through sendAction, while updateState feeds JSON back through applyState. Every entry
 * point that touches views posts its work to the UI thread, and updateState has no effect until
 * show has run.
 */
package com.alratix.metaverse.nativelogin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无障碍原生登录/注册表单。作为 decor 的子视图叠加在游戏界面之上，用真实的
 * EditText / Button / RadioButton，TalkBack 才能逐项聚焦与朗读。逻辑全部在 Unity 侧，本类只搭原生
 * 界面：一切动作（值/点击）以 JSON 经 UnitySendMessage("NativeLoginBridge","OnNativeAction")
 * 送给 C#；C# 经 updateState 传入 JSON 反向刷新界面，解析失败则忽略。
 *
 * 入口：
 *   NativeLoginOverlay.show(activity)
 *   NativeLoginOverlay.updateState(activity, json)
 *   NativeLoginOverlay.hide(activity)
 */
public class NativeLoginOverlay {
    /**
     * Acts as the showing flag: show, hide, updateState and isShowing all test it before touching
     * any other widget field.
     */
    private static View      sOverlay;   // null = 未显示
    /**
     * Holds one entry per decor child, captured in show in child order, so hide can restore index
     * i to the same child.
     */
    private static int[]     sSavedImportance;
    /**
     * True only while applyState runs; the login-mode listener checks it so that changes made for
     * C# are not echoed back as user actions.
     */
    private static boolean   sApplyingState;

    // 控件
    private static Button   sTabLogin, sTabRegister;
    private static Button   sDialToggle;
    private static RadioGroup sDialCode;
    /**
     * Parallel to DIAL_LABELS and DIAL_VALUES: button i stands for entry i of both arrays.
     */
    private static RadioButton[] sDialButtons;
    private static EditText sPhone;
    private static LinearLayout sLoginSection, sRegisterSection;
    private static RadioButton sModePwd, sModeCode;
    private static EditText sLoginPwd, sLoginCode;
    private static LinearLayout sLoginCodeRow;
    private static Button   sLoginBtn, sLoginSendBtn;
    private static EditText sRegCode, sRegPwd, sRegPwd2, sRegActivation;
    private static Button   sRegSendBtn;
    private static RadioButton sMale, sFemale;
    private static CheckBox sAgreement;
    private static Button   sRegBtn, sUserLink, sPrivLink, sQuit;
    private static TextView sStatus, sError;

    private static final String BRIDGE_OBJECT = "NativeLoginBridge";   // 接收消息的 GameObject 名
    private static final String BRIDGE_METHOD = "OnNativeAction";
    /**
     * Must match DIAL_VALUES in length and order, because index i of one pairs with index i of the
     * other.
     */
    private static final String[] DIAL_LABELS = {
        "+86 中国大陆", "+886 中国台湾", "+852 中国香港", "+853 中国澳门"
    };
    /**
     * dialCode returns the entry whose index matches the checked radio button; for example, index
     * 2 gives "+852".
     */
    private static final String[] DIAL_VALUES = {"+86", "+886", "+852", "+853"};

    /** 在主线程显示表单，并让下层视图对无障碍服务不可见。 */
    public static void show(final Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            // A second show while the form is up does nothing, so it never stacks two overlays or
            // overwrites the saved importance values.
            if (sOverlay != null) return;

            sOverlay = buildForm(activity);

            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

            // 隐藏下层视图的无障碍树，避免朗读表单背后的内容；原值保存以便 hide 时恢复。
            sSavedImportance = new int[decor.getChildCount()];
            // This loop runs before the overlay is added, so the overlay is not among the children
            // that get NO_HIDE_DESCENDANTS. Doing it after addView would hide the form as well.
            for (int i = 0; i < decor.getChildCount(); i++) {
                View c = decor.getChildAt(i);
                sSavedImportance[i] = c.getImportantForAccessibility();
                c.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }

            // Because it is added last, the overlay sits above the game views and fills the whole
            // decor.
            decor.addView(sOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Takes key focus from the game view, so the back key comes to the form.
            sOverlay.requestFocus();
        }});
    }

    /** 在主线程移除表单、恢复下层视图的无障碍设置，并清空所有控件引用。 */
    public static void hide(final Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            // Nothing is undone when no form is showing, so repeated hide calls are harmless.
            if (sOverlay == null) return;
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // Removing the overlay first brings the child count back to what it was in show, so
            // saved index i again lines up with child i.
            decor.removeView(sOverlay);
            sOverlay = null;
            if (sSavedImportance != null) {
                // The loop is bounded by both lengths, so it never reads past the saved array or
                // the current children if the decor changed in between.
                for (int i = 0; i < sSavedImportance.length && i < decor.getChildCount(); i++) {
                    decor.getChildAt(i).setImportantForAccessibility(sSavedImportance[i]);
                }
                sSavedImportance = null;
            }
            // After this every widget field is null. updateState still works because it checks
            // sOverlay first.
            clearRefs();
        }});
    }

    /**
     * Reads the static field directly, without posting to the UI thread.
     */
    public static boolean isShowing() { return sOverlay != null; }

    /** C# 传入 JSON 刷新界面（状态 / 错误 / 按钮文字与可用性 / 登录方式）。解析失败则忽略。 */
    public static void updateState(final Activity activity, final String json) {
        if (activity == null || json == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            // The posted task may run after hide, so the form can already be gone when it
            // executes.
            if (sOverlay == null) return;
            // Malformed JSON is dropped whole. A valid object still applies only the keys it
            // contains.
            try { applyState(new JSONObject(json)); } catch (JSONException ignored) { }
        }});
    }

    // ===== 构建 =====

    private static View buildForm(final Activity a) {
        ScrollView scroll = new ScrollView(a) {
            // Captures whatever listener is set, so dispatchKeyEvent below can call it directly.
            private View.OnKeyListener keys;
            @Override public void setOnKeyListener(View.OnKeyListener l) { super.setOnKeyListener(keys = l); }
            // A view's OnKeyListener hears keys only while that view itself holds focus. Focus is
            // mostly on a field or button inside the form, so keys that none of them takes are
            // offered to the listener here.
            @Override public boolean dispatchKeyEvent(KeyEvent e) {
                // When the scroll view itself is focused, super.dispatchKeyEvent already hands the
                // key to its listener, so !isFocused() stops the listener from hearing the same
                // event twice. Otherwise the listener runs only when the focused child did not
                // consume the key.
                return super.dispatchKeyEvent(e) || (!isFocused() && keys != null && keys.onKey(this, e.getKeyCode(), e));
            }
        };
        scroll.setBackgroundColor(Color.WHITE); // 不透明遮屏
        // Lets the scroll view hold focus itself, so its OnKeyListener hears keys even when no
        // field or button has focus.
        scroll.setFocusable(true);

        // A ScrollView takes a single child, so every row of the form goes into this one vertical
        // column.
        LinearLayout col = column(a);
        int pad = dp(a, 20);
        col.setPadding(pad, pad, pad, pad);
        scroll.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 标题
        col.addView(label(a, "登录 / 注册", 26, true, Color.BLACK), matchWrap(a));

        // 登录/注册切换
        LinearLayout tabRow = row(a);
        sTabLogin    = button(a, "登录");
        sTabRegister = button(a, "注册");
        tabRow.addView(sTabLogin, weightLp(a));
        tabRow.addView(sTabRegister, weightLp(a));
        col.addView(tabRow, matchWrap(a));

        // 国家区号：折叠式 —— 默认收起、只朗读当前选中；点开才列出，选中后收起。
        sDialToggle = button(a, "国家/地区代码：" + DIAL_LABELS[0]);
        // The description names both the current choice and the action, so a screen reader
        // announces them without the list being opened. The selection listener rewrites it on each
        // change.
        sDialToggle.setContentDescription("当前选择 " + DIAL_LABELS[0] + "，双击展开国家/地区代码选择");
        col.addView(sDialToggle, matchWrap(a));

        sDialCode = new RadioGroup(a);
        sDialCode.setOrientation(LinearLayout.VERTICAL);
        sDialButtons = new RadioButton[DIAL_LABELS.length];
        for (int i = 0; i < DIAL_LABELS.length; i++) {
            sDialButtons[i] = radio(a, DIAL_LABELS[i]);
            sDialCode.addView(sDialButtons[i], matchWrap(a));
        }
        // This default is checked before bindActions attaches the listener, so it neither rewrites
        // the toggle nor collapses anything. The toggle text already matches entry 0.
        sDialButtons[0].setChecked(true);
        // While collapsed the group is GONE, so its radio buttons are skipped by both layout and
        // focus traversal.
        sDialCode.setVisibility(View.GONE); // 默认收起，不占位、不朗读
        col.addView(sDialCode, matchWrap(a));

        // 手机号
        sPhone = input(a, "请输入手机号", InputType.TYPE_CLASS_PHONE);
        col.addView(sPhone, matchWrap(a));

        // —— 登录区（密码 ↔ 验证码 联动。初始密码模式 → 只显示密码输入，验证码藏起）——
        sLoginSection = column(a);
        RadioGroup modeGroup = new RadioGroup(a);
        modeGroup.setOrientation(LinearLayout.HORIZONTAL);
        sModePwd  = radio(a, "密码登录");
        sModeCode = radio(a, "验证码登录");
        modeGroup.addView(sModePwd, weightLp(a));
        modeGroup.addView(sModeCode, weightLp(a));
        // RadioGroup gives a child RadioButton a generated ID when it is added, which is why getId
        // is usable here and in the listener comparisons. The listener is attached later, so this
        // initial check sends nothing to C#.
        modeGroup.check(sModePwd.getId());
        sLoginSection.addView(modeGroup, matchWrap(a));

        sLoginPwd = input(a, "请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sLoginSection.addView(sLoginPwd, matchWrap(a));

        sLoginCodeRow = row(a);
        sLoginCode    = input(a, "请输入验证码", InputType.TYPE_CLASS_NUMBER);
        sLoginSendBtn = button(a, "发送验证码");
        sLoginCodeRow.addView(sLoginCode, weightLp(a));
        sLoginCodeRow.addView(sLoginSendBtn, weightLp(a));
        sLoginCodeRow.setVisibility(View.GONE);       // 密码模式 → 验证码一行完全隐藏
        sLoginSection.addView(sLoginCodeRow, matchWrap(a));

        sLoginBtn = button(a, "登录");
        sLoginSection.addView(sLoginBtn, matchWrap(a));
        col.addView(sLoginSection, matchWrap(a));

        // —— 注册区（验证码 / 密码两次 / 激活码(选填) / 性别 / 协议 / 注册；初始隐藏）——
        sRegisterSection = column(a);
        // The form opens on the login page. switchMode always sets this section and the login
        // section to opposite visibility.
        sRegisterSection.setVisibility(View.GONE);

        LinearLayout regCodeRow = row(a);
        sRegCode    = input(a, "请输入验证码", InputType.TYPE_CLASS_NUMBER);
        sRegSendBtn = button(a, "发送验证码");
        regCodeRow.addView(sRegCode, weightLp(a));
        regCodeRow.addView(sRegSendBtn, weightLp(a));
        sRegisterSection.addView(regCodeRow, matchWrap(a));

        sRegPwd  = input(a, "请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sRegisterSection.addView(sRegPwd, matchWrap(a));
        sRegPwd2 = input(a, "请再次输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sRegisterSection.addView(sRegPwd2, matchWrap(a));
        sRegActivation = input(a, "激活码（选填）", InputType.TYPE_CLASS_TEXT);
        sRegisterSection.addView(sRegActivation, matchWrap(a));

        RadioGroup genderGroup = new RadioGroup(a);
        genderGroup.setOrientation(LinearLayout.HORIZONTAL);
        sMale   = radio(a, "男");
        sFemale = radio(a, "女");
        genderGroup.addView(sMale, weightLp(a));
        genderGroup.addView(sFemale, weightLp(a));
        // The gender group has no default, so the register action sends an empty gender until one
        // is chosen.
        sRegisterSection.addView(label(a, "性别（注册后不可修改）", 18, false, Color.DKGRAY), matchWrap(a));
        sRegisterSection.addView(genderGroup, matchWrap(a));

        sAgreement = new CheckBox(a);
        sAgreement.setText("我已阅读并同意用户协议和隐私政策");
        sAgreement.setTextSize(18);
        sAgreement.setTextColor(Color.BLACK);
        sAgreement.setMinHeight(dp(a, 48));
        sRegisterSection.addView(sAgreement, matchWrap(a));

        LinearLayout linkRow = row(a);
        sUserLink = linkButton(a, "阅读用户协议");
        sPrivLink = linkButton(a, "阅读隐私政策");
        linkRow.addView(sUserLink, weightLp(a));
        linkRow.addView(sPrivLink, weightLp(a));
        sRegisterSection.addView(linkRow, matchWrap(a));

        sRegBtn = button(a, "注册");
        sRegisterSection.addView(sRegBtn, matchWrap(a));
        col.addView(sRegisterSection, matchWrap(a));

        // 状态/错误文本（live region，内容变化时朗读）
        sStatus = label(a, "", 18, false, Color.DKGRAY);
        // Both labels start empty; setStatus and setError fill them later from applyState.
        live(sStatus); col.addView(sStatus, matchWrap(a));
        sError = label(a, "", 20, true, Color.RED);
        live(sError); col.addView(sError, matchWrap(a));

        sQuit = button(a, "退出应用");
        col.addView(sQuit, matchWrap(a));

        // 分配 ID，用于设定无障碍遍历顺序。
        sTabLogin.setId(View.generateViewId());
        // Unlike the radio buttons, plain buttons have no ID until now, and
        // setAccessibilityTraversalAfter needs one. The three calls below set the reading order to
        // login tab, password mode, code mode, register tab, so the mode choice comes right after
        // the login tab.
        sTabRegister.setId(View.generateViewId());
        sModePwd.setAccessibilityTraversalAfter(sTabLogin.getId());
        sModeCode.setAccessibilityTraversalAfter(sModePwd.getId());
        sTabRegister.setAccessibilityTraversalAfter(sModeCode.getId());

        // The key listener goes on the scroll view so that its overridden dispatchKeyEvent can
        // reach the listener whichever control has focus.
        bindActions(a, scroll, modeGroup);
        // Sets the tabs' enabled state and descriptions for the login page without going through
        // switchMode, so C# is not told about a page switch at build time.
        refreshTabState(true); // 初始为登录页
        return scroll;
    }

    private static void bindActions(final Activity a, final View keyTarget, final RadioGroup modeGroup) {
        // 拦截返回键：松开时把应用退到后台，不传给游戏。
        keyTarget.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int keyCode, KeyEvent e) {
            // Only the key release is acted on; the press returns false. The task is moved to the
            // background instead of the activity being finished.
            if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
                a.moveTaskToBack(true);
                return true;
            }
            return false;
        }});

        sTabLogin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchMode(true); } });
        sTabRegister.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchMode(false); } });

        // 折叠式区号：点击 toggle 展开/收起；选中某区号即更新 toggle 文案并收起。
        sDialToggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Each tap flips the list between VISIBLE and GONE.
            boolean open = sDialCode.getVisibility() != View.VISIBLE;
            sDialCode.setVisibility(open ? View.VISIBLE : View.GONE);
        }});
        sDialCode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup g, int id) {
                // Maps the checked ID back to its index to pick the matching label. An ID that
                // matches no button leaves the text unchanged.
                for (int i = 0; i < sDialButtons.length; i++) {
                    if (sDialButtons[i].getId() == id) {
                        sDialToggle.setText("国家/地区代码：" + DIAL_LABELS[i]);
                        sDialToggle.setContentDescription("当前选择 " + DIAL_LABELS[i] + "，双击展开国家/地区代码选择");
                        break;
                    }
                }
                // The choice is not sent anywhere at this point; dialCode reads it later, when a
                // send or submit button is pressed.
                sDialCode.setVisibility(View.GONE); // 选中即收起（不通知 C#）
            }
        });

        // 登录方式：密码模式显示密码框、藏验证码行；验证码模式相反。用户切换时通知 C#（loginMode）。
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup g, int id) {
                // When C# sets the mode, applyState updates the field visibility itself, so
                // returning here skips both the visibility change and the message.
                if (sApplyingState) return; // applyState 中的 setChecked 不回发给 C#
                boolean code = (id == sModeCode.getId());
                sLoginPwd.setVisibility(code ? View.GONE : View.VISIBLE);
                sLoginCodeRow.setVisibility(code ? View.VISIBLE : View.GONE);
                // For example, tapping code login sends {"action":"loginMode","mode":"code"}.
                sendAction(new Action("loginMode").put("mode", code ? "code" : "password"));
            }
        });

        sLoginSendBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            sendAction(new Action("sendLoginCode").put("dialCode", dialCode()).put("phone", phone()));
        }});
        // Both the password and the code are always sent, and mode tells C# which one counts.
        // Every text value is trimmed by text().
        sLoginBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            sendAction(new Action("login")
                .put("dialCode", dialCode()).put("phone", phone())
                .put("mode", sModeCode.isChecked() ? "code" : "password")
                .put("pwd", text(sLoginPwd)).put("code", text(sLoginCode)));
        }});

        sRegSendBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            sendAction(new Action("sendRegCode").put("dialCode", dialCode()).put("phone", phone()));
        }});
        // Every registration field is sent, with the agreement as a JSON boolean rather than a
        // string.
        sRegBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            sendAction(new Action("register")
                .put("dialCode", dialCode()).put("phone", phone())
                .put("code", text(sRegCode)).put("pwd", text(sRegPwd))
                .put("confirmPwd", text(sRegPwd2)).put("activationCode", text(sRegActivation))
                .put("gender", sMale.isChecked() ? "male" : (sFemale.isChecked() ? "female" : ""))
                .put("agreement", sAgreement.isChecked()));
        }});

        // These three send only the action name; opening the documents or quitting is left to the
        // C# side.
        sUserLink.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendAction(new Action("openUserAgreement")); }});
        sPrivLink.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendAction(new Action("openPrivacyPolicy")); }});
        sQuit.setOnClickListener(new View.OnClickListener()      { public void onClick(View v) { sendAction(new Action("quit")); }});
    }

    // ===== applyState（只处理 JSON 中出现的字段）=====

    private static void applyState(JSONObject s) {
        sApplyingState = true;          // 反向设置期间不触发用户监听的回发
        try {
            // has() decides whether a field is touched at all, so C# can send partial updates such
            // as {"status":"..."} without resetting other controls.
            if (s.has("status")) setStatus(s.optString("status"));
            if (s.has("error"))  setError(s.optString("error"));
            if (s.has("loginSendText"))    sLoginSendBtn.setText(s.optString("loginSendText"));
            // The fallback of true applies when the value is present but cannot be read as a
            // boolean, so such a value leaves the button enabled.
            if (s.has("loginSendEnabled")) sLoginSendBtn.setEnabled(s.optBoolean("loginSendEnabled", true));
            if (s.has("loginEnabled"))     sLoginBtn.setEnabled(s.optBoolean("loginEnabled", true));
            // optBoolean without a fallback yields false for a value it cannot read as a boolean,
            // which selects password mode.
            if (s.has("loginCodeMode")) { // 同步登录方式与对应输入的显隐
                boolean code = s.optBoolean("loginCodeMode");
                RadioButton target = code ? sModeCode : sModePwd;
                // Checking a button inside the group makes the group uncheck the other one and
                // fire its listener, which sApplyingState silences.
                if (!target.isChecked()) target.setChecked(true);
                // Visibility is set here explicitly because the silenced listener will not do it.
                sLoginPwd.setVisibility(code ? View.GONE : View.VISIBLE);
                sLoginCodeRow.setVisibility(code ? View.VISIBLE : View.GONE);
            }
            if (s.has("regSendText"))    sRegSendBtn.setText(s.optString("regSendText"));
            if (s.has("regSendEnabled")) sRegSendBtn.setEnabled(s.optBoolean("regSendEnabled", true));
            if (s.has("regEnabled"))     sRegBtn.setEnabled(s.optBoolean("regEnabled", true));
        } finally {
            sApplyingState = false;
        }
    }

    /** 只在文本真正变化时写（避免 live region 反复重播同一文案）。 */
    private static void setStatus(String s) {
        if (sStatus == null || s == null) return;
        // Compares against the current text so that a repeated status is not rewritten.
        if (!s.equals(sStatus.getText().toString())) sStatus.setText(s);
    }
    private static void setError(String s) {
        if (sError == null || s == null) return;
        sError.setText(s); // 错误信息每次都写入
    }

    /** 切换登录/注册页，刷新页签状态并通知 C#（switchLogin / switchRegister）。 */
    private static void switchMode(boolean toLogin) {
        // Only one section is visible at a time. The dial code and phone fields above are shared
        // by both pages.
        sLoginSection.setVisibility(toLogin ? View.VISIBLE : View.GONE);
        sRegisterSection.setVisibility(toLogin ? View.GONE : View.VISIBLE);
        refreshTabState(toLogin);
        // Sends {"action":"switchLogin"} or {"action":"switchRegister"}.
        sendAction(new Action(toLogin ? "switchLogin" : "switchRegister"));
    }

    /** 当前页对应的页签置灰，另一页签可点；并设置朗读描述。 */
    private static void refreshTabState(boolean loginPage) {
        // The tab for the current page is disabled, so it cannot be tapped to resend the same
        // switch.
        sTabLogin.setEnabled(!loginPage);
        sTabRegister.setEnabled(loginPage);
        sTabLogin.setContentDescription(loginPage
                ? "当前为登录页面" : "切换到登录");
        sTabRegister.setContentDescription(loginPage
                ? "切换到注册" : "当前为注册页面");
    }

    // ===== 工具 =====

    private static String text(EditText e) { return e.getText() == null ? "" : e.getText().toString().trim(); }
    /**
     * Returns the trimmed phone text, or "" when the field is empty.
     */
    private static String phone()          { return text(sPhone); }
    /**
     * Scans the parallel arrays; with entry 1 checked it returns "+886".
     */
    private static String dialCode() {
        for (int i = 0; i < sDialButtons.length; i++) {
            if (sDialButtons[i].isChecked()) return DIAL_VALUES[i];
        }
        // Reached only when no dial button is checked.
        return "+86";
    }

    private static LinearLayout.LayoutParams matchWrap(Activity a) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each full-width child gets 8 dp above it, which spaces the rows apart.
        lp.topMargin = dp(a, 8);
        return lp;
    }

    private static LinearLayout.LayoutParams weightLp(Activity a) {
        // A width of 0 with weight 1 makes a row split its width equally between its children. For
        // example, two buttons each get half, less 4 dp of margin on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = dp(a, 4); lp.rightMargin = dp(a, 4);
        return lp;
    }

    private static int dp(Activity a, int v) {
        // Converts dp to pixels, rounded to the nearest pixel: 20 dp at density 2.625 is 52.5,
        // plus 0.5 gives 53.5, truncated to 53 px.
        return (int)(v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static LinearLayout row(Activity a) {
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.HORIZONTAL); return r;
    }
    private static LinearLayout column(Activity a) {
        LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL); return c;
    }

    private static EditText input(Activity a, String hint, int inputType) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setTextSize(20);
        e.setTextColor(Color.BLACK);
        e.setHintTextColor(Color.GRAY);
        e.setInputType(inputType);
        e.setSingleLine(true);
        // Inputs, buttons, radio buttons and the agreement box all share this 48 dp minimum height
        // as a touch target.
        e.setMinHeight(dp(a, 48));
        return e;
    }

    private static Button button(Activity a, String t) {
        Button b = new Button(a); b.setText(t); b.setTextSize(20);
        b.setMinHeight(dp(a, 48)); return b;
    }
    private static Button linkButton(Activity a, String t) {
        Button b = button(a, t); b.setTextSize(18); return b;
    }

    private static RadioButton radio(Activity a, String t) {
        RadioButton r = new RadioButton(a); r.setText(t); r.setTextSize(20); r.setTextColor(Color.BLACK);
        r.setMinHeight(dp(a, 48)); return r;
    }

    private static TextView label(Activity a, String t, int sp, boolean bold, int color) {
        TextView tv = new TextView(a); tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /** 设为礼貌型 live region，文本变化时由 TalkBack 朗读。 */
    private static void live(TextView tv) {
        // A polite region waits for current speech to finish instead of interrupting it.
        tv.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    private static void clearRefs() {
        // Nulls every widget field once the form is removed, which hide relies on after detaching
        // the overlay.
        sTabLogin = sTabRegister = null;
        sDialToggle = null; sDialCode = null; sDialButtons = null; sPhone = null;
        sLoginSection = sRegisterSection = null;
        sModePwd = sModeCode = null; sLoginPwd = sLoginCode = null; sLoginCodeRow = null; sLoginBtn = sLoginSendBtn = null;
        sRegCode = sRegPwd = sRegPwd2 = sRegActivation = null; sRegSendBtn = null;
        sMale = sFemale = null; sAgreement = null; sRegBtn = null; sUserLink = sPrivLink = sQuit = null;
        sStatus = sError = null;
    }

    /** 把动作串成 {"action":..., 字段...} JSON，由 sendAction 发给 Unity。 */
    private static class Action {
        /**
         * Holds the whole message; sendAction serializes it with toString.
         */
        final JSONObject json = new JSONObject();
        Action(String action) {
            try { json.put("action", action); } catch (JSONException ignored) { }
        }
        Action put(String key, String value) {
            // A null value is stored as "", so the key is always present in the message C#
            // receives.
            try { json.put(key, value == null ? "" : value); } catch (JSONException ignored) { }
            return this;
        }
        Action put(String key, boolean value) {
            try { json.put(key, value); } catch (JSONException ignored) { }
            return this;
        }
    }

    private static void sendAction(Action action) {
        // UnitySendMessage delivers the string to the named method on the GameObject with the
        // given name. A typical payload is
        // {"action":"sendLoginCode","dialCode":"+86","phone":"..."}.
        UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, BRIDGE_METHOD, action.json.toString());
    }
}
