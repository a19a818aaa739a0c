/*
 * Adds a Topic list under sectionItems, initialised empty rather than null.
 */
package app.network.response;

import app.model.Topic;

import java.util.ArrayList;

public class SectionItemListResponse extends BaseResponse {
    public ArrayList<Topic> sectionItems = new ArrayList<>();
}
