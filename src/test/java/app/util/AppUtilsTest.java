/*
 * Checks AppUtils' parsing and formatting helpers on fixed inputs. parseResponse takes a request
 * name and the reply text and returns a BaseResponse subclass chosen by that name, which the tests
 * cast to read its fields. The other checks cover time parsing, duration formatting, email
 * validation and reading a video id from a short YouTube link.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.network.response.BaseResponse;
import app.network.response.SectionItemListResponse;
import app.network.response.StringWithRefResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * The JSON keys roll_number and lesson_count come back in the camelCase fields rollNumber and
     * lessonCount, so the parser maps snake_case names. Nested objects and lists, such as ref and
     * sectionItems[0].questions[0], are filled in as well.
     */
    @Test
    public void parsesAnAnswerIntoItsResponseClass() {
        StringWithRefResponse login = (StringWithRefResponse) AppUtils.parseResponse("LoginParams",
                "{\"status\":0,\"text\":\"token-1\",\"ref\":{\"id\":\"u1\",\"email\":\"a@b.co\",\"roll_number\":7}}");
        assertEquals(0, login.status);
        assertEquals("token-1", login.text);
        assertEquals("a@b.co", login.ref.email);
        assertEquals(7, login.ref.rollNumber);

        SectionItemListResponse sections = (SectionItemListResponse) AppUtils.parseResponse("GetSectionParams",
                "{\"status\":0,\"sectionItems\":[{\"name\":\"Algebra\",\"questions\":[{\"id\":\"c1\",\"title\":\"Sets\",\"lesson_count\":3}]}]}");
        assertEquals("Algebra", sections.sectionItems.get(0).name);
        assertEquals("Sets", sections.sectionItems.get(0).questions.get(0).title);
        assertEquals(3, sections.sectionItems.get(0).questions.get(0).lessonCount);
    }

    @Test
    public void failureKeepsTheServerMessageAndBadTextIsAnUnknownError() {
        // A refusal (status 1) still parses into a response that keeps the server's message.
        BaseResponse refused = AppUtils.parseResponse("LoginParams", "{\"status\":1,\"message\":\"Wrong password\"}");
        assertEquals(1, refused.status);
        assertEquals("Wrong password", refused.message);

        // Text that is not JSON still yields a response, with status 605, so callers can read
        // status without a null check. A reply with only a status parses for a request name whose
        // response carries nothing else.
        assertEquals(605, AppUtils.parseResponse("LoginParams", "<html>").status);
        assertEquals(0, AppUtils.parseResponse("SyncEventsParam", "{\"status\":0}").status);
    }

    @Test
    public void timesAndEmails() {
        // The time is read as UTC: 2020-05-01 00:00Z is 1588291200 s, plus 10.5 h (37800 s) gives
        // 1588329000 s, then ×1000 for millis. An empty string gives 0.
        assertEquals(1588329000000L, AppUtils.parseTimeMillis("2020-05-01T10:30:00.000Z"));
        assertEquals(0, AppUtils.parseTimeMillis(""));
        // 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s, so the output is padded to 01:02:03.
        assertEquals("01:02:03", AppUtils.formatDuration(3723000));
        assertTrue(AppUtils.isValidEmail("a@b.co"));
        assertFalse(AppUtils.isValidEmail("a@"));
        assertFalse(AppUtils.isValidEmail(""));
        assertEquals("dQw4w9WgXcQ", AppUtils.extractVideoId("https://youtu.be/dQw4w9WgXcQ"));
    }
}
