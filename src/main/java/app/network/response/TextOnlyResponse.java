/*
 * Adds a single text string to the base status and message.
 */
package app.network.response;

public class TextOnlyResponse extends BaseResponse {
    public String text;

}
