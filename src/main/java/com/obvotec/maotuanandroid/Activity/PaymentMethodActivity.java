/*
 * Lets the user pick how to pay, then sends the order that was stored earlier to the shop.
 * onCreate shows the stored price2 amount and a fixed list of three methods. A tap passes the
 * chosen KeyPair to placeOrder, which loads the stored order JSON, writes the method and any
 * stored coupon into it, and POSTs it with Volley while a progress dialog is up. The response
 * closes the dialog and clears the stored cart when the shop reports the order paid. It then opens
 * OrderCompletedActivity.
 */
package com.obvotec.maotuanandroid.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.obvotec.maotuanandroid.Adapter.PayMethodAdapter;
import com.obvotec.maotuanandroid.Bean.KeyPair;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the amount to pay and the payment methods. Choosing one places the order that
 * CartFragment saved, with that method and the saved coupon code.
 */
public class PaymentMethodActivity extends AppCompatActivity {
    private Context context;
    private ListView listView;
    private TextView textAmount;
    private PayMethodAdapter payMethodAdapter;
    private List<KeyPair> payMethods;
    private SharedPreferencesHelper sph;
    /**
     * A new progress dialog is made on each placeOrder call, and both callbacks close whichever
     * one was made last.
     */
    private SweetAlertDialog sad;
    private String actionURL;
    /**
     * Created in onCreate and stopped in onDestroy; every order request goes through this queue.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_payment_method);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000\">" + getString(R.string.pay_choose) + "</font>"));

        sph = new SharedPreferencesHelper(context, "obvotec");
        requestQueue = Volley.newRequestQueue(context);
        textAmount = findViewById(R.id.pay_amount);
        listView = findViewById(R.id.pay_methods);
        // price2 is read back as stored text, so a stored 204.0 appears as ": $ 204.0" after the
        // label. A missing key prints null.
        textAmount.setText(getString(R.string.pay_amount) + ": $ " + sph.getSharedPreference("price2"));

        payMethods = new ArrayList<>();
        // Each KeyPair holds the shown name as attribute, the method code as value, and the icon.
        // placeOrder sends the value as method_id and the attribute as method_title.
        payMethods.add(new KeyPair(getString(R.string.pay_alipay), "alipay", R.drawable.pay_alipay));
        payMethods.add(new KeyPair(getString(R.string.pay_wechat), "wechat", R.drawable.pay_wechat));
        payMethods.add(new KeyPair(getString(R.string.pay_paypal), "paypal", R.drawable.pay_paypal));
        payMethodAdapter = new PayMethodAdapter(context);
        payMethodAdapter.setList(payMethods);
        listView.setAdapter(payMethodAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A stored order without the expected keys throws JSONException before any dialog
                // or request exists, so such a tap only logs the trace.
                try {
                    placeOrder((KeyPair) payMethodAdapter.getItem(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void placeOrder(KeyPair payMethod) throws JSONException {
        // The stored order must be an object with order.payment_details inside it. body and
        // payment point into that same tree, so the puts below change the object that is posted.
        JSONObject order = new JSONObject(sph.getSharedPreference("order"));
        JSONObject body = order.getJSONObject("order");
        JSONObject payment = body.getJSONObject("payment_details");
        payment.put("method_id", payMethod.getValue());
        payment.put("method_title", payMethod.getAttribute());
        String coupon = sph.getSharedPreference("coupon");
        // Coupon lines are written only for a non-null, non-empty code; otherwise coupon_lines
        // stays as the stored order had it.
        if (coupon != null && !coupon.equals("")) {
            JSONObject couponLine = new JSONObject();
            couponLine.put("code", coupon);
            body.put("coupon_lines", new JSONArray().put(couponLine));
        }

        sad = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText("正在下单");
        sad.getProgressHelper().setBarColor(Color.BLACK);
        sad.show();

        actionURL = "https://shop.example/wc-api/v3/orders?consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, actionURL, order, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed before parsing, so it also goes away when the response
                // lacks the expected fields.
                sad.cancel();
                try {
                    boolean paid = response.getJSONObject("order").getJSONObject("payment_details").getBoolean("paid");
                    // Only a paid order clears the stored cart. The completed screen opens either
                    // way, provided the response holds order.payment_details.paid.
                    if (paid) {
                        sph.remove("shopcar");
                    }
                    startActivity(new Intent(context, OrderCompletedActivity.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network or HTTP error the dialog closes and a failure toast shows, while
                // the stored order and cart stay as they were.
                sad.cancel();
                Toast.makeText(context, R.string.pay_failed, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Replaces all of the request's headers with this single one.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue this activity created in onCreate.
        requestQueue.stop();
        super.onDestroy();
    }
}
