/*
 * Plays a stream URL in a full-screen VideoView behind the same handler-driven interface as the
 * ExoPlayer variant. A play message stops anything currently playing and hands the URI to the
 * view, which prepares it in the background. The prepared listener set in the constructor then
 * starts playback. The remaining methods pass straight through to the view, except setAspect,
 * which toggles the view's parent-edge anchors.
 */
package tv.fenlebex.inetcomtv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

class MediaPlayer extends CommonPlayer implements PlayerInterface
{
    private static final String TAG = "FENLEBEX-MEDIA-PLAYER";

    private VideoView videoView;

    MediaPlayer(Context context)
    {
        mContext = context;

        // The context must be an Activity whose layout holds fullscreen_videoview.
        videoView = ((Activity)mContext).findViewById(R.id.fullscreen_videoview);

        // Auto-start on prepare is what lets setVideoURI alone begin playback.
        videoView.setOnPreparedListener(mp ->
        {
            Log.d(TAG, "player prepared");
            videoView.start();
        });

        videoView.requestFocus(0);
    }

    public Handler PlayStreamHandler()
    {
        // Bound to the looper of the thread calling PlayStreamHandler, so messages run there.
        return new Handler()
        {
            public void handleMessage(@NonNull Message msg)
            {
                Uri url = Uri.parse((String)msg.obj);

                Log.d(TAG, "URL: " + url);

                // Only a stream that reports playing is stopped here before the new URI is set.
                if(videoView.isPlaying())
                {
                    Log.d(TAG, "Stopping play");
                    videoView.stopPlayback();
                }

                // Returns before the stream is prepared; playback starts from the prepared
                // listener, not here.
                videoView.setVideoURI(url);
            }
        };
    }

    public Handler StopStreamHandler()
    {
        return new Handler()
        {
            public void handleMessage(@NonNull Message msg)
            {
                // A stream still preparing or paused is stopped too, so the prepared listener
                // does not start it later.
                Log.d(TAG, "Stopping play");
                stop();
            }
        };
    }

    public void start()
    {
        videoView.start();
    }

    public void pause()
    {
        videoView.pause();
    }

    public void stop()
    {
        videoView.stopPlayback();
    }

    public boolean isPlaying()
    {
        return videoView.isPlaying();
    }

    /**
     * Milliseconds, read live from the view rather than cached.
     */
    public int getCurrentPosition()
    {
        return videoView.getCurrentPosition();
    }

    public int getDuration()
    {
        return videoView.getDuration();
    }

    public boolean canSeekForward()
    {
        // Unlike the ExoPlayer variant, seek support is whatever the view reports for the current
        // stream.
        return videoView.canSeekForward();
    }

    public boolean canSeekBackward()
    {
        return videoView.canSeekBackward();
    }

    public void seekTo(int to)
    {
        videoView.seekTo(to);
    }

    public void setAspect(String value)
    {
        // The cast assumes the view's parent is a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
        int aspect = -1;

        // Same string-to-code mapping as the ExoPlayer variant; only whether the code is 0 matters
        // below.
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

        // "0", "1" and unmatched strings anchor all four edges, stretching the view to its
        // parent. "2" removes the anchors.
        if(aspect != 0)
        {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // Setting the params back makes the view lay out again with the changed rules.
        videoView.setLayoutParams(params);
    }
}
