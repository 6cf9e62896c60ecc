/*
 * Holds the app-update reply: a list of driver entries and the settings block, on top of the
 * fields every response shares.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppUpdateResponseModel extends ResponseModel {

    @SerializedName("drivers")
    public ArrayList<DriverResponse> drivers;
    @SerializedName("settings")
    public SettingsResponse settings;
}
