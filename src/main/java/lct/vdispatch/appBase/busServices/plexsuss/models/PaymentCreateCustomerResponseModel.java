package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to customer creation, carrying the customer token the server issued.
 */
public class PaymentCreateCustomerResponseModel extends ResponseModel {
    @SerializedName("customer_token")
    public String customer_token;
}
