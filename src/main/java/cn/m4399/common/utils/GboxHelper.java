package cn.m4399.common.utils;

import android.content.Intent;

import cn.m4399.operate.core.Session;

public class GboxHelper {

    /**
     * Whether the game box app, which answers the oauth action, is installed.
     */
    public static boolean isGboxInstalled() {
        // Any activity answering this action counts; Session's context must be set before the
        // call.
        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        return !Session.getInstance().getContext().getPackageManager()
                .queryIntentActivities(intent, 0).isEmpty();
    }
}
