/*
 * Shows one product fetched by the id passed in the launching intent, and lets the user pick a
 * variant and add it to a cart kept in shared preferences. onCreate wires the views and sends a
 * GET for the product. Its response loads the HTML description into the WebView, fills the variant
 * list, and sets an onPageFinished hook. When that page finishes, the getImage task downloads the
 * images off the main thread, builds both the card product and currentProduct, and reveals the
 * hidden views. The variant list clicks and the add-to-cart button then read and change
 * currentProduct, so they depend on that task having run first.
 */
package com.obvotec.maotuanandroid.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.obvotec.maotuanandroid.Adapter.DetailAdapter;
import com.obvotec.maotuanandroid.Adapter.ListAdapter;
import com.obvotec.maotuanandroid.Bean.MealType;
import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.NonScrollListView;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    private Context context;
    private LinearLayout titleLayout, progressLayout;
    private RecyclerView recyclerView;
    private List<Product> productList;
    private List<MealType> mealTypes;
    private NonScrollListView listView;
    private ListAdapter listAdapter;
    private RequestQueue requestQueue;
    /**
     * pmeal stays null until a variant row is clicked; the add-to-cart handler uses it to tell
     * whether a variant has been chosen.
     */
    private String actionURL, pname, pid, htmlString, pmeal;
    private List<String> imgs;
    private Intent intent;
    private Product currentProduct;
    private MealType currentMealType;
    /**
     * Filled by getImage with every image address from the response, then copied into the cart
     * entry by setPimgUrl.
     */
    List<String> urls;
    private WebView webView;
    private ScrollView scrollView;
    DetailAdapter detailAdapter;
    private Button addToCart;
    private SharedPreferencesHelper sph;
    /**
     * The cart, held as product JSON strings under the "shopcar" key; each add writes the whole
     * list back.
     */
    ArrayList<String> currentProducts;
    private List<Product> cartList;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_detail);

        productList = new ArrayList<>();
        urls = new ArrayList<>();

        recyclerView = findViewById(R.id.detail_card);
        progressLayout = findViewById(R.id.linlaHeaderProgress);
        scrollView = findViewById(R.id.detail_content);
        // The spinner is hidden again either by onPostExecute or by the product request's error
        // listener.
        progressLayout.setVisibility(View.VISIBLE);

        titleLayout = findViewById(R.id.title);

        addToCart = findViewById(R.id.addtoccart);
        // Stays invisible until onPostExecute has built currentProduct.
        addToCart.setVisibility(View.INVISIBLE);

        sph = new SharedPreferencesHelper(this, "obvotec");
        currentProducts = sph.getArrayList("shopcar");
        // If no cart list is stored and null comes back, start with an empty list so the size,
        // remove and add calls below work.
        if(currentProducts == null) {
            currentProducts = new ArrayList<String>();
        }

        webView = findViewById(R.id.webview);
        webView.setPadding(0,0,0,0);
        webView.setInitialScale(150);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true for ACTION_MOVE consumes drags, so the WebView never scrolls its own
        // content; taps and other actions are not consumed.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        // SINGLE_COLUMN layout and 150 text zoom fit the description into one readable column; the
        // view stays hidden until the images have loaded.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setTextZoom(150);
        webView.getSettings().setJavaScriptEnabled(true);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        listAdapter = new ListAdapter(this);
        listView = findViewById(R.id.dlistview);
        listView.setVisibility(View.INVISIBLE);
        mealTypes = new ArrayList<>();
        // The adapter works on this same mealTypes list, so the variant responses below only add
        // to it and call notifyDataSetChanged.
        listAdapter.setList(mealTypes);
        listView.setAdapter(listAdapter);

        addToCart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A null pmeal means no variant row was clicked yet, which leads to the error
                // dialog in the else branch.
                if (pmeal != null) {

                    // check if this meal was added before
                    String productJsonString = null;
                    try {
                        // Scans the saved cart for an entry with the same pid and ptype. A
                        // matching entry's JSON is kept for removal, and its stored amount is
                        // reloaded into currentProduct. If several entries match, the last one
                        // wins. A parse error ends the scan silently.
                        if(currentProducts.size() != 0){
                            for (int i = 0; i < currentProducts.size(); i++) {
                                Product p = new Product(new JSONObject(currentProducts.get(i)));
                                if (currentProduct.getPid().equals(p.getPid()) && currentProduct.getPtype().equals(p.getPtype())) {
                                    productJsonString = currentProducts.get(i);
                                    currentProduct = new Product(new JSONObject(currentProducts.get(i)));

                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    // With no match this is remove(null), which leaves a list of JSON strings
                    // unchanged; with a match the old entry is dropped so the re-added one
                    // replaces it.
                    currentProducts.remove(productJsonString);

                    // Example: an entry saved with amount 2 is reloaded above and saved back with
                    // 3, while a variant not yet in the cart starts at 1.
                    if (productJsonString != null) {
                        currentProduct.setCartAmount(currentProduct.getCartAmount() + 1);
                    } else {
                        currentProduct.setCartAmount(1);
                    }
                    currentProduct.setPimgUrl(urls);

                    System.out.println("!!!!!added item " + currentProduct.getJsonInfo().toString());
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!ID " + currentMealType.getPid());
                    // add or update item in the shopping cart
                    currentProducts.add(currentProduct.getJsonInfo().toString());
                  
                    
          // Persists the whole updated list, so the cart outlives this activity.
          sph.saveArrayList(currentProducts, "shopcar");
                    

                    SweetAlertDialog sad = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE).
                            setTitleText("新消息").
                            setContentText("成功加入购物车！");

                    sad.show();
                    // The dialog's confirm button is looked up only after show(); it is relabelled
                    // and restyled to open the cart.
                    Button btn2 = sad.findViewById(R.id.confirm_button);
                    btn2.setText("去购物车");

                    btn2.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            System.out.println("111111111111111111111111111");
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("action", "cart");
                            startActivity(intent);
                        }
                    });

                    btn2.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    btn2.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                } else {
                    SweetAlertDialog sad = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE).
                            setTitleText("提示").
                            setContentText("请先选择套餐");
                    sad.show();
                    Button btn2 = sad.findViewById(R.id.confirm_button);
                    btn2.setText("确定");
                    btn2.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                    btn2.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // select marks the row. The variant's price, type and id are copied into
                // currentProduct, so the cart entry and the duplicate check use the variant id
                // rather than the parent product id. Example: type "Large" and price "30" give
                // pmeal "Large 30".
                listAdapter.select(position);
                currentMealType = (MealType)listAdapter.getItem(position);
                currentProduct.setPprice(currentMealType.getPprice());
                currentProduct.setPtype(currentMealType.getPtype());
                currentProduct.setPid(currentMealType.getPid());
                pmeal = currentMealType.getPtype() + " " + currentMealType.getPprice();
            }
        });

        intent = getIntent();

        detailAdapter = new DetailAdapter(DetailActivity.this, productList);

        // pid selects the product to fetch. pname titles the action bar before any response
        // arrives.
        pid = intent.getStringExtra("pid");
        pname = intent.getStringExtra("pname");

        prepareModules();

        requestQueue = Volley.newRequestQueue(this);
        // The product endpoint is addressed by pid, and the API key pair is passed as query
        // parameters.
        actionURL = "https://shop.example/wp-json/wc/v2/products/" + pid +"?consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, actionURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // These locals shadow the pid and pname fields; only the list handed to
                    // getImage uses them.
                    String pid = response.getString("id");
                    String pname = response.getString("name");
                    imgs = new ArrayList<>();

                    JSONArray images = response.getJSONArray("images");

                    htmlString = response.getString("description");
                    // The HTML is base64-encoded and loaded with the "base64" encoding, so
                    // characters such as # and % in the markup reach the WebView unchanged instead
                    // of being read as URL syntax.
                    webView.loadData(Base64.encodeToString(htmlString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");


                    for (int i = 0; i < images.length(); i++) {
                        JSONObject jsonObjectPImg = images.getJSONObject(i);
                        String pimg = jsonObjectPImg.getString("src");
                        imgs.add(pimg);
                    }
                    String pprice = response.getString("price");

                    JSONArray variations = response.getJSONArray("variations");
                    Log.d("JSON!!!!!: ", variations.length() + "");

                    // Each variation id gets its own request. Responses can arrive in any order,
                    // so the rows appear in arrival order, not in the order of the variations
                    // array. A row's label is the first attribute's "option"; a response without
                    // it is skipped silently.
                    if (variations.length() != 0) {
                        for (int j = 0; j < variations.length(); j++) {
                            String variationJSONURL = "https://shop.example/wp-json/wc/v2/products/" + variations.getString(j) +"?consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
                            // A final copy, so the inner listener can capture it as the MealType
                            // id.
                            final String variationPid = variations.getString(j);
                           final JsonObjectRequest variationRequest = new JsonObjectRequest(Request.Method.GET, variationJSONURL, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        JSONArray attributes = response.getJSONArray("attributes");
                                        JSONObject jsonObjectPLabel = attributes.getJSONObject(0);
                                        String label = jsonObjectPLabel.getString("option");
                                        String price = response.getString("price");

                                        MealType mealType = new MealType(label,price,variationPid);
                                        mealTypes.add(mealType);
                                        listAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {

                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    volleyError.printStackTrace();
                                }
                            });
                            requestQueue.add(variationRequest);
                        }
                    } else {
                        System.out.println("111111111111111111111111");
                        // With no variations, one row labelled "套餐价格" carries the product's own
                        // price and id.
                        MealType mealType = new MealType("套餐价格", pprice, pid);
                        mealTypes.add(mealType);
                        listAdapter.notifyDataSetChanged();
                    }

                    String sells = response.getString("total_sales");
                    // Positional layout read by doInBackground: 0 id, 1 name, 2 price, 3 sales,
                    // and image URLs from index 4. For example, two images give a list of size 6.
                    final ArrayList<String> list = new ArrayList<>();

                    list.add(pid);
                    list.add(pname);
                    list.add(pprice);
                    list.add(sells);

                    for (int i = 0; i < imgs.size(); i++) {
                        list.add(imgs.get(i));
                    }

                    // The images are fetched only after the description page has finished loading.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView webView, String s) {
                            new getImage().execute(list);
                        }
                    });


                    // The adapter is attached now, but productList stays empty until onPostExecute
                    // adds the card.
                    recyclerView.setAdapter(detailAdapter);
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // On failure the spinner is hidden and a toast is shown, while the button, list
                // and WebView stay hidden.
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(context, "加载失败", Toast.LENGTH_LONG).show();
            }
        });

        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers, so queued requests are no longer processed once the
        // activity is gone.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Takes the positional list built in the product response and returns the card product. As a
     * side effect, it also sets currentProduct and appends to urls.
     */
    private class getImage extends AsyncTask<ArrayList<String>, String, Product> {

        List<Drawable> draws = new ArrayList<>();
        List<Bitmap> bitmaps = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Product doInBackground(ArrayList<String>... values) {
            List<String> list = values[0];
            String pid = list.get(0);
            String pname = list.get(1);
            String pprice = list.get(2);
            String sells = list.get(3);


            // Glide's get() blocks until the bitmap is ready, which is why this runs in the
            // background; images are requested at 980x700. Every URL goes into urls, even when its
            // download fails, so urls can be longer than bitmaps.
            for (int i = 4; i < list.size(); i++) {
                urls.add(list.get(i));
                try {
                    Bitmap bitmap = Glide.with(context)
                            .asBitmap()
                            .load(list.get(i))
                            .into(980,700)
                            .get();
                    bitmaps.add(bitmap);
                } catch (Exception e) {
                    System.out.println("!!!!!!!" + e.getMessage());
                }
            }

            // The card shows "已售 " plus the sales count. currentProduct starts with amount 1 and
            // the type "两人套餐" until a row click replaces its type, price and id.
            Product product = new Product(pid, pname, pprice, "", "两人套餐", "已售 " + sells, bitmaps);
            currentProduct = new Product(pid, pname, pprice,  "两人套餐", 1, bitmaps, urls);
            return product;
        }

        @Override
        protected void onPostExecute(Product product) {
            // Runs on the main thread: adds the card, hides the spinner and reveals the views that
            // were kept hidden until now.
            productList.add(product);
            progressLayout.setVisibility(View.GONE);
            detailAdapter.notifyDataSetChanged();
            titleLayout.setBackgroundColor(Color.parseColor("#d9d7d7"));
            listView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            addToCart.setVisibility(View.VISIBLE);
            scrollView.smoothScrollTo(0,10);
            webView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void prepareModules() {
        // The name is wrapped in a font tag with color #000 so the action bar title renders black.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000\">" + pname + "</font>"));
    }
}
