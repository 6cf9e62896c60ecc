package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a profile update, carrying the updated user.
 */
public class ProfileUpdateResponseModel extends ResponseModel {
    @SerializedName("user")
    public UserResponse user;
}
