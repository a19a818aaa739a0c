/*
 * Adds a list of Quiz objects under keys, which starts out empty.
 */
package app.network.response;

import app.model.Quiz;

import java.util.ArrayList;

public class KeyListResponse extends BaseResponse {
    public ArrayList<Quiz> keys = new ArrayList<>();
}
