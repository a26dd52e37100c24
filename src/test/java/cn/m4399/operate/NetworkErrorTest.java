/*
 * Tests the error fragment that replaces the login or register page. Being offline at start, being
 * offline when a page starts, a page load that runs 15 seconds and a proxy error each show their
 * own text, image and retry button visibility. Tapping the error view retries only once the cause
 * is gone, and resuming the host retries on its own. The settings button opens the system
 * settings, and close or back cancels with code 260.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;
import cn.m4399.operate.controller.fragment.RequestConfigFragment;
import cn.m4399.operate.controller.fragment.WebOauthFragment;

import java.time.Duration;

/** J6: the network error screens over login and register, and their retry. */
public class NetworkErrorTest extends SdkTestBase {

    private void tapErrorView(OpeHostActivity host) {
        // The whole error view is the retry target; the settings button is a separate view.
        host.findViewById(ResourceHelper.getId("webview_network_error")).performClick();
    }

    private void assertScreen(OpeHostActivity host, int text, int image, int retryVisibility) {
        assertTrue(shown(host) instanceof NetworkErrorFragment);
        assertEquals(app.getString(text), text(host, "check_network_info"));
        // Compares the resource the background drawable was made from, which tells the no network
        // image apart from the server error image.
        assertEquals(image, shadowOf(host.findViewById(ResourceHelper.getId("check_network_bkimg")).getBackground()).getCreatedFromResId());
        assertEquals(retryVisibility, host.findViewById(ResourceHelper.getId("check_network_btn")).getVisibility());
    }

    @Test
    public void offlineScreenRetriesOnceTheNetworkIsBack() {
        initSdk();
        setOnline(false);
        OpeHostActivity host = start(false);
        assertScreen(host, R.string.m4399loginsdk_login_no_network, R.drawable.m4399loginsdk_png_no_network, View.VISIBLE);
        // Showing the offline screen also shows a toast asking the user to check the network.
        assertEquals(app.getString(R.string.m4399loginsdk_please_check_network), ShadowToast.getTextOfLatestToast());

        tapErrorView(host);
        // A tap while still offline shows a second toast and keeps the error screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shown(host) instanceof NetworkErrorFragment);

        setOnline(true);
        // Holding the config answer keeps the host on the config request fragment long enough to
        // assert it; releasing it lets the host move on to the login page.
        server.holdConfig();
        tapErrorView(host);
        assertTrue(shown(host) instanceof RequestConfigFragment);
        server.releaseConfig();
        idleUntil(() -> shown(host) instanceof WebOauthFragment);
    }

    @Test
    public void resumingWithTheNetworkBackRetriesByItself() {
        initSdk();
        setOnline(false);
        OperateCenter.getInstance().login(gameActivity(), listener);
        // The host is kept as a controller so its lifecycle can be driven by the test.
        ActivityController<OpeHostActivity> host = startHost();
        assertTrue(shown(host.get()) instanceof NetworkErrorFragment);

        setOnline(true);
        // Only pause and resume, with no tap, must bring the page back once the network is online.
        host.pause().resume();
        idleUntil(() -> shown(host.get()) instanceof WebOauthFragment);
    }

    @Test
    public void buttonOpensSettingsAndCloseOrBackCancel() {
        initSdk();
        setOnline(false);
        OpeHostActivity login = start(false);
        login.findViewById(ResourceHelper.getId("check_network_btn")).performClick();
        // The button opens the system settings instead of retrying.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

        login.findViewById(ResourceHelper.getId("navigation_btn")).performClick();
        OpeHostActivity register = start(true);
        register.onBackPressed();

        // Closing the login screen gives 260, and back on the register screen cancels with the
        // register message.
        assertEquals(260, results.get(0).getResultCode());
        assertEquals(app.getString(R.string.m4399loginsdk_login_cancled_register), results.get(1).getResultMsg());
        assertTrue(login.isFinishing() && register.isFinishing());
    }

    @Test
    public void pageUnfinishedAfter15SecondsShowsTheTimeoutThenRetriesThePage() {
        initSdk();
        OpeHostActivity host = start(false);
        WebOauthFragment loginPage = (WebOauthFragment) shown(host);
        WebView page = page(host);
        String url = shadowOf(page).getLastLoadedUrl();
        // The WebView loads nothing here, so the test fires onPageStarted itself; that is what
        // starts the 15 second timeout.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        // At 14 seconds the same page is still shown; the 15th second brings the timeout screen,
        // which pins the limit at 15 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertSame(loginPage, shown(host));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A timeout hides the retry button, unlike the offline and proxy screens.
        assertScreen(host, R.string.m4399loginsdk_network_view_timeout, R.drawable.m4399loginsdk_png_request_server_error, View.GONE);
        tapErrorView(host);
        // The retry returns to the same fragment instance, and the page holds the URL it had
        // before.
        assertSame(loginPage, shown(host));
        assertEquals(url, shadowOf(page(host)).getLastLoadedUrl());
    }

    @Test
    public void pageMadeWithoutArgumentsAlsoShowsTheTimeoutAndRetries() {
        initSdk();
        OpeHostActivity host = start(false);
        // A page built without arguments must still time out and be restored.
        WebOauthFragment bare = new WebOauthFragment();
        host.showFragment(bare, 0);
        shown(host);
        WebView page = page(host);
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertScreen(host, R.string.m4399loginsdk_network_view_timeout, R.drawable.m4399loginsdk_png_request_server_error, View.GONE);
        tapErrorView(host);
        assertSame(bare, shown(host));
    }

    @Test
    public void pageFinishedInTimeCancelsTheTimeout() {
        initSdk();
        OpeHostActivity host = start(false);
        WebView page = page(host);
        String url = shadowOf(page).getLastLoadedUrl();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, url, null);
        // Finishing before the limit removes the pending timeout, so even 20 seconds later the
        // login page stays.
        client.onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertTrue(shown(host) instanceof WebOauthFragment);
    }

    @Test
    public void proxyFailureShowsTheProxyScreenWhichATapKeeps() {
        initSdk();
        OpeHostActivity host = start(true);
        WebView page = page(host);
        // An error whose description names a proxy failure leads to the proxy screen.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_PROXY_AUTHENTICATION,
                "net::ERR_PROXY_CONNECTION_FAILED", shadowOf(page).getLastLoadedUrl());

        assertScreen(host, R.string.m4399loginsdk_network_view_proxy_exception, R.drawable.m4399loginsdk_png_request_server_error, View.VISIBLE);
        tapErrorView(host);
        // A tap on the proxy screen leaves it in place; the retry does not clear this error.
        assertScreen(host, R.string.m4399loginsdk_network_view_proxy_exception, R.drawable.m4399loginsdk_png_request_server_error, View.VISIBLE);
    }

    @Test
    public void pageStartedOfflineShowsTheNoNetworkScreen() {
        initSdk();
        OpeHostActivity host = start(false);
        WebView page = page(host);
        // The network drops after the page loaded, so the next page start finds it offline and
        // shows the no network screen.
        setOnline(false);
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);

        assertScreen(host, R.string.m4399loginsdk_login_no_network, R.drawable.m4399loginsdk_png_no_network, View.VISIBLE);
    }
}
