/*
 * Maps one trip as the server reports it: id, numeric status, call number, prices, cancel flag,
 * rating and the details of any card payment. status is a primitive, so it reads 0 when the key is
 * absent, while the boxed fields read null.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripResponse {

    @SerializedName("id")
    public String id;
    @SerializedName("status")
    public int status;
    @SerializedName("call_no")
    public Long call_no;
    @SerializedName("price")
    public Double price;
    @SerializedName("cancelable")
    public Boolean cancelable;
    @SerializedName("rate")
    public Double rate;
    @SerializedName("comment")
    public String comment;
    @SerializedName("estimate_price")
    public Double estimate_price;
    @SerializedName("paid_amount")
    public Double paid_amount;
    @SerializedName("paid_fee")
    public Double paid_fee;
    @SerializedName("paid_fee_percent")
    public Double paid_fee_percent;
    @SerializedName("paid_cc_last4")
    public String paid_cc_last4;
    @SerializedName("paid_cc_brand")
    public String paid_cc_brand;
}
