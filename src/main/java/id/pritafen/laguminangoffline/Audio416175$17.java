package id.pritafen.laguminangoffline;

final class Audio416175$17 implements TrackMetadataListener {
    final Audio416175 audio;
    final AudioItem item;

    Audio416175$17(Audio416175 paramAudio416175, AudioItem paramAudioItem) {
        this.audio = paramAudio416175;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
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
        Audio416175.updateTrackViews(this.audio);
        // Set before refreshTrackDisplay and showDialog(2) run.
        this.audio.showingTrackInfo = true;
        Audio416175.refreshTrackDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
