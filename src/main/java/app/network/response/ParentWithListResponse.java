/*
 * Carries a Pagination under parent and a CoursePackage children list that begins empty.
 */
package app.network.response;

import app.model.CoursePackage;
import app.model.Pagination;

import java.util.ArrayList;

public class ParentWithListResponse extends BaseResponse {
    public Pagination parent;
    public ArrayList<CoursePackage> children = new ArrayList<>();
}
