/*
 * Tests MainActivity's frame: the bottom navigation swaps the fragment in frame_layout and the
 * toolbar title, an "action" extra of "cart" opens the cart tab directly, and the back key exits
 * on a second press. Each test waits through ShopTest.idleUntil for the fragment it expects.
 */
package com.obvotec.maotuanandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;

import com.obvotec.maotuanandroid.Activity.MainActivity;
import com.obvotec.maotuanandroid.Fragment.AccountFragment;
import com.obvotec.maotuanandroid.Fragment.CartFragment;
import com.obvotec.maotuanandroid.Fragment.RecommonFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ShopTest {

    /**
     * The fragment currently held in frame_layout, or null before one is attached.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void bottomNavigationSwitchesTabsAndTitles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShopTest.idleUntil("home tab", () -> shown(activity) instanceof RecommonFragment);
        // The home tab leaves the title empty. The cart and account tabs set their own titles.
        assertEquals("", activity.getSupportActionBar().getTitle().toString());

        BottomNavigationView navigation = activity.findViewById(R.id.bv);
        navigation.findViewById(R.id.item_cart).performClick();
        ShopTest.idleUntil("cart tab", () -> shown(activity) instanceof CartFragment);
        assertEquals("购物车", activity.getSupportActionBar().getTitle().toString());

        navigation.findViewById(R.id.item_account).performClick();
        ShopTest.idleUntil("account tab", () -> shown(activity) instanceof AccountFragment);
        assertEquals("账户", activity.getSupportActionBar().getTitle().toString());

        navigation.findViewById(R.id.item_home).performClick();
        ShopTest.idleUntil("home tab again", () -> shown(activity) instanceof RecommonFragment);
    }

    @Test
    public void cartActionOpensCartTab() {
        // The same extra that DetailActivity's "去购物车" button sends.
        Intent intent = new Intent().putExtra("action", "cart");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShopTest.idleUntil("cart tab", () -> shown(controller.get()) instanceof CartFragment);
        // This test saves nothing to the cart, so the cart tab shows its empty view.
        assertTrue(controller.get().findViewById(R.id.empty).isShown());
    }

    @Test
    public void backOnceWarnsAndTwiceExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The key handling is driven through onKeyUp, so the event is an ACTION_UP.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The first press only shows the toast, and the process is still alive.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The second press kills the app's own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
