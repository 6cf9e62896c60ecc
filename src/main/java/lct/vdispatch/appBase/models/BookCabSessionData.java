package lct.vdispatch.appBase.models;

import java.io.Serializable;

import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * What the user chose while booking; it travels from the booking screen to the submit screen.
 */
public class BookCabSessionData implements Serializable {
    /**
     * Every field must be Serializable too, or passing this between screens fails.
     */
    public PlaceInfo fromPlace;
    public PlaceInfo toPlace;
    public VehicleTypeResponse vehicleType;
    public Double estimatePrice;
    public String notes;
    /**
     * A later day, or null for today.
     */
    public LocalDate date;
    /**
     * The pickup time, or null for now.
     */
    public LocalTime time;
    public PaymentMethodInfo paymentMethod;
    public boolean bookcab_fragment_submitted;

    /**
     * The pickup moment, or null for "now" (no time, or a day without a time).
     */
    public DateTime getDateTime() {
        if (time == null) {
            return null;
        }
        // Without a date, the time is placed on today, read at each call in the default time zone.
        return (date != null ? date : LocalDate.now()).toDateTime(time);
    }
}
