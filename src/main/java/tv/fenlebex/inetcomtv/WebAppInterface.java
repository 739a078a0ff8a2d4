/*
 * Exposes device details, playback control, volume, key-value storage and network queries to page
 * JavaScript through methods marked JavaScript-callable. Play and stop are forwarded as messages
 * to handlers taken from the current player, so that player's thread does the work rather than the
 * bridge's calling thread. Other playback calls invoke the player directly. setPlayer must run
 * before any playback call, and the public audioManager field must be set before the volume and
 * mute methods. Booleans are returned to JavaScript as "1" or "0".
 */
package tv.fenlebex.inetcomtv;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tv.fenlebex.common.Device;

public class WebAppInterface
{
    /**
     * Static and public, so a version set through setAppVersion is seen by every instance; it
     * starts at 3.
     */
    public static Integer JsAppVersion = 3;
    private Context mContext;
    private static final String TAG = "FENLEBEX-JS";
    /**
     * Reflects only mutes done through setMuteState; volume changed elsewhere leaves it as is.
     */
    private Boolean isMuted;
    /**
     * Null until the first mute, so unmuting before any mute leaves the volume unchanged.
     */
    private Integer muteSavedVolume;
    private Handler handlerPlayStream;
    private Handler handlerStopStream;

    public PlayerInterface player;
    /**
     * Millisecond position saved by pause and restored by play; 0 until the first pause.
     */
    private Integer pausePosition = 0;

    public WebView webView;
    public AudioManager audioManager;

    WebAppInterface(Context c)
    {
        mContext = c;
        isMuted = false;
    }

    public void setPlayer(PlayerInterface playerInterface)
    {
        player = playerInterface;
        // Handlers are fetched once here; for both players shown they bind to the looper of the
        // thread calling setPlayer.
        handlerPlayStream = player.PlayStreamHandler();
        handlerStopStream = player.StopStreamHandler();
    }

    @JavascriptInterface
    public void showToast(String toast)
    {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void logInfo(String logMessage)
    {
        Log.d(TAG, logMessage);
    }

    @JavascriptInterface
    public static String getModel()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @JavascriptInterface
    public static String getSystemVersion()
    {
        // "unknown" stays if reading the incremental build field throws.
        String incremental = "unknown";
        try {
            incremental = Build.VERSION.INCREMENTAL;
        } catch (Exception e) { }
        // Joins release, incremental and a fixed suffix with slashes: release "9" and incremental
        // "123" give "9/123/1.11".
        return Build.VERSION.RELEASE + "/" + incremental  + "/1.11";
    }

    @JavascriptInterface
    public static String getSerial()
    {
        return Device.getSerial();
    }
    @JavascriptInterface
    public static String getMacAddr()
    {
        String macAddr;
        macAddr = getMacAddrByName("eth0");
        // Ethernet is preferred. Wi-Fi is tried when eth0 has no hardware address, is absent or
        // the lookup fails, each of which yields one of these two values.
        if(macAddr.equals("") || macAddr.equals("00:00:00:00:00:00"))
            macAddr = getMacAddrByName("wlan0");

        return macAddr;
    }

    private static String getMacAddrByName(String interfaceName)
    {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                byte[] mac = intf.getHardwareAddress();
                // A matching interface with no hardware address gives an empty string, unlike the
                // all-zero result for no match or a failure.
                if (mac==null) return "";

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two lowercase hex digits and a colon, with negative bytes
                // shown unsigned: bytes 0x0A and 0xFF give "0a:ff:" before the trailing colon is
                // removed.
                for (byte aMac : mac) buf.append(String.format("%02x:", aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ignored) { }
        return "00:00:00:00:00:00";
    }

    @JavascriptInterface
    public void playStream(String url)
    {
        Message message = new Message();
        message.obj = url;
        // Handled later on the handler's looper, so this returns before playback begins.
        handlerPlayStream.sendMessage(message);
    }
    @JavascriptInterface
    public void stopStream()
    {
        Message message = new Message();
        // Neither stop handler reads this payload.
        message.obj = "stop";
        handlerStopStream.sendMessage(message);
    }

    @JavascriptInterface
    public void hideKeyboard()
    {

    }

    @JavascriptInterface
    @Deprecated
    public void showKeyboard(String mes)
    {
        Message message = new Message();
        message.obj = "show";
    }

    @JavascriptInterface
    public String getVolume()
    {
        // The music stream's volume index as a decimal string, not a percentage.
        return Integer.toString(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @JavascriptInterface
    public void setMuteState(String param)
    {
        // "1" mutes and any other value unmutes. Muting again keeps the volume saved first.
        if(param.equals("1"))
        {
            if(!isMuted)
                muteSavedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Flag 0 changes the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            isMuted = true;
        } else {
            if(muteSavedVolume != null)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, muteSavedVolume, 0);
            isMuted = false;
        }
    }

    @JavascriptInterface
    public void volumeUp()
    {
        // Moves the music stream one index step, and FLAG_SHOW_UI shows the system volume panel
        // each time.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
    }

    @JavascriptInterface
    public void volumeDown()
    {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
    }

    @JavascriptInterface
    public String getMuteState()
    {
        if(isMuted)
            return "1";
        else
            return "0";
    }

    @JavascriptInterface
    public void exitFromApp()
    {
        // Ends the whole process with status 0 rather than finishing an activity.
        System.exit(0);
    }

    @JavascriptInterface
    public String getPosition()
    {
        Integer currentPosition;
        // A paused or stopped player reports 0, not the position where it stopped.
        if(player.isPlaying())
            currentPosition = player.getCurrentPosition();
        else
            currentPosition = 0;

        return Integer.toString(currentPosition);
    }

    @JavascriptInterface
    public void setPosition(String param)
    {
        // Input that is not an integer throws NumberFormatException.
        Integer currentPosition = Integer.parseInt(param);

        // Clamped to the range 0 to duration: "-500" seeks to 0, and "90000" against a 60000 ms
        // duration seeks to 60000.
        if(currentPosition < 0)
            currentPosition = 0;

        if(currentPosition > player.getDuration())
            currentPosition = player.getDuration();

        // The seek is dropped unless the player allows both directions.
        if(player.canSeekForward() && player.canSeekBackward())
            player.seekTo(currentPosition);
    }

    @JavascriptInterface
    public String getDuration()
    {
        return Integer.toString(player.getDuration());
    }

    @JavascriptInterface
    public String isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // "1" while an active network is connected or still connecting, "0" when there is none.
        Boolean isAvailable = ((networkInfo != null) && networkInfo.isConnectedOrConnecting());
        return (isAvailable ? "1" : "0");
    }

    @JavascriptInterface
    public String getIpAddress()
    {
        try
        {
            // Returns the first non-loopback address without a colon, in enumeration order, so the
            // IPv4 address of the first listed interface wins. Returns an empty string when none
            // is found or enumeration fails.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface interface_ : interfaces)
            {
                List<InetAddress> addrs = Collections.list(interface_.getInetAddresses());
                for(InetAddress addr : addrs)
                {
                    if(!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if(isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (Exception e) { }

        return "";
    }

    @JavascriptInterface
    public String isPlaying()
    {
        return (player.isPlaying() ? "1" : "0");
    }

    @JavascriptInterface
    public void pause()
    {
        // The position is read before pausing so that play can seek back to it.
        pausePosition = player.getCurrentPosition();
        player.pause();
    }
    @JavascriptInterface
    public void play()
    {
        // Seeking before start resumes at the saved position; before any pause this seeks to 0.
        player.seekTo(pausePosition);
        player.start();
    }

    @JavascriptInterface
    public void setAspect(String value)
    {
        player.setAspect(value);
    }

    @JavascriptInterface
    public void setAppVersion(String version)
    {
        // Rounded to the nearest whole number with halves going up: "2.5" and "2.6" both become 3.
        // Non-numeric input throws NumberFormatException.
        JsAppVersion = Math.round(Float.parseFloat(version));
    }

    @JavascriptInterface
    public String getLanguage()
    {
        // Three-letter ISO 639-2 code, for example "eng" for English.
        return Locale.getDefault().getISO3Language();
    }

    @JavascriptInterface
    public String getValue(String key)
    {
        // Uses the same default preferences as the device serial, so key "serial" is visible here;
        // returns null when the key is absent.
        return Device.getValue(key);
    }

    @JavascriptInterface
    public void storeValue(String key, String value)
    {
        Device.storeValue(key, value);
    }

    @JavascriptInterface
    public void deleteValue(String key)
    {
        Device.deleteValue(key);
    }

    @JavascriptInterface
    public String getUnixTimeStamp()
    {
        // Whole seconds, truncated: 1999 ms gives "1".
        return Long.toString(System.currentTimeMillis() / 1000L);
    }

}
