/*
 * Shows a banner pager, three category buttons and a product list that loads one page at a time
 * from a JSON endpoint. onCreateView wires the views and asks for the first page through
 * getRecoList, and a scroll listener asks for the next page when the bottom is reached. Each
 * product in a response is flattened into a string list and handed to a getImage task, which loads
 * its images off the main thread and builds a Product. onPostExecute appends that Product to
 * productList, which it shares with RcmAdapter, and moves currentPage forward once a full page has
 * arrived. currentPage and previousPage together keep the same page from being requested twice.
 */
package com.obvotec.maotuanandroid.Fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.obvotec.maotuanandroid.Activity.MainActivity;
import com.obvotec.maotuanandroid.Adapter.ImageSliderAdapter;
import com.obvotec.maotuanandroid.Adapter.RcmAdapter;
import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommonFragment extends Fragment{
    private RecyclerView recyclerView;
    RcmAdapter rcmAdapter;
    private ViewPager pager;
    private ViewPager productPager;
    private ProgressBar progressBar;
    private ProgressBar showMoreProgress;
    private LinearLayout progressLinear;
    private LinearLayout menuLinear;
    private Button btnMenu1;
    private Button btnMenu2;
    private Button btnMenu3;
    private RequestQueue requestQueue;
    private JsonObjectRequest objectRequest;
    /**
     * The same list object is handed to RcmAdapter, so items added in onPostExecute appear after
     * notifyDataSetChanged without giving the adapter a new list.
     */
    private List<Product> productList;
    /**
     * The next page number to request. It moves forward only when productList holds exactly
     * currentPage * PERPAGE items.
     */
    private int currentPage = 1;
    /**
     * The page last sent to the server. The error listener sets it back to 0 so the same page can
     * be requested again.
     */
    private int previousPage = 0;
    private NestedScrollView scrollView;
    private String actionURL;
    /**
     * The paging guard counts items in steps of this size, so it has to equal the per_page value
     * in the request URLs.
     */
    private static final int PERPAGE = 10;
    private Context context;
    private boolean isPageChanged = false;
    /**
     * Built again for every product in a response; it holds at most that product's first image
     * URL.
     */
    private List<String> imgs = null;
    List<View> pages = new ArrayList<>();
    /**
     * Images for the banner slider.
     */
    Integer[] mResources = {
            R.drawable.ad,
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rcm_layout,container,false);
        context = view.getContext();
        // Casts the host to MainActivity, so this fragment only works inside that activity.
        prepareModules();
        pager = view.findViewById(R.id.viewPager);
        productPager = view.findViewById(R.id.productpager);
        pager.setVisibility(View.INVISIBLE);

        progressBar = view.findViewById(R.id.progressBar);
        showMoreProgress = view.findViewById(R.id.more_progress);
        progressLinear = view.findViewById(R.id.linlaHeaderProgress);
        menuLinear = view.findViewById(R.id.menu);
        scrollView = view.findViewById(R.id.productScroll);
        btnMenu1 = view.findViewById(R.id.menu_1);
        btnMenu2 = view.findViewById(R.id.menu_2);
        btnMenu3 = view.findViewById(R.id.menu_3);
        //最好动态获取宽度来调整高度

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 当前设备的屏幕宽度除4
        int screenWidth = Math.round(displayMetrics.widthPixels / 4.0F);
        // Sets the banner height to a quarter of the screen width; for example, a 1080 px wide
        // screen gives 1080 / 4 = 270 px.
        pager.getLayoutParams().height = screenWidth;
        menuLinear.setVisibility(View.INVISIBLE);

        ImageSliderAdapter pagerAdapter = new ImageSliderAdapter(view.getContext(), mResources);
        productList = new ArrayList<>();
        // Starting at page 1 with previousPage 0 lets the first getRecoList call pass its guard:
        // the list size 0 equals (1 - 1) * 10, and 0 differs from 1.
        currentPage = 1;
        previousPage = 0;
        recyclerView = view.findViewById(R.id.rcm_card);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        rcmAdapter = new RcmAdapter(context, productList);

        // The header progress stays visible until the first product is added in onPostExecute.
        progressLinear.setVisibility(View.VISIBLE);
        pager.setAdapter(pagerAdapter);

        // The URL must end where a page number can be appended, because requests are sent to url +
        // page.
        actionURL = getArguments().getString("actionURL");
        requestQueue = Volley.newRequestQueue(context);

        getRecoList(actionURL, currentPage);
        btnMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new instance of this fragment for another category and adds the swap to
                // the back stack, so Back returns to the current list.
                Fragment fragment = new RecommonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("actionURL", "https://shop.example/wp-json/wc/v2/products?category=6&consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET&per_page=10&page=");
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_layout,fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        btnMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the first button, with a different category in the URL.
                Fragment fragment = new RecommonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("actionURL", "https://shop.example/wp-json/wc/v2/products?category=7&consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET&per_page=10&page=");
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_layout,fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        btnMenu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the first button, with a third category in the URL.
                Fragment fragment = new RecommonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("actionURL", "https://shop.example/wp-json/wc/v2/products?category=10&consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET&per_page=10&page=");
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_layout,fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        if(scrollView != null){
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    if ( scrollY > oldScrollY ) {
                        Log.i("", "Scroll DOWN");
                    }
                    if ( scrollY < oldScrollY ) {
                        Log.i("", "Scroll UP");
                    }

                    if ( scrollY == 0 ) {
                        Log.i("", "TOP SCROLL");
                    }

                    // True when the scroll position reaches the content height minus the viewport
                    // height. The listener can fire several times at the bottom, and getRecoList's
                    // guard drops the repeats.
                    if ( scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() ) {
                        getRecoList(actionURL, currentPage);
                        System.out.println("currentPage!!!!: "+currentPage);
                        Log.i("", "BOTTOM SCROLL!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                }
            });
        }

        recyclerView.setAdapter(rcmAdapter);
        return view;
    }
    public void getRecoList(final String url, int page) {

        // A request goes out only when every earlier page is full and this page has not already
        // been sent. For example, with 10 items loaded and currentPage 2, 10 == (2 - 1) * 10
        // passes; with 15 items after a short page, nothing more is requested.
        if(productList.size() == (page-1) * PERPAGE && previousPage != currentPage){
            // Set before the request is sent, so scroll events that arrive while it is in flight
            // do not send it again.
            previousPage = currentPage;
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url + page, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // An empty page shows a "not found" dialog. The loop below then does
                            // nothing, so currentPage does not change.
                            if(response.length() == 0){
                                progressBar.setVisibility(View.INVISIBLE);
                                SweetAlertDialog sDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("提示")
                                        .setContentText("找不到相关商品");
                                sDialog.show();
                                Button btn = sDialog.findViewById(R.id.confirm_button);
                                btn.setText("确定");
                                btn.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                                btn.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                            }
                            for (int i = 0; i < response.length(); i++) {
                                // org.json getters throw when a key is missing, so a product
                                // without one of these fields is skipped by the catch.
                                try {
                                    JSONObject pro = response.getJSONObject(i);
                                    String proId = pro.getString("id");
                                    String proName = pro.getString("name");
                                    String proRegularPrice = pro.getString("regular_price");
                                    imgs = new ArrayList<>();
                                    JSONArray imgArray = pro.getJSONArray("images");
                                    if(imgArray != null){
                                        // Takes at most one image per product: the smaller of the
                                        // array length and 1.
                                        int imgLength = imgArray.length()<1 ? imgArray.length():1;
                                        for (int j=0;j<imgLength;j+=1){
                                            JSONObject jsonLoc = imgArray.getJSONObject(j);
                                            imgs.add(jsonLoc.getString("src"));
                                        }
                                        System.out.println("src!!!!!!!!!!!!!!!!"+ imgs);
                                        String proPrice = pro.getString("price");
                                        String proSales = pro.getString("total_sales");
                                        // id, name, price, total sales, regular price, then the image URLs
                                        ArrayList<String> productInfo = new ArrayList<>();

                                        productInfo.add(proId);
                                        productInfo.add(proName);
                                        productInfo.add(proPrice);
                                        productInfo.add(proSales);
                                        productInfo.add(proRegularPrice);
                                        for (int index = 0; index < imgs.size(); index++){
                                            productInfo.add(imgs.get(index));
                                        }

                                        // Each product gets its own task, and the product reaches
                                        // the list only when that task finishes.
                                        new getImage().execute(productInfo);
                                    }
                                } catch (Exception e) {

                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only logged. Resetting previousPage lets the next scroll to the
                            // bottom try the same page again.
                            Log.d("Error.Response", error.toString());
                            // the page may be asked for again
                            previousPage = 0;
                        }
                    }
            );
            // Volley delivers the response or the error to the listeners above on the main thread.
            requestQueue.add(request);
        }

    }

    @Override
    public void onDestroyView() {
        // Stops this queue's dispatchers once the view is gone, so no further requests from it are
        // sent.
        requestQueue.stop();
        super.onDestroyView();
    }

    /**
     * Sets no arguments, while onCreateView reads actionURL from the arguments.
     */
    public static RecommonFragment newInstance() {
        return new RecommonFragment();
    }

    public void btnMenuOnclickListener(String url){

    }
    /**
     * Hides the host toolbar's title and shows its search bar while this list is on screen.
     */
    private void prepareModules() {
        ((MainActivity) getActivity()).setToolBarTitle(View.GONE);
        ((MainActivity) getActivity()).setSearchBar(View.VISIBLE);
    }
    /**
     * Performs a blocking network read and decodes the whole stream into a drawable, so it cannot
     * run on the main thread.
     */
    public static Drawable drawableFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();

        return new BitmapDrawable(BitmapFactory.decodeStream(input));
    }

    /**
     * Returns null on any exception, so callers get null entries instead of an error.
     */
    public static Drawable loadImageFromWeb(String url)
    {
        try
        {
            InputStream is = (InputStream) new URL(url).getContent();
            Drawable d = Drawable.createFromStream(is, "src name");
            is.close();
            return d;
        }catch (Exception e) {
            System.out.println("Exc="+e);
            return null;
        }
    }
    /**
     * Returns null on an IOException and otherwise decodes the response body into a bitmap.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            return null;
        }
    }
    // Loads a product's images in the background and adds the product to the list
    private class getImage extends AsyncTask<ArrayList<String>, String, Product>{

        /**
         * Each task instance has its own lists, so images from different products never mix.
         */
        List<Bitmap> bitmaps = new ArrayList<>();
        List<Drawable> draws = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Product doInBackground(ArrayList<String>... s) {
            // Reads the layout built in onResponse; entries from index 5 onward are image URLs.
            ArrayList<String> productInfo = s[0];
            String proId = productInfo.get(0);
            String proName = productInfo.get(1);
            String proPrice = productInfo.get(2);
            String proSales = productInfo.get(3);
            String proRegularPrice = productInfo.get(4);
            for (int i=5;i<productInfo.size();i+=1){
                // Loads the image as a drawable, a second download of the same URL besides the
                // Glide call below.
                draws.add(loadImageFromWeb(productInfo.get(i)));
                try {
                    // Glide's get() blocks this background thread until a 680 x 510 bitmap is
                    // ready. A failed load is skipped, so bitmaps may be empty.
                    Bitmap bitmap = Glide.with(context)
                            .asBitmap()
                            .load(productInfo.get(i))
                            .into(680, 510)
                            .get();
                    bitmaps.add(bitmap);
                }
                catch (Exception e) {

                }
            }
            // Every product gets this same type label whatever the response contains.
            String proType = "两人套餐";
            return new Product(proId, proName, proPrice, proRegularPrice, proType, proSales,bitmaps);
        }

        @Override
        protected void onPostExecute(Product p) {
            // Uses Product's equality to avoid adding the same product twice.
            if(!productList.contains(p)){
                productList.add(p);
            }
            // Refreshes the whole list, because the adapter holds productList itself.
            rcmAdapter.notifyDataSetChanged();
            if(progressLinear.getVisibility() == View.VISIBLE){
                progressLinear.setVisibility(View.GONE);
            }
            // The menu and banner are shown once at least one product has loaded.
            menuLinear.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            // A full page moves paging forward. For example, when the 10th product of page 1
            // arrives, 10 == 1 * 10, so currentPage becomes 2 and the next scroll to the bottom
            // requests page 2. With fewer items, the "more" spinner is hidden.
            if(productList.size() == currentPage * PERPAGE) {
                currentPage += 1;
                showMoreProgress.setVisibility(View.VISIBLE);
            }else{
                showMoreProgress.setVisibility(View.GONE);
            }
        }
    }

}
