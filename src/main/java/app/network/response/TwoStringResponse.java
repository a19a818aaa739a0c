/*
 * Adds two strings, first and second, both starting as null.
 */
package app.network.response;

public class TwoStringResponse extends BaseResponse {
    public String first = null;
    public String second = null;
}
