/*
 * Stores a booked trip as a Realm row: its addresses, times, status code, prices, payment and the
 * assigned Driver. Boxed fields such as Long, Double and Boolean stay null when no value was set,
 * while primitive ones read 0 or false. The driver is a linked Driver object whose owner field
 * points back here, and most app_ fields describe a card prepayment.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A trip the user booked, keyed locally by objectId; id is the server's trip id.
 */
public class Trip extends RealmObject {
    /**
     * The local key; Realm allows one row per objectId, independent of the server's id.
     */
    @PrimaryKey
    private long objectId;
    private String id;
    private long userId;
    /**
     * Raw server code; TripStatus.isAssigned and isFinished test it, e.g. 5 (ARRIVED) counts as
     * assigned and 9 (NO_DRIVER) as finished.
     */
    private int status;
    private Long serverTime;
    private long createdAt;
    /**
     * Null departureAt or serverTime means no value was set; a caller must test for null before
     * unboxing to long.
     */
    private Long departureAt;
    private String fromAddress;
    private String toAddress;
    private String vehicleTypeName;
    private String notes;
    private String paymentMethod;
    private Double estimatePrice;
    /**
     * getCancelable can return null, so test it with Boolean.TRUE.equals rather than unboxing it
     * in a condition.
     */
    private Boolean cancelable;
    private Double rate;
    private String comment;
    /**
     * price, estimatePrice and the paid fields are nullable Doubles; arithmetic on them unboxes
     * and needs a null check first.
     */
    private Double price;
    private Double paidAmount;
    private Double paidFee;
    private Double paidFeePercent;
    private String paidCC_Last4;
    private String paidCC_Brand;
    /**
     * Links to a Driver row; set Driver.setOwner to this trip as well so both sides agree.
     */
    private Driver currentDriver;
    // fields of the schema's later versions (see DataManager's migration)
    private int app_Version;
    private String app_PayByCC_Brand;
    /**
     * Primitive, so an unset fee percent reads 0 rather than null.
     */
    private double app_PrePaymentFeePercent;
    private CreditCard app_PrePaymentCreditCard;
    private String app_PrePaymentCC_Last4;
    /**
     * Boxed, so it can be null, unlike the primitive amount and fee percent that read 0.
     */
    private Long app_PrePaymentCC_ObjectID;
    private String app_PrePaymentID;
    private double app_PrePaymentAmount;

    /**
     * Setters on a stored trip must run inside a Realm write transaction.
     */
    public long getObjectId() { return objectId; }

    public void setObjectId(long objectId) { this.objectId = objectId; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public void setUserId(long userId) { this.userId = userId; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public Long getServerTime() { return serverTime; }

    public void setServerTime(Long serverTime) { this.serverTime = serverTime; }

    public long getCreatedAt() { return createdAt; }

    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public Long getDepartureAt() { return departureAt; }

    public void setDepartureAt(Long departureAt) { this.departureAt = departureAt; }

    public String getFromAddress() { return fromAddress; }

    public void setFromAddress(String fromAddress) { this.fromAddress = fromAddress; }

    public String getToAddress() { return toAddress; }

    public void setToAddress(String toAddress) { this.toAddress = toAddress; }

    public void setVehicleTypeName(String vehicleTypeName) { this.vehicleTypeName = vehicleTypeName; }

    public void setNotes(String notes) { this.notes = notes; }

    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public Double getEstimatePrice() { return estimatePrice; }

    public void setEstimatePrice(Double estimatePrice) { this.estimatePrice = estimatePrice; }

    public Boolean getCancelable() { return cancelable; }

    public void setCancelable(Boolean cancelable) { this.cancelable = cancelable; }

    public void setRate(Double rate) { this.rate = rate; }

    public void setComment(String comment) { this.comment = comment; }

    public Double getPrice() { return price; }

    public void setPrice(Double price) { this.price = price; }

    public void setPaidAmount(Double paidAmount) { this.paidAmount = paidAmount; }

    public void setPaidFee(Double paidFee) { this.paidFee = paidFee; }

    public void setPaidFeePercent(Double paidFeePercent) { this.paidFeePercent = paidFeePercent; }

    public void setPaidCC_Last4(String paidCC_Last4) { this.paidCC_Last4 = paidCC_Last4; }

    public void setPaidCC_Brand(String paidCC_Brand) { this.paidCC_Brand = paidCC_Brand; }

    public Driver getCurrentDriver() { return currentDriver; }

    public void setCurrentDriver(Driver currentDriver) { this.currentDriver = currentDriver; }
}
