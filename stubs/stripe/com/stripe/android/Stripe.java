// Stand-in for the Stripe Android SDK's com.stripe.android.Stripe (tokenising calls Stripe's servers,
// which this machine cannot reach): the card is checked locally and a valid card gets a token minted
// here with a random "tok_" id.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.security.SecureRandom;

public class Stripe {
    private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new IllegalArgumentException("Invalid Publishable Key: a publishable key is required.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key: you are using a secret key instead of a publishable one.");
        }
    }

    public Token createCardTokenSynchronous(Card card) throws CardException, APIConnectionException {
        if (card == null) {
            throw new IllegalArgumentException("Card must not be null");
        }
        if (!card.validateCard()) {
            throw new CardException("Your card's details are invalid.");
        }
        StringBuilder id = new StringBuilder("tok_");
        for (int i = 0; i < 24; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return new Token(id.toString());
    }
}
