/*
 * Adds one QuizResult, held in section, to the base fields.
 */
package app.network.response;

import app.model.QuizResult;

public class SingleSectionResponse extends BaseResponse {
    public QuizResult section;
}
