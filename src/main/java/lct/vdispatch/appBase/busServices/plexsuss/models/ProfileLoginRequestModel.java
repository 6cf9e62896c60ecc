package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for signing in with a phone number.
 */
public class ProfileLoginRequestModel extends RequestModel {
    @SerializedName("phone")
    public String phone;
}
