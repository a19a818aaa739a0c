/*
 * Adds a single NewsArticle, held in detail, to the base fields.
 */
package app.network.response;

import app.model.NewsArticle;

public class ItemDetailResponse extends BaseResponse {
    public NewsArticle detail;


}
