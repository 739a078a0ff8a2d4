/*
 * Fetches a JSON list of published app versions in the background and offers an upgrade popup over
 * the parent view when this package's entry has a higher version code than the one passed to the
 * constructor. check() starts a JsonTask, whose doInBackground downloads the response body as text
 * on a worker thread. onPostExecute then parses it on the UI thread, fills the latest* fields and
 * calls checkForUpgrade, which compares codes and builds a PopUp. The latest* fields are written
 * only by that parse step, so checkForUpgrade depends on running after it.
 */
package tv.fenlebex.common.updater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionChecker {
    private final Context appContext;
    private final View parentView;
    private final String packageName;

    /**
     * Version code of the running build; an upgrade is offered only when the server's code is
     * strictly greater.
     */
    private final int currentVersionCode;
    /**
     * These three stay null or 0 until a server response has been parsed with all required keys
     * present.
     */
    private String latestVersion;
    private int latestVersionCode;
    private String latestUrl;

    private final String VERSIONS_URL = "https://updates.example/apps/versions.json";

    public AppVersionChecker(Context appContext, View parentView, String packageName, int appVersionCode) {
        this.appContext = appContext;
        this.parentView = parentView;
        this.packageName = packageName;
        this.currentVersionCode = appVersionCode;
    }

    /**
     * Returns the installed versionName for a package, or null when the package manager does not
     * know that name.
     */
    private String getInstalledAppVersion(String packageName) {
        String version;
        try {
            version = this.appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return version;
    }

    /**
     * A fresh task is created on each call, because an AsyncTask instance can be executed only
     * once. The result arrives later on the UI thread, not before this returns.
     */
    public void check() {
        JsonTask jsonTask = new JsonTask();
        jsonTask.execute(VERSIONS_URL);
    }

    private void checkForUpgrade() {
        Log.i("downloadAndInstall", "result latestVersion: " + latestVersion);
        Log.i("downloadAndInstall", "result latestVersionCode: " + latestVersionCode);
        Log.i("downloadAndInstall", "result latestUrl: " + latestUrl);
        Log.i("downloadAndInstall", "result currentVersionCode: " + currentVersionCode);

        // With current code 30, a server code of 30 shows nothing and 31 shows the popup.
        if (latestVersionCode > currentVersionCode) {
            Log.i("downloadAndInstall", "new version is available!!!");
            PopUp popUp = new PopUp(this.appContext, this.packageName, this.latestUrl);
            popUp.showPopupWindow(this.parentView);
        }
    }


    private class JsonTask extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Reads the whole body of the URL in params[0] line by line and re-adds a newline after
         * each line. Any IOException is printed and null is returned, which onPostExecute treats
         * as a failed download.
         */
        protected String doInBackground(String... params) {
            Log.d("downloadAndInstall", "doInBackground");
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuilder buffer = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                    Log.d("downloadAndInstall", "Response: " + line);
                }

                return buffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The download failed, there is nothing to parse
            if (result == null) {
                return;
            }

            try {
                JSONObject parentObject = new JSONObject(result);
                // The top-level object is keyed by package name. If the key is missing, a
                // JSONException is thrown, caught below, and the check ends with no popup.
                JSONObject appObject = parentObject.getJSONObject(packageName);
                // All three keys must be present; otherwise the raw body is logged and nothing is
                // shown.
                if (appObject.has("version")
                        && appObject.has("version_code")
                        && appObject.has("url")) {

                    latestVersion = appObject.getString("version");
                    // version_code is read as text and then converted, so both "31" and 31 in the
                    // JSON yield 31.
                    latestVersionCode = Integer.parseInt(
                            appObject.getString("version_code"));
                    latestUrl = appObject.getString("url");

                    checkForUpgrade();
                } else {
                    Log.e(getClass().toString(), "bad json from server: " + result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
