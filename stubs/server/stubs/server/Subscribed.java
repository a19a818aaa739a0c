// Stand-in for the app's backend API: the caller's subscribed courses and test series
// (GET /subscribed/course, GET /subscribed/test-series), from the catalog's subscriptions, in one
// page: {"parent":{"next_url":""},"children":[packages as the user sees them]}.
package stubs.server;

import stubs.server.ApiServer.Call;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters the catalog's packages of one type down to those the caller is subscribed to, and always
 * answers with a single page whose next_url is empty.
 */
final class Subscribed {

    Map<String, Object> courses(Call call) {
        return list(call, "PAID-COURSE");
    }

    Map<String, Object> testSeries(Call call) {
        return list(call, "TEST-SERIES");
    }

    private static Map<String, Object> list(Call call, String type) {
        String userId = ApiServer.accounts.userId(call);
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> item : ApiServer.catalog.ofType(type)) {
            if (ApiServer.catalog.isSubscribed(userId, (String) item.get("id"))) {
                children.add(ApiServer.catalog.forUser(item, userId));
            }
        }
        Map<String, Object> parent = new LinkedHashMap<>();
        parent.put("next_url", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("parent", parent);
        answer.put("children", children);
        return answer;
    }
}
