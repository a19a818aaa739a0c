/*
 * Adds no fields and carries only the base status and message.
 */
package app.network.response;

public class AckResponse extends BaseResponse {
}
