/*
 * Holds a payment choice as a name, a text to show and a map of details; createCreditCard fills it
 * from a saved CreditCard so it can pass between screens as a Serializable.
 */
package lct.vdispatch.appBase.models;

import java.io.Serializable;
import java.util.HashMap;

import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.dtos.CreditCard;

/**
 * A payment method chosen for a trip; a card carries its details in data.
 */
public class PaymentMethodInfo implements Serializable {
    public String name;
    public String description;
    /**
     * Values keep their boxed types: exp_month and exp_year come back as Integer, object_ID as
     * Long, the rest as String.
     */
    public HashMap<String, Object> data = new HashMap<>();

    public static PaymentMethodInfo createCreditCard(CreditCard card) {
        PaymentMethodInfo info = new PaymentMethodInfo();
        info.name = Const.PAYMENT_METHOD_STRIPE;
        info.description = CreditCard.getCreditCardNumberDescription(card);
        info.data.put("card_last_4", card.getLast4());
        info.data.put("exp_month", card.getExpMonth());
        info.data.put("exp_year", card.getExpYear());
        info.data.put("brand", card.getBrand());
        info.data.put("customer_token", card.getCustomerToken());
        info.data.put("object_ID", card.getObjectId());
        return info;
    }
}
