/*
 * Adds a Pagination header and a LeaderboardEntry list, which starts as an empty list.
 */
package app.network.response;

import app.model.LeaderboardEntry;
import app.model.Pagination;

import java.util.ArrayList;

public class ItemWithListResponse extends BaseResponse {
    public Pagination header;
    public ArrayList<LeaderboardEntry> items = new ArrayList<>();

}
