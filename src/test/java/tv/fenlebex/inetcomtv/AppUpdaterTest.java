/*
 * Drives the update check that a started MainActivity runs, with UpdateServer serving files from a
 * folder and Robolectric shadows standing in for the popup, the log, the package manager and
 * DownloadManager. Each test starts a fresh server and activity and waits by polling the main
 * looper. It then checks the shown popup, the AppUpdater log line that ends the check, the
 * settings or installer intent that was started, or a toast. The install permission is set per
 * test on the package manager shadow, and tearDown stops the server.
 */
package tv.fenlebex.inetcomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import updates.UpdateServer;

/** The update check that the started MainActivity runs, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * The served entry in stubs/updates.example must name this URL, since download asserts the
     * enqueued request is for it; sameVersionShowsNoPopup writes it into its own entry.
     */
    private static final String APK_URL = "https://updates.example/apps/tv.fenlebex.inetcomtv.apk";

    /**
     * Gives each test a fresh root, so check can write its own apps/versions.json without seeing
     * another test's file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by startApp, so every test must start the app through startApp, popup or check, or
     * tearDown fails on a null server.
     */
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void letEarlierChecksEnd() throws InterruptedException {
        // Each online start checks 2 s later: those of earlier test classes end against no server.
        Thread.sleep(2500);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // the shadow keeps the install permission from test to test
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * The server starts before the activity, so its address is already in place when the
     * activity's check reads it.
     */
    private void startApp(File updates) throws IOException {
        server = UpdateServer.start(updates);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s in all, giving background work such
        // as the HTTP read real time to finish and post its result, which idle then runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Uses the stub folder, whose entry offers a newer version; asserting isShowing tells a shown
     * popup apart from one that was created and already dismissed.
     */
    private PopupWindow popup() throws Exception {
        startApp(new File("stubs/updates.example"));
        idleUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void newerVersionShowsThePopupAndLaterClosesIt() throws Exception {
        PopupWindow popup = popup();
        // Later only dismisses the popup and starts nothing.
        popup.getContentView().findViewById(R.id.button_later).performClick();
        assertFalse(popup.isShowing());
    }

    /** Serves versions.json with the app's entry and waits for the checker to log done. */
    private void check(String entry, String done) throws Exception {
        // The file ends up at apps/versions.json under the folder root that startApp serves, and
        // the entry is wrapped in an object keyed by the package name.
        File apps = folder.newFolder("apps");
        Files.writeString(new File(apps, "versions.json").toPath(), "{\"tv.fenlebex.inetcomtv\": {" + entry + "}}");
        startApp(folder.getRoot());
        // Each outcome is told apart by its log message, not just by the missing popup that is
        // asserted afterwards.
        idleUntil(() -> ShadowLog.getLogsForTag("AppUpdater").stream().anyMatch(log -> log.msg.startsWith(done)));
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void sameVersionShowsNoPopup() throws Exception {
        // Version 1.16 with code 30 matches the running app, whose version BridgeTest reads as the
        // same values, so the checker reports no new version.
        check("\"version\": \"1.16\", \"version_code\": \"30\", \"url\": \"" + APK_URL + "\"",
                "new version is not available...");
    }

    @Test
    public void answerWithoutUrlShowsNoPopup() throws Exception {
        // A newer version with no url is logged as a bad answer and shows no popup.
        check("\"version\": \"1.17\", \"version_code\": \"31\"", "bad json from server");
    }

    @Test
    public void upgradeWithoutPermissionOpensUnknownSourcesSettings() throws Exception {
        // With the permission unset, Upgrade opens this package's unknown-sources settings instead
        // of downloading, and the checker logs that it waits in the permission request.
        popup().getContentView().findViewById(R.id.button_upgrade).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:tv.fenlebex.inetcomtv", settings.getDataString());
        idleUntil(() -> ShadowLog.getLogsForTag("AppUpdater").stream()
                .anyMatch(log -> log.msg.equals("appStateInRequestPermission: +")));
    }

    /**
     * Zero is none of DownloadManager's STATUS_ values, so download takes it to mean remove the
     * row rather than set a status.
     */
    private static final int REMOVED = 0;

    /** Upgrades with the install permission and lets DownloadManager end the download with status, or remove it. */
    private Intent download(int status) throws Exception {
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // as on a device, Downloads is in the external storage (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(downloadsFolder.getParentFile().toPath());
        // With the permission granted, Upgrade goes straight to DownloadManager.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        popup().getContentView().findViewById(R.id.button_upgrade).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The query has no filter, so in a fresh test the first row is the single download that
        // Upgrade enqueued.
        Cursor cursor = downloads.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(APK_URL, shadowOf(request).getUri().toString());
        File apk = new File(downloadsFolder, "tv.fenlebex.inetcomtv.apk");
        // The destination is a file URI in the public Downloads folder, named after the package.
        assertEquals("file://" + apk.getPath(), shadowOf(request).getDestination().toString());

        if (status == REMOVED) {
            downloads.remove(id);
        } else {
            shadowOf(request).setStatus(status);
        }
        // Completion is broadcast by hand with the download's id, and idling lets the app handle
        // it before the next started activity, if any, is read.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void completedDownloadStartsTheInstaller() throws Exception {
        Intent install = download(DownloadManager.STATUS_SUCCESSFUL);
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI under the app's provider authority instead of the file
        // path, with read permission granted on it.
        assertEquals("content://tv.fenlebex.inetcomtv.provider/downloads/tv.fenlebex.inetcomtv.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadIsReportedWithItsReason() throws Exception {
        // A failed download starts nothing, and the toast gives a reason.
        assertNull(download(DownloadManager.STATUS_FAILED));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed because "));
    }

    @Test
    public void removedDownloadStartsNoInstaller() throws Exception {
        // Once the row is gone, no installer starts.
        assertNull(download(REMOVED));
    }

    @Test
    public void upgradeBelowAndroidOreoDownloadsWithoutAskingPermission() throws Exception {
        PopupWindow popup = popup();
        // SDK_INT is lowered only around the click, and finally restores the level the other tests
        // run at even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            popup.getContentView().findViewById(R.id.button_upgrade).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A single request and no settings activity show that the permission step was skipped.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
