/*
 * Adds one AnswerSheet, held in child, to the base status and message.
 */
package app.network.response;

import app.model.AnswerSheet;

public class ChildItemResponse extends BaseResponse {

    public AnswerSheet child;

}
