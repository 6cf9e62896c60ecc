/*
 * Holds the user record the server returns, which Gson fills by the SerializedName keys; fields
 * missing from the JSON stay null, and id stays 0.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class UserResponse {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("email")
    public String email;
    @SerializedName("phone")
    public String phone;
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("access_token")
    public String access_token;
}
