package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for the app update call; the vehicle type id is boxed and may be null.
 */
public class AppUpdateRequestModel extends RequestModel {
    @SerializedName("vehicle_type_id")
    public Integer vehicle_type_id;
}
