/*
 * Tests login when an activity answers the oauth action: the factory then shows the game box
 * fragment, which starts that action for result, and the answer decides the outcome. A uid with
 * RESULT_OK succeeds with code 2 and passes the uid and refresh token through. A missing uid,
 * RESULT_CANCELED or any other code fails with 259, and every case finishes the host.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import cn.m4399.common.model.SDKResult;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.controller.fragment.GboxOauthFragment;
import cn.m4399.operate.core.Session;

/** J4: login through the installed game box app, which answers the activity result. */
public class GboxLoginTest extends SdkTestBase {
    private static final String OAUTH = "com.m4399.gamecenter.action.OAUTH";

    @Before
    public void registerGameBox() {
        installGameBox();
    }

    /**
     * Skips other intents started for result until it reaches the oauth one; if none was started,
     * the next call returns null and the loop ends the test with a NullPointerException.
     */
    private static Intent oauthRequest(OpeHostActivity host) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(host).getNextStartedActivityForResult();
        } while (!OAUTH.equals(started.intent.getAction()));
        return started.intent;
    }

    @Test
    public void gameBoxAnswerLogsIn() {
        initSdk();
        OpeHostActivity host = start(false);

        assertTrue(shown(host) instanceof GboxOauthFragment);
        Intent request = oauthRequest(host);
        // With no game id set, the game id defaults to the client id, so both extras carry
        // client-1.
        assertEquals("client-1", request.getStringExtra("client_id"));
        assertEquals("client-1", request.getStringExtra("game_id"));
        shadowOf(host).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("uid", "u42").putExtra("refresh_token", "t42"));

        SDKResult result = onlyResult();
        assertEquals(2, result.getResultCode());
        assertEquals(app.getString(R.string.m4399loginsdk_login_success_gbox), result.getResultMsg());
        assertEquals("u42", result.getUID());
        assertEquals("t42", result.getRefreshToken());
        assertTrue(host.isFinishing());
    }

    @Test
    public void noUidOrACancelFailsAlsoAfterTheConfigFetch() {
        initSdk();
        OpeHostActivity host = start(false);
        shadowOf(host).receiveResult(oauthRequest(host), Activity.RESULT_OK, new Intent().putExtra("refresh_token", "t"));
        // Clearing the ready flag makes the factory show the config request fragment first, so the
        // second host reaches the game box fragment only after a refetch, which idleUntil waits
        // for.
        Session.getInstance().getConfigFetcher().setReady(false);
        OpeHostActivity afterFetch = start(false);
        idleUntil(() -> shown(afterFetch) instanceof GboxOauthFragment);
        shadowOf(afterFetch).receiveResult(oauthRequest(afterFetch), Activity.RESULT_CANCELED, null);

        // The first failure came from RESULT_OK with a refresh token but no uid extra.
        assertEquals(259, results.get(0).getResultCode());
        assertEquals(259, results.get(1).getResultCode());
        assertEquals(app.getString(R.string.m4399loginsdk_login_failure_gbox_oauth_no_result), results.get(1).getResultMsg());
        assertTrue(host.isFinishing() && afterFetch.isFinishing());
    }

    @Test
    public void anyOtherResultCodeFails() {
        initSdk();
        OpeHostActivity host = start(false);
        shadowOf(host).receiveResult(oauthRequest(host), Activity.RESULT_FIRST_USER, null);

        assertEquals(259, onlyResult().getResultCode());
        assertTrue(host.isFinishing());
    }
}
