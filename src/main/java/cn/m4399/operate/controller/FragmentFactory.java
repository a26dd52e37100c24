/*
 * Picks the fragment to show for a schema value. A network error schema always gets the network
 * error page. Login and register first check whether the session's config fetcher is ready. While
 * it is not, they get a RequestConfigFragment, which fetches the config and then shows the real
 * page itself. Login prefers the game box page when the game box app is installed, and otherwise
 * uses the web login page. For example, value 3 with the config not yet ready yields a
 * RequestConfigFragment, and any value other than 1, 3 or 4 throws.
 */
package cn.m4399.operate.controller;

import cn.m4399.common.utils.GboxHelper;
import cn.m4399.common.controller.BaseFragmentFactory;
import cn.m4399.common.controller.Schema;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.operate.core.Session;
import cn.m4399.operate.controller.fragment.GboxOauthFragment;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;
import cn.m4399.operate.controller.fragment.RequestConfigFragment;
import cn.m4399.operate.controller.fragment.WebOauthFragment;
import cn.m4399.operate.controller.fragment.WebRegisterFragment;

/**
 * Implementation of <code>BaseFragmentFactory</code>. Creates the
 * <code>Fragment</code> to show for a given <code>Schema</code>.
 *
 * @see cn.m4399.common.controller.BaseFragmentFactory
 * @see cn.m4399.common.controller.fragment.BaseFragment
 * @see cn.m4399.common.controller.Schema
 */
public class FragmentFactory extends BaseFragmentFactory {
    public BaseFragment createFragment(Schema mode) {
        BaseFragment fragment;
        if (mode.getValue() == FragmentSchema.FRAGMENT_NETWORK_ERROR) {
            fragment = new NetworkErrorFragment();
        } else {
            // Config readiness is read only after the network error case, so that page never
            // depends on config state.
            boolean configReady = Session.getInstance().getConfigFetcher().isReady();

            if (mode.getValue() == FragmentSchema.FRAGMENT_OAUTH) {
                // If configs are not ready, should fetch them.
                if (configReady) {
                    if (GboxHelper.isGboxInstalled()) {
                        fragment = new GboxOauthFragment();
                    } else {
                        fragment = new WebOauthFragment();
                    }
                } else {
                    fragment = new RequestConfigFragment();
                }
            } else if (mode.getValue() == FragmentSchema.FRAGMENT_REGISTER) {
                if (configReady) {
                    fragment = new WebRegisterFragment();
                } else {
                    fragment = new RequestConfigFragment();
                }
            } else {
                throw new IllegalArgumentException(
                        "Unexpected schmea value: " + mode.getValue()
                );
            }
        }

        return fragment;
    }
}
