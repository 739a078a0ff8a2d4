/*
 * Plays one URL at a time in the given PlayerView, steered from the web page through two message
 * handlers and a few posted calls. A play message stops any current player, builds a fresh one
 * with FFmpeg extension renderers preferred, and starts the URL. A play message also starts a
 * one-second poller on the main looper that caches the position, while a listener caches the
 * playing flag and duration. The getters only return these cached values. On API 23 and below,
 * pause() releases the player and start() rebuilds it from the remembered URL and seeks back. On
 * newer versions, pause() and start() act on the live player.
 */
package tv.fenlebex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Objects;

/**
 * Wraps one media3 player bound to a single PlayerView. A new player is built for every stream and
 * released when it stops, so the field is null between streams. The page calls in on its bridge
 * thread: the player and its view are used on the main thread only, and the bridge reads what is
 * cached from there.
 */
public class ExoPlayer {
    private static final String TAG = "FENLEBEX-EXO-PLAYER";
    /**
     * Milliseconds between position reads, so getCurrentPosition() can lag the real position by up
     * to a second.
     */
    private static final int LOOPED_HANDLER_INTERVAL = 1000;
    private Handler loopedHandler;
    private Runnable loopedRunnable;
    /**
     * Nothing here resets this value, so after pause() releases the player on API 23 and below,
     * start() can still seek back to it.
     */
    private volatile long lastPosition = 0;
    private volatile long lastDuration = 0;
    private volatile boolean stateIsPlaying = false;
    private final Context mContext;
    private final PlayerView playerView;
    /**
     * Null before the first stream, after stop(), and after a pause() on API 23 and below.
     */
    private volatile androidx.media3.exoplayer.ExoPlayer player;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so start() can rebuild a stream that pause() released; StopStreamHandler clears it to
     * prevent that.
     */
    private String streamUrl;

    private static final boolean USE_EXTENSION_RENDERERS = true;

    /**
     * The built-in controller is switched off, so playback is driven only through this class's
     * methods.
     */
    public ExoPlayer(final Context context, final PlayerView playerView){
        this.mContext = context;
        this.playerView = playerView;
        this.playerView.setControllerAutoShow(false);
        this.playerView.setUseController(false);
    }

    @SuppressLint({"InlinedApi", "HandlerLeak"})
    public Handler PlayStreamHandler() {
        // The no-argument Handler binds to the looper of the thread calling PlayStreamHandler(),
        // and each message is handled there.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The old player is stopped first, which also removes its position poller, so only
                // one poller runs at a time.
                if(player != null) {
                    stop();
                }
                playerView.setPlayer(null);
                String url=(String) msg.obj;
                streamUrl = url;
                Log.d(TAG, "URL: " + url);

                // Extension renderers are preferred over the platform decoders whenever the FFmpeg
                // library is loaded; the checks below only log whether it is.
                RenderersFactory renderersFactory = buildRenderersFactory();

                player = new androidx.media3.exoplayer.ExoPlayer.Builder(mContext, renderersFactory).build();

                Log.d("FfmpegLibrary", "isAvailable " + (FfmpegLibrary.isAvailable() ? "true" : "false"));
                if (!FfmpegLibrary.isAvailable()) {
                    Log.e("FfmpegLibrary", "FFMPEG EXTENSION NOT LOADED!!!");
                } else {
                    Log.d("FfmpegLibrary", Objects.requireNonNull(FfmpegLibrary.getVersion()));
                }

                // The playing state and the duration are cached from the listener, so isPlaying()
                // and getDuration() do not query the player.
                player.addListener(new Player.Listener() {
                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        stateIsPlaying = isPlaying;
                    }

                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        // Duration is re-read on every state change, because it is usually unknown
                        // until the media has been prepared.
                        lastDuration = player.getDuration();
                    }

                });

                // The first poll runs one interval from now, and until then lastPosition still
                // holds the previous stream's value.
                runLoopedHandler();

                playerView.setPlayer(player);

                MediaItem mediaItem = MediaItem.fromUri(url);
                player.setMediaItem(mediaItem);
                player.prepare();
                player.play();
            }
        };
    }

    private void runLoopedHandler() {
        loopedHandler = new Handler(Looper.getMainLooper());
        loopedRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper, where the player is used.
                lastPosition = player.getCurrentPosition();
                // Reschedules itself and repeats until stop() or pause() removes this runnable.
                loopedHandler.postDelayed(this, LOOPED_HANDLER_INTERVAL);
            }
        };
        loopedHandler.postDelayed(loopedRunnable, LOOPED_HANDLER_INTERVAL);
    }

    private RenderersFactory buildRenderersFactory() {
        @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
        return new DefaultRenderersFactory(mContext)
                .setExtensionRendererMode(extensionRendererMode);
    }

    @SuppressLint("HandlerLeak")
    public Handler StopStreamHandler(){
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // a stream that pause() released is not built again after a stop
                streamUrl = null;
                // a stream still loading, buffering or paused is stopped too
                if (player != null) {
                    Log.d(TAG, "Stopping play");
                    stop();
                }
            }
        };
    }

    /**
     * The rebuild runs synchronously inside this posted task, so player is set before seekTo. For
     * example, a stream paused at 42000 ms on API 23 is rebuilt and then sought to 42000.
     */
    public void start() {
        mainHandler.post(() -> {
            // pause() released the player on API 23 and below: the stream is built again and
            // resumes where it was paused
            if (player == null && streamUrl != null) {
                Message msg = new Message();
                msg.obj = streamUrl;
                PlayStreamHandler().handleMessage(msg);
                player.seekTo(lastPosition);
            }
            if (player != null) {
                player.play();
            }
        });
    }

    public void pause() {
        // API 23 and below release the player on pause. Newer versions pause it and release it in
        // stop().
        mainHandler.post(() -> {
            // On API 23 and below, the view is paused and the player released here rather than in
            // stop().
            if (Util.SDK_INT <= 23) {
                if (playerView != null) {
                    playerView.onPause();
                }
                // the position poller would otherwise read the released player
                if (loopedHandler != null) {
                    loopedHandler.removeCallbacks(loopedRunnable);
                }
                releasePlayer();
            } else if (player != null) {
                player.pause();
            }
        });
    }

    public void stop() {
        // Dereferences loopedHandler and player without checks, so this only works while a player
        // exists; both callers check player != null first.
        loopedHandler.removeCallbacks(loopedRunnable);

        // On newer versions, the view is paused here because pause() left it running.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
        }
        player.stop();
        releasePlayer();
        // Duration drops to 0 but position is kept, so setPosition on the bridge clamps any seek
        // to 0 until a new stream reports its duration.
        lastDuration = 0;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public String getPlayerName() {
        return this.getClass().getSimpleName();
    }

    /**
     * The cached flag is not reset by release, so the player-null check is what makes a released
     * or stopped player read as not playing.
     */
    public boolean isPlaying() {
        if (player != null) {
            return stateIsPlaying;
        }
        return false;
    }

    /**
     * Narrows milliseconds to int; values above Integer.MAX_VALUE ms, about 24.8 days, do not fit.
     */
    public int getCurrentPosition(){
        return (int) lastPosition;
    }

    public int getDuration(){
        return (int) lastDuration;
    }

    /**
     * Posted to the main thread; a seek that arrives while no player exists is dropped.
     */
    public void seekTo(int pos){
        mainHandler.post(() -> {
            if (player != null) {
                player.seekTo(pos);
            }
        });
    }

    /**
     * Both seek checks return true unconditionally, so callers that test them always go on to
     * seek.
     */
    public boolean canSeekForward() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public void setAspect(String aspect) {
        int aspectNum;

        // Only "2" selects FIT; "0", "1" and any other string end in ZOOM at the final branch. A
        // null aspect throws NullPointerException at the switch.
        switch (aspect){
            case "0":
                aspectNum = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
                break;
            case "1":
                aspectNum = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
                break;
            case "2":
                aspectNum = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                break;
            default:
                aspectNum = -1;
        }

        if (aspectNum != AspectRatioFrameLayout.RESIZE_MODE_FIT)
            mainHandler.post(() -> playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM));
        else
            mainHandler.post(() -> playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT));
    }
}
