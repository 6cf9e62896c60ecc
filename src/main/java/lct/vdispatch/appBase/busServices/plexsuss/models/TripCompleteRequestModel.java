package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Request body for completing a trip; it adds no fields.
 */
public class TripCompleteRequestModel extends RequestModel {
}
