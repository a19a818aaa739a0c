/*
 * The fixed places a notification tap can lead to. Each carries the numeric code sent in the
 * notification, and the codes run from 0 to 11 in declaration order.
 */
package app.tracking;

/**
 * Where a notification tap should lead. The "type" extra of the notification is matched against
 * code.
 */
public enum EntrySource {
    OTHERS(0),
    APP_UPDATE(1),
    LOGIN(2),
    EXTERNAL_URL(3),
    PROFILE(4),
    SHARE_APP(5),
    WEB_PAGE(6),
    HOME(7),
    NEWS(8),
    WALLET(9),
    COURSE(10),
    TEST_SERIES(11);

    /**
     * A fixed value to compare against, unlike ordinal, which would change if the constants were
     * reordered.
     */
    public final int code;

    EntrySource(int code) {
        this.code = code;
    }
}
