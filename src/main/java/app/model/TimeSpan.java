package app.model;

/**
 * A lesson's saved resume point: the playback position and the player's window index.
 */
public class TimeSpan {
    public long positionMs;
    public long windowIndex;
}
