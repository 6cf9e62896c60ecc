package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Answer to an avatar upload; only code and message.
 */
public class ProfileUploadAvatarReponseModel extends ResponseModel {
}
