/*
 * Adds one Faculty, held in item, to the base fields.
 */
package app.network.response;

import app.model.Faculty;

public class SingleItemResponse extends BaseResponse {
    public Faculty item;
}
