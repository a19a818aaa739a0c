/*
 * Pairs a Pagination, held in parent, with a CoursePackage children list that starts empty.
 */
package app.network.response;

import app.model.CoursePackage;
import app.model.Pagination;

import java.util.ArrayList;

public class ParentWithChildrenAltResponse extends BaseResponse {
    public Pagination parent;
    public ArrayList<CoursePackage> children = new ArrayList<>();
}
