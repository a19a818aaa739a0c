// Stand-in for the app's backend API: a package's details by id or slug (GET /package/misc/detail/{slug}),
// any package of the catalog, as the caller sees it.
package stubs.server;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.util.LinkedHashMap;
import java.util.Map;

final class PackageDetails {

    /** {"parent": package}; a subscriber's monkey_patch also names the batch: the package's current one. */
    @SuppressWarnings("unchecked")
    Map<String, Object> detail(Call call) {
        if (call.rest.length != 1) throw new Refusal(404, "No such package");
        String userId = (String) ApiServer.accounts.user(call).profile.get("id");
        Map<String, Object> item = ApiServer.catalog.forUser(ApiServer.catalog.find(call.rest[0]), userId);
        Object patch = item.get("monkey_patch");
        if (patch instanceof Map) ((Map<String, Object>) patch).put("batch_name", item.getOrDefault("current_batch_name", ""));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("parent", item);
        return answer;
    }
}
