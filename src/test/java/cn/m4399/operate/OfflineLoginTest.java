package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.operate.controller.OpeHostActivity;

public class OfflineLoginTest extends SdkTestBase {

    @Test
    public void loginWhileOfflineShowsTheNoNetworkScreen() {
        initSdk();
        setOnline(false);
        OperateCenter.getInstance().login(gameActivity(), listener);
        OpeHostActivity host = startHost().get();

        TextView info = (TextView) host.findViewById(ResourceHelper.id("check_network_info"));
        assertEquals(app.getString(R.string.m4399loginsdk_login_no_network), info.getText().toString());
    }
}
