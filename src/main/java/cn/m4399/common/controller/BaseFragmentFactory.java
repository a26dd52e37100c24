package cn.m4399.common.controller;

import cn.m4399.common.controller.fragment.BaseFragment;

/**
 * Creates the fragment that a schema names.
 */
public abstract class BaseFragmentFactory {
    /**
     * Builds the fragment for the schema's value; a subclass decides the types.
     */
    public abstract BaseFragment createFragment(Schema mode);
}
