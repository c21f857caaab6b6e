/*
 * Shows the track info dialog for an item from its own fields alone: the title and description
 * come from the item, and artist, album, year and shoutcast are left empty. It differs from the
 * metadata path in calling refreshTrackDisplay early, while the fields still hold what
 * clearTrackInfo left.
 */
package id.pritafen.laguminangoffline;

final class Audio416175_ShowItemInfo implements Runnable {
    final Audio416175 audio;
    final AudioItem item;

    Audio416175_ShowItemInfo(Audio416175 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio416175.DIALOG_GETTING_TRACK_INFO);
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
        // Set just before showDialog, after the views have been updated.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio416175.DIALOG_TRACK_INFO);
    }
}
