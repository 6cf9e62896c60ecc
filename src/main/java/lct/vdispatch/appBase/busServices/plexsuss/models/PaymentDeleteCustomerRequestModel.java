package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body that removes the customer token stored for the given payment method.
 */
public class PaymentDeleteCustomerRequestModel extends RequestModel {
    @SerializedName("customer_token")
    public String customer_token;
    @SerializedName("payment_method")
    public String payment_method;
}
