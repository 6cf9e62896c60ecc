/*
 * Merges a trip-details server response into the matching Trip stored in the default Realm.
 * saveTripDetailsRequestModel runs one write transaction that finds the trip by id and drops stale
 * responses. It copies non-null fields, records the server time and, for an assigned trip, swaps
 * in a driver that toDriverDTO builds from the first driver listed. toDriverDTO has to run inside
 * that transaction because it creates a managed object.
 */
package lct.vdispatch.appBase.busServices;

import io.realm.Realm;

import java.util.ArrayList;

import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

public class AppDataHelper {
    public static void saveTripDetailsRequestModel(final TripDetailsResponseModel model) {
        // A response without a trip has nothing to merge, so no Realm is opened.
        if (model == null || model.trip == null) return;
        final TripResponse tripResponse = model.trip;
        // Each getDefaultInstance is paired with the close in the finally block, so the instance
        // is released even when the transaction throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Trip trip = realm
                        .where(Trip.class)
                        .equalTo("id", tripResponse.id)
                        .findFirst();
                    // Responses for trips that are not already stored are ignored; nothing is
                    // inserted.
                    if (trip == null) return;
                    // skip responses that are not newer than the stored data
                    if (model.server_time != null && trip.getServerTime() != null) {
                        // Equal times count as stale: with 1000 stored, a response at 1000 is
                        // skipped and one at 1001 is applied. If either time is missing, the check
                        // is skipped and the response is applied.
                        if (DateTimeHelper.toMillisUtc(model.server_time) <= trip.getServerTime()) return;
                    }
                    if (tripResponse.estimate_price != null) trip.setEstimatePrice(tripResponse.estimate_price);
                    // Unlike the fields around it, status is copied even when null, so the driver
                    // check below sees the response's own status.
                    trip.setStatus(tripResponse.status);
                    if (tripResponse.cancelable != null) trip.setCancelable(tripResponse.cancelable);
                    if (tripResponse.rate != null) trip.setRate(tripResponse.rate);
                    if (tripResponse.comment != null) trip.setComment(tripResponse.comment);
                    if (tripResponse.price != null) trip.setPrice(tripResponse.price);
                    if (tripResponse.paid_amount != null) trip.setPaidAmount(tripResponse.paid_amount);
                    if (tripResponse.paid_fee != null) trip.setPaidFee(tripResponse.paid_fee);
                    if (tripResponse.paid_fee_percent != null) trip.setPaidFeePercent(tripResponse.paid_fee_percent);
                    if (tripResponse.paid_cc_last4 != null) trip.setPaidCC_Last4(tripResponse.paid_cc_last4);
                    if (tripResponse.paid_cc_brand != null) trip.setPaidCC_Brand(tripResponse.paid_cc_brand);
                    // This is stored after the fields so the next response is compared against
                    // this one.
                    if (model.server_time != null) {
                        trip.setServerTime(DateTimeHelper.toMillisUtc(model.server_time));
                    }
                    if (TripStatus.isAssigned(trip.getStatus())) {
                        ArrayList<DriverResponse> drivers = model.drivers;
                        if (drivers != null && !drivers.isEmpty()) {
                            // Only the first driver is used. A null first entry makes toDriverDTO
                            // return null and leaves the current driver in place, and so does an
                            // empty list.
                            Driver driver = toDriverDTO(realm, trip, drivers.get(0));
                            if (driver != null) {
                                Driver currentDriver = trip.getCurrentDriver();
                                // The old driver row is deleted rather than just unlinked, and
                                // isValid guards against deleting an object that is already
                                // removed.
                                if (currentDriver != null && currentDriver.isValid()) {
                                    currentDriver.deleteFromRealm();
                                    trip.setCurrentDriver(null);
                                }
                                trip.setCurrentDriver(driver);
                            }
                        }
                    }
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Builds a new managed Driver owned by the trip. Realm's createObject needs the caller's open
     * write transaction.
     */
    private static Driver toDriverDTO(Realm realm, Trip trip, DriverResponse response) {
        if (response == null) return null;
        Driver driver = realm.createObject(Driver.class);
        driver.setOwner(trip);
        driver.setId(response.id);
        driver.setLocalId(response.local_id);
        driver.setCompanyName(response.company_name);
        driver.setCompanyBaseLic(response.company_base_lic);
        driver.setName(response.name);
        driver.setAvatar(response.avatar);
        driver.setPhone(response.phone);
        driver.setVehiclePlate(response.vehicle_plate);
        driver.setVehicleName(response.vehicle_name);
        driver.setVehicleColor(response.vehicle_color);
        driver.setVehicleModel(response.vehicle_model);
        driver.setVehicleThumbnail(response.vehicle_thumbnail);
        driver.setLat(response.lat);
        driver.setLon(response.lon);
        return driver;
    }
}
