/*
 * Adds a Banner list, initialised empty so that it is never null by default.
 */
package app.network.response;

import app.model.Banner;

import java.util.ArrayList;

public class ItemListResponse extends BaseResponse {
    public ArrayList<Banner> items = new ArrayList<>();
}
