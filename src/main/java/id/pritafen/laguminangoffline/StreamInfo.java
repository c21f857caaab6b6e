/*
 * Holds one parsed status report in final fields. StreamInfoTask.parse builds these and falls back
 * to the shared unknown() instance whenever a report can't be read. A caller therefore tells "no
 * report" apart by reference, not by comparing fields.
 */
package id.pritafen.laguminangoffline;

/**
 * What a SHOUTcast server reports about its stream on its status page (7.html). The one instance
 * returned by unknown() stands for "no report"; callers compare with it by identity.
 */
public class StreamInfo {
    /**
     * All zeros and an empty title. A real report with the same values is still a different
     * object, which is why identity, not equality, marks this one.
     */
    private static final StreamInfo UNKNOWN = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamInfo unknown() {
        return UNKNOWN;
    }

    /** The title line the server shows (the song field of 7.html), or "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
