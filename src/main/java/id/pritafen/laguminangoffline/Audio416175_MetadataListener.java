/*
 * Fills the activity's track fields for one item once its metadata arrives, then shows the track
 * info dialog. The activity and the item are fixed at construction, so a late answer still fills
 * in the item the listener was created for. clearTrackInfo resets the previous track before the
 * new values are copied and pushed into the views with updateTrackViews.
 */
package id.pritafen.laguminangoffline;

final class Audio416175_MetadataListener implements TrackMetadataListener {
    final Audio416175 audio;
    final AudioItem item;

    Audio416175_MetadataListener(Audio416175 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The progress dialog is removed before the fields are filled and the info dialog is shown.
        this.audio.removeDialog(Audio416175.DIALOG_GETTING_TRACK_INFO);
        Audio416175.clearTrackInfo(this.audio);
        // Title and description always come from the item, never from the metadata.
        this.audio.trackTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so no previous track's
        // values remain.
        if (metadata != null)
        {
            this.audio.trackArtist = metadata.artist;
            this.audio.trackAlbum = metadata.album;
            this.audio.trackYear = metadata.year;
        }
        else
        {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // Always empty on this path.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // Runs only after all six fields are set, so the views never show a mix of old and new
        // track values.
        Audio416175.updateTrackViews(this.audio);
        // Set before refreshTrackDisplay and showDialog run.
        this.audio.showingTrackInfo = true;
        Audio416175.refreshTrackDisplay(this.audio);
        this.audio.showDialog(Audio416175.DIALOG_TRACK_INFO);
    }
}
