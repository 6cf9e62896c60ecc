// Stand-in for the Stripe Android SDK's com.stripe.android.exception.CardException: card details were
// rejected.
package com.stripe.android.exception;

public class CardException extends StripeException {
    public CardException(String message) {
        super(message);
    }
}
