package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to the app start call, carrying the server settings.
 */
public class AppStartResponseModel extends ResponseModel {
    @SerializedName("settings")
    public SettingsResponse settings;
}
