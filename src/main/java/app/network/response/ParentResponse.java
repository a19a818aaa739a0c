/*
 * Adds one CoursePackage, held in parent, to the base fields.
 */
package app.network.response;

import app.model.CoursePackage;

public class ParentResponse extends BaseResponse {
    public CoursePackage parent;
}
