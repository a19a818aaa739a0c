// Stand-in for the app's backend API: a package's details for the user, the faculty, a course's
// sections (seed/sections.json) with their chapters, a chapter's lessons (seed/lessons.json), and
// the user's completion of a course: the share of its lessons the user has watched.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Courses {

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String seed) {
        return (List<Map<String, Object>>) Catalog.read(seed);
    }

    private final List<Map<String, Object>> faculty = list("faculty.json");
    private final List<Map<String, Object>> sections = list("sections.json");
    private final List<Map<String, Object>> lessons = list("lessons.json");
    /** User id → the ids of the lessons the user has watched. */
    final Map<String, Set<String>> watched = new HashMap<>();

    /** GET /package/misc/detail/{id or slug}: {"parent":<package>}, with the user's batch when subscribed. */
    @SuppressWarnings("unchecked")
    Map<String, Object> detail(Call call) {
        String userId = ApiServer.accounts.userId(call);
        Map<String, Object> item = ApiServer.catalog.forUser(ApiServer.catalog.find(String.join("/", call.rest)), userId);
        if (item.get("monkey_patch") instanceof Map) {
            ((Map<String, Object>) item.get("monkey_patch")).put("batch_name", item.getOrDefault("current_batch_name", ""));
        }
        return ApiServer.answer("parent", item);
    }

    /** GET /faculty/{id}: {"item":<faculty>}. */
    Map<String, Object> faculty(Call call) {
        for (Map<String, Object> member : faculty) {
            if (member.get("id").equals(String.join("/", call.rest))) return ApiServer.answer("item", member);
        }
        throw new Refusal(HTTP_NOT_FOUND, "No such faculty");
    }

    /** GET /course/section?course_id=: {"sectionItems":[{"name", "questions":[chapters with lesson_count]}]}. */
    @SuppressWarnings("unchecked")
    Map<String, Object> sections(Call call) {
        ApiServer.accounts.userId(call);
        String courseId = (String) ApiServer.catalog.find(call.text("course_id")).get("id");
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> section : sections) {
            if (!courseId.equals(section.get("course"))) continue;
            List<Object> chapters = new ArrayList<>();
            for (Object chapter : (List<?>) section.get("chapters")) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) chapter);
                copy.put("lesson_count", lessonsOf((String) copy.get("id")).size());
                chapters.add(copy);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", section.get("name"));
            item.put("questions", chapters);
            items.add(item);
        }
        return ApiServer.answer("sectionItems", items);
    }

    /**
     * GET /course/section/content?course_id=&section_id= (the chapter): {"sections":[lessons]}, as
     * checkAccess allows.
     */
    Map<String, Object> content(Call call) {
        String userId = ApiServer.accounts.userId(call);
        String courseId = (String) ApiServer.catalog.find(call.text("course_id")).get("id");
        if (!courseId.equals(checkAccess(userId, call.text("section_id")))) throw new Refusal(HTTP_NOT_FOUND, "No such chapter");
        return ApiServer.answer("sections", lessonsOf(call.text("section_id")));
    }

    /**
     * The course of the chapter, once the chapter has started, for a subscriber or, for a chapter
     * with status 1, anyone; else a refusal.
     */
    @SuppressWarnings("unchecked")
    String checkAccess(String userId, String chapterId) {
        for (Map<String, Object> section : sections) {
            for (Object item : (List<?>) section.get("chapters")) {
                Map<String, Object> chapter = (Map<String, Object>) item;
                if (!chapter.get("id").equals(chapterId)) continue;
                String courseId = (String) section.get("course");
                if (!ApiServer.catalog.isSubscribed(userId, courseId) && ((Number) chapter.get("status")).intValue() != 1) {
                    throw new Refusal(HTTP_FORBIDDEN, "Please enroll in this course");
                }
                if (Instant.parse((String) chapter.get("start_time")).isAfter(Instant.now())) {
                    throw new Refusal(HTTP_FORBIDDEN, "This chapter has not started yet");
                }
                return courseId;
            }
        }
        throw new Refusal(HTTP_NOT_FOUND, "No such chapter");
    }

    /** GET /course-completion?course_id=: {"count":<percent of the course's lessons the user has watched>}. */
    @SuppressWarnings("unchecked")
    Map<String, Object> completion(Call call) {
        String userId = ApiServer.accounts.userId(call);
        String courseId = (String) ApiServer.catalog.find(call.text("course_id")).get("id");
        int total = 0, done = 0;
        for (Map<String, Object> section : sections) {
            if (!courseId.equals(section.get("course"))) continue;
            for (Object chapter : (List<?>) section.get("chapters")) {
                for (Map<String, Object> lesson : lessonsOf((String) ((Map<String, Object>) chapter).get("id"))) {
                    total++;
                    if (watched.getOrDefault(userId, new HashSet<>()).contains(lesson.get("id"))) done++;
                }
            }
        }
        return ApiServer.answer("count", total == 0 ? 0 : done * 100 / total);
    }

    /** The lesson with this id, or null. */
    Map<String, Object> lesson(String id) {
        for (Map<String, Object> lesson : lessons) {
            if (lesson.get("id").equals(id)) return lesson;
        }
        return null;
    }

    private List<Map<String, Object>> lessonsOf(String chapterId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> lesson : lessons) {
            if (chapterId.equals(lesson.get("chapter"))) list.add(lesson);
        }
        return list;
    }
}
