package zalnono.salescrmpro;

import android.content.Context;
import android.preference.PreferenceManager;

import localserver.LocalServer;

/**
 * Starts the loopback server of stubs/ and points the app's settings at it, as the launcher does
 */
public class LocalServices
{
    public static String start(Context context)
    {
        String base = LocalServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("cloud_service_url", base + "CloudService.svc")
                .putString("google_api_root_url", base)
                .putString("ocr_api_url", base + "parse/image")
                .putString("ip_page_url", base + "checkip")
                .commit();
        return base;
    }
}
