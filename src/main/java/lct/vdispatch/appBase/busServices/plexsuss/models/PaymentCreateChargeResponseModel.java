package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Answer to creating a charge; only code and message.
 */
public class PaymentCreateChargeResponseModel extends ResponseModel {
}
