/*
 * Process-wide state shared by the SDK: the application context, the account and common stores,
 * the device id, the current validation listener and the config fetcher. init must run before the
 * stores or the context are used; the fetcher is created lazily on first request.
 */
package cn.m4399.operate.core;

import android.content.Context;

import cn.m4399.common.CommonStore;
import cn.m4399.common.Logger;
import cn.m4399.common.model.UserNameHistory;
import cn.m4399.common.utils.NetworkUtils;
import cn.m4399.operate.OperateCenter;

/**
 * Session缓存,包括Context、回调和帐号信息等
 */
public class Session {

    private UserNameHistory accountStore;
    private CommonStore commonStore;
    private String deviceId = "";
    private OperateCenter.ValidateListener listener;
    private ConfigFetcher configFetcher;

    private Context context;
    private static Session instance;

    public static Session getInstance() {
        synchronized (Session.class) {
            if (instance == null) {
                instance = new Session();
            }
        }
        return instance;
    }

    /**
     * Until this runs, getContext, getAccountStore and getCommonStore return null.
     */
    public void init(Context context) {
        this.context = context;

        accountStore = new UserNameHistory();
        commonStore = new CommonStore();

        // Computed once per init from the context given here.
        deviceId = NetworkUtils.getDeviceId(context);
        Logger.debug("M4399LoginSDK Version Code : 1.2.6");
    }

    public Context getContext() {
        return context;
    }

    public ConfigFetcher getConfigFetcher() {
        // Created on demand, independent of init, so one fetcher is shared across the process.
        if (configFetcher == null) {
            configFetcher = new ConfigFetcher();
        }

        return configFetcher;
    }

    /**
     * A single slot: login, register and init all write it, and the last call wins.
     */
    public void setListener(OperateCenter.ValidateListener listener) {
        this.listener = listener;
    }

    public OperateCenter.ValidateListener getListener() {
        return listener;
    }

    public UserNameHistory getAccountStore() {
        return accountStore;
    }

    public CommonStore getCommonStore() {
        return commonStore;
    }
}
