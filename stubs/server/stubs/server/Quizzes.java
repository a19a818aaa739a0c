// Stand-in for the app's backend API: the quizzes of the test series (seed/quizzes.json), their
// questions (seed/questions.json) and answer key (seed/answer-keys.json); each user's attempts,
// scored against the key, the coins the daily quiz ("quiz") earns and its leaderboard, kept in memory.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import stubs.server.Accounts.User;
import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads quizzes, questions and answer keys from the seed files once, in the constructor, and keeps
 * attempts, per-question answer counts and daily-quiz players in memory, so all of them reset when
 * the server restarts. solution() without an id opens an attempt, and a second call with that id
 * runs score() and closes it. Only closed attempts count toward the attempt limit, the rank and
 * the per-question counts. Scoring skips answers whose question has no key or whose option is -1:
 * with marks_pos 4 and marks_neg 1, three right and one wrong give 12 − 1 = 11 marks. Coins are
 * credited only when the package's slug is "quiz", at coins_per_correct for each right answer, and
 * that user then joins the leaderboard, which is sorted by total_earned_game_credit and paged ten
 * at a time.
 */
final class Quizzes {

    static final String LEADERS_URL = "https://api.coaching.example/apis/v1/daily-quiz/leaders";
    static final int PAGE_SIZE = 10;

    final List<Map<String, Object>> quizzes = new ArrayList<>();
    final List<Map<String, Object>> questions = new ArrayList<>();
    final Map<String, Map<String, Object>> answerKey = new HashMap<>();
    /** Every attempt, opened and submitted, by id. */
    final Map<String, Map<String, Object>> attempts = new LinkedHashMap<>();
    /** Question id → {correct, incorrect} answers among the submitted attempts. */
    final Map<String, int[]> questionStats = new HashMap<>();
    /** The users who took the daily quiz, for its leaderboard. */
    final Map<String, User> players = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Quizzes() {
        for (Object item : (List<?>) Catalog.read("quizzes.json")) quizzes.add((Map<String, Object>) item);
        for (Object item : (List<?>) Catalog.read("questions.json")) questions.add((Map<String, Object>) item);
        ((Map<String, Object>) Catalog.read("answer-keys.json")).forEach((id, key) -> answerKey.put(id, (Map<String, Object>) key));
    }

    /** GET /quiz?package=: {"keys": the package's quizzes, each with the caller's attempt count}. */
    Map<String, Object> list(Call call) {
        String userId = ApiServer.accounts.userId(call);
        Map<String, Object> item = ApiServer.catalog.find(call.text("package"));
        List<Object> keys = new ArrayList<>();
        for (Map<String, Object> quiz : quizzes) {
            if (((List<?>) quiz.get("package")).contains(item.get("id"))) keys.add(forUser(quiz, userId));
        }
        return ApiServer.answer("keys", keys);
    }

    /** GET /quiz/data/{package}/{quiz}: {"key": the quiz with the caller's attempt count}. */
    Map<String, Object> data(Call call) {
        if (call.rest.length != 2) throw new Refusal(HTTP_NOT_FOUND, "No such quiz");
        return ApiServer.answer("key", forUser(quiz(call.rest[0], call.rest[1]), ApiServer.accounts.userId(call)));
    }

    /** GET /question?quiz_id=&package_id=: {"sections": the questions with their correct option and answer counts}. */
    Map<String, Object> questions(Call call) {
        ApiServer.accounts.userId(call);
        Map<String, Object> quiz = quiz(call.text("package_id"), call.text("quiz_id"));
        List<Object> sections = new ArrayList<>();
        for (Map<String, Object> question : questions) {
            if (!quiz.get("id").equals(question.get("quiz_id"))) continue;
            Map<String, Object> copy = new LinkedHashMap<>(question);
            copy.put("CorrectOption", answerKey.get(question.get("id")).get("correct_option"));
            int[] stats = questionStats.getOrDefault(question.get("id"), new int[2]);
            copy.put("correct_attempts", stats[0]);
            copy.put("incorrect_attempts", stats[1]);
            sections.add(copy);
        }
        return ApiServer.answer("sections", sections);
    }

    /**
     * POST /solution: without an id it opens an attempt (403 once the quiz's attempts are used up);
     * with the id of the caller's open attempt it scores the answers and closes it; a closed one
     * comes back as it was scored. {"section": the attempt}.
     */
    Map<String, Object> solution(Call call) {
        User user = ApiServer.accounts.user(call);
        String userId = (String) user.profile.get("id");
        if (call.text("id").isEmpty()) {
            Map<String, Object> quiz = quiz(call.text("package_id"), call.text("quiz_id"));
            if (attemptCount(quiz, userId) >= number(quiz.get("attempt_count"))) throw new Refusal(HTTP_FORBIDDEN, "No attempts left for this quiz");
            Map<String, Object> attempt = new LinkedHashMap<>();
            attempt.put("id", "a" + (attempts.size() + 1));
            attempt.put("user_id", userId);
            attempt.put("quiz_id", quiz.get("id"));
            attempt.put("package_id", call.text("package_id"));
            attempt.put("is_open", 1);
            attempt.put("answers", new ArrayList<>());
            attempts.put((String) attempt.get("id"), attempt);
            return ApiServer.answer("section", attempt);
        }
        Map<String, Object> attempt = attempts.get(call.text("id"));
        if (attempt == null || !userId.equals(attempt.get("user_id"))) throw new Refusal(HTTP_NOT_FOUND, "No such attempt");
        if (number(attempt.get("is_open")) == 1) score(attempt, call.params.get("answers"), user);
        Map<String, Object> section = new LinkedHashMap<>(attempt);
        section.put("monkey_patch", rank(attempt));
        return ApiServer.answer("section", section);
    }

    /** GET /daily-quiz/leaders?skip=: {"header": {"next_url"}, "items": the daily quiz's players by coins}. */
    Map<String, Object> leaders(Call call) {
        ApiServer.accounts.userId(call);
        List<User> ranked = new ArrayList<>(players.values());
        ranked.sort((a, b) -> number(b.profile.get("total_earned_game_credit")) - number(a.profile.get("total_earned_game_credit")));
        int skip = call.text("skip").isEmpty() ? 0 : Integer.parseInt(call.text("skip"));
        List<Object> items = new ArrayList<>();
        for (User user : ranked.subList(Math.min(skip, ranked.size()), Math.min(skip + PAGE_SIZE, ranked.size()))) {
            Map<String, Object> item = new LinkedHashMap<>();
            for (String key : new String[]{"first_name", "last_name", "profile_pic", "total_earned_game_credit"}) item.put(key, user.profile.get(key));
            items.add(item);
        }
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("next_url", skip + PAGE_SIZE < ranked.size() ? LEADERS_URL + "?skip=" + (skip + PAGE_SIZE) : "");
        header.put("count", ranked.size());
        Map<String, Object> answer = ApiServer.answer("header", header);
        answer.put("items", items);
        return answer;
    }

    /** Scores the answers against the key, closes the attempt, and credits the daily quiz's coins. */
    private void score(Map<String, Object> attempt, Object sent, User user) {
        int correct = 0, incorrect = 0, positive = 0, negative = 0, total = 0;
        List<Object> answers = new ArrayList<>();
        for (Map<String, Object> question : questions) {
            if (attempt.get("quiz_id").equals(question.get("quiz_id"))) total++;
        }
        for (Object item : sent instanceof List ? (List<?>) sent : List.of()) {
            Map<?, ?> given = (Map<?, ?>) item;
            Map<String, Object> key = answerKey.get(String.valueOf(given.get("question_id")));
            if (key == null || number(given.get("selected_option")) == -1) continue;
            boolean right = number(given.get("selected_option")) == number(key.get("correct_option"));
            int[] stats = questionStats.computeIfAbsent(String.valueOf(given.get("question_id")), k -> new int[2]);
            if (right) {
                correct++;
                positive += number(key.get("marks_pos"));
                stats[0]++;
            } else {
                incorrect++;
                negative += number(key.get("marks_neg"));
                stats[1]++;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("question_id", given.get("question_id"));
            answer.put("selected_option", number(given.get("selected_option")));
            answer.put("correct_option", key.get("correct_option"));
            answer.put("correct", right ? 1 : 0);
            answers.add(answer);
        }
        attempt.put("answers", answers);
        attempt.put("is_open", 0);
        attempt.put("total_questions", total);
        attempt.put("total_attempted_questions", answers.size());
        attempt.put("correct_count", correct);
        attempt.put("incorrect_count", incorrect);
        attempt.put("positive_marks", positive);
        attempt.put("negative_marks", negative);
        attempt.put("marks_obtained", positive - negative);
        Map<String, Object> quiz = quiz((String) attempt.get("package_id"), (String) attempt.get("quiz_id"));
        int coins = 0;
        if ("quiz".equals(ApiServer.catalog.find((String) attempt.get("package_id")).get("slug"))) {
            coins = correct * number(quiz.getOrDefault("coins_per_correct", 0));
            user.profile.put("total_earned_game_credit", number(user.profile.getOrDefault("total_earned_game_credit", 0)) + coins);
            players.put((String) user.profile.get("id"), user);
        }
        attempt.put("coins_earned", coins);
    }

    /** The attempt's rank by marks among the quiz's submitted attempts, and how many there are. */
    private Map<String, Object> rank(Map<String, Object> attempt) {
        int rank = 1, total = 0;
        for (Map<String, Object> other : attempts.values()) {
            if (!other.get("quiz_id").equals(attempt.get("quiz_id")) || number(other.get("is_open")) == 1) continue;
            total++;
            if (number(other.get("marks_obtained")) > number(attempt.get("marks_obtained"))) rank++;
        }
        Map<String, Object> rankInfo = new LinkedHashMap<>();
        rankInfo.put("rank", number(attempt.get("is_open")) == 1 ? 0 : rank);
        rankInfo.put("total_attempt", total);
        return rankInfo;
    }

    /** The quiz of the package; 404 when the package does not hold it. */
    Map<String, Object> quiz(String packageIdOrSlug, String quizId) {
        Object packageId = ApiServer.catalog.find(packageIdOrSlug).get("id");
        for (Map<String, Object> quiz : quizzes) {
            if (quiz.get("id").equals(quizId) && ((List<?>) quiz.get("package")).contains(packageId)) return quiz;
        }
        throw new Refusal(HTTP_NOT_FOUND, "No such quiz");
    }

    private Map<String, Object> forUser(Map<String, Object> quiz, String userId) {
        Map<String, Object> copy = new LinkedHashMap<>(quiz);
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put("user_attempt_count", attemptCount(quiz, userId));
        copy.put("monkey_patch", patch);
        return copy;
    }

    /** The user's submitted attempts at the quiz. */
    private int attemptCount(Map<String, Object> quiz, String userId) {
        int count = 0;
        for (Map<String, Object> attempt : attempts.values()) {
            if (quiz.get("id").equals(attempt.get("quiz_id")) && userId.equals(attempt.get("user_id")) && number(attempt.get("is_open")) == 0) count++;
        }
        return count;
    }

    private static int number(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }
}
