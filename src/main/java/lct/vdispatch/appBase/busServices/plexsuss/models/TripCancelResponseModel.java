package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a cancel, carrying the trip as it now stands.
 */
public class TripCancelResponseModel extends ResponseModel {
    @SerializedName("trip")
    public TripResponse trip;
}
