package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Request body for capturing a charge; it adds no fields.
 */
public class PaymentCaptureChargeRequestModel extends RequestModel {
}
