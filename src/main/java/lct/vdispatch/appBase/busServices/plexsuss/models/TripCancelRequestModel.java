package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body that cancels the trip with the server id trip_id.
 */
public class TripCancelRequestModel extends RequestModel {
    @SerializedName("trip_id")
    public String trip_id;
}
