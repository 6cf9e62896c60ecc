package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Answer to capturing a charge; only code and message.
 */
public class PaymentCaptureChargeResponseModel extends ResponseModel {
}
