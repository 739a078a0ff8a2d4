/*
 * Checks a remote JSON manifest for a newer build of this package and, when one exists, offers,
 * downloads and installs it. run starts JsonTask, which fetches the manifest off the main thread.
 * Its onPostExecute parses the entry keyed by packageName into latestVersion, latestVersionCode
 * and latestUrl, then checkForUpgrade compares the code with currentVersionCode and shows a
 * full-screen popup. Choosing upgrade calls checkPermissionAndDownload, which either reports a
 * missing install permission to mainUpdateAppHandler or hands off to Downloader. Downloader queues
 * the APK with DownloadManager, waits for the completion broadcast, checks the status and opens
 * the package installer on the saved file, reading latestUrl set by the earlier check.
 */
package tv.fenlebex.common;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {
    private final String TAG = "AppUpdater";

    /**
     * Manifest fetched by run; the response must be a JSON object with one member per package
     * name, each holding version, version_code and url.
     */
    private final String VERSIONS_URL = "https://updates.example/apps/versions.json";
    private final String packageName;
    private final int currentVersionCode;

    private final View parentView;
    private final Context appContext;
    /**
     * Written only by JsonTask.onPostExecute after a successful parse and read later by
     * Downloader, so latestUrl is null until a check has succeeded.
     */
    private String latestVersion;
    private int latestVersionCode;
    private String latestUrl;
    /**
     * Receives a Message from checkPermissionAndDownload whose obj is a Boolean: true when the
     * settings screen is being opened to ask for the permission, false when the permission is
     * still missing on a repeat check.
     */
    Handler mainUpdateAppHandler;

    public AppUpdater(Context appContext, String packageName, int currentVersionCode, View parentView, Handler mainUpdateAppHandler) {
        this.appContext = appContext;
        this.packageName = packageName;
        this.currentVersionCode = currentVersionCode;
        this.parentView = parentView;
        this.mainUpdateAppHandler = mainUpdateAppHandler;
    }

    /**
     * Returns at once; the network read runs on AsyncTask's background thread and the result is
     * handled on the main thread in onPostExecute, so per AsyncTask this must be called from the
     * main thread.
     */
    public void run() {
        JsonTask jsonTask = new JsonTask();
        jsonTask.execute(VERSIONS_URL);
    }

    private void checkForUpgrade() {
        Log.i(TAG, "result currentVersionCode: " + currentVersionCode);
        // Strict comparison: a manifest code of 42 against a current 42 shows nothing, while 43
        // against 42 opens the popup.
        if (latestVersionCode > currentVersionCode) {
            Log.i(TAG, "new version is available!!!");
            showPopupWindow();
        } else {
            Log.i(TAG, "new version is not available...");
        }
    }

    /**
     * Will show a popup asking to upgrade the app
     */
    private void showPopupWindow() {
        // parentView supplies both the inflater's context and the window the popup is anchored to,
        // so it must be attached to a window when this runs.
        LayoutInflater layoutInflater = (LayoutInflater) parentView.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.upgrade_app, null);

        // Full-screen and focusable (last argument true), so key and D-pad input go to the popup's
        // buttons while it is shown.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);

        Button buttonUpgrade = popupView.findViewById(R.id.button_upgrade);
        buttonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "buttonUpgrade.onClick");
                popupWindow.dismiss();

                // false marks a first request, so a missing permission leads to the system
                // settings screen rather than only a failure report.
                checkPermissionAndDownload(false);
            }
        });
        buttonUpgrade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Background colour tracks focus so the button that D-pad keys will activate
                    // is visible.
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.buttonFocused));
                } else {
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.button));
                }
            }
        });
        Button buttonLater = popupView.findViewById(R.id.button_later);
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        buttonLater.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "buttonLater.onFocusChange " + (hasFocus ? "+" : "-"));
                if(hasFocus) {
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.buttonFocused));
                } else {
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.button));
                }
            }
        });
    }

    /**
     * Will check if the app may install packages (below Android O it always may); downloads and installs the update if so,
     * otherwise reports the result to the handler and, unless manualTest is set, opens the permission settings
     * @param manualTest true when the permission was already asked for
     */
    public void checkPermissionAndDownload(boolean manualTest) {
        // The per-app install check exists only from Android O; older versions go straight to the
        // download.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appContext.getPackageManager().canRequestPackageInstalls()) {
            // A fresh Message with what left at 0, so the handler tells the two cases apart by obj
            // alone.
            Message message = new Message();
            if(manualTest) {
                Toast.makeText(appContext, "НУ ТЫ НЕ ДАЛ РАЗРЕШЕНИЯ", Toast.LENGTH_LONG).show();
                message.obj = false;
                mainUpdateAppHandler.sendMessage(message);
            } else {
                Toast.makeText(appContext, "NEED PERM!", Toast.LENGTH_LONG).show();
                message.obj = true;
                mainUpdateAppHandler.sendMessage(message);
                // Opens the system page where the user can allow installs from this package; the
                // data must be package:<name>, and NEW_TASK is needed because appContext need not
                // be an Activity.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse(String.format("package:%s", appContext.getPackageName())));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        } else {
            // Constructing Downloader also creates its ProgressDialog; downloadAndInstall returns
            // once the request is queued, so this toast appears while the download is still
            // running.
            Downloader downloader = new Downloader();
            downloader.downloadAndInstall();
            Toast.makeText(appContext, "NEED DOWNLOAD!", Toast.LENGTH_LONG).show();
        }
    }

    private class JsonTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * params[0] is the manifest URL. Reads the whole body line by line, rejoining lines with a
         * newline, and returns it; any IOException, including the one getInputStream throws for an
         * HTTP error status, yields null.
         */
        protected String doInBackground(String... params) {

            Log.d(TAG, "doInBackground");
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
                    Log.d(TAG, "Response: " + line);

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

            // null means the fetch failed; the check ends here with no popup.
            if (result == null) {
                Log.e(TAG, "no response from server");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // getJSONObject throws JSONException when this package has no entry, which the
                // catch below logs, ending the check.
                JSONObject packageNameObject = jsonObject.getJSONObject(packageName);
                if (!packageNameObject.has("version") || !packageNameObject.has("version_code") || !packageNameObject.has("url")) {
                    Log.e(TAG, "bad json from server: " + result);
                    return;
                }

                latestVersion = packageNameObject.getString("version");
                // getString returns a number's text form too, so both "57" and 57 in the manifest
                // parse to 57.
                latestVersionCode = Integer.parseInt(packageNameObject.getString("version_code"));
                latestUrl = packageNameObject.getString("url");

                Log.i(TAG, "result latestVersion: " + latestVersion);
                Log.i(TAG, "result latestVersionCode: " + latestVersionCode);
                Log.i(TAG, "result latestUrl: " + latestUrl);

                checkForUpgrade();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private class Downloader {

        /**
         * The APK is saved as <packageName>.apk in the public Downloads directory; install
         * rebuilds the same path, so the two must stay in step.
         */
        private final String APP_FILENAME = packageName + ".apk";
        /**
         * Built from parentView's context when the Downloader is created, since a dialog needs a
         * window-bound context.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(parentView.getContext());

        public void downloadAndInstall() {
            Log.i(TAG, "Downloader.downloadAndInstall 01");
            progressDialog.setMessage("Загрузка обновления");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // For a package com.a.b this gives <Downloads>/com.a.b.apk, used both as the file to
            // clear and as the download destination.
            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            String fileName = destination + APP_FILENAME;
            final Uri uri = Uri.parse("file://" + fileName);
            Log.i(TAG, uri.toString());

            Log.i(TAG, "Downloader.downloadAndInstall 02");

            //Если файл уже существует, удаляем его
            File file = new File(fileName);
            // A file left from an earlier run is removed first so the new download can be written
            // to the same name.
            if(file.exists()) {
                Log.i(TAG, "Downloader.downloadAndInstall file exists");
                file.delete();
            }

            //Создаем и инициализируем данные для загрузчика
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(latestUrl));
            Log.i(TAG, "Downloader.downloadAndInstall 03");

            request.setDestinationUri(uri);

            final DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);

            //поставить на очередь
            final long downloadId = downloadManager.enqueue(request);
            Log.i(TAG, "Downloader.downloadAndInstall 04");

            //Установить слушателя BroadcastReceiver
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {
                    Log.i(TAG, "Downloader.downloadAndInstall 05");

                    ctxt.unregisterReceiver(this);

                    // -1 is returned when the broadcast carries no id extra.
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (referenceId == downloadId) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        // Installs only after the status query confirms success; failures are
                        // reported by onDownloadError inside getDownloadStatus.
                        if(getDownloadStatus(referenceId, downloadManager)) {
                            install();
                        }
                    }
                }
            };
            appContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Log.i(TAG, "Downloader.downloadAndInstall 06");
        }

        /**
         * Looks up the row for downloadId and returns true only for STATUS_SUCCESSFUL; any other
         * status passes COLUMN_REASON to onDownloadError and returns false.
         */
        private boolean getDownloadStatus(Long downloadId, DownloadManager downloadManager) {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(downloadQuery);
            try {
                // no row: the download was removed or cancelled
                if (!cursor.moveToFirst()) {
                    return false;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.i(TAG, "File Saved");
                    Toast.makeText(appContext, "File Saved", Toast.LENGTH_SHORT).show();
                    return true;
                }
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                onDownloadError(reason);
                return false;
            } finally {
                cursor.close();
            }
        }

        /**
         * Maps a DownloadManager ERROR_* reason to its constant name for the log and toast; any
         * other value, such as an HTTP status, stays as the number plus a space, e.g. 404 gives
         * "404 ".
         */
        private void onDownloadError(int reason) {
            String error = reason + " ";
            if (reason == DownloadManager.ERROR_UNKNOWN) {
                error = "ERROR_UNKNOWN";
            }
            if (reason == DownloadManager.ERROR_FILE_ERROR) {
                error = "ERROR_FILE_ERROR";
            }
            if (reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE) {
                error = "ERROR_UNHANDLED_HTTP_CODE";
            }
            if (reason == DownloadManager.ERROR_HTTP_DATA_ERROR) {
                error = "ERROR_HTTP_DATA_ERROR";
            }
            if (reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS) {
                error = "ERROR_TOO_MANY_REDIRECTS";
            }
            if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                error = "ERROR_INSUFFICIENT_SPACE";
            }
            if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
                error = "ERROR_DEVICE_NOT_FOUND";
            }
            if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
                error = "ERROR_CANNOT_RESUME";
            }
            if (reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS) {
                error = "ERROR_FILE_ALREADY_EXISTS";
            }
            Log.e(TAG, "error[" + reason + "] " + error);
            Toast.makeText(appContext, "Download failed because " + error, Toast.LENGTH_SHORT).show();
        }

        /**
         * Rebuilds the path used by downloadAndInstall and hands the APK to whichever activity
         * handles the package-archive type; the read grant lets that activity open a content URI.
         */
        private void install() {
            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            String fileName = destination + APP_FILENAME;

            File file = new File(fileName);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriFromFile(file), "application/vnd.android.package-archive");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                appContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log.e("TAG", "Error in opening the file!");
            }
        }

        /**
         * From Android N a file URI may not be passed to other apps, so a content URI from the
         * FileProvider with authority packageName + ".provider" is used; that provider must be
         * declared and cover the Downloads path.
         */
        private Uri uriFromFile(File file) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return FileProvider.getUriForFile(appContext, packageName + ".provider", file);
            else
                return Uri.fromFile(file);
        }
    }
}
