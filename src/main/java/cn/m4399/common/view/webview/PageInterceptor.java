package cn.m4399.common.view.webview;

import android.webkit.WebView;

/**
 * Told of the pages whose URL holds the key it was registered under.
 */
public interface PageInterceptor {
    /**
     * Called with the page URL that holds the registered key; returns nothing.
     */
    void shouldIntercept(WebView view, String url);

    void onPageFinished(WebView view, String url);
}
