/*
 * Abstract outcome of a validation: a result code and a message fixed at construction. The message
 * is either given directly or looked up by resource id through ResourceHelper, and subclasses
 * decide success and supply the auth code, UID and refresh token.
 */
package cn.m4399.common.model;

import cn.m4399.common.utils.ResourceHelper;

/*
 * Contain session after validate, such as uid, auth code, refresh token, etc.
 */
public abstract class SDKResult {
    protected int resultCode;
    protected String resultMsg;

    public SDKResult(int statusCode, String statusMsg) {
        resultCode = statusCode;
        resultMsg = statusMsg;
    }

    public SDKResult(int statusCode, int msgResId) {
        resultCode = statusCode;
        resultMsg = ResourceHelper.getString(msgResId);
    }

    public abstract boolean isSuccessful();

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public abstract String getAuthCode();

    public abstract String getUID();

    public abstract String getRefreshToken();
}
