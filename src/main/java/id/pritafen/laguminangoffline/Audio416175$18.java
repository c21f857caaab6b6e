package id.pritafen.laguminangoffline;

final class Audio416175$18 implements Runnable {
    final Audio416175 audio;
    final AudioItem item;

    Audio416175$18(Audio416175 paramAudio416175, AudioItem paramAudioItem) {
        this.audio = paramAudio416175;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio416175.clearTrackInfo(this.audio);
        // Here refreshTrackDisplay runs before the fields are set and before showingTrackInfo is
        // true.
        Audio416175.refreshTrackDisplay(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio416175.updateTrackViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
