/*
 * Drives one login or register run from start to finish inside the JVM. If the gbox property is
 * set, it first registers an activity for the oauth action so the SDK sees the game box as
 * installed. It then builds the config from system properties, inits the SDK, idles until the
 * config fetch is ready, and starts login or register from a bare activity. The host activity the
 * SDK asked for is built from the recorded intent. A polling loop answers either an oauth request
 * for result or a loaded web page, until the listener holds a result or the host finishes; the
 * result is then printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.core.Session;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's start: plays a game that logs in or registers through OperateCenter, and plays
 * Android's and the browser's part under Robolectric. Run it as the README says, with the login
 * server stand-in started first. Properties:
 *   login.server  the stand-in's address, e.g. http://127.0.0.1:8399
 *   client.id, redirect.url  the game's OperateConfig
 *   accounts      account names for recordAccountName, comma separated
 *   flow          login (default) or register
 *   cancel=true   press the page's close button instead of signing in
 *   gbox=UID,TOKEN  registers the game box app, which answers with that uid and refresh token
 *                 (an empty value: the app answers cancelled)
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    /**
     * Compared with the action of each intent the host starts for result, so only the game box
     * request is answered by this code.
     */
    private static final String GBOX_ACTION = "com.m4399.gamecenter.action.OAUTH";
    /**
     * Written by the listener on the main looper; null means no answer yet and keeps the polling
     * loop going.
     */
    private SDKResult result;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the property is absent; then no activity is registered for the oauth action.
        String gbox = System.getProperty("gbox");
        if (gbox != null) {
            ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.OauthActivity");
            // Adding the activity together with an intent filter for the action is what lets
            // package manager queries for that action find a match.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(box);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(box, new IntentFilter(GBOX_ACTION));
        }

        OperateConfig config = new OperateConfig.Builder()
                .setClientID(System.getProperty("client.id", "demo-client"))
                .setRedirectUrl(System.getProperty("redirect.url", "https://game.example/callback"))
                .build();
        OperateCenter.ValidateListener listener = new OperateCenter.ValidateListener() {
            @Override
            public void onValidateFinished(SDKResult sdkResult) {
                result = sdkResult;
            }
        };
        OperateCenter center = OperateCenter.getInstance();
        center.init(app, config, listener);
        // Up to 300 rounds of about 10 ms each, roughly three seconds, for the fetch started by
        // init to become ready; the loop ends early once it is.
        for (int i = 0; i < 300 && !Session.getInstance().getConfigFetcher().isReady(); i++) {
            idle();
        }
        System.out.println("SDK " + center.getVersionCode() + ", config ready: " + Session.getInstance().getConfigFetcher().isReady());
        // An unset property splits into one empty name, which the isEmpty check skips, as it does
        // empty items such as the middle of "a,,b".
        for (String name : System.getProperty("accounts", "").split(",")) {
            if (!name.isEmpty()) {
                center.recordAccountName(name);
            }
        }

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        if ("register".equals(System.getProperty("flow"))) {
            center.register(game, listener);
        } else {
            center.login(game, listener);
        }
        // The SDK starts its host through the application, and nothing launches it under
        // Robolectric, so the recorded intent is used to build the activity here.
        Intent started = shadowOf(app).getNextStartedActivity();
        OpeHostActivity host = Robolectric.buildActivity(OpeHostActivity.class, started).setup().get();

        // Each round idles first so posted HTTP answers and fragment changes land, then answers
        // what the host asked for; the oauth check comes first, so a pending game box request is
        // answered even while a WebView exists.
        for (int i = 0; i < 300 && result == null && !host.isFinishing(); i++) {
            idle();
            ShadowActivity.IntentForResult oauth = shadowOf(host).getNextStartedActivityForResult();
            WebView page = host.findViewById(ResourceHelper.getId("webview_base_page"));
            if (oauth != null && GBOX_ACTION.equals(oauth.intent.getAction())) {
                System.out.println("started for result: " + oauth.intent.getAction() + " " + oauth.intent.getExtras());
                Intent answer = new Intent();
                // With limit 2, "u1,t1" gives uid u1 and refresh token t1, "u1" gives a null
                // token, and an empty value gives one empty part, which sends RESULT_CANCELED with
                // no extras.
                String[] parts = gbox.split(",", 2);
                if (!parts[0].isEmpty()) {
                    answer.putExtra("uid", parts[0]).putExtra("refresh_token", parts.length > 1 ? parts[1] : null);
                }
                shadowOf(host).receiveResult(oauth.intent, parts[0].isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            } else if (page != null && shadowOf(page).getLastLoadedUrl() != null) {
                browse(host, page);
            }
        }
        // One more idle lets a result posted during the last round reach the listener before
        // printing.
        idle();
        System.out.println(result == null ? "no result; host finishing: " + host.isFinishing()
                : "result: code " + result.getResultCode() + ", message \"" + result.getResultMsg()
                + "\", auth code " + result.getAuthCode() + ", uid " + result.getUID()
                + ", refresh token " + result.getRefreshToken());
    }

    /** The browser's part: the page's URL is requested and the redirect it answers is started. */
    private void browse(OpeHostActivity host, WebView page) throws Exception {
        // The URL the SDK last asked the WebView to load; nothing is fetched by the WebView here,
        // so it is requested directly below.
        String url = shadowOf(page).getLastLoadedUrl();
        System.out.println("page loaded: " + url);
        if (Boolean.getBoolean("cancel")) {
            host.findViewById(ResourceHelper.getId("navigation_btn")).performClick();
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header of a 3xx answer can be read and
        // handed on instead of being fetched.
        connection.setInstanceFollowRedirects(false);
        // Reading a header sends the request; location is null if the answer had no such header.
        String location = connection.getHeaderField("Location");
        System.out.println("HTTP " + connection.getResponseCode() + ", redirect: " + location);
        connection.disconnect();
        // Tells the SDK's WebViewClient that a page started at the redirect target, as a browser
        // would when following it.
        shadowOf(page).getWebViewClient().onPageStarted(page, location, null);
    }

    /**
     * Sleeps first so background request threads can post their answers, then runs everything
     * queued on the main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
