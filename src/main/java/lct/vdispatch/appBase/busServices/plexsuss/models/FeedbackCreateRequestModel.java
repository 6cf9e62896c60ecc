package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for feedback: the message text plus the trip it concerns.
 */
public class FeedbackCreateRequestModel extends RequestModel {
    @SerializedName("message")
    public String message;
    @SerializedName("trip_id")
    public String trip_id;//optional
}
