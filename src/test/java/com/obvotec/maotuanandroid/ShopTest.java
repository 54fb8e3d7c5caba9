package com.obvotec.maotuanandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests, with their helpers: the host's part of waiting for the shop stand-in, the
 * app's stored state, and reading back what the stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    private final AtomicInteger pending = new AtomicInteger();

    /**
     * The app's AsyncTasks run one at a time, as AsyncTask.execute runs them, on this test's own
     * thread, so that none of them outlives it.
     */
    @Before
    public void runBackgroundWorkInOrder() {
        ExecutorService background = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        });
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /**
     * Lets the app's image tasks finish while this test's main looper still runs: they wait for
     * Glide's answers on it. Done when none has run for a while.
     */
    @After
    public void finishBackgroundWork() {
        long[] quietSince = {System.currentTimeMillis()};
        idleUntil("background work", () -> {
            if (pending.get() > 0) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    /** Runs the main looper until the condition holds: Volley and AsyncTask answer through it. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static SharedPreferencesHelper prefs() {
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "obvotec");
    }

    /** What LoginActivity stores for the seed's customer 1. */
    public static void logIn() {
        SharedPreferencesHelper sph = prefs();
        sph.put("logged_user_id", "1");
        sph.put("logged_user_email", "demo@shop.example");
        sph.put("logged_user_mobile", "0412345678");
        sph.put("logged_user_fname", "小明");
        sph.put("logged_user_lname", "王");
    }

    /** Cart rows as DetailActivity saves them. */
    public static void putInCart(Product... products) {
        ArrayList<String> cart = new ArrayList<>();
        for (Product product : products) {
            cart.add(product.getJsonInfo().toString());
        }
        prefs().saveArrayList(cart, "shopcar");
    }

    public static Product cartItem(String pid, String name, String type, String price, int amount, String image) {
        return new Product(pid, name, price, type, amount, null,
                List.of("https://shop.example/wp-content/uploads/" + image + ".png"));
    }

    /** A GET to the stand-in, as the app makes it. */
    public static JSONObject shop(String path) throws Exception {
        try (InputStream in = new URL("https://shop.example" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
