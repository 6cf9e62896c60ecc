// Stand-in for the Stripe Android SDK's com.stripe.android.exception.CardException: card details were
// rejected; the code names the failing detail (e.g. "invalid_number").
package com.stripe.android.exception;

public class CardException extends StripeException {
    private final String code;

    public CardException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
