/*
 * Host activity that sets its theme and layout and hands fragment creation to a new
 * FragmentFactory. BaseActivity.onCreate calls setupView first, then looks up the fragment
 * container inside the layout set here.
 */
package cn.m4399.operate.controller;

import android.os.Bundle;

import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.controller.Schema;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.operate.OperateCenter;

/**
 * Host activity of Operate Center.
 */
public class OpeHostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupView() {
        // Set activity theme according to the full screen flag.
        if (!OperateCenter.getInstance().getConfig().isFullScreen()) {
            // The theme is set before setContentView so the dialog style applies to the inflated
            // layout.
            setTheme(ResourceHelper.getStyleId("m4399DialogStyle"));
        }

        setContentView(ResourceHelper.getLayoutId("m4399loginsdk_activity_base"));
    }

    @Override
    protected BaseFragment createFragment(Schema mode) {
        return new FragmentFactory().createFragment(mode);
    }
}
