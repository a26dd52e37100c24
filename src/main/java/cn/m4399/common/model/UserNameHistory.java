/*
 * Keeps login account names in the private SharedPreferences file "m4399LoginSDK" as one
 * comma-joined string, newest first, taking the context from the Session singleton. getUserName
 * returns that raw string, or null when nothing was ever saved.
 */
package cn.m4399.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.core.Session;

/**
 * Save the login <----account record---->.
 */
public class UserNameHistory {
    /**
     * Account key in SharedPreferences.
     */
    private final String HISTORY_KEY = "local_username_history";

    public UserNameHistory() {
    }

    public void saveUserName(String name) {
        Context context = Session.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences("m4399LoginSDK", Context.MODE_PRIVATE);
        String oldUserNames = "";
        //原来保存过本地用户名
        if (preferences.contains(HISTORY_KEY)) {
            oldUserNames = preferences.getString(HISTORY_KEY, "");
            String[] nameArr = oldUserNames.split(",");
            // 重复用户名过滤
            for (String nameValue : nameArr) {
                if (nameValue.equals(name)) {
                    return;
                }
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        //将新用户名保存到本地
        editor.putString(HISTORY_KEY, name + "," + oldUserNames);
        editor.apply();
    }

    public String getUserName() {
        Context context = Session.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences("m4399LoginSDK", Context.MODE_PRIVATE);
        if (preferences.contains(HISTORY_KEY)) {
            return preferences.getString(HISTORY_KEY, "");
        } else {
            return null;
        }
    }
}
