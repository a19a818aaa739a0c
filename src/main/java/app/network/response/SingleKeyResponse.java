/*
 * Adds a single Quiz, held in key, to the base fields.
 */
package app.network.response;

import app.model.Quiz;

public class SingleKeyResponse extends BaseResponse {
    public Quiz key;
}
