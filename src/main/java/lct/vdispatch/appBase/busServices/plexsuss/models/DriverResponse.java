package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * One driver as the server sends it: identity, company, contact, vehicle details and position.
 * Every field except the coordinates is a string that stays null when the JSON leaves it out.
 */
public class DriverResponse {
    @SerializedName("id")
    public String id;
    @SerializedName("local_id")
    public String local_id;
    @SerializedName("company_name")
    public String company_name;
    @SerializedName("company_base_lic")
    public String company_base_lic;
    @SerializedName("name")
    public String name;
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("phone")
    public String phone;
    @SerializedName("vehicle_plate")
    public String vehicle_plate;
    @SerializedName("vehicle_name")
    public String vehicle_name;
    @SerializedName("vehicle_color")
    public String vehicle_color;
    @SerializedName("vehicle_model")
    public String vehicle_model;
    @SerializedName("vehicle_thumbnail")
    public String vehicle_thumbnail;
    /**
     * These are primitive doubles, so a JSON answer without them reads as 0, and a missing
     * position looks like 0, 0.
     */
    @SerializedName("lat")
    public double lat;
    @SerializedName("lon")
    public double lon;
}
