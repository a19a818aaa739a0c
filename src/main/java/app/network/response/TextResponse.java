/*
 * Also adds just one text string to the inherited fields.
 */
package app.network.response;

public class TextResponse extends BaseResponse {
    public String text;
}
