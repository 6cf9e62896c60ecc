package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Trip statuses sent by the server. A driver is attached while the trip is ASSIGNED, ARRIVED or
 * ON_BOARD (4, 5 and 7).
 */
public final class TripStatus {
    /**
     * These are the server's codes, so they cannot be renumbered.
     */
    public static final int PENDING = 1;
    public static final int SCHEDULED = 2;
    public static final int DISPATCHING = 3;
    public static final int ASSIGNED = 4;
    public static final int ARRIVED = 5;
    public static final int CANCELED = 6;
    public static final int ON_BOARD = 7;
    public static final int COMPLETED = 8;
    public static final int NO_DRIVER = 9;

    public static boolean isAssigned(int status) {
        return status == ASSIGNED || status == ARRIVED || status == ON_BOARD;
    }

    /**
     * True for a trip that has ended, whether completed, canceled or left without a driver.
     */
    public static boolean isFinished(int status) {
        return status == CANCELED || status == COMPLETED || status == NO_DRIVER;
    }
}
