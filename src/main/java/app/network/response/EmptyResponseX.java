/*
 * Has no fields of its own beyond the status and message.
 */
package app.network.response;

public class EmptyResponseX extends BaseResponse {
}
