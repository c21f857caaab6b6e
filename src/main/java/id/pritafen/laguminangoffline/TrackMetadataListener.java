/*
 * Callback type through which a track metadata lookup reports its result.
 */
package id.pritafen.laguminangoffline;

/**
 * Receives a track's metadata, or null when there is none.
 */
public interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
