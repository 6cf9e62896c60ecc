package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request body for a price estimate between two places, for the listed vehicle types.
 */
public class TripEstimateRequestModel extends RequestModel {
    @SerializedName("from_address")
    public String from_address;
    @SerializedName("from_lat")
    public Double from_lat;
    @SerializedName("from_lon")
    public Double from_lon;
    /**
     * The destination fields are boxed or strings, so they can be left null. This Gson does not
     * serialize nulls, so null fields are omitted from the JSON.
     */
    @SerializedName("to_address")
    public String to_address;
    @SerializedName("to_lat")
    public Double to_lat;
    @SerializedName("to_lon")
    public Double to_lon;
    @SerializedName("vehicle_type_ids")
    public List<Integer> vehicle_type_ids;
}
