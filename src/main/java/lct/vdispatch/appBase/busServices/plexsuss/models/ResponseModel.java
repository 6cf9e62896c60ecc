package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Base response. code is 1 on success, else one of ResponseCodes; message explains a failure.
 */
public class ResponseModel {
    /**
     * An int, so an answer without a code reads as 0.
     */
    @SerializedName("code")
    public int code;
    @SerializedName("message")
    public String message;
}
