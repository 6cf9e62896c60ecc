package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Trip details; server_time orders responses, so an older one never overwrites a newer one.
 */
public class TripDetailsResponseModel extends ResponseModel {
    @SerializedName("trip")
    public TripResponse trip;
    /**
     * Null when the answer has no drivers list.
     */
    @SerializedName("drivers")
    public ArrayList<DriverResponse> drivers;
    /**
     * Read by GsonFactory from ISO 8601 text or epoch milliseconds; null when absent.
     */
    @SerializedName("server_time")
    public DateTime server_time;
}
