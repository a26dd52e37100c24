/*
 * Gives each Robolectric test of the SDK a shared fixture. Before each test it starts a
 * LoginServer on the loopback address, puts its URL in the "login.server" system property and sets
 * the static "instance" fields of Session and OperateCenter to null by reflection. After each test
 * it releases any held config answer, stops the server and clears the property. The helpers play
 * the outside parties: initSdk, start and gameActivity act as the game, startHost as the system
 * launching OpeHostActivity, and followRedirect as the browser. idleUntil pumps the main looper
 * while background requests answer, and every listener callback is appended to results in arrival
 * order.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.core.Session;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import loginserver.LoginServer;

/** Starts the login server stand-in and gives each test a fresh SDK, as a game would set it up. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Passed in the config by initSdk; tests compare the loaded page URL against it and pass it to
     * the web client to imitate arriving at the redirect.
     */
    protected static final String REDIRECT = "https://game.example/callback";
    protected Application app;
    protected LoginServer server;
    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty list;
     * onlyResult and direct index checks read it in callback order.
     */
    protected final List<SDKResult> results = new ArrayList<>();
    protected final OperateCenter.ValidateListener listener = new OperateCenter.ValidateListener() {
        @Override
        public void onValidateFinished(SDKResult sdkResult) {
            results.add(sdkResult);
        }
    };

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, so the tests always read the address through
        // url().
        server = new LoginServer(0);
        System.setProperty("login.server", server.url());
        // Both classes must declare a static field named exactly "instance". Otherwise
        // getDeclaredField throws NoSuchFieldException, or set(null, ...) fails, and every test
        // errors in setup.
        for (Class<?> type : new Class<?>[]{Session.class, OperateCenter.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() {
        // Releasing first lets a config handler blocked by holdConfig finish, because stop(0) does
        // not wait for open exchanges.
        server.releaseConfig();
        server.stop();
        System.clearProperty("login.server");
    }

    /** OperateCenter.init, then waits for its config fetch to answer. */
    protected void initSdk() {
        // The client id and redirect set here are the values WebLoginTest expects to see in the
        // sign-in page URL.
        OperateConfig config = new OperateConfig.Builder().setClientID("client-1").setRedirectUrl(REDIRECT).build();
        OperateCenter.getInstance().init(app, config, listener);
        // The wait pumps the main looper for up to idleUntil's ten seconds, so callbacks posted by
        // the fetch can run before the check.
        idleUntil(() -> Session.getInstance().getConfigFetcher().isReady());
    }

    /** The game's login or register call, then Android starting the SDK's screen. */
    protected OpeHostActivity start(boolean register) {
        if (register) {
            OperateCenter.getInstance().register(gameActivity(), listener);
        } else {
            OperateCenter.getInstance().login(gameActivity(), listener);
        }
        // startHost consumes the Intent that the call above started, so each start call builds
        // exactly the screen for its own login or register request.
        return startHost().get();
    }

    protected static Fragment shown(FragmentActivity host) {
        // Without this, a fragment committed but not yet applied would not be found; the result is
        // null if the container is empty.
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentById(ResourceHelper.getId("fragment_container"));
    }

    protected static WebView page(Activity host) {
        return host.findViewById(ResourceHelper.getId("webview_base_page"));
    }

    protected static String text(Activity host, String id) {
        // Throws if the view is absent or not a TextView, which fails the calling test.
        return ((TextView) host.findViewById(ResourceHelper.getId(id))).getText().toString();
    }

    /** The browser's part: requests the page's URL from the stand-in and starts the redirect. */
    protected static String followRedirect(WebView page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // With redirects off, the 302 from authorize.do is not followed, so its Location header
        // can be read. For a redirect_uri of REDIRECT, that header is REDIRECT plus "?code=" and a
        // hex code.
        connection.setInstanceFollowRedirects(false);
        // Reading a header sends the request; a response without Location, such as the 400 for a
        // missing redirect_uri, gives null, which is then passed on.
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(page).getWebViewClient().onPageStarted(page, location, null);
        return location;
    }

    protected SDKResult onlyResult() {
        // Fails unless exactly one callback has arrived, so a duplicate report or a missing one
        // both fail.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** Runs the main looper until the condition holds, while background requests answer. */
    protected static void idleUntil(Callable<Boolean> condition) {
        try {
            // Each round idles the looper, checks the condition, then sleeps 10 ms so server and
            // background threads can progress. A condition already true returns after one idle
            // without sleeping; after about ten seconds the method fails.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition, and interruption of the sleep, become test
            // failures rather than checked exceptions.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    protected Activity gameActivity() {
        // A new, fully set up plain Activity on each call, given to the SDK as the game's screen.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Plays Android's part: starts OpeHostActivity with the Intent the SDK started. */
    protected ActivityController<OpeHostActivity> startHost() {
        // getNextStartedActivity removes the Intent it returns, so two start calls in one test
        // each get their own.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(OpeHostActivity.class, intent).setup();
    }

    /** Registers the game box app, which answers the oauth action. */
    protected void installGameBox() {
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.OauthActivity");
        // Both the activity and a filter for the oauth action are needed for the package manager
        // to resolve an Intent with that action to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(box);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(box, new IntentFilter("com.m4399.gamecenter.action.OAUTH"));
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi entry that is either connected and available or
        // disconnected and unavailable.
        shadowOf(manager).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }
}
