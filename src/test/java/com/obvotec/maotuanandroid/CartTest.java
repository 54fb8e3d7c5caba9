/*
 * Drives the cart tab and the payment screen under Robolectric against the shop that ShopTest
 * reaches. fillCart stores two items before each test; openCart opens MainActivity on the cart tab
 * and waits for the rows. totals flattens the price list into one string for comparison. Coupon,
 * swipe and submit tests check that string, the stored shopcar list, toasts, started activities,
 * and the customer's orders as the shop reports them.
 */
package com.obvotec.maotuanandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Activity.MainActivity;
import com.obvotec.maotuanandroid.Activity.MyOrderActivity;
import com.obvotec.maotuanandroid.Activity.OrderCompletedActivity;
import com.obvotec.maotuanandroid.Activity.PaymentMethodActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart, swipe delete, coupons, submit, payment and the completed order. */
public class CartTest extends ShopTest {
    /**
     * Set by openCart; every helper that reads views uses it.
     */
    private MainActivity activity;

    @Before
    public void fillCart() {
        // Two lines: two of 88.00 and one of 38.00, so the subtotal is 2 × 88 + 38 = 214.
        ShopTest.putInCart(
                ShopTest.cartItem("1011", "招牌烤鸭", "单人套餐", "88.00", 2, "roast-duck-1"),
                ShopTest.cartItem("103", "日式拉面", "两人套餐", "38.00", 1, "ramen-1"));
    }

    private void openCart(int rows) {
        // The "cart" action extra makes MainActivity open on the cart tab.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("action", "cart")).setup().get();
        // Waits for both the expected row count and the visible submit button, since they can
        // appear at different times.
        ShopTest.idleUntil("cart rows", () -> cartRows() != null && cartRows().getChildCount() == rows
                && activity.findViewById(R.id.submit_order).getVisibility() == View.VISIBLE);
    }

    private RecyclerView cartRows() {
        return activity.findViewById(R.id.shop_cart);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Subtotal, discount and total as the price list shows them. */
    private String totals() {
        ListView prices = activity.findViewById(R.id.price_count);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < prices.getChildCount(); i++) {
            shown.append(text(prices.getChildAt(i), R.id.attribute)).append(' ')
                    .append(text(prices.getChildAt(i), R.id.value)).append(i < 2 ? ", " : "");
        }
        return shown.toString();
    }

    private void verifyCoupon(String code) {
        ((TextView) activity.findViewById(R.id.coupon)).setText(code);
        activity.findViewById(R.id.coupon_verify).performClick();
    }

    private void waitForToast(String text) {
        ShopTest.idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cartShowsRowsAndTotals() {
        openCart(2);
        View row = cartRows().getChildAt(0);
        assertEquals("招牌烤鸭", text(row, R.id.textViewTitle));
        assertEquals("单人套餐", text(row, R.id.textViewType));
        assertEquals("数量 2", text(row, R.id.textViewCount));
        // The row shows the unit price, not the line total, even though the quantity is 2.
        assertEquals("$ 88.0", text(row, R.id.textViewPrice));
        assertNotNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
        ShopTest.idleUntil("totals", () -> totals().equals("小结 $ 214.0, 优惠 $ 0.0, 合计 $ 214.0"));
        assertFalse(activity.findViewById(R.id.empty).isShown());
    }

    /**
     * Presses 10 px from the right edge and moves left in ten steps of a tenth of the width, then
     * releases. With a width of 1000 the touch runs from 990 to -10. The two-second idle lets the
     * swipe animation finish.
     */
    private void swipeLeft(View row) {
        RecyclerView list = cartRows();
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            x -= list.getWidth() / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipingRowsAwayUpdatesTotalsThenShowsEmptyView() {
        openCart(2);
        swipeLeft(cartRows().getChildAt(0));
        // The swiped duck row goes, leaving ramen; both the total and the stored list shrink to
        // one item.
        ShopTest.idleUntil("one row", () -> cartRows().getChildCount() == 1);
        assertEquals("日式拉面", text(cartRows().getChildAt(0), R.id.textViewTitle));
        ShopTest.idleUntil("totals", () -> totals().equals("小结 $ 38.0, 优惠 $ 0.0, 合计 $ 38.0"));
        assertEquals(1, ShopTest.prefs().getArrayList("shopcar").size());

        swipeLeft(cartRows().getChildAt(0));
        // Waits on the adapter count, then checks that the stored list is empty rather than
        // removed.
        ShopTest.idleUntil("no row", () -> cartRows().getAdapter().getItemCount() == 0);
        assertTrue(activity.findViewById(R.id.empty).isShown());
        assertEquals(0, ShopTest.prefs().getArrayList("shopcar").size());
    }

    @Test
    public void validCouponSetsTheDiscount() {
        openCart(2);
        verifyCoupon("SAVE10");
        // SAVE10 takes 10 off: 214 − 10 = 204.
        ShopTest.idleUntil("discount", () -> totals().equals("小结 $ 214.0, 优惠 $ 10.0, 合计 $ 204.0"));
    }

    @Test
    public void refusedCouponsShowTheirMessages() {
        openCart(2);
        // Each refused code shows its own toast, and the totals stay undiscounted afterwards.
        verifyCoupon("NOSUCHCODE");
        waitForToast("优惠券不存在");
        verifyCoupon("USEDUP");
        waitForToast("优惠券达到使用上限");
        verifyCoupon("DUCKONLY");
        waitForToast("存在不能使用优惠券的商品");
        assertEquals("小结 $ 214.0, 优惠 $ 0.0, 合计 $ 214.0", totals());
    }

    @Test
    public void emptyCouponCodeSendsNothing() {
        openCart(2);
        verifyCoupon("");
        long until = System.currentTimeMillis() + 1000;
        ShopTest.idleUntil("a second", () -> System.currentTimeMillis() > until);
        // After a second no toast has appeared at all, since an empty code is never sent.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void submitWhenLoggedOutAsksForLogin() {
        openCart(2);
        activity.findViewById(R.id.submit_order).performClick();
        // The login prompt appears during the click and no screen is started.
        assertEquals("请先进行登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The tests treat index 0 as the order just placed.
     */
    private static JSONArray orders() throws Exception {
        return ShopTest.shop("/wc-api/v3/customers/1/orders").getJSONArray("orders");
    }

    @Test
    public void freeOrderIsPlacedAndClearsTheCart() throws Exception {
        ShopTest.logIn();
        openCart(2);
        int before = orders().length();
        verifyCoupon("FREEMEAL");
        // FREEMEAL brings the total to zero, and submit then places the order without the payment
        // screen.
        ShopTest.idleUntil("free", () -> totals().endsWith("合计 $ 0.0"));
        activity.findViewById(R.id.submit_order).performClick();
        ShopTest.idleUntil("order placed", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OrderCompletedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored cart is removed entirely, not emptied, and the shop's order count grows by
        // one.
        assertNull(ShopTest.prefs().getSharedPreference("shopcar"));
        JSONArray orders = orders();
        assertEquals(before + 1, orders.length());
        JSONObject line = orders.getJSONObject(0).getJSONArray("line_items").getJSONObject(0);
        assertEquals("招牌烤鸭", line.getString("name"));
        assertEquals(2, line.getInt("quantity"));
    }

    @Test
    public void freeOrderRefusedByTheShopClosesTheDialogAndKeepsTheCart() {
        ShopTest.logIn();
        // openCart(1) expects one row, so this call replaces the two items from fillCart.
        ShopTest.putInCart(ShopTest.cartItem("999", "已下架套餐", "单人套餐", "20.00", 1, "ramen-1"));
        openCart(1);
        verifyCoupon("FREEMEAL");
        ShopTest.idleUntil("free", () -> totals().endsWith("合计 $ 0.0"));
        activity.findViewById(R.id.submit_order).performClick();
        // After the refusal toast, idling lets the dialog close. No screen starts and the stored
        // cart stays.
        waitForToast("下单失败，请重试");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShopTest.prefs().getSharedPreference("shopcar"));
    }

    @Test
    public void paidOrderGoesThroughPaymentMethodsAndIsStored() throws Exception {
        ShopTest.logIn();
        openCart(2);
        verifyCoupon("SAVE10");
        ShopTest.idleUntil("discount", () -> totals().endsWith("合计 $ 204.0"));
        // A non-zero total starts PaymentMethodActivity during the click, so the intent is read
        // without waiting.
        activity.findViewById(R.id.submit_order).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentMethodActivity.class.getName(), intent.getComponent().getClassName());

        PaymentMethodActivity payment = Robolectric.buildActivity(PaymentMethodActivity.class, intent).setup().get();
        // Shows the discounted 204.0 that the cart stored as price2.
        assertEquals("应付金额: $ 204.0", ((TextView) payment.findViewById(R.id.pay_amount)).getText().toString());
        ListView methods = payment.findViewById(R.id.pay_methods);
        assertEquals(3, methods.getAdapter().getCount());
        assertEquals("支付宝", text(methods.getChildAt(0), R.id.pay_name));
        assertNotNull(((ImageView) methods.getChildAt(0).findViewById(R.id.pay_icon)).getDrawable());
        int usedBefore = ShopTest.shop("/wp-json/custom-plugin/coupon?code=SAVE10").getInt("usage_count");
        // Tapping the first row places the order with the alipay method.
        methods.performItemClick(methods.getChildAt(0), 0, 0);
        ShopTest.idleUntil("order placed", () -> shadowOf(payment).peekNextStartedActivity() != null);
        assertEquals(OrderCompletedActivity.class.getName(),
                shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShopTest.prefs().getSharedPreference("shopcar"));

        JSONObject order = orders().getJSONObject(0);
        // The shop stored the method, the coupon line and the discounted total, and counted one
        // more use of SAVE10.
        assertEquals("alipay", order.getJSONObject("payment_details").getString("method_id"));
        assertEquals("SAVE10", order.getJSONArray("coupon_lines").getJSONObject(0).getString("code"));
        assertEquals("204.00", order.getString("total"));
        assertEquals(usedBefore + 1, ShopTest.shop("/wp-json/custom-plugin/coupon?code=SAVE10").getInt("usage_count"));

        OrderCompletedActivity completed = Robolectric.buildActivity(OrderCompletedActivity.class).setup().get();
        // The completed screen's button leads to the order list.
        completed.findViewById(R.id.godeal).performClick();
        assertEquals(MyOrderActivity.class.getName(),
                shadowOf(completed).getNextStartedActivity().getComponent().getClassName());
    }
}
