package com.obvotec.maotuanandroid.Bean;

/**
 * One meal type of a product: its name, its price and the id that is ordered (a variation's id,
 * or the product's own when it has no variations).
 */
public class MealType {
    private String ptype;       //套餐类型
    private String pprice;      //套餐价格
    private String pid;
    private boolean selected;

    public MealType(String ptype, String pprice, String pid) {
        this.ptype = ptype;
        this.pprice = pprice;
        this.pid = pid;
    }

    public String getPtype() {
        return ptype;
    }

    public String getPprice() {
        return pprice;
    }

    public String getPid() {
        return pid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
