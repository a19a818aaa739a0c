/*
 * Adds a Lesson list under sections, which starts out empty.
 */
package app.network.response;

import app.model.Lesson;

import java.util.ArrayList;

public class SectionArrayResponse extends BaseResponse {
    public ArrayList<Lesson> sections = new ArrayList<>();
}
