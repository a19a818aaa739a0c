package app.model;

/**
 * Holds two long timestamps. Nothing enforces that endTime is not before startTime.
 */
public class TimeSpan {
    public long startTime;
    public long endTime;
}
