/*
 * Carries one product's fields for listing, cart and order use. Several constructors each fill a
 * different subset and leave the rest null or 0. getJsonInfo and the JSONObject constructor share
 * the keys pid, pname, pprice, pcartamount, ptype and pimg, so one can read back what the other
 * writes. The image URL comes back in pimgCart, not pimgUrl. Order.createOrder reads pid and
 * cartAmount from these objects.
 */
package com.obvotec.maotuanandroid.Bean;

import android.graphics.Bitmap;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    private String pid;         //商品ID
    private String pname;       //商品标题
    private String ptype;       //商品类型
    private String pprice;      //商品价格
    private String pquantity;   //商品已售数量
    private String regularPrice;   //商品原价

    public List<String> getPimgUrl() {
        return pimgUrl;
    }

    public void setPimgUrl(List<String> pimgUrl) {
        this.pimgUrl = pimgUrl;
    }

    /**
     * getJsonInfo reads the first entry, so this list must be set and non-empty. Only two
     * constructors and setPimgUrl set it.
     */
    private List<String> pimgUrl;   //商品图片
    private List<Bitmap> pimgs;    //商品图片
    private List<Product> productType;

    public List<Bitmap> getPimg() {
        return pimgs;
    }

    public void setPimg(List<Bitmap> pimgs) {
        this.pimgs = pimgs;
    }

    public List<Product> getProductType() {
        return productType;
    }

    public void setProductType(List<Product> productType) {
        this.productType = productType;
    }

    private JSONObject jsonInfo;
    private String pimgCart;
    /**
     * Quantity in the cart. Order.createOrder sends it as the line item quantity, and getJsonInfo
     * writes it as pcartamount.
     */
    private int cartAmount;

    public int getCartAmount() {
        return cartAmount;
    }

    public void setCartAmount(int cartAmount) {
        this.cartAmount = cartAmount;
    }

    public String getPimgCart() {
        return pimgCart;
    }

    public void setPimgCart(String pimgCart) {
        this.pimgCart = pimgCart;
    }

    /**
     * Builds a new JSONObject on every call and stores it in jsonInfo, so setter changes made
     * after one call show up on the next. On a JSONException the trace is printed and the partly
     * filled object is returned.
     */
    public JSONObject getJsonInfo() {
        try {
            jsonInfo = new JSONObject();
            jsonInfo.put("pid", pid);
            jsonInfo.put("pname", pname);
            jsonInfo.put("pprice", pprice);
            jsonInfo.put("pcartamount", cartAmount);
            jsonInfo.put("ptype", ptype);
            jsonInfo.put("pimg", pimgUrl.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonInfo;
    }


    public String getRegularPrice() {
        return regularPrice;
    }

    public void setRegularPrice(String regularPrice) {
        this.regularPrice = regularPrice;
    }


    /**
     * pquantity is the sold count that RcmAdapter shows. Only this constructor sets regularPrice.
     */
    public Product(String pid, String pname, String pprice, String regularPrice, String ptype, String pquantity, List<Bitmap> pimg) {
        this.pid = pid;
        this.regularPrice = regularPrice;
        this.pname = pname;
        this.pprice = pprice;
        this.ptype = ptype;
        this.pquantity = pquantity;
        this.pimgs = pimg;
        // jsonInfo starts as an empty object here, but getJsonInfo replaces it on each call.
        this.jsonInfo = new JSONObject();
    }

    public Product(String pid, String pname, String pprice, String ptype, int cartamount, List<Bitmap> pimg, List<String> pimgUrl) {
        this.pid = pid;
        this.pname = pname;
        this.pprice = pprice;
        this.ptype = ptype;
        this.cartAmount = cartamount;
        this.pimgs = pimg;
        this.pimgUrl = pimgUrl;
    }

    public Product(String pid, String pname, String pprice, String ptype, int cartamount, List<Bitmap> pimg) {
        this.pid = pid;
        this.pname = pname;
        this.pprice = pprice;
        this.ptype = ptype;
        this.cartAmount = cartamount;
        this.pimgs = pimg;
    }

    public Product(String pid, String pname, String pprice, String ptype, List<String> pimgUrl, String pquantity) {
        this.pid = pid;
        this.pname = pname;
        this.pprice = pprice;
        this.ptype = ptype;
        this.pquantity = pquantity;
        this.pimgUrl = pimgUrl;
    }

    public Product(JSONObject jsonObject) {
        try {
            this.pid = jsonObject.getString("pid");
            this.pname = jsonObject.getString("pname");
            this.pprice = jsonObject.getString("pprice");
            this.ptype = jsonObject.getString("ptype");
            // getString returns the number as text even when pcartamount was stored as an int, so
            // the 3 written by getJsonInfo reads as "3" and parses back to 3. A non-numeric value
            // makes parseInt throw NumberFormatException out of the constructor, since only
            // JSONException is caught.
            this.cartAmount = Integer.parseInt(jsonObject.getString("pcartamount"));
            this.pimgCart = jsonObject.getString("pimg");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getPprice() {
        return pprice;
    }

    public void setPprice(String pprice) {
        this.pprice = pprice;
    }

    public String getPtype() {
        return ptype;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public String getPquantity() {
        return pquantity;
    }

    public void setPquantity(String pquantity) {
        this.pquantity = pquantity;
    }
}
