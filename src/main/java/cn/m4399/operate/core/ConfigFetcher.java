/*
 * Loads the login config from a first address and, only if that fails, from a fallback. A
 * successful response is parsed into status and login URL, and which address answered decides the
 * host used in the generated login URL. The callback reports true after either success and false
 * only after both fail; the ready flag is set from outside through setReady.
 */
package cn.m4399.operate.core;

import org.json.JSONObject;

import cn.m4399.common.utils.HttpRequest;

/**
 * Config获取器，自动进行域名选择
 */
public class ConfigFetcher {

    private boolean ready = false;
    private String status;
    private String loginUrl;
    /**
     * True only after the first address answered; getHost switches on it.
     */
    private boolean primaryHost = false;
    private HttpRequest request;

    public boolean isUp() {
        return "up".equals(status);
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    /**
     * 获取配置信息，失败时改用备用地址
     */
    public void fetch(final Callback callback) {
        // Each attempt replaces request, so getRequest returns the latest one, the fallback after
        // a first failure.
        request = new HttpRequest("https://login-mirror.example/resource/game_center2.htm",
                new HttpRequest.ResponseListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        primaryHost = true;
                        parseConfig(jsonObject);
                        callback.onFinished(true);
                    }

                    @Override
                    public void onFailure() {
                        fetchFallback(callback);
                    }
                }
        );
    }

    private void fetchFallback(final Callback callback) {
        request = new HttpRequest("https://login.example/resource/game_center2.htm",
                new HttpRequest.ResponseListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        primaryHost = false;
                        parseConfig(jsonObject);
                        callback.onFinished(true);
                    }

                    @Override
                    public void onFailure() {
                        // Only reached after both addresses failed, so false means no config was
                        // parsed.
                        callback.onFinished(false);
                    }
                }
        );
    }

    /**
     * An empty or missing status keeps the previous value; an empty or missing login URL is
     * replaced by the built template instead.
     */
    private void parseConfig(JSONObject json) {
        String status = json.optString("status", "");
        String loginUrl = json.optString("login_and_register_url", "");
        if (!status.isEmpty()) {
            this.status = status;
        }
        if (!loginUrl.isEmpty()) {
            this.loginUrl = loginUrl;
        } else {
            this.loginUrl = buildLoginUrl();
        }
    }

    public HttpRequest getRequest() {
        return request;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * 拼接授权登录的url模板
     */
    public String buildLoginUrl() {
        // Four %s placeholders, in order client_id, redirect_uri, response_type and auth_action,
        // left for the caller to fill.
        return getHost() + "/oauth2/authorize.do?" +
                "client_id=%s" +
                "&redirect_uri=%s" +
                "&response_type=%s" +
                "&auth_action=%s" +
                "&show_topbar=false";
    }

    public String getHost() {
        // The first address answering selects the first host; otherwise, including before any
        // fetch, the port 8443 host is used.
        return primaryHost ? "https://login.example" :
                "https://extlogin.example:8443";
    }

    public interface Callback {
        public void onFinished(boolean result);
    }
}
