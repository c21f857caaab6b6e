/*
 * Choice of playback mode for remote tracks, as stored in the preferences.
 */
package id.pritafen.laguminangoffline;

/**
 * How remote tracks are played (PodcastPreferences.getStreamType).
 */
public enum StreamType {
    STREAM, DOWNLOAD
}
