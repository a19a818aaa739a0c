/*
 * Adds a Pagination header and a NewsArticle list, which starts empty rather than null.
 */
package app.network.response;

import app.model.NewsArticle;
import app.model.Pagination;

import java.util.ArrayList;

public class HeaderWithListResponse extends BaseResponse {
    public Pagination header;
    public ArrayList<NewsArticle> items = new ArrayList<>();
}
