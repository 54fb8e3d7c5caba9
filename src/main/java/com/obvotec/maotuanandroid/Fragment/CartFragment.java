/*
 * Shows the cart saved under "shopcar" in the "obvotec" preferences, a list of product JSON
 * strings. onCreateView parses each string and adds price times amount to totalPrice. It then
 * starts one getImage task per product, which loads the image off the main thread and appends a
 * Product to productList, the list behind CartAdapter. setPriceCount rebuilds the three summary
 * rows in keyPairs whenever totalPrice or discount changes. Coupon verification sets discount from
 * a GET reply. Submitting while logged in builds an order: a nonzero total stores it and opens
 * PaymentMethodActivity, and a zero total posts it directly through generateOrder. A left swipe
 * removes an item from the saved list and from the adapter, then recomputes the prices.
 */
package com.obvotec.maotuanandroid.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.obvotec.maotuanandroid.Activity.MainActivity;
import com.obvotec.maotuanandroid.Activity.OrderCompletedActivity;
import com.obvotec.maotuanandroid.Activity.PaymentMethodActivity;
import com.obvotec.maotuanandroid.Adapter.CartAdapter;
import com.obvotec.maotuanandroid.Adapter.CartListAdapter;
import com.obvotec.maotuanandroid.Bean.KeyPair;
import com.obvotec.maotuanandroid.Bean.Order;
import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.Interface.RecyclerItemTouchHelperListener;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.NonScrollListView;
import com.obvotec.maotuanandroid.Tool.RecyclerItemTouchHelper;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment implements RecyclerItemTouchHelperListener {
    RecyclerView recyclerView;
    RelativeLayout relativeLayout;
    LinearLayout linearLayout;
    CartAdapter cartAdapter;
    List<Product> productList;
    List<String> actionUrls;
    SharedPreferencesHelper sph;
    Button btnSubmit, btnCouponVerify;
    NonScrollListView listView;
    ScrollView scrollView;
    CartListAdapter listAdapter;
    List<KeyPair> keyPairs;
    TextView textCoupon;
    Context context;
    /**
     * Built in the submit listener just before generateOrder is called, so generateOrder always
     * posts the order made for that click.
     */
    private JSONObject order;
    private RequestQueue requestQueue;
    private String currentUserEmail, currentUserFname, currentUserLname, currentUserMobile, currentUserID;
    /**
     * Dollar amounts kept as doubles and rounded to cents after each change.
     */
    double totalPrice = 0;
    double discount = 0;
    double finalPrice = 0;
    int heightActionBar;
    private String actionURL;
    private Order currentOrder;
    private SweetAlertDialog sad;
    private String couponNum;
    /**
     * Set only on the zero-total path; generateOrder's callbacks use it to decide whether to close
     * the progress dialog and navigate.
     */
    boolean payFree = false;
    /**
     * The raw saved strings; onSwiped removes from this list and saves it back, so it is the
     * cart's persisted state.
     */
    ArrayList<String> productJsonList;

    RelativeLayout emptyLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cart_layout, container, false);
        recyclerView = rootView.findViewById(R.id.shop_cart);
        scrollView = rootView.findViewById(R.id.scroll_cart);
        emptyLayout = rootView.findViewById(R.id.empty);
        listView = rootView.findViewById(R.id.price_count);
        relativeLayout = rootView.findViewById(R.id.cartcontent);
        linearLayout = rootView.findViewById(R.id.buttons);
        btnSubmit = rootView.findViewById(R.id.submit_order);
        btnCouponVerify = rootView.findViewById(R.id.coupon_verify);
        textCoupon = rootView.findViewById(R.id.coupon);
        emptyLayout.setVisibility(View.GONE);
        // The submit button and price area stay hidden until the first getImage task finishes.
        btnSubmit.setVisibility(View.INVISIBLE);
        relativeLayout.setVisibility(View.INVISIBLE);
        recyclerView.setHasFixedSize(true);
        context = getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
//init
        sph = new SharedPreferencesHelper(context, "obvotec");
        // Null when nothing has been saved yet, which the branch below treats the same as an empty
        // list.
        productJsonList = sph.getArrayList("shopcar");
        productList = new ArrayList<>();
        listAdapter = new CartListAdapter(context);
        keyPairs = new ArrayList<>();
        requestQueue = Volley.newRequestQueue(context);
        currentUserID = sph.getSharedPreference("logged_user_id");
        currentUserMobile = sph.getSharedPreference("logged_user_mobile");
        currentUserEmail = sph.getSharedPreference("logged_user_email");
        currentUserFname = sph.getSharedPreference("logged_user_fname");
        currentUserLname = sph.getSharedPreference("logged_user_lname");
        listAdapter.setList(keyPairs);
        listView.setAdapter(listAdapter);
        prepareModules();
        actionUrls = new ArrayList<>();
        //If user has cart info
        if (productJsonList != null) {
            if (productJsonList.size() != 0) {
                for (int i = 0; i < productJsonList.size(); i++) {
                    try {
                        JSONObject productJson = new JSONObject(productJsonList.get(i));
                        Product curProduct = new Product(productJson);
                        ArrayList<String> productInfo = new ArrayList<>();
                        productInfo.add(curProduct.getPid());

                        productInfo.add(curProduct.getPname());
                        productInfo.add(curProduct.getPprice());
                        // Adds and then rounds to cents. Example: price "12.5" with amount 3 adds
                        // 37.5, and Math.round(3750.0)/100.0 gives back 37.5, which removes binary
                        // drift such as 0.1+0.2.
                        totalPrice += Double.parseDouble(curProduct.getPprice()) * curProduct.getCartAmount();
                        totalPrice = Math.round(totalPrice * 100) / 100.0;
                        // The order of entries matters: getImage reads indexes 0 to 5 as id, name,
                        // price, amount, image URL and type.
                        productInfo.add("" + curProduct.getCartAmount());
                        productInfo.add(curProduct.getPimgCart());
                        productInfo.add(curProduct.getPtype());
                        if (productInfo.size() != 0) {
                            // The Product joins productList only in onPostExecute, so productList
                            // is still empty when CartAdapter is created below and fills as the
                            // tasks finish.
                            new getImage().execute(productInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }

        else{
            emptyLayout.setVisibility(View.VISIBLE);
        }
        //setting response to recylerview
        cartAdapter = new CartAdapter(context, productList);
        recyclerView.setAdapter(cartAdapter);
        //implementing swipe
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
        // Runs even for an empty cart, so the summary rows appear with zeros.
        setPriceCount();


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coupon text is taken from the field at submit time.
                couponNum = textCoupon.getText().toString();
                // The presence check is made now, but currentUserID and the other user fields were
                // read once, in onCreateView.
                if (sph.contain("logged_user_id")) {
                    Log.d("logged user!!!!: ", currentUserID);
                    Intent webPageIntent = new Intent(getActivity(),
                            PaymentMethodActivity.class);
                    order = Order.createOrder(productList, currentUserID, currentUserEmail, currentUserMobile, currentUserFname, currentUserLname);
                    // An exact compare works because setPriceCount clamps negative totals to 0 and
                    // rounds, so a discount at or above the subtotal leaves exactly 0 here.
                    if (finalPrice != 0) {
                        // The coupon and order JSON are written to preferences under "coupon" and
                        // "order" before PaymentMethodActivity starts.
                        sph.put("coupon",couponNum);
                        sph.put("order",order.toString());
                        getActivity().startActivity(webPageIntent);
                    } else {
                        // Lets generateOrder's callbacks know to cancel sad and either open
                        // OrderCompletedActivity or show the failure toast.
                        payFree = true;
                        sad = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE)
                                .setTitleText("正在下单");
                        sad.getProgressHelper().setBarColor(Color.BLACK);
                        sad.show();
                        try {
                            generateOrder();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    Toast.makeText(context, "请先进行登录", Toast.LENGTH_LONG).show();

                }
            }
        });

        btnCouponVerify.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // The keyboard is hidden before the request so the
                                                   // toast or updated totals are not covered.
                                                   InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                   /*hide the keyboard*/
                                                   imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                                                   String code = textCoupon.getText().toString();
                                                   // An empty code sends no request.
                                                   if (!code.equals("")) {
                                                       // Builds a comma-separated id list with no trailing
                                                       // comma. Example: ids 11 and 12 give
                                                       // "productids=11,12".
                                                       String productIds = "productids=";
                                                       for (int i = 0; i < productList.size(); i++) {
                                                           productIds += productList.get(i).getPid();
                                                           if (i == productList.size() - 1) {

                                                           } else {
                                                               productIds += ",";
                                                           }
                                                       }
                                                       // Only the code is URI-encoded; the ids and the
                                                       // other parameters are inserted as they are.
                                                       String url = "https://shop.example/wp-json/custom-plugin/coupon?code=" + Uri.encode(code) + "&usedby=test&" + productIds + "&consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
                                                       verifyCoupon(url);
                                                   }
                                               }
                                           }
        );
        return rootView;
    }

    public static CartFragment newInstance() {
        return new CartFragment();
    }

    private void verifyCoupon(final String url) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {

                    System.out.println(result.toString());
                    System.out.println(result.length() + "!!!!!!!!!!!!!!!result");

                    // A reply with exactly two keys is read as an error carrying errorCode. Any
                    // other number of keys is read as success with an amount field.
                    if (result.length() != 2) {
                        String amount = result.getString("amount");


                        // Replaces the discount rather than adding to it, so verifying twice does
                        // not stack.
                        discount = Double.parseDouble(amount);
                        setPriceCount();

                    } else {
                        String errorCode = result.getString("errorCode");
                        String errorMsg = "";
                        System.out.println("!@!!!!!!!!!!"+errorCode);
                        // A code not listed here leaves errorMsg empty, and the toast then shows
                        // no text.
                        switch (errorCode){
                            case "invalidCode":
                                errorMsg="优惠券不存在";
                                break;
                            case "hitLimit":
                                errorMsg="优惠券达到使用上限";
                                break;
                            case "productid":
                                errorMsg="存在不能使用优惠券的商品";
                                break;
                        }
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
        requestQueue.add(request);
    }

    /**
     * Computes final = subtotal minus discount, clamped at 0 and rounded to cents. Example: 37.5 -
     * 40 gives -2.5, which becomes 0. Both prices are also written to preferences as price1 and
     * price2.
     */
    private void setPriceCount() {
        KeyPair item1 = new KeyPair("小结", "$ " + totalPrice);
        KeyPair item2 = new KeyPair("优惠", "$ " + discount);
        finalPrice = totalPrice - discount;
        if (finalPrice < 0) finalPrice = 0;
        finalPrice = Math.round(finalPrice * 100) / 100.0;
        KeyPair item3 = new KeyPair("合计", "$ " + finalPrice);
        sph.put("price1", totalPrice);
        sph.put("price2", finalPrice);
        // The first call appends the three rows; later calls overwrite rows 0 to 2 in place so the
        // list stays at three rows.
        if (keyPairs.size() > 1) {
            keyPairs.set(0, item1);
            keyPairs.set(1, item2);
            keyPairs.set(2, item3);
        } else {
            keyPairs.add(item1);
            keyPairs.add(item2);
            keyPairs.add(item3);
        }
        listAdapter.notifyDataSetChanged();

    }
    private void prepareModules()
    {
        //Hide search icon
        ((MainActivity) getActivity()).setSearchBar(View.GONE);
        //Toolbar title change
        ((MainActivity) getActivity()).setToolBarTitleText("CART");
    }

    /**
     * Receives the six-string list built in onCreateView and returns a Product with at most one
     * bitmap. If loading fails, the exception is printed and the Product gets an empty bitmap
     * list.
     */
    private class getImage extends AsyncTask<ArrayList<String>, String, Product> {

        List<Bitmap> bitmaps = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Product doInBackground(ArrayList<String>... objects) {
            List<String> list = objects[0];
            String pid = list.get(0);
            String pname = list.get(1);
            String price = list.get(2);
            int amount = Integer.parseInt(list.get(3));
            String imgUrl = list.get(4);
            String pType = list.get(5);

            try {
                // Glide's blocking get() waits for a 980x700 bitmap, which is allowed here because
                // doInBackground runs off the main thread.
                bitmaps.add(Glide.with(context)
                        .asBitmap()
                        .load(imgUrl)
                        .into(980, 700)
                        .get());
            } catch (Exception e) {
                System.out.println("!!!!!!!" + e.getMessage());
            }
            // The price passes through parseDouble and back to a string, so "12.50" becomes
            // "12.5".
            return new Product(pid, pname, String.valueOf(Double.parseDouble(price)), pType, amount, bitmaps);
        }

        @Override
        protected void onPostExecute(Product product) {
            // onPostExecute runs on the main thread, where the list is appended and the adapter
            // notified.
            productList.add(product);
            btnSubmit.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
            cartAdapter.notifyDataSetChanged();
            //get screen height
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float deviceHeight = metrics.heightPixels ;
            int heightButton=btnSubmit.getHeight();
            Log.d("!!!gap: ",deviceHeight + " "+ heightButton);
            // Scroll height is the screen height minus four button heights. Example: 1920 px with
            // a 120 px button gives 1440.
            int gap = Math.round(deviceHeight)- heightButton*4;
            Log.d("!!!gap: ",gap+"");

            scrollView.getLayoutParams().height = gap;
        }
    }

    /**
     * POSTs the order JSON with JSON content-type headers and handles only the free-order UI in
     * its callbacks.
     */
    public void generateOrder() throws JSONException {
        actionURL = "https://shop.example/wc-api/v3/orders?consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
        System.out.println(order);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, actionURL, order, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                System.out.println("success: " + response);
                try {
                    JSONObject order = response.getJSONObject("order");
                    JSONObject payment = order.getJSONObject("payment_details");
                    boolean paid = payment.getBoolean("paid");
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!" + paid);
                    // The saved cart is removed only when the reply's payment_details.paid is
                    // true; productList in memory is left as it is.
                    if (paid) {
                        sph.remove("shopcar");

                    }
                    if (payFree) {
                        sad.cancel();
                        startActivity(new Intent(context, OrderCompletedActivity.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                System.out.println("error: " + error);
                if (payFree) {
                    sad.cancel();
                    Toast.makeText(context, R.string.pay_failed, Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // The arguments are an initial timeout of 0 ms, one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        requestQueue.add(request);
    }

    @Override
    public void onDestroyView() {
        // Stops this view's queue; onCreateView makes a new queue each time.
        requestQueue.stop();
        super.onDestroyView();
    }
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {

        if (viewHolder instanceof CartAdapter.CartViewHolder) {
            String productName = productList.get(viewHolder.getAdapterPosition()).getPname();
            String productJsonString = null;
            Product currentProduct = productList.get(viewHolder.getAdapterPosition());
            try
            {
                // Searches for the saved string with the same id and type. The last match wins,
                // and a parse error ends the search early.
                if (productJsonList.size() != 0) {
                    for (int i = 0; i < productJsonList.size(); i++) {
                        try {

                            JSONObject productJsonItem = new JSONObject(productJsonList.get(i));
                            Product curProduct = new Product(productJsonItem);

                            if (currentProduct.getPid().equals(curProduct.getPid()) && currentProduct.getPtype().equals(curProduct.getPtype())) {
                                productJsonString = productJsonList.get(i);
                                System.out.println("!!!!! item String " + productJsonList.get(i));
                                System.out.println("!!!!!item existed in cart");
                            }
                        }
                        catch (Exception e){
                            break;
                        }
                    }

                }
            }catch (Exception e){ }


            // remove(Object) drops the first string equal to the match, then the shortened list is
            // saved back.
            productJsonList.remove(productJsonString);
            sph.saveArrayList(productJsonList, "shopcar");
            // Example: a line of price 12.5 with amount 3 takes 37.5 off the subtotal.
            totalPrice -=  Double.parseDouble(currentProduct.getPprice()) * currentProduct.getCartAmount();
            // Any verified discount is dropped, so the coupon has to be verified again for the new
            // set of products.
            discount = 0;
            totalPrice = Math.round(totalPrice * 100) / 100.0;
            setPriceCount();
            // When the last saved entry is gone, the empty-cart view replaces the price area and
            // submit button.
            if (productJsonList.size() == 0) {
                relativeLayout.setVisibility(View.INVISIBLE);
                scrollView.setVisibility(View.GONE);
                btnSubmit.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
            // Read after the price update; CartAdapter.removeProduct is given the row's current
            // adapter position.
            int deletedIndex = viewHolder.getAdapterPosition();
            cartAdapter.removeProduct(deletedIndex);
        }
    }


}
