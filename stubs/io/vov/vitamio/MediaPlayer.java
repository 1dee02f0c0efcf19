// Stand-in for Vitamio's media player (not served by any registry): only its prepared callback.
package io.vov.vitamio;

public class MediaPlayer {
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }
}
