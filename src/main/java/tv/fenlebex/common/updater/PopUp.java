/*
 * Shows a full-screen upgrade prompt with two buttons. When the user accepts, it either starts a
 * download-and-install or opens the system screen that lets this app install packages.
 * showPopupWindow inflates the layout, shows it centred over the given view and wires up the
 * buttons. The upgrade button dismisses the window and calls checkPermissionAndDownload, while the
 * later button only dismisses it. Both buttons swap their background colour as focus enters and
 * leaves, which shows which one a D-pad user has selected.
 */
package tv.fenlebex.common.updater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import tv.fenlebex.common.R;

public class PopUp {
    private final Context appContext;
    private final String packageName;
    /**
     * Address handed to the downloader; AppVersionChecker supplies it from the server's version
     * JSON.
     */
    private final String urlToDownload;

    public PopUp(Context appContext, String packageName, String urlToDownload) {
        this.appContext = appContext;
        this.packageName = packageName;
        this.urlToDownload = urlToDownload;
    }

    /**
     * From Android O on, the user must allow this app to install packages. If that is not yet
     * allowed, this app's settings screen opens and no download starts. Nothing here resumes the
     * download after the permission is granted.
     */
    private void checkPermissionAndDownload() {
        // below Android O installing needs no permission of the app's own
        boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || appContext.getPackageManager().canRequestPackageInstalls();
        if (isGranted) {

            Downloader downloader = new Downloader(
                    this.appContext,
                    this.appContext,
                    this.packageName
            );
            downloader.downloadAndInstall(this.urlToDownload);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + appContext.getPackageName()));
            // NEW_TASK is needed because the stored context may not be an activity, and starting
            // an activity from a non-activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
        // The toast is shown in both branches, after either the download call or the settings
        // screen.
        Toast.makeText(this.appContext, "installator runned", Toast.LENGTH_LONG).show();
    }

    public void showPopupWindow(final View view) {

        //Create a View object yourself through inflater
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root layout parameters are not applied; the window
        // size is set explicitly below instead.
        View popupView = inflater.inflate(R.layout.upgrade_app, null);

        //Specify the length and width through constants
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;

        //Make Inactive Items Outside Of PopupWindow
        boolean focusable = true;

        //Create a window with our parameters
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        //make it not dismiss so easy
        popupWindow.setOutsideTouchable(false);

        //Set the location of the window on the screen
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        //Initialize the elements of our window, install the handler

        Button buttonUpgrade = popupView.findViewById(R.id.button_upgrade);
        buttonUpgrade.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                Toast.makeText(view.getContext(),"Wow, popup action button", Toast.LENGTH_SHORT).show();
                Log.i("downloadAndInstall", "buttonUpgrade.onClick");



                // The window is dismissed before the download or settings screen starts, so the
                // prompt is gone when either appears.
                popupWindow.dismiss();

                // download and install file
                checkPermissionAndDownload();
            }

        });
        // The background switches to buttonFocused when focus arrives and back to button when it
        // leaves; the later button uses the same pair.
        buttonUpgrade.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundColor(view.getContext().getResources().getColor(R.color.buttonFocused));
                } else {
                    view.setBackgroundColor(view.getContext().getResources().getColor(R.color.button));
                }
            }
        });

        Button buttonLater = popupView.findViewById(R.id.button_later);
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        buttonLater.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.i("downloadAndInstall", "buttonLater.onFocusChange " + (hasFocus ? "+" : "-"));
                if (hasFocus) {
                    view.setBackgroundColor(view.getContext().getResources().getColor(R.color.buttonFocused));
                } else {
                    view.setBackgroundColor(view.getContext().getResources().getColor(R.color.button));
                }
            }
        });
    }
}
