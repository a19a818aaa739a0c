/*
 * Adds an integer count to the base status and message.
 */
package app.network.response;

public class CountResponse extends BaseResponse {
    public int count;
}
