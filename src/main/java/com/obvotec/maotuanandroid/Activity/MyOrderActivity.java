/*
 * Lists the logged-in customer's ordered items: a Volley GET fetches the customer's orders from
 * the shop's REST endpoint, and the response handler turns every non-seller meta entry of every
 * line item into a five-field row. Each row is finished on a background task that loads its code
 * image before it is appended to the list. The empty view shows from start-up until the first row
 * is added, after which the scroll view with the list replaces it. No request is sent when no user
 * id is stored, so the empty view stays.
 */
package com.obvotec.maotuanandroid.Activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvotec.maotuanandroid.Adapter.OrderAdapter;
import com.obvotec.maotuanandroid.Bean.Order;
import com.obvotec.maotuanandroid.Fragment.RecommonFragment;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderActivity extends AppCompatActivity {
    /**
     * Rows shown by the adapter; appended to only in onPostExecute, which runs on the main thread.
     */
    private List<Order> productList;
    private Context context;
    private SharedPreferencesHelper sph;
    private RequestQueue requestQueue;
    private String currentUser;
    private RelativeLayout emptyLayout;
    private ScrollView scrollView;
    RecyclerView recyclerView;
    ArrayList<String> currentProducts;
    private OrderAdapter orderAdapter;
    private String actionURL;
    private Order currentOrder;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.setContentView(R.layout.activity_order);
        // Html.fromHtml renders the title through a font tag so the title text takes that color.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000\">我的订单</font>"));
        productList = new ArrayList<>();

        sph = new SharedPreferencesHelper(context, "obvotec");

        recyclerView = findViewById(R.id.order_list);
        emptyLayout = findViewById(R.id.empty);
        scrollView = findViewById(R.id.scroll_order);

        /* recycler view */
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        // One queue per activity, stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this.context);

        /* get current user */
        currentUser = sph.getSharedPreference("logged_user_id");
        /* show empty view */
        emptyLayout.setVisibility(View.VISIBLE);
        // The stored user id goes into the path; the request built from it is queued only when
        // that id is non-null.
        actionURL = "https://shop.example/wc-api/v3/customers/" + currentUser + "/orders?consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
        /* log the URL without its credentials */
        System.out.println(actionURL.substring(0, actionURL.indexOf('?')) + "    !!!!!!!");
        // Volley calls both listeners on the main thread, so the handler may touch views and start
        // AsyncTasks directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, actionURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println(response.toString());
                        try {
                            System.out.println(actionURL.substring(0, actionURL.indexOf('?')));
                            // Expects a top-level "orders" array; a missing key or malformed field
                            // throws into the catch below, which stops the parse at that point.
                            JSONArray orders = response.getJSONArray("orders");
                            Log.d("!!!", orders.toString());
                            for (int index = 0; index < orders.length(); index++) {
                                JSONObject order = orders.getJSONObject(index);
                                JSONArray line_items = order.getJSONArray("line_items");
                                // created_at is cut at the first "T", keeping only the date half
                                // of a date-time value.
                                String purchaseDate = orders.getJSONObject(index).getString("created_at").split("T")[0];
                                System.out.println(purchaseDate + "!!!!!!!!!");
                                for (int secIndex = 0; secIndex < line_items.length(); secIndex++) {
                                    JSONObject detail = line_items.getJSONObject(secIndex);
                                    double subTotal = Double.parseDouble(detail.getString("subtotal"));
                                    int quantity = Integer.parseInt(detail.getString("quantity"));
                                    // Unit price is the line subtotal over quantity, e.g. subtotal
                                    // "30.00" and quantity "3" give 10.0; as double division, a
                                    // quantity of 0 gives Infinity or NaN instead of throwing.
                                    double price = subTotal / quantity;
                                    String pName = detail.getString("name");
                                    JSONArray meta_data = detail.getJSONArray("meta");
                                    for (int metaIndex = 0; metaIndex < meta_data.length(); metaIndex++) {
                                        JSONObject metaObj = meta_data.getJSONObject(metaIndex);
                                        String key = metaObj.getString("key");
                                        // Every meta entry other than the seller's becomes its own
                                        // row, so a line item with two such entries yields two
                                        // rows sharing date, name and price.
                                        if (!key.equals("Sold By")) {
                                            String exWeek = metaObj.getString("value");
                                            String isExchanged = "未兑换";
                                            // A leading asterisk marks the entry as exchanged:
                                            // "*12" becomes "12" with the exchanged label, while
                                            // "12" stays as is with the not-exchanged label.
                                            if (exWeek.startsWith("*")) {
                                                exWeek = exWeek.substring(1, exWeek.length());
                                                isExchanged = "已兑换";
                                            }
                                            // Field order must match the indexes 0 to 4 that
                                            // getImage reads back: date, value, name, price,
                                            // status.
                                            ArrayList<String> orderInfo = new ArrayList<>();
                                            orderInfo.add(purchaseDate);
                                            orderInfo.add(exWeek);
                                            orderInfo.add(pName);
                                            // String form of the double, e.g. 10.0 becomes "10.0".
                                            orderInfo.add(price + "");
                                            orderInfo.add(isExchanged);
                                            // A new task per row, since an AsyncTask instance can
                                            // run only once.
                                            new getImage().execute(orderInfo);
                                        }
                                    }


                                }

                            }
                        } catch (Exception e) {
                            // Rows handed to tasks before the failure are still added.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("!!!!!!!!!Error.Response", error.toString());
                    }
                });
        if (currentUser != null) {
            requestQueue.add(request);
        }
        // Setting the adapter after queuing works because the response is handled on the main
        // thread only after onCreate returns, so the adapter exists by then.
        orderAdapter = new OrderAdapter(this.context, productList);
        recyclerView.setAdapter(orderAdapter);
    }

    @Override protected void onDestroy() {
        // Stops dispatching queued requests once the screen is destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    private class getImage extends AsyncTask<ArrayList<String>, String, Order> {
        @Override protected void onPreExecute() { }

        /**
         * Runs off the main thread, so the image load does not block the UI; the returned order
         * goes to onPostExecute.
         */
        @Override protected Order doInBackground(ArrayList<String>... ordersList) {
            ArrayList<String> orderInfo = ordersList[0];
            String purchaseDate = orderInfo.get(0);
            String exWeek = orderInfo.get(1);
            String pName = orderInfo.get(2);
            String price = orderInfo.get(3);
            String isExchanged = orderInfo.get(4);
            Order currentOrder = new Order(purchaseDate, exWeek, pName, price, isExchanged);
            // Loads the image at the order's code URL and stores it on the order before returning.
            currentOrder.setCode(RecommonFragment.loadImageFromWeb(currentOrder.getCodeURL()));
            return currentOrder;
        }

        /**
         * Runs on the main thread: appends the row, swaps the empty view for the list and
         * refreshes the adapter; repeated calls leave the views in the same state.
         */
        @Override protected void onPostExecute(Order currentOrder) {
            productList.add(currentOrder);
            emptyLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            orderAdapter.notifyDataSetChanged();
        }
    }
}
