// Stand-in for the Stripe Android SDK's com.stripe.android.exception.StripeException: base of the
// errors the local stand-in Stripe client reports.
package com.stripe.android.exception;

public class StripeException extends Exception {
    public StripeException(String message) {
        super(message);
    }
}
