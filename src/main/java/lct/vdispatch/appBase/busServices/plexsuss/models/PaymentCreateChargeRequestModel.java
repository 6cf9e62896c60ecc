package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Request body for creating a charge; it adds no fields.
 */
public class PaymentCreateChargeRequestModel extends RequestModel {
}
