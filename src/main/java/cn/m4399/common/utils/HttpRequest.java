/*
 * Each request runs on its own new thread: resolve may swap the URL's origin, get fetches and
 * parses the body, and a Handler on the main looper delivers onSuccess or onFailure. Any exception
 * becomes onFailure, including a non-200 status or a body that does not parse.
 */
package cn.m4399.common.utils;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import cn.m4399.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET started at once off the main thread; the listener hears the parsed JSON body, or of any
 * failure, on the main thread. The setting login.server, when set, replaces the scheme, host and
 * port of the URL.
 */
public class HttpRequest {
    /**
     * Volatile because cancel may be called from any thread. It is read on the main thread just
     * before delivery, so it stops the callback but not the request itself.
     */
    private volatile boolean cancelled;

    public HttpRequest(final String url, final ResponseListener listener) {
        // Made in the constructor, so the answer is posted to the main looper whatever thread
        // builds the request.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    json = get(resolve(url));
                } catch (Exception e) {
                    Logger.error("request failed: " + url + ", " + e);
                }
                final JSONObject result = json;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        if (result != null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }

    private static String resolve(String url) {
        String server = System.getProperty("login.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    private static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // A body that is not a JSON object throws here and is reported as a failure.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    public interface ResponseListener {
        void onSuccess(JSONObject jsonObject);

        void onFailure();
    }
}
