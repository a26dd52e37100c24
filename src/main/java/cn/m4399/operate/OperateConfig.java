/*
 * Immutable launch settings for the SDK screens, built through Builder, plus uid and access token
 * that stay mutable and are filled in later through setters. Builder keeps defaults for
 * orientation and full screen, filters orientation values, and makes the game id default to the
 * client id at build time.
 */
package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * SDK的配置信息
 */
public class OperateConfig {

    private int orientation;
    /**
     * The default is overwritten by the constructor, which always receives the builder's value.
     */
    private boolean fullScreen = true;
    private String clientId;
    private String redirectUrl;
    private String gameId;
    /**
     * Neither of these is set by Builder; they stay null until their setters are called.
     */
    private String uid;
    private String accessToken;

    /**
     * Private, so every instance comes from Builder.build.
     */
    private OperateConfig(int orientation,
                          String clientId,
                          String redirectUrl,
                          String gameId,
                          boolean fullScreen) {
        super();
        this.orientation = orientation;
        this.clientId = clientId;
        this.redirectUrl = redirectUrl;
        this.gameId = gameId;
        this.fullScreen = fullScreen;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    /**
     * 获取SDK界面的横竖屏设置
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * 是否全屏显示SDK相关界面
     */
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * 获取Client Id
     */
    public String getClientID() {
        return clientId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getGameID() {
        return gameId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public static class Builder {

        /**
         * Landscape unless setOrientation receives one of the four accepted values.
         */
        private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        private String clientId;
        private String redirectUrl;
        private String gameId;
        private boolean fullScreen = true;
        private OperateConfig config;

        /**
         * 设置SDK界面的横竖屏显示样式，不支持的值被忽略
         */
        public Builder setOrientation(int orientation) {
            // Any other value, e.g. SCREEN_ORIENTATION_UNSPECIFIED, is silently ignored and the
            // earlier choice stays.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                this.orientation = orientation;
            }
            return this;
        }

        /**
         * 设置Client Id
         */
        public Builder setClientID(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        public Builder setGameID(String gameId) {
            this.gameId = gameId;
            return this;
        }

        /**
         * 是否全屏显示SDK相关界面
         */
        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /**
         * 生成OperateConfig，未设置Game Id时使用Client Id
         */
        public OperateConfig build() {
            // This writes the builder's own field: with clientId "a" and no game id, gameId
            // becomes "a" and stays "a" even if a later setClientID("b") is followed by another
            // build.
            if (gameId == null) {
                gameId = clientId;
            }
            // Each build creates a new config; the field only remembers the most recent one.
            config = new OperateConfig(orientation, clientId, redirectUrl, gameId, fullScreen);
            return config;
        }
    }
}
