/*
 * Base for every response type here: a numeric status plus a message, made Serializable so that
 * subclasses are too.
 */
package app.network.response;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    public int status;
    public String message;

    /**
     * Returns a new object each call with the fixed status 605 and a generic retry message, so a
     * caller may change it freely.
     */
    public static BaseResponse createUnknownError() {
        BaseResponse errorResponse = new BaseResponse();
        errorResponse.status = 605;
        errorResponse.message = "Something went wrong! Please try again later or contact our Customer Care if the problem persists.";
        return errorResponse;
    }

    @Override
    public String toString() {
        return "IBaseResponse (status : " + status + " , message : " + message + ")";
    }
}
