// Stand-in for the app's backend API: the packages (courses and test series) read from the seed
// file seed/packages.json (keys as app.model.CoursePackage reads them), and each user's
// subscriptions to them, kept in memory.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import stubs.server.ApiServer.Refusal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Catalog {

    /** The seed folder: -Dstubs.server.seed, else stubs/server/seed under the working directory. */
    static Path seed(String name) {
        return Path.of(System.getProperty("stubs.server.seed", "stubs/server/seed"), name);
    }

    /** Reads a seed file as JSON. */
    static Object read(String name) {
        try {
            return Json.parse(Files.readString(seed(name), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("No seed file " + name, e);
        }
    }

    /** The packages in seed order. */
    final List<Map<String, Object>> packages = new ArrayList<>();
    /** User id → the ids of the packages the user is subscribed to. */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();

    @SuppressWarnings("unchecked")
    Catalog() {
        for (Object item : (List<?>) read("packages.json")) packages.add((Map<String, Object>) item);
    }

    /** The packages of a type (PAID-COURSE, TEST-SERIES), in seed order. */
    List<Map<String, Object>> ofType(String type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : packages) {
            if (type.equals(item.get("type"))) list.add(item);
        }
        return list;
    }

    /** The package with this id or slug; 404 when there is none. */
    Map<String, Object> find(String idOrSlug) {
        for (Map<String, Object> item : packages) {
            if (idOrSlug.equals(item.get("id")) || idOrSlug.equals(item.get("slug"))) return item;
        }
        throw new Refusal(HTTP_NOT_FOUND, "No such package");
    }

    void subscribe(String userId, String packageId) {
        subscriptions.computeIfAbsent(userId, k -> new HashSet<>()).add(packageId);
    }

    boolean isSubscribed(String userId, String packageId) {
        return subscriptions.getOrDefault(userId, Set.of()).contains(packageId);
    }

    /** A copy of the package as the user sees it: monkey_patch.is_subscribed set when subscribed. */
    Map<String, Object> forUser(Map<String, Object> item, String userId) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        if (userId != null && isSubscribed(userId, (String) item.get("id"))) {
            Map<String, Object> patch = new LinkedHashMap<>();
            patch.put("is_subscribed", 1);
            copy.put("monkey_patch", patch);
        }
        return copy;
    }
}
