// Stand-in for the Stripe Android SDK's com.stripe.android.exception.APIConnectionException: a failure
// to reach Stripe's servers (the stand-in never calls them).
package com.stripe.android.exception;

public class APIConnectionException extends StripeException {
    public APIConnectionException(String message) {
        super(message);
    }
}
