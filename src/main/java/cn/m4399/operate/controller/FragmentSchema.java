package cn.m4399.operate.controller;

import cn.m4399.common.controller.Schema;

/**
 * FragmentSchema defines types of fragment can be showed to user.
 *
 * @see FragmentFactory
 */
public class FragmentSchema implements Schema {
    /**
     * Holds one of the FRAGMENT_ constants; any int is accepted and only the factory validates it.
     */
    private int schemaValue;

    /**
     * Log in to an account
     */
    public static final int FRAGMENT_OAUTH = 1;

    /**
     * Register new account
     */
    public static final int FRAGMENT_REGISTER = 3;

    /**
     * Network error tips.
     */
    public static final int FRAGMENT_NETWORK_ERROR = 4;

    /**
     * Create schema according to fragment type.
     *
     * @param mode Type of fragment.
     *
     * @see cn.m4399.operate.controller.FragmentSchema#FRAGMENT_OAUTH
     * @see cn.m4399.operate.controller.FragmentSchema#FRAGMENT_REGISTER
     * @see cn.m4399.operate.controller.FragmentSchema#FRAGMENT_NETWORK_ERROR
     */
    public FragmentSchema(int mode) {
        // Values 1, 3 and 4 are the ones FragmentFactory recognises; 2 is not used.
        this.schemaValue = mode;
    }

    @Override
    public final int getValue() {
        return this.schemaValue;
    }
}
