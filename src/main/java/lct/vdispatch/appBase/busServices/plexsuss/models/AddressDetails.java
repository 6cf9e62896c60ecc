/*
 * Holds one address as sent to or read from the server, with coordinates boxed so that a missing
 * latitude or longitude stays null rather than reading as zero.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class AddressDetails {
    @SerializedName("street")
    public String street;
    @SerializedName("city")
    public String city;
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lon")
    public Double lon;
    @SerializedName("state")
    public String state;
    @SerializedName("location")
    public String location;
    @SerializedName("zip")
    public String zip;
    @SerializedName("shortDesc")
    public String shortDesc;
}
