package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to sign-in, carrying the signed-in user.
 */
public class ProfileLoginResponseModel extends ResponseModel {
    @SerializedName("user")
    public UserResponse user;
}
