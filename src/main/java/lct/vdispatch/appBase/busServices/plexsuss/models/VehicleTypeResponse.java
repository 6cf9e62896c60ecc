/*
 * Holds one vehicle type from the server as Gson reads it; being Serializable it can travel inside
 * BookCabSessionData, and disabled stays null when absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleTypeResponse implements Serializable {
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("thumbnail")
    public String thumbnail;
    @SerializedName("disabled")
    public Boolean disabled;
}
