/*
 * Reads the next page URL from "next_url", empty when absent.
 */
package app.model;

import org.json.JSONObject;

public class Pagination {

    public String nextPageUrl;

    public Pagination(JSONObject paginationJson) {
        nextPageUrl = paginationJson.optString("next_url","");
    }

}
