/*
 * Builds the trip-booking request from what the user picked in the booking session, on top of the
 * shared device fields. populate copies the addresses, vehicle type, notes, estimate, departure
 * time and payment method. When the payment method counts as a credit card, it also copies the
 * card details from the method's data map and snapshots the card fee percent from the current
 * settings. The caller still has to run init for the device fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.utils.Utils;

import org.joda.time.DateTime;

public class TripCreateRequestModel extends RequestModel {
    @SerializedName("from")
    public AddressDetails from;
    @SerializedName("to")//optional. Absent if To address is not set
    public AddressDetails to;
    @SerializedName("vehicle_type_id")
    public Integer vehicle_type_id;//optional
    @SerializedName("notes")
    public String notes;//optional
    @SerializedName("estimate_price")
    public Double estimate_price;
    @SerializedName("departure_at")
    public DateTime departure_at;
    @SerializedName("payment_method")
    public String payment_method;
    @SerializedName("payment_id")
    public String payment_id;
    @SerializedName("payment_customer_token")
    public String payment_customer_token;
    @SerializedName("cc_last4")
    public String cc_last4;//credit card last 4 digits
    @SerializedName("cc_exp_month")
    public Integer cc_exp_month;//credit card expiration month
    @SerializedName("cc_exp_year")
    public Integer cc_exp_year;//credit card expiration year
    @SerializedName("cc_brand")
    public String cc_brand;//credit card brand
    @SerializedName("payment_fee_percent")
    public Double payment_fee_percent;//estimate payment fee percent in the moment of creating the trip

    /**
     * fromPlace must be non-null, because it is dereferenced without a check. Optional parts left
     * unset in the session keep this model's current values, which are null on a fresh object.
     * payment_id is not set here.
     */
    public void populate(BookCabSessionData bookCabSessionData) {
        from = bookCabSessionData.fromPlace.toAddressDetails();
        if (bookCabSessionData.toPlace != null) {
            to = bookCabSessionData.toPlace.toAddressDetails();
        }
        if (bookCabSessionData.vehicleType != null) {
            vehicle_type_id = bookCabSessionData.vehicleType.id;
        }
        notes = bookCabSessionData.notes;
        estimate_price = bookCabSessionData.estimatePrice;
        // The departure time comes from the session's own getDateTime, not from a field read
        // directly.
        departure_at = bookCabSessionData.getDateTime();
        if (bookCabSessionData.paymentMethod != null) {
            payment_method = bookCabSessionData.paymentMethod.name;
        }
        // The check runs on the name copied just above, so the card branch depends on
        // paymentMethod having been set.
        if (Utils.isCreditCardPaymentMethod(payment_method)) {
            // A key that is missing from the map gives null. A value of a different type makes its
            // cast throw ClassCastException.
            HashMap<String, Object> paymentData = bookCabSessionData.paymentMethod.data;
            cc_last4 = (String) paymentData.get("card_last_4");
            cc_exp_month = (Integer) paymentData.get("exp_month");
            cc_exp_year = (Integer) paymentData.get("exp_year");
            cc_brand = (String) paymentData.get("brand");
            payment_customer_token = (String) paymentData.get("customer_token");

            // This takes the fee percent from the settings at the time of booking. For example, a
            // cc_fee_percent of 3.5 in the settings goes out as 3.5 even if the setting changes
            // later, and it stays null if the settings omit it.
            payment_fee_percent = UserService.getInstance().getSettings().cc_fee_percent;
        }
    }
}
