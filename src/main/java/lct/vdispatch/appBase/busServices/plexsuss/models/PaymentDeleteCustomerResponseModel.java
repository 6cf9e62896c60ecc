package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Answer to customer removal; only code and message.
 */
public class PaymentDeleteCustomerResponseModel extends ResponseModel {
}
