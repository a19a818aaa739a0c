// Stand-in for the app's backend API: the news articles read from the seed file seed/news.json
// (category key → its articles, keys as app.model.NewsArticle reads them): the list of a category
// without the articles' bodies, and one article with its body by slug.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class News {

    /** Category key (news, editorial, yojana, big-picture) → its articles, newest first. */
    private final Map<String, List<Map<String, Object>>> categories = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    News() {
        ((Map<String, Object>) Catalog.read("news.json")).forEach((key, items) -> {
            List<Map<String, Object>> articles = new ArrayList<>();
            for (Object item : (List<?>) items) articles.add((Map<String, Object>) item);
            categories.put(key, articles);
        });
    }

    /** GET /list/news?category=…: the category's articles on one page (no next_url); none for an unknown key. */
    Map<String, Object> list(Call call) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> article : categories.getOrDefault(call.text("category"), List.of())) {
            Map<String, Object> item = new LinkedHashMap<>(article);
            item.remove("description");
            items.add(item);
        }
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("prev_url", "");
        header.put("next_url", "");
        header.put("count", items.size());
        header.put("skip_count", 0);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("header", header);
        answer.put("items", items);
        return answer;
    }

    /** GET /detail/news/{slug}: the whole article; 404 for an unknown slug. */
    Map<String, Object> detail(Call call) {
        String slug = String.join("/", call.rest);
        for (List<Map<String, Object>> articles : categories.values()) {
            for (Map<String, Object> article : articles) {
                if (slug.equals(article.get("slug"))) return Map.of("detail", article);
            }
        }
        throw new Refusal(HTTP_NOT_FOUND, "No such article");
    }
}
