/*
 * Contract shared by both players: handler factories for play and stop requests, playback queries
 * and controls, and aspect switching, which the JavaScript bridge calls.
 */
package tv.fenlebex.inetcomtv;

import android.os.Handler;

public interface PlayerInterface
{
    public Handler PlayStreamHandler();
    public Handler StopStreamHandler();

    public String getPlayerName();

    public boolean canSeekBackward();
    public boolean canSeekForward();
    public boolean isPlaying();
    public int getCurrentPosition();
    public int getDuration();

    public void start();
    public void pause();
    public void stop();
    public void seekTo(int to);
    public void setAspect(String value);
}
