/*
 * Stores the driver and vehicle of a trip as a Realm object without a primary key, linked both
 * ways with Trip: Trip.currentDriver points here and owner points back. The fields hold only the
 * names, contacts, vehicle details and coordinates to show, and setting both links keeps the pair
 * consistent from either side.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;

/**
 * The driver assigned to a stored trip, copied from the server's DriverResponse.
 */
public class Driver extends RealmObject {
    /**
     * Back-link to the Trip whose currentDriver this is; Realm stores it as a link to that row,
     * not a copy.
     */
    private Trip owner;
    private String id;
    private String localId;
    private String companyName;
    private String companyBaseLic;
    private String name;
    private String avatar;
    private String phone;
    private String vehiclePlate;
    private String vehicleName;
    private String vehicleColor;
    private String vehicleModel;
    private String vehicleThumbnail;
    /**
     * lat and lon are primitive doubles, so a driver whose position was never set reads 0, 0.
     */
    private double lat;
    private double lon;

    /**
     * Setters on a stored Driver must run inside a Realm write transaction.
     */
    public void setOwner(Trip owner) { this.owner = owner; }

    public void setId(String id) { this.id = id; }

    public void setLocalId(String localId) { this.localId = localId; }

    public String getCompanyName() { return companyName; }

    public void setCompanyName(String companyName) { this.companyName = companyName; }

    public String getCompanyBaseLic() { return companyBaseLic; }

    public void setCompanyBaseLic(String companyBaseLic) { this.companyBaseLic = companyBaseLic; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setAvatar(String avatar) { this.avatar = avatar; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getVehiclePlate() { return vehiclePlate; }

    public void setVehiclePlate(String vehiclePlate) { this.vehiclePlate = vehiclePlate; }

    public String getVehicleName() { return vehicleName; }

    public void setVehicleName(String vehicleName) { this.vehicleName = vehicleName; }

    public void setVehicleColor(String vehicleColor) { this.vehicleColor = vehicleColor; }

    public void setVehicleModel(String vehicleModel) { this.vehicleModel = vehicleModel; }

    public void setVehicleThumbnail(String vehicleThumbnail) { this.vehicleThumbnail = vehicleThumbnail; }

    public void setLat(double lat) { this.lat = lat; }

    public void setLon(double lon) { this.lon = lon; }
}
