/*
 * Exercises the WebAppInterface that MainActivity registers on its WebView as AndroidAdapter,
 * calling it the way the page would. Calls that touch the player run on a separate single thread,
 * as WebView's are, and then the main looper runs whatever the bridge posted there. Playback tests
 * move Robolectric's clock in small steps and drain the player's own looper, using a generated WAV
 * file as the stream. JsAppVersion is static, so it is reset after every test.
 */
package tv.fenlebex.inetcomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import tv.fenlebex.common.WebAppInterface;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by bridge(), and player() reads the player view from it, so bridge() must run first in
     * each test.
     */
    private MainActivity activity;

    /**
     * Builds a fresh activity on each call and returns the object registered under the name the
     * page uses.
     */
    private WebAppInterface bridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebAppInterface) shadowOf(activity.<android.webkit.WebView>findViewById(R.id.fullscreen_webview))
                .getJavascriptInterface("AndroidAdapter");
    }

    /** WebView calls the bridge on a thread of its own: this one. */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();

    @After
    public void resetPageVersion() {
        // Restores the shared static after tests such as pageMessages raise it, so later tests
        // start at version 3.
        WebAppInterface.JsAppVersion = 3;
        bridgeThread.shutdown();
    }

    /** Makes the page's call on the bridge thread, then runs what it handed to the main looper. */
    private <T> T page(Callable<T> call) throws Exception {
        // get blocks until the call has returned on the bridge thread and wraps any exception it
        // throws in ExecutionException; only then does the main looper run what the call posted.
        T answer = bridgeThread.submit(call).get();
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private void page(Runnable call) throws Exception {
        // Executors.callable wraps the Runnable so that it returns null, which lets void bridge
        // calls take the same path.
        page(Executors.callable(call));
    }

    @Test
    public void deviceFacts() {
        WebAppInterface bridge = bridge();
        String serial = bridge.getSerial();
        // Two reads give the same serial, and it matches the value under "serial" in the default
        // preferences.
        assertEquals(serial, bridge.getSerial());
        assertEquals(serial, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("serial", null));
        assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, bridge.getModel());
        assertTrue(bridge.getSystemVersion().endsWith("/1.16"));
        assertEquals("30", bridge.getAndroidAppVersionCode());
        // Flags come back as the strings "1" and "0", not booleans.
        assertEquals("1", bridge.isOnline());
    }

    @Test
    public void storage() {
        WebAppInterface bridge = bridge();
        bridge.storeValue("channel", "42");
        assertEquals("42", bridge.getValue("channel"));
        bridge.deleteValue("channel");
        // A deleted key reads back as null.
        assertEquals(null, bridge.getValue("channel"));
    }

    @Test
    public void volume() {
        WebAppInterface bridge = bridge();
        // The bridge's audioManager field is reached directly to set a known start of 5.
        bridge.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        bridge.volumeUp();
        assertEquals("6", bridge.getVolume());
        bridge.volumeDown();
        bridge.volumeDown();
        assertEquals("4", bridge.getVolume());
        // While muted, getVolume reads 0; after unmuting, the earlier level of 4 comes back.
        bridge.setMuteState("1");
        assertEquals("0", bridge.getVolume());
        assertEquals("1", bridge.getMuteState());
        bridge.setMuteState("0");
        assertEquals("4", bridge.getVolume());
        assertEquals("0", bridge.getMuteState());
    }

    @Test
    public void pageMessages() {
        WebAppInterface bridge = bridge();
        bridge.setAppVersion("3.6");
        // setAppVersion turns "3.6" into 4, not 3.
        assertEquals(Integer.valueOf(4), WebAppInterface.JsAppVersion);
        bridge.showToast("Канал недоступен");
        assertEquals("Канал недоступен", ShadowToast.getTextOfLatestToast());
    }

    private ExoPlayer player() {
        // The player is null until playStream creates one, which idleUntil checks for.
        return (ExoPlayer) activity.<PlayerView>findViewById(R.id.fullscreen_exoview).getPlayer();
    }

    /**
     * Moves the clock in 10 ms steps, with real time for the player's loader. After each step the
     * player's thread has done the work due and the page's side has seen its events, so what it
     * reads holds until the next step.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 steps of 10 ms, so 20 s of clock time, before the final assert fails.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The short real sleep lets the player's loading thread, which runs in real time, make
            // progress.
            Thread.sleep(2);
            ExoPlayer player = player();
            // Before playStream or after release there is no live player whose looper could be
            // drained.
            if (player != null && !player.isReleased()) {
                shadowOf(player.getPlaybackLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void idleFor(int millis) throws InterruptedException {
        // Waits until uptime has moved by millis, using idleUntil's steps so the player keeps
        // running in the meantime.
        long end = SystemClock.uptimeMillis() + millis;
        idleUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /** Ten seconds of 8 kHz 16-bit mono silence as a WAV file. */
    private File wav() throws Exception {
        // 80000 samples at 8000 Hz is 10 s, which is why getDuration later reads 10000.
        int samples = 80000;
        // A 44-byte header plus 2 bytes per sample gives 44 + 160000 = 160044 bytes, and the zero
        // fill makes the samples silent.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 160000). Then come PCM format 1, one
        // channel, 8000 Hz, a byte rate of 16000 (8000 × 2), block align 2, 16 bits, and a data
        // size of 160000.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        File file = folder.newFile("tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void playback() throws Exception {
        WebAppInterface bridge = bridge();
        // playStream is called on the test thread, not through page.
        bridge.playStream("file://" + wav().getAbsolutePath());
        idleUntil(() -> bridge.isPlaying().equals("1"));
        ExoPlayer player = player();
        assertEquals("10000", page(bridge::getDuration));
        // Kept because play later returns to this position instead of staying where setPosition
        // left it.
        int cached = Integer.parseInt(page(bridge::getPosition));

        page(bridge::pause);
        idleFor(300);
        assertEquals("0", bridge.isPlaying());
        long paused = player.getCurrentPosition();
        idleFor(300);
        // An unchanged position over another 300 ms shows that the pause holds.
        assertEquals(paused, player.getCurrentPosition());
        assertFalse(player.getPlayWhenReady());

        page(() -> bridge.setPosition("99999"));
        // A seek past the end lands at the 10000 ms duration, within 1 ms.
        assertEquals(10000, player.getCurrentPosition(), 1);
        page(() -> bridge.setPosition("-5"));
        // A negative seek lands at 0.
        assertEquals(0, player.getCurrentPosition());

        page(bridge::play);
        assertEquals(cached, player.getCurrentPosition());
        assertTrue(player.getPlayWhenReady());
        idleUntil(() -> bridge.isPlaying().equals("1"));

        // Aspect "2" selects RESIZE_MODE_FIT.
        page(() -> bridge.setAspect("2"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT,
                activity.<PlayerView>findViewById(R.id.fullscreen_exoview).getResizeMode());

        bridge.stopStream();
        // stopStream's effect is checked only after the main looper has run what it posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", bridge.isPlaying());
        assertTrue(player.isReleased());
    }

    @Test
    public void stopWhileLoadingAndCallsWithoutStream() throws Exception {
        WebAppInterface bridge = bridge();
        // With no stream, the duration reads "0", and setPosition and play return without
        // throwing.
        assertEquals("0", page(bridge::getDuration));
        page(() -> bridge.setPosition("5"));
        page(bridge::play);

        bridge.playStream("file://" + wav().getAbsolutePath());
        // Stopping right after playStream, while loading is still going on, still releases the
        // player, and the 500 ms idle shows that nothing restarts it.
        bridge.stopStream();
        idleFor(500);
        assertEquals("0", bridge.isPlaying());
        assertTrue(player().isReleased());
        assertEquals("0", page(bridge::getDuration));
    }
}
