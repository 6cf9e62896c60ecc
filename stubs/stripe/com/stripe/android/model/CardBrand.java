// Stand-in for the Stripe Android SDK's com.stripe.android.model.CardBrand: card networks with their
// Stripe codes.
package com.stripe.android.model;

public enum CardBrand {
    VISA("visa"),
    MASTERCARD("mastercard"),
    AMEX("amex"),
    DISCOVER("discover"),
    DINERS("diners"),
    JCB("jcb"),
    UNIONPAY("unionpay"),
    UNKNOWN("unknown");

    private final String code;

    CardBrand(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
