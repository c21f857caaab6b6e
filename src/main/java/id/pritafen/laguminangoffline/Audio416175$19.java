package id.pritafen.laguminangoffline;

import android.widget.Toast;

final class Audio416175$19 implements Runnable
{
    final Audio416175 audio;

    Audio416175$19(Audio416175 paramAudio416175)
    {
        this.audio = paramAudio416175;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        // Removes dialog 3, then shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
