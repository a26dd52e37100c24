/*
 * WebViewClient that routes page events to a PageInterceptor chosen by url. On each page start it
 * looks for a map key contained in the url, calls that interceptor's shouldIntercept and remembers
 * the key. On the next finish or error it calls the interceptor's onPageFinished and forgets the
 * key. Subclasses supply the map through getInterceptors, which is cached once non-null, and every
 * finish re-enables automatic image loading and moves focus into the page.
 */
package cn.m4399.common.view.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.Logger;
import cn.m4399.common.utils.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class InterceptingWebViewClient extends WebViewClient {
    private Context mContext;
    private HashMap<String, PageInterceptor> interceptors = null;
    private String lastUrl = null;
    private String activeInterceptorKey = null;  // 当前匹配的 Interceptor 的 key

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        Logger.info("TestIntercept onPageStarted url=" + url);
        // The map is fetched lazily; once a non-null map is cached, a different object returned
        // later is not seen, though changes inside the cached map are.
        if (interceptors == null) {
            interceptors = getInterceptors();
        }

        if (interceptors == null) {
            return;
        }

        // Only the first key contained in the url is considered
        for (Map.Entry<String, PageInterceptor> e : interceptors.entrySet()) {
            if (url.contains(e.getKey())) {
                if (e.getValue() != null) {
                    e.getValue().shouldIntercept(webView, url);
                    activeInterceptorKey = e.getKey();
                    Logger.info("TestIntercept interceptor url=" + url);
                }
                break;
            }
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (!webView.getSettings().getLoadsImagesAutomatically()) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }

        webView.requestFocus(View.FOCUS_DOWN);
        // A page started without a match, or a second finish after a redirect, finds no key and
        // skips the interceptor.
        if (activeInterceptorKey != null) {
            interceptors.get(activeInterceptorKey).onPageFinished(webView, url);
            activeInterceptorKey = null;
        }
        super.onPageFinished(webView, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // A load error also closes out the interceptor, reporting the failing url to its
        // onPageFinished.
        if (activeInterceptorKey != null) {
            interceptors.get(activeInterceptorKey).onPageFinished(view, failingUrl);
            activeInterceptorKey = null;
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        Logger.info(ResourceHelper.getString("notification_error_ssl_cert_invalid"));
        // Only logs before delegating to the base class, whose default handling cancels the load.
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Without an override this returns the still-null field, so onPageStarted returns early and no
     * interceptor runs.
     */
    public HashMap<String, PageInterceptor> getInterceptors() {
        return interceptors;
    }
}
