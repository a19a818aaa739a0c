/*
 * Holds a Pagination named parent plus CoursePackage children, with the list initialised empty.
 */
package app.network.response;

import app.model.CoursePackage;
import app.model.Pagination;

import java.util.ArrayList;

public class ParentWithChildrenResponse extends BaseResponse {
    public Pagination parent;
    public ArrayList<CoursePackage> children = new ArrayList<>();
}
