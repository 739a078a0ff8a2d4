/*
 * Hosts a full-screen web portal for a TV box. The WebView loads a portal URL tagged with the
 * device serial and app version, and a JavaScript bridge named AndroidAdapter gives the page the
 * native player, the audio manager and device data. Hardware keys are remapped on some models and
 * forwarded into the page as keydown events; volume keys are handled natively only for older page
 * versions. When online, onCreate also starts an update check on a background thread that reports
 * back through a main-thread handler; when offline, it shows a dialog whose only button exits.
 * Leaving the app or stopping the activity stops playback and ends the process.
 */
package tv.fenlebex.inetcomtv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import tv.fenlebex.common.AppUpdater;
import tv.fenlebex.common.Device;
import tv.fenlebex.common.ExoPlayer;
import tv.fenlebex.common.MainTV;
import tv.fenlebex.common.Market;
import tv.fenlebex.common.WebAppInterface;
import tv.fenlebex.inetcomtv.databinding.ActivityMainBinding;

public class MainActivity extends MainTV {
    /**
     * Set in onCreate to the application context and read through getContextOfApplication and by
     * the update check. It is null before the first onCreate.
     */
    public static Context contextOfApplication;
    private static final String GET_APP_VERSION_URL = "http://portal.example/getAppVersion";
    private static final String TAG = "MEDIAAPP";
    private static final int UI_ANIMATION_DELAY = 300;
    private static final boolean WEB_APP_CACHE_ENABLED = false;
    /**
     * Created with no looper argument on the thread that builds the activity, so runnables posted
     * here run on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    private AudioManager audioManager;
    private AppUpdater appUpdater;
    private WebView webview;
    private Device device;
    private ActivityMainBinding binding;
    private ExoPlayer player;
    /**
     * Written only by the update handler on the main thread, from the Boolean carried in each
     * message.
     */
    private boolean appStateInRequestPermission = false;

    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    /**
     * Makes the root layout fill its parent with zero margins; does nothing if the layout has no
     * root_of_screen view.
     */
    private void setMargins() {
        RelativeLayout rootOfScreen = findViewById(R.id.root_of_screen);
        if (rootOfScreen == null) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        rootOfScreen.setLayoutParams(params);
    }

    @SuppressLint("SourceLockedOrientationActivity MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before Device is built and before runVersionChecker runs, because both
        // read it.
        MainActivity.contextOfApplication = getApplicationContext();
        device = new Device(MainActivity.contextOfApplication);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setMargins();
        Log.i(TAG, Build.MODEL);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // initWebView reads device, so it must run after Device is created. It loads the portal
        // even when offline, because the online check comes after it.
        initWebView();
        if (isOnline()) {
            // The bridge, player and test button are wired only when a network is available.
            WebAppInterface webAppInterface = new WebAppInterface(this, device, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
            webAppInterface.webView = webview;
            player = new ExoPlayer(this, findViewById(R.id.fullscreen_exoview));
            webAppInterface.setPlayer(player);
            webAppInterface.audioManager = audioManager;
            webview.addJavascriptInterface(webAppInterface, "AndroidAdapter");
            Button buttonTest = findViewById(R.id.buttonTest);
            buttonTest.setOnClickListener(buttonTestListener);
            runVersionChecker();
        } else {
            offlineNotification();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100);
    }

    /**
     * Hides the action bar at once and the system bars UI_ANIMATION_DELAY (300 ms) later, first
     * cancelling any pending show.
     */
    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Sticky immersive mode: a swipe brings the bars back briefly, and they hide again on their
     * own.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            webview.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Removing first keeps only the latest timer, so repeated calls result in a single hide.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private View.OnClickListener buttonTestListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Launches a fixed package if it is installed; otherwise it falls back to that
            // package's store page through a market: URI.
            String packageName = "com.google.android.youtube";
            Intent intent = getApplicationContext()
                    .getPackageManager()
                    .getLaunchIntentForPackage(packageName);

            if (intent == null) {
                // Not installed: open its store page instead
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        webview = findViewById(R.id.fullscreen_webview);
        webview.setInitialScale(100);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webview, true);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        // WEB_APP_CACHE_ENABLED is false, so portal pages are always fetched from the network.
        int cacheMode = WEB_APP_CACHE_ENABLED ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_NO_CACHE;
        settings.setCacheMode(cacheMode);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setBackgroundColor(Color.TRANSPARENT);

        webview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Finished loading URL: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Market.load decides, for each navigation, whether to take the URL away from the
                // WebView.
                return Market.load(view, url);
            }
        });
        // For example, serial ABC and version 1.16 give
        // getAppVersion?platform=AndroidTV&serial=ABC&app_version=1.16&redirect=1.
        String portalUrl = GET_APP_VERSION_URL + "?platform=AndroidTV&serial=" + device.getSerial() + "&app_version=" + BuildConfig.VERSION_NAME + "&redirect=1";
        Log.d(TAG, portalUrl);
        webview.loadUrl(portalUrl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up and other non-down actions are consumed here and passed on to nothing, so the
        // page receives exactly one keydown per press.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

        int keyCode = event.getKeyCode();
        Log.d(TAG, "KEY CODE: " + keyCode);
        // On the named models, ESCAPE is rewritten to BACK and PAGE_UP/PAGE_DOWN to
        // CHANNEL_UP/CHANNEL_DOWN before the key is forwarded.
        if ((Build.MODEL.equals("NV501WAC") || Build.MODEL.equals("NV501")) && keyCode == KeyEvent.KEYCODE_ESCAPE) {
            keyCode = KeyEvent.KEYCODE_BACK;
        }

        if (Build.MODEL.equals("Vermax UHDX") && keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            keyCode = KeyEvent.KEYCODE_CHANNEL_UP;
        }
        if (Build.MODEL.equals("Vermax UHDX") && keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            keyCode = KeyEvent.KEYCODE_CHANNEL_DOWN;
        }


        Log.d(TAG, "VERSION: " + WebAppInterface.JsAppVersion);
        // For page version 4 or above, volume keys return false without being forwarded to the
        // page. Below 4, the music stream volume changes here and the key is still forwarded.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (WebAppInterface.JsAppVersion >= 4) {
                return false;
            }
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (WebAppInterface.JsAppVersion >= 4) {
                return false;
            }
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        // Mute has no native action below version 4 and is simply forwarded.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            if (WebAppInterface.JsAppVersion >= 4) {
                return false;
            }

        }
        // The two page generations use different event objects, and the key code is passed as both
        // which and keyCode. For example, a remapped BACK (4) on version 3 calls
        // Tv.App.box.events.trigger('keydown', { which: 4, keyCode: 4 }).
        if (WebAppInterface.JsAppVersion >= 4) {
            webview.loadUrl("javascript:App.device.events.trigger('keydown', { which: " + keyCode + ", keyCode: " + keyCode + " });");
        } else {
            webview.loadUrl("javascript:Tv.App.box.events.trigger('keydown', { which: " + keyCode + ", keyCode: " + keyCode + " });");
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Playback is stopped first, then System.exit ends the whole process.
        if (this.player != null && this.player.isPlaying()) {
            this.player.stop();
        }

        System.exit(0);
        super.onUserLeaveHint();
    }

    /**
     * getActiveNetworkInfo returns null when there is no network, which gives false here.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
        return (netinfo != null && netinfo.isConnectedOrConnecting());
    }

    private void offlineNotification() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so its single button, which ends the process, is the only
        // way out.
        builder.setTitle("Ошибка")
                .setMessage("Нет подключения к сети")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setNegativeButton("Выйти из приложения",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                System.exit(0);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onStop() {
        if (this.player != null && this.player.isPlaying()) {
            this.player.stop();
        }

        System.exit(0);
        super.onStop();
    }

    /**
     * The 2 s sleep runs on a new thread, not the UI thread. AppUpdater is built and run on that
     * same thread and receives the main-thread handler for reporting back. An interrupt during the
     * sleep ends that thread with a RuntimeException.
     */
    private void runVersionChecker() {
        Handler mainUpdateAppHandler = createUpdateAppHandler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                appUpdater = new AppUpdater(
                        MainActivity.contextOfApplication,
                        "tv.fenlebex.inetcomtv",
                        BuildConfig.VERSION_CODE,
                        webview,
                        mainUpdateAppHandler
                );
                appUpdater.run();
            }
        };
        new Thread(r).start();
    }

    public Handler createUpdateAppHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message must carry a Boolean in obj; unboxing throws when obj is null or of
                // another type.
                boolean currentStateInRequestPermission = (Boolean) msg.obj;
                Log.d("AppUpdater", "appStateInRequestPermission: " + (currentStateInRequestPermission ? "+" : "-"));

                appStateInRequestPermission = currentStateInRequestPermission;
            }
        };
    }


}
