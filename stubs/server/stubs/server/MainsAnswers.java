// Stand-in for the app's backend API: the subjective (mains) quizzes' answer sheets. A PDF uploaded
// as multipart form data is kept in memory under a URL of its own; a submission names one of the
// user's uploads for a quiz, and is the user's answer sheet for it from then on.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class MainsAnswers {

    static final String UPLOADS_URL = "https://cdn.coaching.example/answer-sheets/";

    private final Quizzes quizzes;
    /** Upload URL → the user id and the file's bytes. */
    private final Map<String, Object[]> uploads = new HashMap<>();
    /** User id + "/" + quiz id → the answer sheet. */
    private final Map<String, Map<String, Object>> sheets = new HashMap<>();

    MainsAnswers(Quizzes quizzes) {
        this.quizzes = quizzes;
    }

    /** GET /mains/quiz/solution?quiz_id=&package_id=: {"child": the user's answer sheet}; 404 before one is submitted. */
    Map<String, Object> submission(Call call) {
        String userId = ApiServer.accounts.userId(call);
        Map<String, Object> quiz = quizzes.quiz(call.text("package_id"), call.text("quiz_id"));
        Map<String, Object> sheet = sheets.get(userId + "/" + quiz.get("id"));
        if (sheet == null) throw new Refusal(HTTP_NOT_FOUND, "No answer submitted yet");
        return ApiServer.answer("child", sheet);
    }

    /** POST /solution/upload (multipart, part "file"): {"url": where the PDF is kept}; 400 for anything but a PDF. */
    Map<String, Object> upload(Call call) {
        String userId = ApiServer.accounts.userId(call);
        // The body opens with its boundary line; the file's bytes follow the part's blank line
        // and end before the closing boundary.
        String text = new String(call.raw, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        int start = text.indexOf("\r\n\r\n");
        int end = lineEnd < 0 ? -1 : text.indexOf("\r\n" + text.substring(0, lineEnd), start + 4);
        if (!text.startsWith("--") || start < 0 || end < 0) throw new Refusal(HTTP_BAD_REQUEST, "No file sent");
        byte[] file = Arrays.copyOfRange(call.raw, start + 4, end);
        if (!new String(file, StandardCharsets.ISO_8859_1).startsWith("%PDF-")) throw new Refusal(HTTP_BAD_REQUEST, "Only PDF files are accepted");
        String url = UPLOADS_URL + (uploads.size() + 1) + ".pdf";
        uploads.put(url, new Object[]{userId, file});
        return ApiServer.answer("url", url);
    }

    /** POST /mains/solution {answer_sheet, quiz_id, package_id}: records the user's answer sheet for the quiz. */
    Map<String, Object> submit(Call call) {
        String userId = ApiServer.accounts.userId(call);
        Map<String, Object> quiz = quizzes.quiz(call.text("package_id"), call.text("quiz_id"));
        Object[] upload = uploads.get(call.text("answer_sheet"));
        if (upload == null || !userId.equals(upload[0])) throw new Refusal(HTTP_BAD_REQUEST, "Upload your answer sheet first");
        Map<String, Object> sheet = new LinkedHashMap<>();
        sheet.put("id", "m" + (sheets.size() + 1));
        sheet.put("user_id", userId);
        sheet.put("quiz_id", quiz.get("id"));
        sheet.put("package_id", call.text("package_id"));
        sheet.put("answer_sheet", call.text("answer_sheet"));
        sheet.put("evaluation_done", 0);
        sheets.put(userId + "/" + quiz.get("id"), sheet);
        return new LinkedHashMap<>();
    }
}
