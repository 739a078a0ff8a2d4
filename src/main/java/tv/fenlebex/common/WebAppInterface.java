/*
 * Exposes device details, volume, key-value storage and stream playback to the page's JavaScript
 * through methods marked for the WebView bridge. Playback calls are forwarded to ExoPlayer.
 * Starting and stopping a stream go through the two handlers taken in setPlayer(), while pause,
 * play, seek and aspect use ExoPlayer's own main-thread posts. Position, duration and playing
 * state come from ExoPlayer's cached values. setPlayer() must be called, and the public player and
 * audioManager fields assigned, before the matching bridge methods run, because they are
 * dereferenced without null checks.
 */
package tv.fenlebex.common;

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

public class WebAppInterface {
    /**
     * Static and public, so the version the page reports via setAppVersion() can be read outside
     * this bridge.
     */
    public static Integer JsAppVersion = 3;
    private final String TAG = "FENLEBEX-JS";
    private Boolean isMuted;
    private Integer muteSavedVolume;
    /**
     * Starts at 0, so play() without an earlier pause() seeks to the start.
     */
    private Integer pausePosition = 0;
    private final Context mContext;
    public WebView webView;
    public ExoPlayer player;
    private final Device device;
    public AudioManager audioManager;
    private Handler handlerPlayStream;
    private Handler handlerStopStream;
    private final String androidAppVersionName;
    private final Integer androidAppVersionCode;

    public WebAppInterface(Context context, Device device, String androidAppVersionName, Integer androidAppVersionCode) {
        this.mContext = context;
        this.isMuted = false;
        this.device = device;
        this.androidAppVersionName = androidAppVersionName;
        this.androidAppVersionCode = androidAppVersionCode;
    }

    /**
     * Both handlers are built here, so playStream() and stopStream() need this call first.
     */
    public void setPlayer(ExoPlayer player) {
        this.player = player;
        this.handlerPlayStream = player.PlayStreamHandler();
        this.handlerStopStream = player.StopStreamHandler();
    }

    @JavascriptInterface
    public void showToast(String notification) {
        Toast.makeText(mContext, notification, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void logInfo(String text) {
        Log.d(TAG, text);
    }

    @JavascriptInterface
    public String getAndroidAppVersionCode() {
        return Integer.toString(androidAppVersionCode);
    }

    @JavascriptInterface
    public String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @JavascriptInterface
    public String getSystemVersion() {
        String androidBuildVersion;
        try {
            androidBuildVersion = Build.VERSION.INCREMENTAL;
        } catch (Exception e) {
            androidBuildVersion = "unknown";
        }
        // Joined as release/incremental/app version name, each part separated by "/".
        return Build.VERSION.RELEASE + "/" + androidBuildVersion + "/" + androidAppVersionName;
    }

    @JavascriptInterface
    public String getSerial() {
        return device.getSerial();
    }

    @JavascriptInterface
    public String getMacAddr() {
        // Falls back to wlan0 when eth0 has no hardware address ("") or was not found (all zeros).
        // If wlan0 is also missing, the all-zero string is returned.
        String macaddr = getMacAddrByName("eth0");
        if (macaddr.equals("") || macaddr.equals("00:00:00:00:00:00")) {
            macaddr = getMacAddrByName("wlan0");
        }
        return macaddr;
    }

    //use by local
    private String getMacAddrByName(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Masking with 0xFF turns signed bytes into 0–255, so the byte -1 becomes "ff"
                    // rather than "ffffffff".
                    String hexByte = Integer.toHexString(aMac & 0xFF);
                    // Single hex digits are zero-padded, for example 0x0A becomes "0a", so every
                    // byte takes two lowercase characters.
                    if (hexByte.length() == 1) {
                        hexByte = "0" + hexByte;
                    }
                    buf.append(hexByte).append(":");
                }
                if (buf.length() > 0) {
                    // Drops the trailing colon left after the last byte.
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "00:00:00:00:00:00";
    }

    @JavascriptInterface
    public void playStream(String streamUrl) {
        Message msgObj = new Message();
        msgObj.obj = streamUrl;
        // Queued to the handler's looper, so playback starts there after this bridge call returns.
        handlerPlayStream.sendMessage(msgObj);
    }

    @JavascriptInterface
    public void stopStream() {
        Message msgObj = new Message();
        // The stop handler ignores the message content.
        msgObj.obj = "stop";
        handlerStopStream.sendMessage(msgObj);
    }

    @Deprecated
    @JavascriptInterface
    public void showKeyboard(String state) {
        Message msgObj = new Message();
        msgObj.obj = "show";
    }

    @JavascriptInterface
    public void hideKeyboard() {
    }

    @JavascriptInterface
    public String getVolume() {
        return Integer.toString(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @JavascriptInterface
    public void setMuteState(String isMuteState) {
        // Only the exact string "1" mutes; any other value unmutes, and null throws.
        if (isMuteState.equals("1")) {
            // The current level is saved so unmuting can restore it; muting again keeps it.
            if (!isMuted) {
                muteSavedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            isMuted = true;
        } else {
            // nothing to restore if the stream was never muted
            if (muteSavedVolume != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, muteSavedVolume, 0);
            }
            isMuted = false;
        }
    }

    @JavascriptInterface
    public void volumeUp() {
        // Steps the music stream one level up and shows the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
    }

    @JavascriptInterface
    public void volumeDown() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
    }

    @JavascriptInterface
    public String getMuteState() {
        return isMuted ? "1" : "0";
    }

    @JavascriptInterface
    public void exitFromApp() {
        // Ends the whole process immediately.
        System.exit(0);
    }

    @JavascriptInterface
    public String getPosition() {
        // Reports 0 whenever nothing is playing, so a paused stream's position reads as 0 here.
        return Integer.toString(player.isPlaying() ? player.getCurrentPosition() : 0);
    }

    @JavascriptInterface
    public void setPosition(String newPos) {
        int position = Integer.parseInt(newPos);
        // Clamps to the range 0 to duration: "-5" becomes 0, and "90000" with a duration of 60000
        // becomes 60000. Non-integer text throws NumberFormatException at parseInt.
        if (position < 0)
            position = 0;
        if (position > player.getDuration())
            position = player.getDuration();
        if (player.canSeekForward() && player.canSeekBackward()) {
            player.seekTo(position);
        }
    }

    @JavascriptInterface
    public String getDuration() {
        return Integer.toString(player.getDuration());
    }

    @JavascriptInterface
    public String isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        Boolean isOnline = activeInfo != null && activeInfo.isConnectedOrConnecting();
        return isOnline ? "1" : "0";
    }

    @JavascriptInterface
    public String getIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String ipAddr = addr.getHostAddress();
                        // A host address without ':' is taken as IPv4; the first non-loopback
                        // match is returned, and "" means none was found.
                        boolean isIPv4 = ipAddr.indexOf(':') < 0;

                        if (isIPv4)
                            return ipAddr;
                    }
                }
            }
        } catch (Exception ignored) {
        } // eat exceptions
        return "";
    }

    @JavascriptInterface
    public String isPlaying() {
        return player.isPlaying() ? "1" : "0";
    }

    @JavascriptInterface
    public void pause() {
        // Uses the cached position, which can be up to one polling interval behind the real one.
        pausePosition = player.getCurrentPosition();
        player.pause();
    }

    @JavascriptInterface
    public void play() {
        // Both calls post to the same main-thread handler and run in order. On newer versions the
        // player seeks and then plays. On API 23 and below, the player is null, so the seek is
        // dropped and start() rebuilds the stream at its own cached position.
        player.seekTo(pausePosition);
        player.start();
    }

    @JavascriptInterface
    public void setAspect(String aspect) {
        player.setAspect(aspect);
    }

    @JavascriptInterface
    public void setAppVersion(String version) {
        // Rounds to the nearest integer, so "2.6" becomes 3; text that is not a number throws
        // NumberFormatException.
        JsAppVersion = Math.round(Float.parseFloat(version));
    }

    @JavascriptInterface
    public String getLanguage() {
        Locale locale = Locale.getDefault();
        // Returns the three-letter ISO 639-2 code, for example "eng" for English.
        return locale.getISO3Language();
    }

    @JavascriptInterface
    public String getValue(String key) {
        return device.getValue(key);
    }

    @JavascriptInterface
    public void storeValue(String key, String value) {
        device.storeValue(key, value);
    }

    @JavascriptInterface
    public void deleteValue(String key) {
        device.deleteValue(key);
    }

    @JavascriptInterface
    public String getUnixTimeStamp() {
        // Integer division truncates milliseconds to whole seconds, so 1500 ms gives "1".
        return Long.toString(System.currentTimeMillis()/1000);
    }
}
