/*
 * Checks the config fetch that init starts. After a normal init, the fetcher is up and holds the
 * login URL template, the host and the version. One failed fetch switches to the fallback host,
 * and two failed fetches leave the config not ready.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.m4399.operate.core.ConfigFetcher;
import cn.m4399.operate.core.Session;

/** J1: init fetches the config from the login server, trying the fallback URL on failure. */
public class ConfigFetchTest extends SdkTestBase {

    @Test
    public void initFetchesTheConfigAndHoldsTheLoginUrl() {
        initSdk();

        ConfigFetcher fetcher = Session.getInstance().getConfigFetcher();
        assertTrue(fetcher.isUp());
        // Only the origin comes from the server URL; the path and its four %s slots are expected
        // exactly as written.
        assertEquals(server.url() + "/oauth2/authorize.do?client_id=%s&redirect_uri=%s&response_type=%s&auth_action=%s",
                fetcher.getLoginUrl());
        assertEquals("https://login.example", fetcher.getHost());
        assertEquals("1.2.6", OperateCenter.getInstance().getVersionCode());
    }

    @Test
    public void primaryFailureFallsBackToTheOtherHost() {
        server.failConfig(1);
        initSdk();

        ConfigFetcher fetcher = Session.getInstance().getConfigFetcher();
        assertTrue(fetcher.getLoginUrl().startsWith(server.url()));
        assertEquals("https://extlogin.example:8443", fetcher.getHost());
    }

    @Test
    public void bothFailuresLeaveTheConfigNotReady() {
        initSdk();
        // The failures are set after the first init succeeded, so the second init, with the same
        // config, is the one that fails twice and must clear the ready flag.
        server.failConfig(2);
        OperateCenter.getInstance().init(app, OperateCenter.getInstance().getConfig(), listener);

        idleUntil(() -> !Session.getInstance().getConfigFetcher().isReady());
    }
}
