/*
 * Adds a Question list under sections, which starts out empty.
 */
package app.network.response;

import app.model.Question;

import java.util.ArrayList;

public class SectionListResponse extends BaseResponse {
    public ArrayList<Question> sections = new ArrayList<>();
}
