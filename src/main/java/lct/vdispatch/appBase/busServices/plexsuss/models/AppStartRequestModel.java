/*
 * Request body for the app start call; it adds no fields to RequestModel.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class AppStartRequestModel extends RequestModel {
}
