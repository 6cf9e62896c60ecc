package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body that registers a card token as a payment customer under the given payment method.
 */
public class PaymentCreateCustomerRequestModel extends RequestModel {
    @SerializedName("card_token")
    public String card_token;
    @SerializedName("payment_method")
    public String payment_method;
}
