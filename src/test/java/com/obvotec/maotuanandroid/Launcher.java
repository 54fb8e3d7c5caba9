package com.obvotec.maotuanandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host (run it by name: mvn test -Dtest=Launcher). It
 * launches MainActivity against the shop stand-in, runs the main looper until the home list has
 * loaded, prints what the toolbar and the rows show, and saves a screenshot of the window to
 * target/screenshot.png. The window is tall enough for the whole first page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2800dp-hdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShopTest.idleUntil("the home list", () -> {
            RecyclerView list = activity.findViewById(R.id.rcm_card);
            return list != null && list.getAdapter().getItemCount() == 10
                    && activity.findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE;
        });
        ShopTest.idleUntil("the rows laid out", () -> !activity.getWindow().getDecorView().isLayoutRequested());

        System.out.println("Toolbar title: \"" + activity.getSupportActionBar().getTitle() + "\"");
        RecyclerView list = activity.findViewById(R.id.rcm_card);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.textViewTitle) + "  " + text(row, R.id.textViewPrice)
                    + "  (" + text(row, R.id.textViewRPrice) + ")  " + text(row, R.id.textViewCount));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
