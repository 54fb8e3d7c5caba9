package com.obvotec.maotuanandroid.Bean;

/**
 * An attribute and its value, such as a price row of the cart or a payment method with its
 * icon's drawable id.
 */
public class KeyPair {
    private String attribute;
    private String value;
    private int drawable;

    public KeyPair(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public KeyPair(String attribute, String value, int drawable) {
        this(attribute, value);
        this.drawable = drawable;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }

    public int getDrawable() {
        return drawable;
    }
}
