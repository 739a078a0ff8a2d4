/*
 * Stores string key-value pairs in the app's default shared preferences and derives a device
 * serial, falling back to a generated identifier kept there. A Device must be constructed once so
 * the static context is set before any static method runs.
 */
package tv.fenlebex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Device
{
    /**
     * Static, so the context from the latest constructor call serves every static method.
     */
    private static Context context;

    public Device(Context context)
    {
        Device.context = context;
    }

    public static String getSerial()
    {
        String serial = Build.SERIAL;
        // The build serial is used unless it is "unknown" in any case or empty. Otherwise the
        // stored value is used, and failing that a random UUID is saved under "serial" so later
        // calls return the same string.
        if(!serial.equalsIgnoreCase("unknown") && !serial.equals(""))
            return serial;
        serial = getValue("serial");
        if(serial != null)
            return serial;
        serial = UUID.randomUUID().toString();
        storeValue("serial", serial);
        return serial;
    }

    public static void storeValue(String key, String value)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static String getValue(String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getString(key, null);
    }

    public static void deleteValue(String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.commit();
    }
}
