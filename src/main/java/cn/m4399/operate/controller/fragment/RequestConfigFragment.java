package cn.m4399.operate.controller.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import cn.m4399.common.Logger;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.utils.ToastUtils;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.common.view.widget.NavigationBarView;
import cn.m4399.operate.core.ConfigFetcher;
import cn.m4399.operate.core.Session;
import cn.m4399.operate.controller.FragmentSchema;
import cn.m4399.common.utils.GboxHelper;

/**
 * <code>RequestConfigFragment</code> shows a progress ring while requesting
 * for basic configurations  of Operate Center, and forwards to relevant
 * login or register fragment when the config is ready.
 *
 * @see cn.m4399.common.controller.fragment.WebViewFragment
 */
public class RequestConfigFragment extends BaseFragment {

    private ImageView progressRing;

    private AnimationDrawable progressAnimation;

    private Bundle args;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(
                ResourceHelper.getLayoutId("m4399loginsdk_com_dialog_progress"),
                container, false
        );
        progressRing = view.findViewById(ResourceHelper.getId("com_pgd_ring"));
        // The drawable is fetched and started on pre draw because an AnimationDrawable started
        // before the view is attached may not run. The listener removes itself after the first
        // draw, so it neither holds the fragment nor restarts a stopped animation.
        progressRing.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                progressRing.getViewTreeObserver().removeOnPreDrawListener(this);
                progressAnimation = (AnimationDrawable) progressRing.getDrawable();
                progressAnimation.start();
                return true;
            }
        });

        // The progress screen fills the window even when the host uses the dialog theme.
        resizeWindow();

        NavigationBarView navigationBar = view.findViewById(ResourceHelper.getId("webview_navigation_bar"));
        navigationBar.setBackListener(new NavigationBarView.BackListener() {
            @Override
            public void onBack() {
                // Back on this screen closes the host without reporting a cancel to the listener.
                controller.dismiss();
            }
        });

        // Request config, init process after successful; show error if failed.
        doRequestConfig();

        // Show corresponding title for different mode.
        if (schema == FragmentSchema.FRAGMENT_OAUTH) {
            navigationBar.setTitle(ResourceHelper.getString("m4399loginsdk_login_account_login"));
        } else if (schema == FragmentSchema.FRAGMENT_REGISTER) {
            navigationBar.setTitle(ResourceHelper.getString("m4399loginsdk_login_account_register"));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel the config request.
        Session.getInstance().getConfigFetcher().getRequest().cancel();
    }

    /**
     * Let the window fill the screen.
     */
    private void resizeWindow() {
        getActivity().getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * Start to request the config of Operate Center.
     * <p/>
     * The login or register fragment will be showed later if the request is
     * successful.
     */
    private void doRequestConfig() {

        Session.getInstance().getConfigFetcher().fetch(
                new ConfigFetcher.Callback() {
                    @Override
                    public void onFinished(boolean ok) {
                        Logger.debug("config finished");
                        if (ok) {
                            // Notify that configs are ready.
                            Session.getInstance().getConfigFetcher().setReady(true);
                            proceedToNext();
                        } else {
                            // Config failed: tell the user and close.
                            Session.getInstance().getConfigFetcher().setReady(false);
                            ToastUtils.show(getActivity(), ResourceHelper.getString("m4399loginsdk_config_error"));
                            // The controller may already be cleared if the fragment went away
                            // before the callback.
                            if (controller != null) {
                                controller.dismiss();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Stop animation of progress ring and forward to the next ui fragment to
     * present, according to the mode this will be a login fragment or
     * {@link WebRegisterFragment}.
     */
    private void proceedToNext() {
        // Forwarding is skipped when the fragment has lost its controller.
        if (controller != null) {

            if (progressAnimation != null && progressAnimation.isRunning()) {
                progressAnimation.stop();
            }
            switch (schema) {
                case FragmentSchema.FRAGMENT_OAUTH:
                    // Config has fetched completely, login oauth ui to show.
                    showOauthFragment();
                    break;
                case FragmentSchema.FRAGMENT_REGISTER:
                    WebRegisterFragment registerFragment = new WebRegisterFragment();
                    // The original arguments, including the schema, are passed on so the next
                    // fragment reads the same mode.
                    registerFragment.setArguments(args);
                    controller.showFragment(registerFragment, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Show the game box login if it is installed, else the web login.
     */
    private void showOauthFragment() {

        // Prefer to login by Gbox.
        if (GboxHelper.isGboxInstalled()) {
            GboxOauthFragment gbox = new GboxOauthFragment();
            gbox.setArguments(args);
            controller.showFragment(gbox, 0);
        } else {
            WebOauthFragment web = new WebOauthFragment();
            web.setArguments(args);
            controller.showFragment(web, 0);
        }
    }

    @Override
    protected void readArguments() {
        args = getArguments();

        if (args != null) {
            FragmentSchema schema = (FragmentSchema) args.getSerializable("schema");
            this.schema = schema.getValue();
        }
    }
}
