/*
 * Drives the login, register, account tab and order list screens under Robolectric against the
 * shop that ShopTest reaches, checking stored preferences, toasts, field errors and started
 * activities. Helpers fill EditTexts and click buttons directly. Results that arrive from the
 * network are awaited with ShopTest.idleUntil. Tests that need a user call ShopTest.logIn first.
 * The others start logged out and check that nothing is stored.
 */
package com.obvotec.maotuanandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Activity.LoginActivity;
import com.obvotec.maotuanandroid.Activity.MainActivity;
import com.obvotec.maotuanandroid.Activity.MyOrderActivity;
import com.obvotec.maotuanandroid.Activity.RegisterActivity;
import com.obvotec.maotuanandroid.Activity.WebPageActivity;
import com.obvotec.maotuanandroid.Fragment.AccountFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register, the account tab with its pages, and my orders. */
public class AccountTest extends ShopTest {

    /**
     * Sets the text directly, without key events, so the screen's own checks run only on the
     * button click.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Null when the field shows no error.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * peekNextStartedActivity leaves the intent in place, so the polling lambdas can call this
     * repeatedly. It returns null while nothing has been started.
     */
    private static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Goes through setup (create, start, resume) before typing. The login answer arrives later, so
     * callers must wait for its effects.
     */
    private static LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_email, user);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginStoresTheUserAndOpensMain() {
        LoginActivity login = logIn("demo@shop.example", "demo123");
        // Waits for the last name to be stored before checking all five user fields.
        ShopTest.idleUntil("user info", () -> ShopTest.prefs().contain("logged_user_lname"));
        assertEquals(MainActivity.class.getName(), startedClass(login));
        // Customer id 1 is the one whose orders CartTest reads.
        assertEquals("1", ShopTest.prefs().getSharedPreference("logged_user_id"));
        assertEquals("demo@shop.example", ShopTest.prefs().getSharedPreference("logged_user_email"));
        assertEquals("0412345678", ShopTest.prefs().getSharedPreference("logged_user_mobile"));
        assertEquals("小明", ShopTest.prefs().getSharedPreference("logged_user_fname"));
        assertEquals("王", ShopTest.prefs().getSharedPreference("logged_user_lname"));
    }

    @Test
    public void badLoginsShowTheFailureAndFieldErrors() {
        LoginActivity login = logIn("demo", "wrong");
        ShopTest.idleUntil("failure", () -> "登录失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShopTest.prefs().contain("logged_user_id"));
        assertNull(startedClass(login));

        login = logIn("demo", "");
        // The lambda needs an effectively final variable, and login is reassigned, so this copy is
        // captured instead.
        LoginActivity emptyPassword = login;
        ShopTest.idleUntil("field error", () -> error(emptyPassword, R.id.input_password) != null);
        assertEquals("密码格式不正确", error(login, R.id.input_password).toString());
        // "demo" draws no email error, so only the empty password is flagged here.
        assertNull(error(login, R.id.input_email));

        // The shop takes this customer's password, the app's own check does not.
        LoginActivity shortPassword = logIn("short", "ab");
        // The short password is flagged on its field, no screen starts, and no user is stored.
        ShopTest.idleUntil("field error", () -> error(shortPassword, R.id.input_password) != null);
        assertNull(startedClass(shortPassword));
        assertFalse(ShopTest.prefs().contain("logged_user_id"));
    }

    private static RegisterActivity register(String name, String email, String mobile, String password, String again) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.input_name, name);
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_mobile, mobile);
        type(activity, R.id.input_password, password);
        type(activity, R.id.input_repassword, again);
        activity.findViewById(R.id.btn_register).performClick();
        return activity;
    }

    @Test
    public void registerWithEachBadFieldShowsItsErrorAndPostsNothing() {
        // Each row is email, mobile, password, repeat and expected error, with exactly one bad
        // field. Row index bad matches fields[bad]. For example, row 2 pairs secret with secret2,
        // so only input_repassword shows its error and the other three stay null.
        String[][] cases = {
                {"not-an-email", "0412345678", "secret", "secret", "请输入正确的邮箱"},
                {"li@mail.com", "0412345678", "1", "1", "密码格式不正确"},
                {"li@mail.com", "0412345678", "secret", "secret2", "请输入与之前相同的密码"},
                {"li@mail.com", "041234567", "secret", "secret", "请输入正确的手机号"}};
        int[] fields = {R.id.input_email, R.id.input_password, R.id.input_repassword, R.id.input_mobile};
        for (int bad = 0; bad < cases.length; bad++) {
            String[] c = cases[bad];
            RegisterActivity activity = register("李", c[0], c[1], c[2], c[3]);
            // The failure toast is checked right after the click, without waiting, so validation
            // happens during the click itself.
            assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
            for (int field = 0; field < fields.length; field++) {
                CharSequence shown = error(activity, fields[field]);
                assertEquals(field == bad ? c[4] : null, shown == null ? null : shown.toString());
            }
            // Waits half a second so a request, if one had been sent, would have time to start the
            // next screen.
            long until = System.currentTimeMillis() + 500;
            ShopTest.idleUntil("a while", () -> System.currentTimeMillis() > until);
            assertNull(startedClass(activity));
        }
    }

    @Test
    public void registerPostsTheCustomerAndHandsItToLogin() {
        // nanoTime keeps the email unique across runs, so the shop never sees it as an existing
        // customer.
        String email = "lin" + System.nanoTime() + "@mail.com";
        RegisterActivity activity = register("林", email, "0498765432", "secret", "secret");
        ShopTest.idleUntil("login screen", () -> startedClass(activity) != null);
        // getNextStartedActivity consumes the intent, which is then used to start the login screen
        // that should come prefilled.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.input_email)).getText().toString());
        assertEquals("secret", ((EditText) login.findViewById(R.id.input_password)).getText().toString());
        login.findViewById(R.id.btn_login).performClick();
        ShopTest.idleUntil("login", () -> ShopTest.prefs().contain("logged_user_id"));
    }

    @Test
    public void registerRefusedByTheShopShowsTheFailure() {
        // The shop refuses this customer, so only the failure toast appears and no screen starts.
        RegisterActivity activity = register("王", "short@mail.com", "0412345678", "secret", "secret");
        ShopTest.idleUntil("failure", () -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(startedClass(activity));
    }

    /**
     * The controller is returned rather than the activity, so tests can drive the lifecycle
     * afterwards.
     */
    private static ActivityController<MainActivity> accountTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.item_account).performClick();
        ShopTest.idleUntil("account tab", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.frame_layout) instanceof AccountFragment);
        return controller;
    }

    @Test
    public void accountTabLoggedOutOffersLoginAndShowsTheLoginOnReturn() {
        ActivityController<MainActivity> controller = accountTab();
        MainActivity main = controller.get();
        assertTrue(main.findViewById(R.id.btnlogin).isShown());
        assertFalse(main.findViewById(R.id.btnlogout).isShown());
        main.findViewById(R.id.btnlogin).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(main));

        // The activity is stopped and the user is logged in behind it. After restart and resume,
        // the buttons must reflect the login.
        controller.pause().stop();
        ShopTest.logIn();
        controller.restart().resume();
        assertTrue(main.findViewById(R.id.btnlogout).isShown());
        assertFalse(main.findViewById(R.id.btnlogin).isShown());
    }

    @Test
    public void accountTabLoggedInLogsOut() {
        ShopTest.logIn();
        MainActivity main = accountTab().get();
        assertFalse(main.findViewById(R.id.btnlogin).isShown());
        main.findViewById(R.id.btnlogout).performClick();
        // The logout toast and button swap happen during the click, and the stored user id is
        // removed.
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.btnlogin).isShown());
        assertFalse(main.findViewById(R.id.btnlogout).isShown());
        assertFalse(ShopTest.prefs().contain("logged_user_id"));
    }

    @Test
    public void accountPagesOpenInWebPageActivity() {
        MainActivity main = accountTab().get();
        // Parallel arrays: button i must open a WebPageActivity titled titles[i] that loads the
        // store site page named urls[i].
        int[] buttons = {R.id.btncontact, R.id.btnabout, R.id.btnrespon, R.id.btnsec};
        String[] urls = {"contactus", "aboutus", "exceptions", "privacypolicy"};
        String[] titles = {"联系我们", "关于我们", "免责条款", "隐私声明"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Consuming each intent makes the next loop step read the following button's intent.
            Intent intent = shadowOf(main).getNextStartedActivity();
            WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
            assertEquals(titles[i], page.getSupportActionBar().getTitle().toString());
            WebView webView = page.findViewById(R.id.webview);
            assertEquals("https://www.store.example/" + urls[i], shadowOf(webView).getLastLoadedUrl());
        }
        main.findViewById(R.id.btnOder).performClick();
        assertEquals(MyOrderActivity.class.getName(), startedClass(main));
    }

    @Test
    public void myOrdersLoggedOutShowsTheEmptyView() {
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        // Waits a full second so a late list fill would show before the empty view is checked.
        long until = System.currentTimeMillis() + 1000;
        ShopTest.idleUntil("a second", () -> System.currentTimeMillis() > until);
        assertTrue(orders.findViewById(R.id.empty).isShown());
        assertEquals(0, ((RecyclerView) orders.findViewById(R.id.order_list)).getAdapter().getItemCount());
    }

    /**
     * The row of the seed's earlier order (2026-11-20) with that status, or null. The test's
     * screen is tall enough for the orders that other tests add.
     */
    private static View seedOrderRow(RecyclerView list, String status) {
        // getChildCount counts only rows laid out on screen, not every adapter item. A row matches
        // on both the time text and the status text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewTime)).getText().toString().equals("下单时间: 2026-11-20")
                    && ((TextView) row.findViewById(R.id.status)).getText().toString().equals(status)) {
                return row;
            }
        }
        return null;
    }

    /**
     * The h2000dp screen lays out enough rows for the seed orders to be found among the children.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void myOrdersListsStatusesAndShowsTheQrCode() {
        ShopTest.logIn();
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.order_list);
        // Waits for both the redeemed and the open seed rows to be bound.
        ShopTest.idleUntil("rows", () -> seedOrderRow(list, "已兑换") != null && seedOrderRow(list, "未兑换") != null);
        assertFalse(orders.findViewById(R.id.empty).isShown());
        View redeemed = seedOrderRow(list, "已兑换");
        View open = seedOrderRow(list, "未兑换");
        assertEquals("招牌烤鸭", ((TextView) redeemed.findViewById(R.id.textViewTitle)).getText().toString());
        // A redeemed order's status is grey and an open one's is not.
        assertEquals(Color.parseColor("#d1d1d1"), ((TextView) redeemed.findViewById(R.id.status)).getCurrentTextColor());
        assertTrue(((TextView) open.findViewById(R.id.status)).getCurrentTextColor() != Color.parseColor("#d1d1d1"));
        // A redeemed order's row, recycled for an open one, loses its grey.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(redeemed), list.getChildAdapterPosition(open));
        // The rebound holder keeps its view, so the same status TextView is read again after
        // rebinding.
        assertTrue(((TextView) redeemed.findViewById(R.id.status)).getCurrentTextColor() != Color.parseColor("#d1d1d1"));

        // Tapping an open order shows a dialog with the fixed title, the product name and a QR
        // image.
        open.performClick();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("前往商家出示二维码即可兑换", dialog.getTitleText());
        assertEquals("招牌烤鸭", dialog.getContentText());
        assertNotNull(((ImageView) dialog.findViewById(R.id.custom_image)).getDrawable());
    }
}
