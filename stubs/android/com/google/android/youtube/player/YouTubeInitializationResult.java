// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which was never on a
// registry: the result handed to OnInitializedListener.
package com.google.android.youtube.player;

/**
 * The real enum has many more failure values and an isUserRecoverableError() method.
 */
public enum YouTubeInitializationResult {
    SUCCESS, INTERNAL_ERROR, SERVICE_MISSING
}
