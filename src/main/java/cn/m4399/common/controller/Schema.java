package cn.m4399.common.controller;

import java.io.Serializable;

/**
 * Names the fragment to show; it travels in a Bundle.
 */
public interface Schema extends Serializable {
    /**
     * The value a factory picks by, e.g. 1 for login and 3 for register.
     */
    int getValue();
}
