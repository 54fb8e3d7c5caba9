/*
 * Holds one order's display data (number, product name, price, status and time) plus its QR image.
 * It also builds, separately, the JSON body that creates an order from a cart. The constructor
 * fills the fields and derives codeURL from the order number, while the code Drawable is set only
 * through setCode. The static createOrder works on Product objects alone and returns a nested
 * JSONObject wrapped under an "order" key.
 */
package com.obvotec.maotuanandroid.Bean;

import android.graphics.drawable.Drawable;

import com.android.volley.RequestQueue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    private String obvotecNumber;  //订单号
    private String pname;          //商品标题

    private String status;
    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    private String price;          //商品价格
    /**
     * Drawable shown by OrderAdapter's dialog; it stays null until setCode is called.
     */
    private Drawable code;            //二维码图片
    private String codeURL;

    /**
     * Time is the first parameter, ahead of the number, so callers pass arguments in a different
     * order from the field list.
     */
    public Order(String time, String obvotecNumber, String pname, String price, String status) {

        this.obvotecNumber = obvotecNumber;
        this.pname = pname;
        this.price = price;
        this.status = status;
        this.time = time;
        // The QR image URL is fixed here from the order number and requests a 300 by 300 pixel
        // image. A later setObvotecNumber call leaves it unchanged.
        codeURL = "https://chart.googleapis.com/chart?chs=300x300&cht=qr&chl=https://qr-orders.example/dh?code=" + obvotecNumber;
    }


    public String getObvotecNumber() {
        return obvotecNumber;
    }

    public void setObvotecNumber(String obvotecNumber) {
        this.obvotecNumber = obvotecNumber;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCodeURL() {
        return codeURL;
    }

    public void setCodeURL(String codeURL) {
        this.codeURL = codeURL;
    }

    public Drawable getCode() {
        return code;
    }

    public void setCode(Drawable code) {
        this.code = code;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    private RequestQueue requestQueue;

    public void createOrder(String value) {
    }

    /**
     * Builds {"order": {...}} with a fixed paid "paypal" payment, an empty shipping_address, one
     * flat_rate shipping line of total 0 and one line item per product. Take two products with
     * pids "12" and "15" and cart amounts 2 and 1: line_items becomes
     * [{"product_id":"12","quantity":2},{"product_id":"15","quantity":1}]. An empty list gives an
     * empty line_items array.
     */
    public static JSONObject createOrder(List<Product> productList, String userID, String email, String phone, String firstName, String lastName) {
        JSONArray jsonArrayItem = new JSONArray();
        JSONObject payment_details = new JSONObject();
        JSONObject billing_address = new JSONObject();
        JSONObject shipping_address = new JSONObject();
        JSONObject body = new JSONObject();
        JSONArray jsonArrayShipping = new JSONArray();
        JSONObject flat_rate = new JSONObject();
        JSONObject order = new JSONObject();

        try {
            payment_details.put("method_id", "paypal");
            payment_details.put("method_title", "payment");
            payment_details.put("paid", true);

            billing_address.put("first_name", firstName);
            billing_address.put("last_name", lastName);
            billing_address.put("email", email);
            billing_address.put("phone", phone);
            flat_rate.put("method_id", "flat_rate");
            flat_rate.put("method_title", "Flat_rate");
            flat_rate.put("total", 0);
            jsonArrayShipping.put(flat_rate);
            for (int i = 0; i < productList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("product_id", productList.get(i).getPid());
                jsonObject.put("quantity", productList.get(i).getCartAmount());
                jsonArrayItem.put(jsonObject);

            }
            body.put("payment_details", payment_details);
            body.put("billing_address", billing_address);
            body.put("shipping_address", shipping_address);
            body.put("customer_id", userID);
            body.put("line_items", jsonArrayItem);
            body.put("shipping_lines", jsonArrayShipping);
            // The outer key is put last, so a JSONException anywhere above leaves order empty.
            // That empty object is what the method returns after the stack trace is printed.
            order.put("order", body);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return order;
    }
}
