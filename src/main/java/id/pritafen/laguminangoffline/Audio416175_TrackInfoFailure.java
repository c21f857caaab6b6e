/*
 * Run when track info cannot be obtained: closes the progress dialog and shows a long toast with
 * the unable_to_get_track_info message over the activity.
 */
package id.pritafen.laguminangoffline;

import android.widget.Toast;

final class Audio416175_TrackInfoFailure implements Runnable
{
    final Audio416175 audio;

    Audio416175_TrackInfoFailure(Audio416175 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio416175.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
