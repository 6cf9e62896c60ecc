/*
 * Stores a saved card as a Realm row keyed by objectId, keeping its last four digits, expiry,
 * brand and the server's customer token. PaymentMethodInfo.createCreditCard turns it into the
 * payment choice that goes with a trip.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A card the user saved; the server keeps the card itself and hands back customerToken.
 */
public class CreditCard extends RealmObject {
    /**
     * Realm allows one row per objectId; the setters on a stored row must run inside a Realm write
     * transaction.
     */
    @PrimaryKey
    private long objectId;
    private long userId;
    private String last4;
    private String cvc;
    /**
     * expMonth and expYear are primitive ints, so an unset expiry reads as 0.
     */
    private int expMonth;
    private int expYear;
    private String brand;
    private String customerToken;
    private String paymentMethod;
    private long createdAt;
    private long updatedAt;

    /**
     * The brand and the last four digits, e.g. "visa •••• 4242".
     */
    public static String getCreditCardNumberDescription(CreditCard card) {
        // With a null brand only the dots and digits remain, e.g. "•••• 4242".
        return (card.brand != null ? card.brand + " " : "") + "•••• " + card.last4;
    }

    public long getObjectId() { return objectId; }

    public void setObjectId(long objectId) { this.objectId = objectId; }

    public void setUserId(long userId) { this.userId = userId; }

    public String getLast4() { return last4; }

    public void setLast4(String last4) { this.last4 = last4; }

    public String getCvc() { return cvc; }

    public void setCvc(String cvc) { this.cvc = cvc; }

    public int getExpMonth() { return expMonth; }

    public void setExpMonth(int expMonth) { this.expMonth = expMonth; }

    public int getExpYear() { return expYear; }

    public void setExpYear(int expYear) { this.expYear = expYear; }

    public String getBrand() { return brand; }

    public void setBrand(String brand) { this.brand = brand; }

    public String getCustomerToken() { return customerToken; }

    public void setCustomerToken(String customerToken) { this.customerToken = customerToken; }

    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
