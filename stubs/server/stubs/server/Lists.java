// Stand-in for the app's backend API: the main screen's lists. The banners come from the seed file
// seed/banners.json (keys as app.model.Banner reads them); the course and test-series lists come
// from the catalog, a page at a time, with the pagination fields app.model.Pagination reads
// (next_url is empty on the last page).
package stubs.server;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;

import stubs.server.ApiServer.Call;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Lists {

    /** Packages on one page of a list. */
    static final int PAGE_SIZE = 4;
    static final String API = "https://api.coaching.example/apis/v1";

    private final List<Map<String, Object>> banners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Lists() {
        for (Object item : (List<?>) Catalog.read("banners.json")) banners.add((Map<String, Object>) item);
    }

    /** GET /list/banner?type=…: the banners of that type, as {"items":[…]}. */
    Map<String, Object> banners(Call call) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> banner : banners) {
            if (call.text("type").equals(banner.get("type"))) items.add(banner);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("items", items);
        return answer;
    }

    /** GET /package?type=…[&tag=…][&skip=…]: a page of the packages of a type, with a tag when given. */
    Map<String, Object> packages(Call call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : ApiServer.catalog.ofType(call.text("type"))) {
            Object tags = item.get("tags");
            if (call.text("tag").isEmpty() || tags instanceof List && ((List<?>) tags).contains(call.text("tag"))) list.add(item);
        }
        String query = "type=" + encode(call.text("type")) + (call.text("tag").isEmpty() ? "" : "&tag=" + encode(call.text("tag")));
        return page(call, list, API + "/package?" + query + "&");
    }

    /** GET /mobile-list/package[?skip=…]: a page of the test series. */
    Map<String, Object> testSeries(Call call) {
        return page(call, ApiServer.catalog.ofType("TEST-SERIES"), API + "/mobile-list/package?");
    }

    /** {"parent":<pagination>,"children":[the page's packages as the caller sees them]}. */
    private static Map<String, Object> page(Call call, List<Map<String, Object>> list, String url) {
        int skip;
        try {
            skip = call.text("skip").isEmpty() ? 0 : Math.max(0, Integer.parseInt(call.text("skip")));
        } catch (NumberFormatException e) {
            throw new ApiServer.Refusal(HTTP_BAD_REQUEST, "Invalid skip");
        }
        String userId = call.token == null ? null : ApiServer.accounts.userId(call);
        List<Map<String, Object>> children = new ArrayList<>();
        for (int i = skip; i < Math.min(list.size(), skip + PAGE_SIZE); i++) {
            children.add(ApiServer.catalog.forUser(list.get(i), userId));
        }
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("prev_url", skip == 0 ? "" : url + "skip=" + Math.max(0, skip - PAGE_SIZE));
        pagination.put("next_url", skip + PAGE_SIZE < list.size() ? url + "skip=" + (skip + PAGE_SIZE) : "");
        pagination.put("count", children.size());
        pagination.put("skip_count", skip);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("parent", pagination);
        answer.put("children", children);
        return answer;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
