/*
 * Drives the web login and register flows from OperateCenter to the listener. Each test calls
 * initSdk, starts the host screen with start, then acts on the shown WebView, the navigation views
 * or the server's hold and fail switches. It then checks the SDKResult values collected in
 * results, in arrival order. Success is produced by feeding the server's real redirect back
 * through the page's WebViewClient.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.controller.fragment.RequestConfigFragment;
import cn.m4399.operate.controller.fragment.WebOauthFragment;
import cn.m4399.operate.core.Session;

/** J2 web login, J3 web register, J5 cancel and J7 account history, from OperateCenter to the listener. */
public class WebLoginTest extends SdkTestBase {

    @Test
    public void loginPageCarriesTheHistoryAndItsRedirectLogsIn() throws Exception {
        initSdk();
        OperateCenter center = OperateCenter.getInstance();
        // Three recordings with one name repeated. The expected history lists each name once,
        // ordered by its latest recording with the earliest first, each followed by '|' encoded as
        // %7C. The redirect_uri value appears unencoded.
        center.recordAccountName("alice");
        center.recordAccountName("bob");
        center.recordAccountName("alice");
        OpeHostActivity host = start(false);

        assertTrue(shown(host) instanceof WebOauthFragment);
        assertEquals(server.url() + "/oauth2/authorize.do?client_id=client-1&redirect_uri=" + REDIRECT
                + "&response_type=CODE&auth_action=LOGIN&username_history=bob%7Calice%7C",
                shadowOf(page(host)).getLastLoadedUrl());
        // The whole flow runs through the page's own web client, so the listener must have been
        // called by the time this returns.
        String location = followRedirect(page(host));

        SDKResult result = onlyResult();
        assertEquals(0, result.getResultCode());
        assertEquals(app.getString(R.string.m4399loginsdk_login_success_web_login), result.getResultMsg());
        // The auth code is everything after "code=" in the Location; for example, a Location
        // ending in "?code=1f3a" must give "1f3a".
        assertEquals(location.substring(location.indexOf("code=") + 5), result.getAuthCode());
        assertTrue(result.isSuccessful());
        assertTrue(host.isFinishing());
    }

    @Test
    public void registerPageRedirectRegisters() throws Exception {
        initSdk();
        OpeHostActivity host = start(true);

        // The URL ends at the action, so a register page carries no username history after it.
        assertTrue(shadowOf(page(host)).getLastLoadedUrl().endsWith("&auth_action=REGISTER"));
        String location = followRedirect(page(host));

        SDKResult result = onlyResult();
        // Register success is expected with code 1 and its own message, unlike login's 0.
        assertEquals(1, result.getResultCode());
        assertEquals(app.getString(R.string.m4399loginsdk_login_success_web_register), result.getResultMsg());
        assertTrue(location.endsWith("code=" + result.getAuthCode()));
        assertTrue(host.isFinishing());
    }

    @Test
    public void redirectWithAnEmptyCodeFails() {
        initSdk();
        // Login then register in one test; each start consumes its own Intent, so results holds
        // the login report first.
        for (boolean register : new boolean[]{false, true}) {
            WebView page = page(start(register));
            // A redirect whose code is empty must be reported as a failure rather than passed on
            // as an empty auth code.
            shadowOf(page).getWebViewClient().onPageStarted(page, REDIRECT + "?code=", null);
        }

        assertEquals(257, results.get(0).getResultCode());
        assertEquals(258, results.get(1).getResultCode());
        assertFalse(results.get(1).isSuccessful());
    }

    @Test
    public void withoutConfigTheProgressScreenFetchesItThenShowsTheLoginPage() {
        initSdk();
        // Marking the fetcher not ready makes start show the progress screen; holding the config
        // keeps that screen up until release.
        Session.getInstance().getConfigFetcher().setReady(false);
        server.holdConfig();
        OpeHostActivity host = start(false);

        assertTrue(shown(host) instanceof RequestConfigFragment);
        assertEquals(app.getString(R.string.m4399loginsdk_login_account_login), text(host, "navigation_title"));
        server.releaseConfig();
        // The login page appearing shows that the progress screen fetched the config again and
        // then continued to the login page.
        idleUntil(() -> shown(host) instanceof WebOauthFragment);
        assertTrue(Session.getInstance().getConfigFetcher().isReady());
        assertTrue(shadowOf(page(host)).getLastLoadedUrl().contains("auth_action=LOGIN"));
    }

    @Test
    public void configFailureOnTheProgressScreenToastsAndCloses() {
        initSdk();
        Session.getInstance().getConfigFetcher().setReady(false);
        // The next two config requests answer 503; the test expects a toast and a closed screen,
        // but no listener callback.
        server.failConfig(2);
        OpeHostActivity host = start(true);

        idleUntil(host::isFinishing);
        assertEquals(app.getString(R.string.m4399loginsdk_config_error), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void closeAndBackCancelTheLoginAndTheRegisterPage() {
        initSdk();
        OpeHostActivity login = start(false);
        // The close button on the login page and back on the register page are both expected to
        // report code 260. Each has its own cancel message.
        login.findViewById(ResourceHelper.getId("navigation_btn")).performClick();
        OpeHostActivity register = start(true);
        register.onBackPressed();

        assertEquals(260, results.get(0).getResultCode());
        assertEquals(app.getString(R.string.m4399loginsdk_login_cancled), results.get(0).getResultMsg());
        assertEquals(260, results.get(1).getResultCode());
        assertEquals(app.getString(R.string.m4399loginsdk_login_cancled_register), results.get(1).getResultMsg());
        assertTrue(login.isFinishing() && register.isFinishing());
    }

    @Test
    public void closeOnTheProgressScreenClosesWithoutAReport() {
        initSdk();
        Session.getInstance().getConfigFetcher().setReady(false);
        server.holdConfig();
        OpeHostActivity host = start(false);
        // Unlike closing the login page, closing the progress screen ends the flow without any
        // callback. The held config answer is released in stopServer.
        host.findViewById(ResourceHelper.getId("navigation_btn")).performClick();

        assertTrue(host.isFinishing());
        assertTrue(results.isEmpty());
    }
}
