/*
 * Hosts the app's main screen: a toolbar with a hidden search bar, a bottom navigation bar and one
 * frame layout whose content is swapped per tab. Selecting a tab, by a tap or by the simulated tap
 * made after the first layout pass, replaces the fragment in the frame layout and sets the action
 * bar title. A confirmed search puts a product-list fragment there, built with a search query URL.
 * The fragment tag doubles as the title that the back-stack listener restores, and the public
 * setters let other code show or hide the search bar and toolbar title.
 */
package com.obvotec.maotuanandroid.Activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mancj.materialsearchbar.MaterialSearchBar;
import com.obvotec.maotuanandroid.Adapter.BottomAdapter;
import com.obvotec.maotuanandroid.Fragment.AccountFragment;
import com.obvotec.maotuanandroid.Fragment.CartFragment;
import com.obvotec.maotuanandroid.Fragment.RecommonFragment;
import com.obvotec.maotuanandroid.R;

public class MainActivity extends AppCompatActivity
        implements MaterialSearchBar.OnSearchActionListener{

    private DrawerLayout drawer;
    /**
     * Measured height of the frame layout, set only when the runnable posted in onCreate runs
     * after layout; zero until then.
     */
    private int frameLayoutHeight;
    private MaterialSearchBar searchBar;
    private ImageView navIcon;
    private ViewPager mVp;
    private BottomNavigationView mBv;
    /**
     * Extras of the launching intent; null when the activity was started without extras, which the
     * posted runnable treats as a request for the home tab.
     */
    private Bundle bundle;
    /**
     * Value of the "action" extra; "cart" opens the cart tab at start-up.
     */
    private String action;
    private Toolbar toolbar;
    /**
     * Label of the last selected tab; the cart and account tabs also use it as the fragment tag.
     */
    private String title = "";
    private Fragment selectedFragment = null;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at zero
     * means the first press always shows the toast.
     */
    private long firstTime = 0;
    private TextView toolBarTitle;
    BottomNavigationView bottomNavigationView;

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setSearchBar(int newState) {
        searchBar.setVisibility(newState);
    }

    public void setToolBarTitle(int newState) {
        toolBarTitle.setVisibility(newState);
    }

    public void setToolBarTitleText(String text) {
        toolBarTitle.setText(text);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        toolBarTitle = findViewById(R.id.toolbar_title);
        bundle = getIntent().getExtras();
        searchBar = findViewById(R.id.searchBar);
        searchBar.setSearchIcon(0);
        /* Init search bar */
        searchBar.setOnSearchActionListener(this);
        /* Set search bar expand */
        searchBar.setNavButtonEnabled(true);
        /* Set search bar nav button to search */
        navIcon = findViewById(R.id.mt_nav);
        // The nav button's view is looked up by id so its image can be set to a search glyph; the
        // back-button case below sets the same glyph again after search closes.
        navIcon.setImageResource(R.drawable.ic_search_black_24dp);
        searchBar.setNavIconTint(Color.parseColor("#FFCF4B"));
        /* Set search bar style */
        searchBar.setClearIconTint(Color.parseColor("#FFCF4B"));
        // Handles the bar's own callbacks: confirming a search loads results, and its buttons open
        // or close the text field.
        searchBar.setOnSearchActionListener(new MaterialSearchBar.OnSearchActionListener() {
            @Override public void onSearchConfirmed(CharSequence text) {
                // Reads the bar's current text rather than the callback argument; Uri.encode
                // percent-escapes it, so a query "red tea" goes out as red%20tea.
                String productNameforSearch = searchBar.getText();
                /* show search results */
                Bundle bundle = new Bundle();
                bundle.putString("actionURL",
                        "https://shop.example/wp-json/wc/v2/products?search="
                                + Uri.encode(productNameforSearch) + "&consumer_key="
                                + "YOUR_CONSUMER_KEY&"
                                + "consumer_secret=YOUR_CONSUMER_SECRET&"
                                + "per_page=10&page=");
                // The results fragment replaces whatever tab content is in the frame layout and
                // gets an empty tag, like the home tab.
                RecommonFragment recommonFragment = new RecommonFragment();
                recommonFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_layout, recommonFragment, "")
                        .commit();
            }

            @Override public void onButtonClicked(int buttonCode) {
                switch (buttonCode) {
                    // The navigation button opens the text field; back closes it and resets the
                    // nav icon to the search drawable.
                    case MaterialSearchBar.BUTTON_NAVIGATION:
                        searchBar.enableSearch();
                        break;
                    case MaterialSearchBar.BUTTON_BACK:
                        searchBar.disableSearch();
                        navIcon.setImageResource(R.drawable.ic_search_black_24dp);
                        break;
                }
            }

            @Override public void onSearchStateChanged(boolean enabled) { }
        });
        setSupportActionBar(toolbar);
        // INVISIBLE keeps the bar's layout space while hidden, until setSearchBar makes it
        // visible.
        searchBar.setVisibility(View.INVISIBLE);
        final BottomNavigationView navigation = findViewById(R.id.bv);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Whenever the back stack changes, the fragment now in the frame layout gives its tag as
        // the action bar title, so the cart and account tabs restore their own labels and the home
        // and search fragments an empty title.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override public void onBackStackChanged() {
                Fragment fragment = getFragment();
                if (fragment != null) {
                    MainActivity.this.getSupportActionBar().setTitle(fragment.getTag());
                }
            }
        });
        final FrameLayout targetFrameLayout = findViewById(R.id.frame_layout);
        // post defers this until the view has been laid out, so getHeight returns the measured
        // height instead of 0 and the start-up tab is chosen only once the views exist.
        targetFrameLayout.post(new Runnable() {

            @Override
            public void run() {
                frameLayoutHeight = targetFrameLayout.getHeight();
                // Start-up tab: no extras or no action extra opens home, an action of "cart" opens
                // the cart, and any other action opens no tab here. performClick simulates a tap
                // on the item view so the selection listener below loads the fragment.
                if (bundle != null) {
                    action = bundle.getString("action");
                    if (action != null) {
                        if (action.equals("cart")) {
                            navigation.findViewById(R.id.item_cart).performClick();
                        }
                    } else {
                        navigation.findViewById(R.id.item_home).performClick();
                    }
                } else {
                    navigation.findViewById(R.id.item_home).performClick();
                }
            }

        });
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Double-press to exit, traced: with firstTime 0, a press at 10000 ms differs by over
        // 2000, shows the toast, stores 10000 and consumes the event; a press at 11500 differs by
        // 1500 and ends the process. A gap of exactly 2000 ms also ends it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {          //如果两次按键时间间隔大于2秒，则不退出
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;//更新firstTime
                return true;
            } else {                                                    //两次按键小于2秒时，退出应用
                // Ends the app's process outright instead of passing the key on to super.onKeyUp.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        // Any other key falls through to the default handling.
        return super.onKeyUp(keyCode, event);
    }

    private Fragment getFragment() {
        // Returns the fragment now in the frame layout, or null when none has been added yet.
        return getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Adds the three tab fragments in the order home list, cart, account, then attaches the
     * adapter to the given pager.
     */
    private void setupViewPager(ViewPager viewPager) {
        BottomAdapter adapter = new BottomAdapter(getSupportFragmentManager());
        adapter.addFragment(new RecommonFragment());
        adapter.addFragment(new CartFragment());
        adapter.addFragment(new AccountFragment());
        viewPager.setAdapter(adapter);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener
            mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Each known id sets the title, hides the up and home icons and swaps in a new fragment;
        // returning true marks the item selected, while an unknown id returns false and leaves the
        // selection unchanged.
        @Override public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_home:
                    title = "HOME";
                    // Home shows no title; its fragment tag is empty too, so a back-stack change
                    // also sets an empty title.
                    getSupportActionBar().setTitle("");
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    /* go to recommon fragment */
                    Bundle bundle = new Bundle();
                    // Product query limited to one category id with ten items per page; the URL
                    // ends with an empty page parameter.
                    bundle.putString("actionURL",
                            "https://shop.example/wp-json/wc/v2/products?category=6&consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET&per_page=10&page=");
                    selectedFragment = RecommonFragment.newInstance();
                    selectedFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_layout, selectedFragment, "").commit();
                    return true;
                case R.id.item_cart:
                    title = "购物车";
                    getSupportActionBar().setTitle(title);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    // The title also becomes the fragment tag, so onBackStackChanged restores the
                    // same label.
                    selectedFragment = CartFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_layout, selectedFragment, title).commit();
                    return true;
                case R.id.item_account:
                    title = "账户";
                    getSupportActionBar().setTitle(title);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    // Same pattern as the cart tab, with the account label as both title and tag.
                    selectedFragment = AccountFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_layout, selectedFragment, title).commit();
                    return true;
            }
            return false;
        }
    };

    /**
     * Required by the listener interface the activity implements; left empty.
     */
    @Override public void onSearchStateChanged(boolean enabled) { }

    @Override public void onSearchConfirmed(CharSequence text) { }

    @Override public void onButtonClicked(int buttonCode) { }

}
