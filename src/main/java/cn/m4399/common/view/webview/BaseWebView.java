/*
 * Compound view that inflates a layout holding a WebView and a floating back button, and
 * configures the WebView once at construction. JavaScript, DOM storage and zoom are on, caching is
 * off, mixed content uses compatibility mode on newer releases, and passwords are not saved. The
 * owner's client calls updateBackButton after each page finishes, showing the button while history
 * exists. removeAllViews also destroys the WebView, after which getWebView returns null and
 * loadUrl does nothing.
 */
package cn.m4399.common.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.common.utils.ResourceHelper;

import java.lang.reflect.Method;

public class BaseWebView extends RelativeLayout {
    private WebView webView;
    private ImageView backButton;

    public WebView getWebView() {
        return webView;
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("m4399loginsdk_view_base_webview"), this);
        webView = rootView.findViewById(ResourceHelper.getId("webview_base_page"));
        backButton = rootView.findViewById(ResourceHelper.getId("webview_back_btn"));
        setupWebSettings();
        setupBackButton();
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        fixShiftKeyState();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);  /* can zoom */
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // SDK levels above KITKAT_WATCH are Lollipop and later, where setMixedContentMode exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        try {
            webSettings.setSavePassword(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Below KitKat, images start disabled; InterceptingWebViewClient turns them on at the
        // first onPageFinished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hidden before going back; the next onPageFinished calls updateBackButton and
                // shows the button again if history remains.
                backButton.setVisibility(View.GONE);
                webView.goBack();
                webView.clearAnimation();
            }
        });
    }

    /**
     * Looks up emulateShiftHeld by reflection, taking a boolean argument up to ECLAIR and none
     * after. Any exception, such as the method being absent, falls back to dispatching a
     * left-shift key-down event to the WebView.
     */
    private void fixShiftKeyState() {
        try {
            Method m;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
                m = WebView.class.getMethod("emulateShiftHeld", boolean.class);
                m.invoke(webView, false);
            } else {
                m = WebView.class.getMethod("emulateShiftHeld");
                m.invoke(webView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0).dispatch(webView, getKeyDispatcherState(), webView);
        }
    }

    /**
     * The fade from full to half opacity over 1500 ms starts only when the button has no
     * animation, and it holds at half after ending. hideBackButton clears it, so the next show
     * fades again.
     */
    public void updateBackButton() {
        if (webView != null && webView.canGoBack()) {
            backButton.setVisibility(View.VISIBLE);
            if (backButton.getAnimation() == null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
                alphaAnimation.setDuration(1500);
                alphaAnimation.setFillAfter(true);
                backButton.startAnimation(alphaAnimation);
            }
        } else {
            hideBackButton();
        }
    }

    private void hideBackButton() {
        backButton.clearAnimation();
        backButton.setVisibility(View.GONE);
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Besides detaching children, destroys the WebView and nulls it; loadUrl and updateBackButton
     * check for null, but callers of getWebView then get null.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
