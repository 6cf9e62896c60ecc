/*
 * Maps the server's settings block: feature switches, currency and number formatting, payment fees
 * and keys, timer periods and asset base URLs. Primitive fields read false or 0 when the JSON
 * omits them. Boxed fields such as book_later_disabled, cc_fee_percent and the timer values stay
 * null, so callers can tell "absent" from "zero". TripCreateRequestModel copies cc_fee_percent
 * into each card-paid trip request.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SettingsResponse {

    @SerializedName("cash_disabled")
    public boolean cash_disabled;
    @SerializedName("book_later_disabled")
    public Boolean book_later_disabled;
    @SerializedName("can_login_by_facebook")
    public boolean can_login_by_facebook;
    @SerializedName("can_login_by_google")
    public boolean can_login_by_google;
    @SerializedName("cc_disabled")
    public boolean cc_disabled;
    @SerializedName("phone_mask_disabled")
    public boolean phone_mask_disabled;
    @SerializedName("currency_code")
    public String currency_code;
    @SerializedName("currency_symbol")
    public String currency_symbol;
    @SerializedName("cc_fee_percent")
    public Double cc_fee_percent;
    @SerializedName("cc_auth_percent")
    public double cc_auth_percent;
    @SerializedName("stripe_publishable_key")
    public String stripe_publishable_key;
    /**
     * The JSON key is sp_phone, while the Java field is support_phone, so renaming either one
     * breaks the mapping.
     */
    @SerializedName("sp_phone")
    public String support_phone;
    /**
     * This is a period in milliseconds, and it stays null when the server omits it.
     */
    @SerializedName("track_trip_timer_millis")
    public Integer track_trip_timer_millis;
    @SerializedName("track_trip_timeout_millis")
    public Integer track_trip_timeout_millis;
    @SerializedName("psg_avatar_base_url")
    public String psg_avatar_base_url;
    @SerializedName("drv_avatar_base_url")
    public String drv_avatar_base_url;
    @SerializedName("vehicle_thumbnail_base_url")
    public String vehicle_thumbnail_base_url;
    @SerializedName("vehicle_types")
    public ArrayList<VehicleTypeResponse> vehicle_types;
    @SerializedName("miles_per_hour")
    public Double miles_per_hour;
    /**
     * This value and the next give the minimum and maximum digits after the separator when prices
     * are shown in the settings currency.
     */
    @SerializedName("currency_min_fraction_digits")
    public Integer currency_min_fraction_digits;
    @SerializedName("currency_max_fraction_digits")
    public Integer currency_max_fraction_digits;
    @SerializedName("number_fraction_separator")
    public String number_fraction_separator;
    @SerializedName("number_thousands_separator")
    public String number_thousands_separator;
    @SerializedName("is_all")
    public boolean is_all;
    @SerializedName("device_push_token_expired")
    public String device_push_token_expired;
    @SerializedName("app_update_timer_millis")
    public Integer app_update_timer_millis;
    @SerializedName("region_code_by_ip")
    public String region_code_by_ip;
    @SerializedName("google_login_server_client_id")
    public String google_login_server_client_id;
    @SerializedName("sms_origin")
    public String sms_origin;
}
