/*
 * Starts MainActivity through Robolectric and checks what an online or offline start sets up, how
 * remote keys reach the page as javascript: URLs, and how market links leave the WebView.
 * Assertions read state from shadows: the WebView's last loaded URL and registered bridge, the
 * latest dialog, and the next activity the application started. JsAppVersion is reset after each
 * test, since setAppVersion changes it for the whole process.
 */
package tv.fenlebex.inetcomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import tv.fenlebex.common.Device;
import tv.fenlebex.common.WebAppInterface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The shadow consumes each intent, so each call returns the next one, or null when none is
     * left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void onlineStartLoadsPortalWithBridgeAndPlayerAndHidesBars() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.fullscreen_webview);
        ShadowWebView shadow = shadowOf(webView);
        // The start URL carries the platform, the device serial, app version 1.16 and redirect=1.
        assertEquals("http://portal.example/getAppVersion?platform=AndroidTV&serial=" + Device.getSerial()
                + "&app_version=1.16&redirect=1", shadow.getLastLoadedUrl());
        assertNotNull(((WebAppInterface) shadow.getJavascriptInterface("AndroidAdapter")).player);
        PlayerView playerView = activity.findViewById(R.id.fullscreen_exoview);
        // The player view sits directly under root_of_screen.
        assertEquals(activity.findViewById(R.id.root_of_screen), playerView.getParent());

        // The bars are checked only after the main looper has run for 500 ms of clock time.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((webView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue((webView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void offlineStartShowsTheExitDialog() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start counts as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ошибка", shadowOf(dialog).getTitle().toString());
        assertEquals("Нет подключения к сети", shadowOf(dialog).getMessage().toString());
        // The dialog is not cancelable, so back or a touch outside it does not dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Выйти из приложения", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // An offline start registers no bridge.
        assertEquals(null, shadowOf((WebView) activity.findViewById(R.id.fullscreen_webview))
                .getJavascriptInterface("AndroidAdapter"));
    }

    @Test
    public void buttonTestOpensTheStorePageOfYoutubeWhenItIsMissing() {
        // No app is installed in Robolectric under the package the button looks for, so the
        // missing branch runs and opens its store page.
        start().findViewById(R.id.buttonTest).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.google.android.youtube", intent.getDataString());
    }

    @After
    public void resetPageVersion() {
        WebAppInterface.JsAppVersion = 3;
    }

    private static KeyEvent down(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    @Test
    public void remoteKeysGoIntoThePageByItsVersion() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.fullscreen_webview);
        ShadowWebView page = shadowOf(webView);
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_UP)));
        // Before setAppVersion, keys go to Tv.App.box with the Android key code, 19 for DPAD_UP,
        // as both which and keyCode.
        String up = "javascript:Tv.App.box.events.trigger('keydown', { which: 19, keyCode: 19 });";
        assertEquals(up, page.getLastLoadedUrl());
        // A key-up is consumed but loads nothing, so the last URL is still the up event.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(up, page.getLastLoadedUrl());

        ((WebAppInterface) page.getJavascriptInterface("AndroidAdapter")).setAppVersion("4");
        // From page version 4, keys go to App.device instead.
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals("javascript:App.device.events.trigger('keydown', { which: 20, keyCode: 20 });",
                page.getLastLoadedUrl());
        // At version 4 a volume key is not consumed and is left to the system.
        assertFalse(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void modelRemapsAndVolumeKeysBeforePageVersion4() {
        // The model is set before start; for this model, ESCAPE reaches the page as 4, the value
        // of KEYCODE_BACK.
        ShadowBuild.setModel("NV501");
        MainActivity activity = start();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.fullscreen_webview));
        activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_ESCAPE));
        assertEquals("javascript:Tv.App.box.events.trigger('keydown', { which: 4, keyCode: 4 });", page.getLastLoadedUrl());

        // A model changed after start still takes effect, so the remap reads the model on each key
        // press: PAGE_UP reaches the page as 166, the value of KEYCODE_CHANNEL_UP.
        ShadowBuild.setModel("Vermax UHDX");
        activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_PAGE_UP));
        assertEquals("javascript:Tv.App.box.events.trigger('keydown', { which: 166, keyCode: 166 });", page.getLastLoadedUrl());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Below version 4, a volume key both raises the stream volume from 5 to 6 and is sent to
        // the page as 24.
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("javascript:Tv.App.box.events.trigger('keydown', { which: 24, keyCode: 24 });", page.getLastLoadedUrl());
    }

    @Test
    public void marketLinksOpenTheStoreAndOtherLinksStayInThePage() {
        WebView webView = start().findViewById(R.id.fullscreen_webview);
        ShadowWebView shadow = shadowOf(webView);
        // A market link is consumed and starts a VIEW intent with the same URI.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=a.b"));
        assertEquals("market://details?id=a.b", nextStarted().getDataString());
        // Any other link is left to the WebView and starts nothing.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://portal.example/tv"));
        assertEquals(null, nextStarted());
    }
}
