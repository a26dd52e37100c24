/*
 * Tests the rules that login and register rest on: how showFragment flags affect the back stack
 * and back presses, and which fragment the factory builds for each schema, given config readiness
 * and the game box. It also checks which result codes count as success, how the auth code is
 * parsed, and which orientations and game id the config builder keeps.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import org.junit.Test;

import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.operate.controller.FragmentFactory;
import cn.m4399.operate.controller.FragmentSchema;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.controller.fragment.GboxOauthFragment;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;
import cn.m4399.operate.controller.fragment.RequestConfigFragment;
import cn.m4399.operate.controller.fragment.WebOauthFragment;
import cn.m4399.operate.controller.fragment.WebRegisterFragment;
import cn.m4399.operate.core.LoginResult;
import cn.m4399.operate.core.Session;

/** What login and register rest on: transactions and back handling, the fragment factory, results and config. */
public class RulesTest extends SdkTestBase {

    /**
     * Builds a network error fragment for the given schema with error type 2, passing both through
     * arguments.
     */
    private static BaseFragment errorScreen(int schema) {
        Bundle args = new Bundle();
        args.putSerializable("schema", new FragmentSchema(schema));
        args.putInt("error_type", 2);
        BaseFragment fragment = new NetworkErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Test
    public void backPopsWhatWasAddedToTheBackStackAndAClearEmptiesIt() {
        initSdk();
        OpeHostActivity host = start(false);
        FragmentManager manager = host.getSupportFragmentManager();

        BaseFragment error = errorScreen(FragmentSchema.FRAGMENT_OAUTH);
        // Flag 2 adds the transaction to the back stack, as the count of 1 shows.
        host.showFragment(error, 2);
        assertSame(error, shown(host));
        assertEquals(1, manager.getBackStackEntryCount());
        // Back pops the error screen and reveals the login page without finishing the host, yet
        // the listener has already received a cancel with 260.
        host.onBackPressed();
        assertTrue(shown(host) instanceof WebOauthFragment);
        assertEquals(0, manager.getBackStackEntryCount());
        assertFalse(host.isFinishing());
        assertEquals(260, onlyResult().getResultCode());

        host.showFragment(errorScreen(FragmentSchema.FRAGMENT_OAUTH), 2);
        // Flag 6 also adds to the back stack, giving two entries.
        host.showFragment(errorScreen(FragmentSchema.FRAGMENT_OAUTH), 6);
        shown(host);
        assertEquals(2, manager.getBackStackEntryCount());
        // Flag 1 clears the back stack before showing, leaving zero entries, so the next back has
        // nothing to pop and finishes the host.
        host.showFragment(errorScreen(FragmentSchema.FRAGMENT_OAUTH), 1);
        shown(host);
        assertEquals(0, manager.getBackStackEntryCount());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void backAfterAPopAsksTheRevealedFragmentWhetherItMayCancel() {
        initSdk();
        OpeHostActivity host = start(false);
        ((BaseFragment) shown(host)).setCancelable(false);
        host.showFragment(errorScreen(FragmentSchema.FRAGMENT_OAUTH), 2);
        shown(host);
        host.onBackPressed();
        assertTrue(shown(host) instanceof WebOauthFragment);
        // The revealed login page was made not cancelable, so this back is refused: only the
        // result from the pop remains and the host does not finish.
        host.onBackPressed();

        assertEquals(1, results.size());
        assertFalse(host.isFinishing());
    }

    @Test
    public void factoryChoosesTheFragmentForSchemaConfigAndGameBox() {
        initSdk();
        FragmentFactory factory = new FragmentFactory();
        // While the config is ready, schemas 1, 3 and 4 give the login page, the register page and
        // the error screen.
        assertTrue(factory.createFragment(new FragmentSchema(1)) instanceof WebOauthFragment);
        assertTrue(factory.createFragment(new FragmentSchema(3)) instanceof WebRegisterFragment);
        assertTrue(factory.createFragment(new FragmentSchema(4)) instanceof NetworkErrorFragment);

        installGameBox();
        // With the game box installed, schema 1 gives the game box fragment instead.
        assertTrue(factory.createFragment(new FragmentSchema(1)) instanceof GboxOauthFragment);

        // When the config is not ready, login and register both go to the config request fragment,
        // even with the game box installed, while schema 4 still gives the error screen.
        Session.getInstance().getConfigFetcher().setReady(false);
        assertTrue(factory.createFragment(new FragmentSchema(1)) instanceof RequestConfigFragment);
        assertTrue(factory.createFragment(new FragmentSchema(3)) instanceof RequestConfigFragment);
        assertTrue(factory.createFragment(new FragmentSchema(4)) instanceof NetworkErrorFragment);
    }

    @Test
    public void factoryRejectsAnUnknownSchema() {
        initSdk();
        try {
            // Schema 2 has no fragment, and the exception message ends with the value.
            new FragmentFactory().createFragment(new FragmentSchema(2));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().endsWith(": 2"));
        }
    }

    @Test
    public void loginResultSucceedsOnlyForItsSuccessCodesAndNeedsACode() {
        // Codes 0, 1 and 2 succeed, and 257 to 260 fail.
        for (int code : new int[]{0, 1, 2}) {
            assertTrue(new LoginResult(code, "").isSuccessful());
        }
        for (int code : new int[]{257, 258, 259, 260}) {
            assertFalse(new LoginResult(code, "").isSuccessful());
        }
        LoginResult result = new LoginResult(0, "");
        // parseAuthCode returns true when the code is missing: with code=abc it returns false and
        // holds abc, and without a code it returns true and leaves the auth code empty.
        assertFalse(result.parseAuthCode(REDIRECT + "?state=1&code=abc"));
        assertEquals("abc", result.getAuthCode());
        assertTrue(result.parseAuthCode(REDIRECT + "?state=1"));
        assertEquals("", result.getAuthCode());
    }

    @Test
    public void builderKeepsOnlyTheFourOrientationsAndDefaultsTheGameId() {
        OperateConfig.Builder builder = new OperateConfig.Builder().setClientID("c");
        // Landscape is the default orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, builder.build().getOrientation());
        for (int allowed : new int[]{ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}) {
            assertEquals(allowed, builder.setOrientation(allowed).build().getOrientation());
        }
        // Unspecified and sensor are not among the four kept orientations, so the last accepted
        // value, landscape from the loop, remains.
        builder.setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, builder.build().getOrientation());
        // Without setGameID, the game id equals the client id.
        assertEquals("c", builder.build().getGameID());
        assertEquals("g", builder.setGameID("g").build().getGameID());
    }
}
