/*
 * Tests DetailActivity the way a user reaches it. openFromHome clicks a row of MainActivity's home
 * list, takes the Intent that click starts, and builds DetailActivity from it. It then runs the
 * main looper through ShopTest.idleUntil until the meal types, the WebView client and the
 * add-to-cart button are ready. Each test then reads what the screen shows, picks a meal type,
 * taps add-to-cart, and checks the JSON rows saved under "shopcar" in the "obvotec" preferences.
 */
package com.obvotec.maotuanandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Activity.DetailActivity;
import com.obvotec.maotuanandroid.Activity.MainActivity;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** A product's detail from the home list, and adding a meal type to the cart. */
public class DetailTest extends ShopTest {
    /**
     * Set by each openFromHome call, and read by every helper below; a test can point it back at
     * an earlier screen.
     */
    private DetailActivity activity;

    /** Taps the home list's row, as a user opens a product. */
    private void openFromHome(int row, int mealTypes) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getChildAt(row) below returns null until that many rows are laid out, so this waits for
        // more than row children.
        ShopTest.idleUntil("home rows", () -> {
            RecyclerView list = main.findViewById(R.id.rcm_card);
            return list != null && list.getChildCount() > row;
        });
        ((RecyclerView) main.findViewById(R.id.rcm_card)).getChildAt(row).performClick();
        // The click only records the started Intent; DetailActivity has to be built from it by
        // hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ListView meals = activity.findViewById(R.id.dlistview);
        // Waits for both conditions, because onPageFinished is called on the client next and would
        // fail if the client were still null.
        ShopTest.idleUntil("product", () -> meals.getAdapter().getCount() == mealTypes
                && shadowOf(webView).getWebViewClient() != null);
        // Robolectric never finishes a page: the host tells the app's client.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        // No later step clicks add-to-cart until it is visible.
        ShopTest.idleUntil("images", () -> activity.findViewById(R.id.addtoccart).getVisibility() == View.VISIBLE);
    }

    /**
     * Counts only the laid-out rows, and ignores their order. Each entry joins the type and the
     * price as shown, e.g. "双人套餐 $ 158.00".
     */
    private Set<String> mealTypes() {
        ListView meals = activity.findViewById(R.id.dlistview);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < meals.getChildCount(); i++) {
            View row = meals.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.type)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText());
        }
        return shown;
    }

    /**
     * Clicks every row whose type text matches exactly, passing the row's index as both position
     * and id. With no match nothing is clicked and no type is chosen.
     */
    private void choose(String type) {
        ListView meals = activity.findViewById(R.id.dlistview);
        for (int i = 0; i < meals.getChildCount(); i++) {
            if (((TextView) meals.getChildAt(i).findViewById(R.id.type)).getText().toString().equals(type)) {
                meals.performItemClick(meals.getChildAt(i), i, i);
            }
        }
    }

    /**
     * Returns the latest dialog of any kind. A ClassCastException means the last dialog shown was
     * not a SweetAlertDialog.
     */
    private SweetAlertDialog addToCart() {
        activity.findViewById(R.id.addtoccart).performClick();
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null while nothing has been saved; addingWithoutMealTypeAsksForOne relies on this.
     */
    private static ArrayList<String> cart() {
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "obvotec").getArrayList("shopcar");
    }

    @Test
    public void productWithVariationsShowsTitleImagesDescriptionAndMealTypes() throws Exception {
        openFromHome(0, 2);
        assertEquals("招牌烤鸭", activity.getSupportActionBar().getTitle().toString());
        RecyclerView card = activity.findViewById(R.id.detail_card);
        ShopTest.idleUntil("card", () -> card.getChildCount() == 1);
        assertEquals("招牌烤鸭", ((TextView) card.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(2, ((ViewPager) card.getChildAt(0).findViewById(R.id.productpager)).getAdapter().getCount());
        WebView webView = activity.findViewById(R.id.webview);
        // The description reaches the WebView base64-encoded, so it is decoded as UTF-8 before the
        // text is searched.
        ShadowWebView.LoadData description = shadowOf(webView).getLastLoadData();
        assertEquals("base64", description.encoding);
        assertTrue(new String(Base64.decode(description.data, Base64.DEFAULT), StandardCharsets.UTF_8).contains("整只烤鸭"));
        assertEquals(Set.of("单人套餐 $ 88.00", "双人套餐 $ 158.00"), mealTypes());
    }

    @Test
    public void productWithoutVariationsShowsOnePriceRow() {
        // Row 2 has a single price and no variations, so it shows one "套餐价格" row.
        openFromHome(2, 1);
        assertEquals(Set.of("套餐价格 $ 38.00"), mealTypes());
    }

    @Test
    public void addingAMealTypeConfirmsAndOpensTheCart() throws Exception {
        openFromHome(0, 2);
        choose("双人套餐");
        SweetAlertDialog dialog = addToCart();
        assertEquals("成功加入购物车！", dialog.getContentText());
        Button toCart = dialog.findViewById(R.id.confirm_button);
        assertEquals("去购物车", toCart.getText().toString());
        toCart.performClick();
        // The confirm button starts MainActivity with action "cart", which
        // MainActivityTest.cartActionOpensCartTab follows to the cart tab.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cart", intent.getStringExtra("action"));

        // Each cart row is a JSON string. pprice is saved without the "$ " the screen shows.
        JSONObject item = new JSONObject(cart().get(0));
        assertEquals("1012", item.getString("pid"));
        assertEquals("双人套餐", item.getString("ptype"));
        assertEquals("158.00", item.getString("pprice"));
        assertEquals(1, item.getInt("pcartamount"));
    }

    @Test
    public void aLaterDetailScreenLeavesTheEarlierOnesImages() throws Exception {
        // The second screen is built after the first has loaded. Adding from the first must still
        // save the first product's image, not the second's.
        openFromHome(0, 2);
        DetailActivity earlier = activity;
        openFromHome(2, 1);
        activity = earlier;
        choose("双人套餐");
        addToCart();
        assertEquals("https://shop.example/wp-content/uploads/roast-duck-1.png",
                new JSONObject(cart().get(0)).getString("pimg"));
    }

    @Test
    public void addingWithoutMealTypeAsksForOne() {
        openFromHome(2, 1);
        // Without a chosen type the dialog asks for one and nothing is saved.
        assertEquals("请先选择套餐", addToCart().getContentText());
        assertNull(cart());
    }

    @Test
    public void sameProductAndTypeAgainRaisesItsAmount() throws Exception {
        // The same pid and type merge into one row: two adds give pcartamount 2. A new type is
        // appended as a second row with amount 1.
        openFromHome(0, 2);
        choose("单人套餐");
        addToCart();
        addToCart();
        assertEquals(1, cart().size());
        assertEquals(2, new JSONObject(cart().get(0)).getInt("pcartamount"));

        choose("双人套餐");
        addToCart();
        assertEquals(2, cart().size());
        JSONObject other = new JSONObject(cart().get(1));
        assertEquals("双人套餐", other.getString("ptype"));
        assertEquals(1, other.getInt("pcartamount"));
    }
}
