/*
 * Adds one User, held in ref, to the base status and message.
 */
package app.network.response;

import app.model.User;

public class RefResponse extends BaseResponse {

    public User ref;

}
