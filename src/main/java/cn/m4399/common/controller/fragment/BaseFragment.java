/*
 * Base dialog fragment for the controller-driven screens. onCreate calls readArguments, so each
 * subclass parses its arguments before views are built. The controller and the parent are injected
 * through setters, and onUserCancel is an empty hook for subclasses to override.
 */
package cn.m4399.common.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import cn.m4399.common.controller.FragmentController;

public abstract class BaseFragment extends DialogFragment {
    protected View view;
    protected int schema;
    protected Bundle arguments;

    protected FragmentController controller;
    protected BaseFragment parentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    protected abstract void readArguments();

    public void setController(FragmentController controller) {
        this.controller = controller;
    }

    public void setParentFragment(BaseFragment parent) {
        parentFragment = parent;
    }

    public void onUserCancel() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped on destroy, so callbacks that fire later must null-check controller before use.
        controller = null;
    }
}
