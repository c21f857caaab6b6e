/*
 * Reads the stream type, stored by enum name in the default shared preferences, without failing on
 * a missing or outdated value.
 */
package id.pritafen.laguminangoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback preferences kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /**
     * Returns the stream type saved under "stream_type" (by name), STREAM when unset or unknown.
     */
    public static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        try {
            // valueOf throws on a stored name that no StreamType constant has any more, for
            // example after a rename; the catch turns that into STREAM.
            return StreamType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StreamType.STREAM;
        }
    }
}
