// Stand-in for the Stripe Android SDK's com.stripe.android.model.Token: a card token, here minted
// locally by the stand-in Stripe client instead of by Stripe's servers.
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
