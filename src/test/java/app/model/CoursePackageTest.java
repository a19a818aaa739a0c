/*
 * Robolectric tests of how CoursePackage parses its JSON: how findActiveBatch picks a batch from
 * batch_info, and that end times are kept as the raw strings given.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoursePackageTest {

    /**
     * Start times are counted from the current year, so the expected choices hold whenever the
     * test runs.
     */
    static String batch(String name, int yearsFromNow) {
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + yearsFromNow;
        return "{\"batch_name\":\"" + name + "\",\"start_time\":\"" + year + "-01-01T00:00:00.000Z\"}";
    }

    @Test
    public void activeBatchIsTheSubscribedOneElseTheNextToStart() throws Exception {
        // The batches are listed out of start order: three years ahead, two ahead, then two back.
        // So the choice cannot come from list position alone.
        String batches = "[" + batch("Late", 3) + "," + batch("Soon", 2) + "," + batch("Past", -2) + "]";

        CoursePackage open = new CoursePackage(new JSONObject("{\"id\":\"p1\",\"batch_info\":" + batches + "}"));
        assertEquals("p1", open.packageId);
        // Without a subscription, the earliest batch still to start is chosen, not the first one
        // listed.
        assertEquals("Soon", open.findActiveBatch().name);

        // A subscription naming the batch in lower case still selects it, so the name match is
        // expected to ignore case. It wins even though that batch has already started.
        CoursePackage subscribed = new CoursePackage(new JSONObject("{\"batch_info\":" + batches
                + ",\"monkey_patch\":{\"is_subscribed\":1,\"batch_name\":\"past\"}}"));
        assertEquals("Past", subscribed.findActiveBatch().name);

        CoursePackage started = new CoursePackage(new JSONObject("{\"batch_info\":[" + batch("Past", -2) + "]}"));
        // With only a started batch and no subscription, nothing is chosen.
        assertNull(started.findActiveBatch());
    }

    @Test
    public void keepsItsEndTimes() throws Exception {
        CoursePackage course = new CoursePackage(new JSONObject("{\"start_time\":\"2030-01-01T00:00:00.000Z\",\"end_time\":\"2030-06-30T00:00:00.000Z\","
                + "\"admission_start_time\":\"2029-12-01T00:00:00.000Z\",\"admission_end_time\":\"2029-12-31T00:00:00.000Z\"}"));
        assertEquals("2030-06-30T00:00:00.000Z", course.endTime);
        assertEquals("2029-12-31T00:00:00.000Z", course.admissionEndTime);
    }
}
