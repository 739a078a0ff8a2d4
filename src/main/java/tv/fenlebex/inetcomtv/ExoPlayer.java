/*
 * Plays a stream URL with ExoPlayer in a full-screen PlayerView, driven through handlers so each
 * play or stop request runs on the handler's thread. A play message tears down any previous
 * player, builds a new one that prefers extension renderers, attaches it to the view and starts
 * it. Meanwhile a one-second poller on the main looper caches the position. Callers read that
 * cached position and a listener-fed playing flag rather than querying the player. stop, and pause
 * on API 23 or lower, release the player, leaving it null until the next play message.
 */
package tv.fenlebex.inetcomtv;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayer extends CommonPlayer implements PlayerInterface
{
    private static final String TAG = "FENLEBEX-EXO-PLAYER";
    private static final boolean USE_EXTENSION_RENDERERS = true;
    private static final int LOOPED_HANDLER_INTERVAL = 1000;

    private com.google.android.exoplayer2.ExoPlayer player;
    private PlayerView playerView;
    private Handler loopedHandler;
    private Runnable loopedRunnable;

    /**
     * Milliseconds as last read by the poller; getCurrentPosition returns this, so it can be up to
     * a second stale.
     */
    private long lastPosition = 0;
    /**
     * Kept current by the player listener; isPlaying reads it only while a player exists.
     */
    private boolean stateIsPlaying = false;

    ExoPlayer(Context context)
    {
        mContext = context;

        // The context must be an Activity whose layout holds fullscreen_exoview, or the cast or
        // lookup fails.
        playerView = ((Activity)mContext).findViewById(R.id.fullscreen_exoview);
        // Playback controls stay hidden when playback starts or ends.
        playerView.setControllerAutoShow(false);
    }

    public Handler PlayStreamHandler()
    {
        // The no-argument Handler binds to the looper of the thread calling PlayStreamHandler, so
        // messages are handled on that thread.
        return new Handler()
        {
            public void handleMessage(@NonNull Message msg)
            {
                // The old player is stopped first, which also cancels its poller, so only one
                // poller reads a player.
                if(player != null)
                    stop();

                playerView.setPlayer(null);
                String url = (String)msg.obj;

                Log.d(TAG, "URL: " + url);

                RenderersFactory rendererFactory = buildRenderersFactory();

                player = new SimpleExoPlayer.Builder(mContext, rendererFactory).build();
                player.addListener(new Player.Listener() {
                    @Override
                    public void onIsPlayingChanged(boolean isPlaying)
                    {
                        stateIsPlaying = isPlaying;
                    }
                });

                // The poller's first read comes a second later, by which time player is already
                // assigned.
                runLoopedHandler();

                playerView.setPlayer(player);
                MediaItem mediaItem = MediaItem.fromUri(url);
                player.setMediaItem(mediaItem);
                // prepare then play: playback begins once enough is buffered, and the listener
                // sets stateIsPlaying when it actually starts.
                player.prepare();

                player.play();
            }
        };
    }

    // Periodically caches the playback position
    private void runLoopedHandler()
    {
        // Posts to the main looper whatever thread calls this.
        loopedHandler = new Handler(Looper.getMainLooper());

        loopedRunnable = new Runnable() {
            @Override
            public void run() {
                lastPosition = player.getCurrentPosition();

                // Reposting itself keeps the poll running every 1000 ms until stop or pause
                // removes it.
                loopedHandler.postDelayed(this, LOOPED_HANDLER_INTERVAL);
            }
        };

        loopedHandler.postDelayed(loopedRunnable, LOOPED_HANDLER_INTERVAL);

    }

    private RenderersFactory buildRenderersFactory()
    {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);

        // Prefer mode picks extension renderers over the built-in ones when both can handle a
        // format.
        if (USE_EXTENSION_RENDERERS)
        {
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        }

        return renderersFactory;
    }

    public Handler StopStreamHandler()
    {
        return new Handler()
        {
            public void handleMessage(@NonNull Message msg)
            {
                // The stop is skipped unless the player reports playing, so a buffering or paused
                // stream keeps its player here.
                if(player != null && isPlaying())
                {
                    Log.d(TAG, "Stopping play");
                    stop();
                }
            }
        };
    }

    public void start()
    {

    }

    public void pause()
    {
        // Only on API 23 or lower does pause do anything: it pauses the view, cancels the poller
        // and releases the player. On newer versions it returns without effect.
        if (Util.SDK_INT <= 23)
        {
            if (playerView != null)
                playerView.onPause();

            // the position poller would otherwise read the released player
            if (loopedHandler != null)
                loopedHandler.removeCallbacks(loopedRunnable);

            releasePlayer();
        }
    }

    public void stop()
    {
        // Cancelling first keeps the poller from reading a released player.
        loopedHandler.removeCallbacks(loopedRunnable);

        // On API above 23 the view is paused here rather than in pause().
        if (Util.SDK_INT > 23)
            if (playerView != null)
                playerView.onPause();

        player.stop();

        releasePlayer();
    }

    private void releasePlayer()
    {
        // The null check lets this run after pause already released; clearing player makes
        // isPlaying report false.
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    public boolean isPlaying()
    {
        if(player == null)
            return false;

        return stateIsPlaying;
    }

    public int getCurrentPosition()
    {
        // Narrows the cached millisecond long to int.
        return (int)lastPosition;
    }

    public int getDuration()
    {
        return (int)player.getDuration();
    }

    public boolean canSeekForward()
    {
        // Both seek directions are reported available whatever the stream is.
        return true;
    }

    public boolean canSeekBackward()
    {
        return true;
    }

    public void seekTo(int to)
    {
        player.seekTo(to);
    }

    public void setAspect(String value)
    {
        int aspect = -1;

        // "0" maps to 2, "1" to 1 and "2" to 0; any other string leaves -1.
        switch(value)
        {
            case "0":
                aspect = 2;
                break;
            case "1":
                aspect = 1;
                break;
            case "2":
                aspect = 0;
                break;
        }

        // Only "2" gives FIT, which shows the whole frame inside the view. Every other value,
        // unknown strings included, gives ZOOM, which fills the view and crops the overflow.
        if(aspect != 0)
        {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

        } else {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }
}
