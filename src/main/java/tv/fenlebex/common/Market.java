package tv.fenlebex.common;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

public class Market {
    /**
     * Opens market:// links in the store and tells the WebView they are handled; any other URL is
     * left to the WebView.
     */
    public static boolean load(WebView view, String url) {
        if (!url.startsWith("market://")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().getApplicationContext().startActivity(intent);
        return true;
    }
}
