package cn.m4399.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import cn.m4399.operate.core.Session;

public class NetworkUtils {

    /**
     * Whether the active network of Session's context is connected.
     */
    public static boolean isNetworkAvailable() {
        // Needs Session's context; no active network counts as offline.
        ConnectivityManager manager = (ConnectivityManager) Session.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID may be unset; "" is returned then, so callers never get null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The value of the query parameter, or "" when the URL has none of that name.
     */
    public static String extractParam(String url, String name) {
        // Uri decodes the value: "...?state=1&code=abc" with name "code" gives "abc".
        String value = Uri.parse(url).getQueryParameter(name);
        return value == null ? "" : value;
    }
}
