package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Answer to feedback creation; only code and message matter.
 */
public class FeedbackCreateResponseModel extends ResponseModel {
}
