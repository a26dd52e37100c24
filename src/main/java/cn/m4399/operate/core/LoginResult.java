/*
 * Login outcome carrying an auth code, uid and refresh token on top of the base result code and
 * message. The code can be extracted from a redirect location and the uid and token from a
 * returned Intent, and codes 0, 1 and 2 all count as success.
 */
package cn.m4399.operate.core;

import android.content.Intent;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.utils.NetworkUtils;
import cn.m4399.common.utils.ResourceHelper;

/**
 * 保存登陆信息, 包括用户ID 和授权码, 以及响应的String 描述.
 */
public class LoginResult extends SDKResult {

    private String authCode = "";
    private String uid = "";
    private String refreshToken = "";

    /**
     * message is a string resource id, resolved to text through ResourceHelper.
     */
    public LoginResult(int code, int message) {
        super(code, ResourceHelper.getString(message));
    }

    public LoginResult(int code, String message) {
        super(code, message);
    }

    /**
     * 解析授权码
     */
    public boolean parseAuthCode(String location) {
        authCode = NetworkUtils.extractParam(location, "code");
        // Returns true when the extracted code is empty, so a true result means no code was found.
        return "".equals(authCode);
    }

    /**
     * 从Intent中读取登陆信息
     */
    public boolean parseFromIntent(Intent data) {
        // A uid extra is required; refresh_token is copied as it is, so it may become null.
        if (data != null && data.getStringExtra("uid") != null) {
            refreshToken = data.getStringExtra("refresh_token");
            uid = data.getStringExtra("uid");
            return true;
        }

        return false;
    }

    @Override
    public boolean isSuccessful() {
        // For example, code 2 counts as successful, while code 3 does not.
        return resultCode == 0
                || resultCode == 2
                || resultCode == 1;
    }

    @Override
    public String getAuthCode() {
        return authCode;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String toString() {
        return "LoginResult [mAuthCode:" + authCode + "] , [mUID:" + uid
                + "] , [mRefreshToken:" + refreshToken + "] , [mCode:"
                + resultCode + "] , [mMessage:" + resultMsg + "]";
    }
}
