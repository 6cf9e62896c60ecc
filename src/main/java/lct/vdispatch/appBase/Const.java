/*
 * Shared app constants: the phone input mask, the booking lead time in minutes, the default map
 * zoom, the payment method keys, and the limits for a tracked trip's polyline.
 */
package lct.vdispatch.appBase;

public class Const {
    public static final String PHONE_INPUT_PATTERN = "([000]) [000]-[0000]";

    public static final int MIN_MINUTES_BOOK_LATER = 15;
    public static final float MAP_DEFAULT_ZOOM = 15;
    public static final int APP_VERSION = 6;

    public static final String PAYMENT_METHOD_CASH = "cash";
    public static final String PAYMENT_METHOD_STRIPE = "stripe";

    public static final int TRACK_TRIP_POLYLINE_IGNORE_METER = 5;
    public static final int TRACK_TRIP_POLYLINE_MAX_POINTS = 1000;

}
