package cn.m4399.common.controller;

import cn.m4399.common.controller.fragment.BaseFragment;

/**
 * What a fragment asks of its host: show another fragment, close, or go back.
 */
public interface FragmentController {
    /**
     * flags choose the back stack handling; the host's tests show 2 adding to it and 1 clearing
     * it.
     */
    void showFragment(BaseFragment fragment, int flags);

    void dismiss();

    void onBackPressed();
}
