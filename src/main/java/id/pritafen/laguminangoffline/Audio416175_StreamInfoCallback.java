/*
 * Bridges a StreamInfoTask to the activity. Parsed info goes to the activity's static
 * showTrackInfo together with the item captured at construction. Raw HTML from selected requests
 * is kept in lastHtml.
 */
package id.pritafen.laguminangoffline;

/**
 * Passes looked-up track info back to the activity for the item it was created with.
 */
final class Audio416175_StreamInfoCallback implements StreamInfoTask.Callback {
    final Audio416175 audio;
    final AudioItem item;

    Audio416175_StreamInfoCallback(Audio416175 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio416175.showTrackInfo(this.audio, this.item, info);
    }

    public final void onHtml(String html, int forWhat) {
        // Only codes -3 and -1 store the HTML in lastHtml; any other code is ignored.
        if ((forWhat != -3) && (forWhat != -1))
            return;
        this.audio.lastHtml = html;
    }
}
