/*
 * Parses a trip price estimate reply as a list of results, each pairing a vehicle type id with a
 * price, on top of the shared response fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TripEstimateResponseModel extends ResponseModel {
    public class EstimateResult{
        @SerializedName("vehicle_type_id")
        public int vehicle_type_id;
        @SerializedName("price")
        public double price;
    }
    @SerializedName("results")
    public ArrayList<EstimateResult> results;
}
