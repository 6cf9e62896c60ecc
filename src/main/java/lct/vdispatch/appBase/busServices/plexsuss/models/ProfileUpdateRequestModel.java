package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Only the fields that are set are sent and changed; the push token always comes from init.
 */
public class ProfileUpdateRequestModel extends RequestModel {
    /**
     * Null fields are left out by this Gson, so the server leaves them unchanged.
     */
    @SerializedName("name")
    public String name;
    @SerializedName("email")
    public String email;
    @SerializedName("phone")
    public String phone;
}
