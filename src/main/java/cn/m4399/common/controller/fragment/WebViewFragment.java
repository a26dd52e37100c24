/*
 * Base screen that shows a web page inside a dialog fragment. onCreateView wires a BaseWebView
 * with this class's intercepting client, download listener and title watcher, then lets the
 * subclass set up views and load its page through reloadPage. Each page start arms a 15-second
 * timeout that the matching onPageFinished cancels. An expired timeout (error_type 2), a failed
 * proxy connection (error_type 3) or no network (no error_type) replaces the screen with
 * NetworkErrorFragment, which gets the shared arguments bundle. URL prefixes added with
 * addInterceptor form the map the client consults, and cancelling reports code 260 to the
 * session's validate listener.
 */
package cn.m4399.common.controller.fragment;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.common.Logger;
import cn.m4399.common.utils.NetworkUtils;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.utils.ToastUtils;
import cn.m4399.common.view.webview.BaseWebView;
import cn.m4399.common.view.webview.InterceptingWebViewClient;
import cn.m4399.common.view.webview.PageInterceptor;
import cn.m4399.common.view.widget.NavigationBarView;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.controller.FragmentSchema;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;
import cn.m4399.operate.controller.fragment.WebRegisterFragment;
import cn.m4399.operate.core.LoginResult;
import cn.m4399.operate.core.Session;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;

public abstract class WebViewFragment extends BaseFragment {
    protected BaseWebView webViewContainer;
    private String title;
    private WebView mWebView;
    private SmoothProgressBar mProgressBar;  // 进度条
    private String mUrl;  // 当前页面可能收到重定向，使用 mUrl 记录 onPageStarted 的 url，并在 onPageFinished 中比对是否主页面加载完成
    private boolean mPageLoadFinished;

    /**
     * Only the timeout message is acted on: it writes error_type 2 into the shared arguments
     * bundle before switching to the error screen. Returning false lets the Handler go on to its
     * own handleMessage.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == timeoutMessage) {
                arguments.putInt("error_type", 2);
                showNetworkError();
            }
            return false;
        }
    });

    private HashMap<String, PageInterceptor> interceptors = new HashMap<>();
    private String lastErrorCode = "";

    private final int timeoutMessage = 9527;
    /**
     * Posted 15 seconds after each onPageStarted. If the page in mUrl has not finished by then, it
     * sends timeoutMessage instead of showing the error directly, so cancelTimeout, which clears
     * all callbacks and messages, can stop either stage.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(mUrl + ", " + mPageLoadFinished);
            if (!mPageLoadFinished) {
                mHandler.obtainMessage(timeoutMessage).sendToTarget();
            }
        }
    };

    private final NavigationBarView.BackListener navigationListener = new NavigationBarView.BackListener() {

        @Override
        public void onBack() {
            controller.onBackPressed();
        }
    };

    protected abstract void reloadPage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(ResourceHelper.getLayoutId("m4399loginsdk_fragment_webview"), container, false);
        NavigationBarView navigationBarView = view.findViewById(ResourceHelper.getId("webview_navigation_bar"));
        webViewContainer = view.findViewById(ResourceHelper.getId("webview_page"));
        mWebView = webViewContainer.getWebView();
        mProgressBar = webViewContainer.findViewById(ResourceHelper.getId("network_progress_bar"));
        navigationBarView.setBackListener(navigationListener);
        // The title is applied only here, so setTitle must be called before the view is created,
        // for example in readArguments; a later call does not reach the bar.
        navigationBarView.setTitle(title);
        webViewClient.setContext(getActivity());
        mWebView.setWebViewClient(webViewClient);
        mWebView.setDownloadListener(downloadListener);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // A 405 page is detected by its title; the toast, the marker and the reload run
                // each time such a title arrives.
                if ((title != null) && (title.contains("Error 405"))) {
                    ToastUtils.show(getActivity(), ResourceHelper.getString("m4399loginsdk_405_error"));
                    lastErrorCode = "405";

                    reloadPage();
                }
            }

        });
        mWebView.requestFocus();
        // setupViews runs before the first reloadPage, so interceptors the subclass adds are
        // already in the map when the first page starts.
        setupViews();
        reloadPage();
        return view;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    protected abstract void setupViews();

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a result with code 260 and a cancel message, using the registration-specific message
     * when this instance is a WebRegisterFragment. With no listener in the Session, nothing is
     * reported.
     */
    private void cancelValidate() {
        OperateCenter.ValidateListener listener = Session.getInstance().getListener();
        LoginResult loginResult = new LoginResult(260, ResourceHelper.getString("m4399loginsdk_login_cancled"));
        if (this instanceof WebRegisterFragment) {
            loginResult = new LoginResult(260, ResourceHelper.getString("m4399loginsdk_login_cancled_register"));
        }

        if (listener != null) {
            listener.onValidateFinished(loginResult);
        }
    }

    @Override
    public void onUserCancel() {
        cancelValidate();
    }

    @Override
    public void onDestroy() {
        // Tears down the WebView and removes pending timeout work before the base class drops the
        // controller.
        webViewContainer.removeAllViews();
        cancelTimeout();
        super.onDestroy();
    }

    private void cancelTimeout() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing once the controller has been dropped on destroy. Otherwise the error fragment
     * receives this fragment's own arguments bundle, including any error_type just written, and
     * the controller shows it with 0 as the second argument.
     */
    private void showNetworkError() {
        if (controller != null) {
            NetworkErrorFragment networkErrorFragment = new NetworkErrorFragment();
            networkErrorFragment.setArguments(arguments);
            controller.showFragment(networkErrorFragment, 0);
        }
    }

    /**
     * Keys are substrings matched against each started url, and a repeated prefix replaces the
     * earlier interceptor. The client reads this same map, so prefixes added after the first page
     * start still take effect.
     */
    protected void addInterceptor(String urlPrefix, PageInterceptor interceptor) {
        interceptors.put(urlPrefix, interceptor);
    }

    @Override
    protected void readArguments() {
        arguments = getArguments();
        // A fragment made without arguments still needs a bundle for the error type that a timeout
        // or a proxy error hands on, and that bundle comes back on retry without a "schema" entry.
        if (arguments == null) {
            arguments = new Bundle();
        } else if (arguments.containsKey("schema")) {
            schema = ((FragmentSchema) arguments.getSerializable("schema")).getValue();
        }
    }

    /**
     * Hands each download to the system DownloadManager, saving into the app's external Downloads
     * directory with a completion notification. If any step throws, the url is opened with an
     * ACTION_VIEW intent instead.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @SuppressLint("NewApi")
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Logger.debug("onDownloadStart:URL=" + url);
            try {
                DownloadManager downloadManager = (DownloadManager) getActivity()
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                final String fileName = url.substring(url.lastIndexOf('/'));
                request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, fileName);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                downloadManager.enqueue(request);
                Toast.makeText(getActivity(), ResourceHelper.getString("m4399loginsdk_download_tips"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }
    };

    private final InterceptingWebViewClient webViewClient = new InterceptingWebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for tel: and sms: stops the WebView from loading them, and nothing
            // else is done with them; every other url is loaded by the WebView itself.
            if (url.startsWith("tel:") || url.startsWith("sms:")) {
                return true;
            }

            return false;
        }

        @Override
        public HashMap<String, PageInterceptor> getInterceptors() {
            return WebViewFragment.this.interceptors;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // With no network the error page is shown and the timeout is never armed; the
            // interceptors' shouldIntercept is skipped as well.
            if (!NetworkUtils.isNetworkAvailable()) {
                showNetworkError();
                return;
            }
            mUrl = url;
            mPageLoadFinished = false;
            // Each start, redirects included, posts another timeout and moves mUrl to the newest
            // url, so only the finish of that url counts as completion.
            mHandler.postDelayed(timeoutRunnable, 15 * 1000);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            logError(errorCode, description, failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only a proxy connection failure switches screens, with error_type 3; other errors
            // are logged and passed to the base client.
            if (description.equals("net::ERR_PROXY_CONNECTION_FAILED")) {
                arguments.putInt("error_type", 3);
                showNetworkError();
            }
        }

        private void logError(int errorCode, String description, String failingUrl) {
            Logger.info("weblog basewebview:" + failingUrl);
            // Reports to the common store only while the network is up; offline errors go only to
            // the local log.
            if (NetworkUtils.isNetworkAvailable()) {
                HashMap<String, String> params = new HashMap<>();
                params.put("SDK_POSITION", "BaseWebView.SdkWebClient.onReceivedError");
                String errorInfo = "[Description : " + description + "],";
                errorInfo += "[FailUrl : " + failingUrl + "],";
                errorInfo += "[ErrorCode : " + errorCode + "]";
                params.put("SDK_ERROR_INFO", errorInfo);
                Session.getInstance().getCommonStore().report(params);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 当405页面重载后，当前页面退回到的是错误页面，故需要clearHistory
            if (lastErrorCode.equals("405")) {
                view.clearHistory();
                lastErrorCode = "";
            }

            // onPageFinished 可由重定向导致多次回调，只有 url 与当前匹配的情况我们才视为页面加载完成
            if (url.equals(mUrl)) {
                mPageLoadFinished = true;
                cancelTimeout();
                mHandler.removeCallbacks(timeoutRunnable);
            }

            // Calling the base client after the timeout bookkeeping lets it restore image loading
            // and notify the active interceptor.
            super.onPageFinished(view, url);
            webViewContainer.updateBackButton();
            // Hides the progress bar after a finish; this class never makes it visible again.
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
            }

            if (url != null && url.contains("open.weixin.qq.com/connect/qrconnect")) {
                // 使用单栏布局展示微信授权页
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            } else {
                // Any page other than the WeChat QR authorization page resets the layout to
                // NORMAL, undoing a single-column setting left by a previous page.
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }
        }
    };
}
