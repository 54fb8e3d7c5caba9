/*
 * Tests MainActivity's home list. Every test starts with the first page of 10 rows loaded, then
 * reads each row's text views by position. Scrolling a NestedScrollView to its bottom fetches the
 * next page, and the system property shop.offline makes one request fail. The menu buttons push
 * category lists onto the fragment back stack. The search bar's nav button opens the search field,
 * and its search action lists the matching products or shows a dialog.
 */
package com.obvotec.maotuanandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Activity.MainActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 4: the home list, the next page, the categories and the search. */
public class HomeTest extends ShopTest {
    /**
     * A fresh activity for each test, built in startHome.
     */
    private MainActivity activity;

    @Before
    public void startHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(10);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rcm_card);
    }

    /**
     * Checks the adapter count and the laid-out child count together, so that getChildAt(row) is
     * non-null for every row below rows.
     */
    private void waitForRows(int rows) {
        ShopTest.idleUntil(rows + " rows", () -> list() != null && list().getAdapter().getItemCount() == rows
                && list().getChildCount() == rows);
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void homeListsFirstPageOfCategory6() throws Exception {
        assertEquals("招牌烤鸭", text(0, R.id.textViewTitle));
        assertEquals("$ 88.00", text(0, R.id.textViewPrice));
        assertEquals("$ 108.00", text(0, R.id.textViewRPrice));
        TextView regular = list().getChildAt(0).findViewById(R.id.textViewRPrice);
        // The regular price must be drawn struck through.
        assertTrue((regular.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Orders placed by other tests add to the sold count.
        assertEquals("已售: " + ShopTest.shop("/wp-json/wc/v2/products/101").getInt("total_sales"),
                text(0, R.id.textViewCount));
        assertEquals("水疗套票", text(9, R.id.textViewTitle));
        // This product's pager holds a single image.
        ViewPager images = list().getChildAt(0).findViewById(R.id.productpager);
        assertEquals(1, images.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.viewPager).isShown());
        assertTrue(activity.findViewById(R.id.menu).isShown());
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPage() {
        NestedScrollView scroll = activity.findViewById(R.id.productScroll);
        // Waits until layout is done, because the bottom offset below is computed from measured
        // heights.
        ShopTest.idleUntil("layout", () -> !scroll.isLayoutRequested());
        // The child's height minus the viewport's height is the largest scroll, which reaches the
        // bottom and loads the next page: 10 rows become 12.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitForRows(12);
        assertEquals("蛋糕券", text(11, R.id.textViewTitle));
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScroll() {
        NestedScrollView scroll = activity.findViewById(R.id.productScroll);
        ShopTest.idleUntil("layout", () -> !scroll.isLayoutRequested());
        int bottom = scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight();
        // The next request to this path fails with an IOException, and the property is cleared
        // when that request is made.
        System.setProperty("shop.offline", "/wp-json/wc/v2/products");
        scroll.scrollTo(0, bottom);
        long until = System.currentTimeMillis() + 500;
        // Waits until the failed request has been made, plus 500 ms, so the list has time to show
        // whether it wrongly grew.
        ShopTest.idleUntil("the failure", () -> System.getProperty("shop.offline") == null
                && System.currentTimeMillis() > until);
        assertEquals(10, list().getAdapter().getItemCount());
        // Scrolling away and back to the bottom again is what retries the page.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, bottom);
        waitForRows(12);
    }

    @Test
    public void categoryButtonsOpenTheirCategoryOnTheBackStack() {
        // Each category replaces the list and adds one back-stack entry: 8 rows, then 5 rows with
        // 2 entries.
        activity.findViewById(R.id.menu_2).performClick();
        waitForRows(8);
        assertEquals("麻辣小龙虾", text(7, R.id.textViewTitle));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.findViewById(R.id.menu_3).performClick();
        waitForRows(5);
        assertEquals("保龄球畅打", text(4, R.id.textViewTitle));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Two backs pop both entries and return to the 10-row home list.
        activity.onBackPressed();
        activity.onBackPressed();
        waitForRows(10);
        assertEquals("招牌烤鸭", text(0, R.id.textViewTitle));
    }

    private void search(String text) {
        // The nav button has to be clicked before the field is shown and accepts text.
        activity.findViewById(R.id.mt_nav).performClick();
        EditText field = activity.findViewById(R.id.mt_editText);
        assertTrue(field.isShown());
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchListsTheMatches() {
        search("烤");
        waitForRows(2);
        assertEquals("招牌烤鸭", text(0, R.id.textViewTitle));
        assertEquals("韩式烤肉", text(1, R.id.textViewTitle));
    }

    @Test
    public void searchListsAProductWithoutImageOrRegularPrice() {
        search("水饺");
        waitForRows(2);
        assertEquals("鲜肉水饺", text(1, R.id.textViewTitle));
        // A product with no regular price shows an empty string, not "$ ".
        assertEquals("", text(1, R.id.textViewRPrice));
        // The first row, recycled for the second product, drops its regular price.
        list().getAdapter().bindViewHolder(list().getChildViewHolder(list().getChildAt(0)), 1);
        assertEquals("", text(0, R.id.textViewRPrice));
    }

    @Test
    public void searchWithoutMatchShowsItsDialog() {
        search("no such thing");
        // The dialog comes after the search answer, so the test waits for it rather than reading
        // it at once.
        ShopTest.idleUntil("dialog", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("找不到相关商品", dialog.getContentText());
        // A search with no match also empties the list.
        assertEquals(0, list().getAdapter().getItemCount());
    }
}
