/*
 * Resolves resource ids by name and type through the Resources of the context stored by init,
 * within that context's package. init must be called before any lookup, and a name that is not
 * found gives id 0.
 */
package cn.m4399.common.utils;

import android.content.Context;

/**
 * Looks resources up by name in the package of the context given to init.
 */
public class ResourceHelper {
    private static Context context;

    public static void init(Context context) {
        ResourceHelper.context = context;
    }

    private static int find(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(String name) {
        return find(name, "layout");
    }

    public static int getId(String name) {
        return find(name, "id");
    }

    public static int getDrawableId(String name) {
        return find(name, "drawable");
    }

    public static int getStyleId(String name) {
        return find(name, "style");
    }

    /**
     * The name form looks the id up first; a name that is not found gives 0, which is not a valid
     * resource, so getString throws.
     */
    public static String getString(String name) {
        return getString(find(name, "string"));
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }
}
