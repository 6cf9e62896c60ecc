package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Answer to completing a trip; only code and message.
 */
public class TripCompleteResponseModel extends ResponseModel {
}
