/*
 * The SDK's single entry point. init stores the config, prepares Session and ResourceHelper with
 * the context, and starts the remote config fetch, whose outcome is kept as the fetcher's ready
 * flag. login and register check their arguments, store the listener on Session and start a task
 * that opens the SDK screen. Because the listener lives on Session, the last login, register or
 * init call decides who receives the validation result.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.common.Logger;
import cn.m4399.common.controller.task.TaskCallback;
import cn.m4399.common.model.SDKResult;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.operate.core.ConfigFetcher;
import cn.m4399.operate.core.Session;
import cn.m4399.operate.task.LoginTask;
import cn.m4399.operate.task.RegisterTask;

/**
 * Operate中心，作为SDK的核心入口
 */
public class OperateCenter {

    private OperateConfig config;
    private static OperateCenter instance;

    private OperateCenter() {
    }

    /**
     * Lazy singleton; creation happens inside the class lock, so concurrent first calls still
     * produce one instance.
     */
    public static OperateCenter getInstance() {
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    private void initSdk(Context context, OperateConfig config) {
        this.config = config;

        // Session keeps the application context, so it is not tied to the lifetime of the caller's
        // activity.
        Session.getInstance().init(context.getApplicationContext());
        ResourceHelper.init(context);
        // Runs last, after Session.init, because it works through Session's fetcher; the fetch
        // result arrives later through the callback.
        requestConfig(context);
    }

    /**
     * Init SDK
     */
    public void init(Context context, OperateConfig config, ValidateListener listener) {
        // Stores a listener as well, which a later login or register call replaces.
        initSdk(context, config);
        Session.getInstance().setListener(listener);
    }

    /**
     * 用户注册
     */
    public void register(Activity activity, ValidateListener listener) {
        // On bad arguments this only logs and returns; no listener is called, so the caller gets
        // no result.
        if (activity == null || listener == null) {
            Logger.error("Invorked register function failure with a error parameter  !!!");
            Logger.error("login-Activity : " + activity + "  , login-listener : " + listener);
            return;
        }
        Session.getInstance().setListener(listener);
        // The task gets a callback with no overrides; the listener stored on Session just above is
        // what the flow has to report to.
        new RegisterTask(activity, new TaskCallback<SDKResult>() {
        }).execute();
    }

    private void requestConfig(Context context) {
        Session.getInstance().getConfigFetcher().fetch(new ConfigFetcher.Callback() {

            @Override
            public void onFinished(boolean result) {
                Logger.debug("config finished");
                // Both outcomes only set the ready flag; false means both the first and the
                // fallback address failed.
                if (result) {
                    Session.getInstance().getConfigFetcher().setReady(true);
                    Logger.debug("First acquisition success");
                } else {
                    Session.getInstance().getConfigFetcher().setReady(false);
                    Logger.debug("First acquisition failure");
                }
            }
        });
    }

    /**
     * 用户登录
     */
    public void login(Activity activity, ValidateListener listener) {
        if (activity == null || listener == null) {
            Logger.error("Invorked login function failure with a error parameter  !!!");
            Logger.error("login-Activity : " + activity + "  , login-listener : " + listener);
            return;
        }
        Session.getInstance().setListener(listener);
        new LoginTask(activity, new TaskCallback<SDKResult>() {
        }).execute();
    }

    /**
     * 获取SDK版本号
     */
    public String getVersionCode() {
        // Fixed string, the same one Session logs on init.
        return "1.2.6";
    }

    /**
     * Null until init has run.
     */
    public final OperateConfig getConfig() {
        return config;
    }

    /**
     * 记录使用的帐号
     */
    public void recordAccountName(String userName) {
        // Needs init first, because Session.init creates the account store.
        Session.getInstance().getAccountStore().saveUserName(userName);
    }

    public static interface ValidateListener {
        /**
         * 用户验证（登录或注册）完成后的回调接口
         */
        public void onValidateFinished(SDKResult sdkResult);
    }
}
