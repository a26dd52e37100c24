package cn.m4399.operate.controller.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.common.utils.NetworkUtils;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.view.widget.NavigationBarView;
import cn.m4399.common.view.widget.NetworkErrorView;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.LoginResult;
import cn.m4399.operate.core.Session;
import cn.m4399.operate.controller.FragmentSchema;

/**
 * <code>NetworkErrorFragment</code> is responsible for displaying and
 * providing retry operation for disconnecting network, server timeout and
 * proxy server making troubles.
 */
public class NetworkErrorFragment extends BaseFragment {

    /** 1: no network, 2: timeout, 3: proxy error. */
    private int errorType = 1;

    private Toast errorToast;

    private NetworkErrorView errorView;

    private Bundle args;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(
                ResourceHelper.getLayoutId("m4399loginsdk_fragment_network_error"),
                container, false
        );

        NavigationBarView navigationBar = view.findViewById(
                ResourceHelper.getId("webview_navigation_bar")
        );

        // Title and back action of the navigation bar.
        navigationBar.setTitle(
                ResourceHelper.getString("m4399loginsdk_login_network_error")
        );
        navigationBar.setBackListener(new NavigationBarView.BackListener() {
            @Override
            public void onBack() {
                // Goes through the activity's back handling so the cancel is reported via
                // onUserCancel.
                controller.onBackPressed();
            }
        });

        errorView = view.findViewById(ResourceHelper.getId("webview_network_error"));
        errorView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button opens system settings; tapping the rest of the error view
                // retries instead.
                openNetworkSettings(NetworkErrorFragment.this);
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked();
            }
        });

        // The message of toast will show up while no network.
        errorToast = Toast.makeText(getActivity(),
                ResourceHelper.getString("m4399loginsdk_please_check_network"),
                Toast.LENGTH_SHORT);

        updateErrorView();
        return view;
    }

    /**
     * Update error view according to the network error.
     */
    private void updateErrorView() {
        // 3 is a proxy error, 2 a timeout; any other value, including the default 1, is treated as
        // no network and also shows the toast.
        if (errorType == 3) {
            errorView.showProxyError();
        } else if (errorType == 2) {
            errorView.showTimeout();
        } else {
            errorView.showNoNetwork();
            errorToast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Network error fragment is visible and network becomes online
        // so retry request config or authorization page.
        if (NetworkUtils.isNetworkAvailable() && errorType == 1) {
            // Retries automatically only for the no network case, typically after returning from
            // settings with the connection back.
            retryRequest();
        }
    }

    /**
     * Retry to load config or authorization page according to the parent
     * fragment.
     */
    private void retryRequest() {
        // A web page parent is shown again with the same arguments so it reloads; otherwise the
        // config request is restarted.
        if (parentFragment instanceof WebViewFragment) {
            parentFragment.setArguments(args);
            controller.showFragment(parentFragment, 0);
        } else {
            RequestConfigFragment fragment = new RequestConfigFragment();
            fragment.setArguments(args);
            controller.showFragment(fragment, 0);
        }
    }

    /**
     * Called when user clicks on the network error view. On a proxy error
     * the proxy error is shown again; otherwise, if network is online the
     * request is retried, else the no network error and toast are shown.
     */
    private void onRetryClicked() {
        // A proxy error is not retried by a tap; it just stays shown.
        if (errorType == 3) {
            errorView.showProxyError();
        } else if (NetworkUtils.isNetworkAvailable()) {
            retryRequest();
        } else {
            errorView.showNoNetwork();
            errorToast.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (errorToast != null) {
            // Cancelled so the toast does not linger over the settings screen or the next
            // fragment.
            errorToast.cancel();
        }
    }

    /**
     * Open the system settings according to the current system version.
     *
     * @param fragment Fragment to start the settings activity.
     */
    private void openNetworkSettings(Fragment fragment) {
        // Devices above API 10 get the general settings screen, older ones the wireless settings.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Open the general settings for 3.0 and above.
            fragment.startActivity(
                    new Intent(android.provider.Settings.ACTION_SETTINGS));
        } else {
            // Below 3.0 can directly go to the wireless settings.
            fragment.startActivity(
                    new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    @Override
    protected void readArguments() {
        args = getArguments();

        if (args != null) {
            // Missing error_type falls back to 1, no network.
            errorType = args.getInt("error_type", 1);
            FragmentSchema schema = (FragmentSchema) args.getSerializable("schema");
            // A page made without arguments hands on only its error type.
            if (schema != null) {
                this.schema = schema.getValue();
            }
        }
    }

    @Override
    public void onUserCancel() {
        notifyLoginCancelled();
    }

    /**
     * Notify listener about the validation cancellation of user.
     */
    private void notifyLoginCancelled() {
        OperateCenter.ValidateListener listener = Session.getInstance().getListener();
        // Cancel login or register
        LoginResult result = new LoginResult(
                260,
                ResourceHelper.getString("m4399loginsdk_login_cancled")
        );
        // The same code 260 is used for both; only the message differs for register.
        if (schema == FragmentSchema.FRAGMENT_REGISTER) {
            // Cancel register
            result = new LoginResult(
                    260,
                    ResourceHelper.getString("m4399loginsdk_login_cancled_register")
            );
        }
        if (listener != null) {
            listener.onValidateFinished(result);
        }
    }
}
