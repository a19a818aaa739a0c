/*
 * Adds a User under ref and a text string to the base fields.
 */
package app.network.response;

import app.model.User;

public class StringWithRefResponse extends BaseResponse {
    public User ref;
    public String text;

}
