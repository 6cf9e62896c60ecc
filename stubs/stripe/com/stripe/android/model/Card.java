// Stand-in for the Stripe Android SDK's com.stripe.android.model.Card: card details with local checks
// of number (brand, length, Luhn), expiry and CVC, written from what the app's callers need.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    private Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public static class Builder {
        private final String number;
        private final Integer expMonth;
        private final Integer expYear;
        private final String cvc;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            this.number = number;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }

        public Card build() {
            return new Card(number, expMonth, expYear, cvc);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getCvc() {
        return cvc;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public CardBrand getBrand() {
        if (prefixIn(1, 4, 4)) {
            return CardBrand.VISA;
        }
        if (prefixIn(2, 51, 55) || prefixIn(4, 2221, 2720)) {
            return CardBrand.MASTERCARD;
        }
        if (prefixIn(2, 34, 34) || prefixIn(2, 37, 37)) {
            return CardBrand.AMEX;
        }
        if (prefixIn(4, 6011, 6011) || prefixIn(3, 644, 649) || prefixIn(2, 65, 65)) {
            return CardBrand.DISCOVER;
        }
        if (prefixIn(3, 300, 305) || prefixIn(2, 36, 36) || prefixIn(2, 38, 39)) {
            return CardBrand.DINERS;
        }
        if (prefixIn(4, 3528, 3589)) {
            return CardBrand.JCB;
        }
        if (prefixIn(2, 62, 62)) {
            return CardBrand.UNIONPAY;
        }
        return CardBrand.UNKNOWN;
    }

    public boolean validateNumber() {
        if (!isDigits(number) || !luhn(number)) {
            return false;
        }
        int length = number.length();
        switch (getBrand()) {
            case VISA:
                return length == 13 || length == 16 || length == 19;
            case AMEX:
                return length == 15;
            case DINERS:
                return length == 14 || length == 16;
            case UNIONPAY:
                return length >= 16 && length <= 19;
            case UNKNOWN:
                return false;
            default:
                return length == 16;
        }
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    private boolean validateExpYear() {
        return expYear != null && expYear >= 0 && fullYear() >= Calendar.getInstance().get(Calendar.YEAR);
    }

    public boolean validateExpiryDate() {
        if (!validateExpMonth() || !validateExpYear()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return fullYear() > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }

    public boolean validateCVC() {
        if (!isDigits(cvc)) {
            return false;
        }
        return cvc.length() == (getBrand() == CardBrand.AMEX ? 4 : 3);
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    // Two-digit years count as 20xx.
    private int fullYear() {
        return expYear < 100 ? 2000 + expYear : expYear;
    }

    // True when the number starts with `digits` digits whose value lies in [low, high].
    private boolean prefixIn(int digits, int low, int high) {
        if (number == null || number.length() < digits || !isDigits(number.substring(0, digits))) {
            return false;
        }
        int prefix = Integer.parseInt(number.substring(0, digits));
        return prefix >= low && prefix <= high;
    }

    private static boolean isDigits(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
