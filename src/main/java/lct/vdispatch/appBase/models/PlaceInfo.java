package lct.vdispatch.appBase.models;

import android.location.Address;
import android.text.TextUtils;

import java.io.Serializable;

import lct.vdispatch.appBase.busServices.plexsuss.models.AddressDetails;

/**
 * A chosen place: its one-line address and coordinates, with the parts the server wants.
 */
public class PlaceInfo implements Serializable {
    public String address;
    public double lat;
    public double lon;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String shortDesc;

    /**
     * Takes the address lines and parts of a geocoder result. Returns false when the result has no
     * text to show; the coordinates are taken only when the result has them.
     */
    public boolean updateFromAddress(Address a) {
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped.
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(a.getAddressLine(i));
        }
        // The feature name is used only when there are no address lines.
        if (sb.length() == 0 && !TextUtils.isEmpty(a.getFeatureName())) {
            sb.append(a.getFeatureName());
        }
        if (sb.length() == 0) {
            return false;
        }
        address = sb.toString();
        // The house number goes before the street: "12" and "Main St" give "12 Main St". With no
        // street name, the number is dropped.
        street = TextUtils.isEmpty(a.getThoroughfare()) ? a.getThoroughfare()
                : (TextUtils.isEmpty(a.getSubThoroughfare()) ? "" : a.getSubThoroughfare() + " ") + a.getThoroughfare();
        city = a.getLocality();
        state = a.getAdminArea();
        zip = a.getPostalCode();
        shortDesc = a.getFeatureName();
        // Without coordinates in the result, the previous lat and lon are kept.
        if (a.hasLatitude() && a.hasLongitude()) {
            lat = a.getLatitude();
            lon = a.getLongitude();
        }
        return true;
    }

    public AddressDetails toAddressDetails() {
        AddressDetails details = new AddressDetails();
        details.location = address;
        details.lat = lat;
        details.lon = lon;
        details.street = street;
        details.city = city;
        details.state = state;
        details.zip = zip;
        details.shortDesc = shortDesc;
        return details;
    }
}
