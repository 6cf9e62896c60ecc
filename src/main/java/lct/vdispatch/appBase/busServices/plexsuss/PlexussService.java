/*
 * Declares the server API as a Retrofit interface. Each method maps to one POST endpoint under
 * api/v2/psg, sends its request model as the converted request body, and returns a Call for the
 * matching response model. The paths are relative and resolve against the base URL of the Retrofit
 * instance that creates the implementation. Body and response conversion come from that instance's
 * converter.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUploadAvatarReponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit generates the implementation at runtime through Retrofit.create. No request is sent
 * until the returned Call is executed or enqueued, and each Call can run only once, so a retry
 * needs clone().
 */
public interface PlexussService {

    /**
     * All endpoints use POST, including details and estimate, so every parameter travels in the
     * request body rather than the query string.
     */
    @POST("api/v2/psg/app/start")
    Call<AppStartResponseModel> appStart(@Body AppStartRequestModel request);

    @POST("api/v2/psg/app/update")
    Call<AppUpdateResponseModel> appUpdate(@Body AppUpdateRequestModel request);

    @POST("api/v2/psg/feedback/create")
    Call<FeedbackCreateResponseModel> feedbackCreate(@Body FeedbackCreateRequestModel request);

    @POST("api/v2/psg/payment/captureCharge")
    Call<PaymentCaptureChargeResponseModel> paymentCaptureCharge(@Body PaymentCaptureChargeRequestModel request);

    @POST("api/v2/psg/payment/createCharge")
    Call<PaymentCreateChargeResponseModel> paymentCreateCharge(@Body PaymentCreateChargeRequestModel request);

    @POST("api/v2/psg/payment/createCustomer")
    Call<PaymentCreateCustomerResponseModel> paymentCreateCustomer(@Body PaymentCreateCustomerRequestModel request);

    @POST("api/v2/psg/payment/deleteCustomer")
    Call<PaymentDeleteCustomerResponseModel> paymentDeleteCustomer(@Body PaymentDeleteCustomerRequestModel request);

    @POST("api/v2/psg/profile/login")
    Call<ProfileLoginResponseModel> profileLogin(@Body ProfileLoginRequestModel request);

    @POST("api/v2/psg/profile/update")
    Call<ProfileUpdateResponseModel> profileUpdate(@Body ProfileUpdateRequestModel request);

    /**
     * Multipart replaces Body here: the request is a multipart form whose only part is the
     * caller-built image, so the caller sets the part's name, file name and media type when
     * building the MultipartBody.Part.
     */
    @Multipart
    @POST("api/v2/psg/profile/upload-avatar")
    Call<ProfileUploadAvatarReponseModel> profileUploadAvatar(@Part MultipartBody.Part image);

    @POST("api/v2/psg/trip/cancel")
    Call<TripCancelResponseModel> tripCancel(@Body TripCancelRequestModel request);

    @POST("api/v2/psg/trip/complete")
    Call<TripCompleteResponseModel> tripComplete(@Body TripCompleteRequestModel request);

    /**
     * The returned Call only talks to the server. AppDataHelper merges details only into trips
     * already in Realm, so a new trip must be stored locally by other code before its details can
     * be saved.
     */
    @POST("api/v2/psg/trip/create")
    Call<TripCreateResponseModel> tripCreate(@Body TripCreateRequestModel request);

    /**
     * The response model here is the type that AppDataHelper.saveTripDetailsRequestModel merges
     * into the stored Trip.
     */
    @POST("api/v2/psg/trip/details")
    Call<TripDetailsResponseModel> tripDetails(@Body TripDetailsRequestModel request);

    @POST("api/v2/psg/trip/estimate")
    Call<TripEstimateResponseModel> tripEstimate(@Body TripEstimateRequestModel request);
}
