// Stand-in for the Stripe Android SDK's com.stripe.android.model.Token: a card token, here minted
// locally by the stand-in Stripe client instead of by Stripe's servers.
package com.stripe.android.model;

import java.util.Date;

public class Token {
    private final String id;
    private final Card card;
    private final Date created;

    public Token(String id, Card card, Date created) {
        this.id = id;
        this.card = card;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }

    public Date getCreated() {
        return created;
    }
}
