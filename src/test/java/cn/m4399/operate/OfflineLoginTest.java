package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.m4399.operate.controller.OpeHostActivity;

public class OfflineLoginTest extends SdkTestBase {

    @Test
    public void loginWhileOfflineShowsTheNoNetworkScreen() {
        initSdk();
        setOnline(false);
        OpeHostActivity host = start(false);

        assertEquals(app.getString(R.string.m4399loginsdk_login_no_network), text(host, "check_network_info"));
    }
}
