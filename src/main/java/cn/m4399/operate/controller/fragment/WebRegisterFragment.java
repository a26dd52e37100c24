/*
 * Web register page. It loads a register URL built from the config fetcher's login URL template
 * and reports back when the browser reaches the redirect URL with a "code=" parameter. The result
 * goes to the session's validate listener and the host activity is finished. Redirects without a
 * code are ignored.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.view.webview.PageInterceptor;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.core.ConfigFetcher;
import cn.m4399.operate.core.LoginResult;
import cn.m4399.operate.core.Session;

/**
 * <code>WebRegisterFragment</code> is responsible for rendering the register
 * page by WebView.
 */
public class WebRegisterFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(ResourceHelper.getString("m4399loginsdk_login_account_register"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void reloadPage() {
        // The URL is rebuilt on each reload from the current fetcher and config values.
        webViewContainer.loadUrl(buildRegisterUrl());
    }

    /**
     * Set the redirect <code>url</code> and a <code>PageInterceptor</code>
     * specifying the actions to take when that <code>url</code> is met.
     */
    @Override
    public void setupViews() {
        String endUrl = OperateCenter.getInstance().getConfig().getRedirectUrl();
        // Registered against the same redirect URL that buildRegisterUrl sends as the end URL.
        addInterceptor(endUrl, new PageInterceptor() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void shouldIntercept(WebView view, String url) {
                if (url.contains("code=")) {
                    // Code 1 marks a web register success; parseAuthCode reads the code from the
                    // intercepted URL.
                    LoginResult result = new LoginResult(
                            1,
                            ResourceHelper.getString("m4399loginsdk_login_success_web_register")
                    );

                    if (result.parseAuthCode(url)) {
                        result = new LoginResult(
                                258,
                                ResourceHelper.getString("m4399loginsdk_register_failure_web_network_error")
                        );
                    }
                    OperateCenter.ValidateListener listener = Session.getInstance().getListener();
                    if (listener != null) {
                        listener.onValidateFinished(result);
                    }

                    // The activity is finished directly rather than through the controller, and
                    // getActivity() is null once the fragment is detached.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });
    }

    private String buildRegisterUrl() {
        ConfigFetcher fetcher = Session.getInstance().getConfigFetcher();
        OperateConfig config = OperateCenter.getInstance().getConfig();
        String endUrl = config.getRedirectUrl();
        // Uses the same template as the login page, filled with the client id, redirect URL,
        // "CODE" and "REGISTER" in that order; no user name history is added.
        String reqUrl = String.format(fetcher.getLoginUrl(), config.getClientID(), endUrl, "CODE", "REGISTER");
        // Encodes every "|" in the formatted URL as %7C, including any in the template or redirect
        // URL.
        return reqUrl.replace("|", "%7C");
    }
}
