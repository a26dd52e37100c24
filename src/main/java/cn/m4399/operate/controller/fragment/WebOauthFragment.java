/*
 * Web login page. The URL it loads is built from the config fetcher's login URL template, the
 * client id and redirect URL from the app config, and the saved user name history. An interceptor
 * on the redirect URL watches for a "code=" parameter. When the parameter appears, the result is
 * handed to the session's validate listener and the host activity is finished. Redirects without a
 * code are only logged.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.common.Logger;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.model.UserNameHistory;
import cn.m4399.common.view.webview.PageInterceptor;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.core.ConfigFetcher;
import cn.m4399.operate.core.LoginResult;
import cn.m4399.operate.core.Session;

public class WebOauthFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(ResourceHelper.getString("m4399loginsdk_login_account_login"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void reloadPage() {
        // Each reload rebuilds the URL, so a changed history or a login URL fetched in the
        // meantime is picked up.
        webViewContainer.loadUrl(buildOauthUrl());
    }

    @Override
    public void setupViews() {
        String endUrl = OperateCenter.getInstance().getConfig().getRedirectUrl();
        // Registered against the same redirect URL that buildOauthUrl sends as the end URL.
        addInterceptor(endUrl, new PageInterceptor() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void shouldIntercept(WebView view, String url) {
                if (!url.contains("code=")) {
                    Logger.info("TestIntercept without code url=" + url);
                } else {
                    Logger.info("TestIntercept withcode");
                    // Starts as the web login success result with code 0; parseAuthCode reads the
                    // code from the intercepted URL.
                    LoginResult result = new LoginResult(
                            0,
                            ResourceHelper.getString("m4399loginsdk_login_success_web_login")
                    );

                    // Get auth code by parsing url.
                    if (result.parseAuthCode(url)) {
                        result = new LoginResult(
                                257,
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

    private String buildOauthUrl() {
        ConfigFetcher fetcher = Session.getInstance().getConfigFetcher();
        OperateConfig config = OperateCenter.getInstance().getConfig();
        String endUrl = config.getRedirectUrl();
        String loginUrl = fetcher.getLoginUrl();
        if (loginUrl == null) {
            // Falls back to a URL built by the fetcher when no login URL has been stored.
            loginUrl = fetcher.buildLoginUrl();
        }
        // The template's four format specifiers take, in order, the client id, the redirect URL,
        // "CODE" and "LOGIN".
        String reqUrl = String.format(loginUrl, config.getClientID(),endUrl, "CODE", "LOGIN");
        StringBuilder complete = new StringBuilder(reqUrl);
        // Append account history
        UserNameHistory history = Session.getInstance().getAccountStore();

        // History is appended only when a non-empty user name string is stored.
        if (history != null && history.getUserName() != null && !history.getUserName().equals("")) {
            complete.append("&username_history=");
            // The names are percent-encoded, commas in the history become "|", and all "|" are
            // then encoded as %7C, e.g. "a,b" is sent as "a%7Cb".
            complete.append(Uri.encode(history.getUserName(), ",").replace(",", "|"));
            Logger.debug("web reqUrl : " + complete);
        }

        // The replacement covers the whole URL, so any "|" in the template or the redirect URL is
        // encoded too.
        return complete.toString().replace("|", "%7C");
    }
}
