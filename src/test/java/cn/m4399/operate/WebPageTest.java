/*
 * Checks what the page shown after start does with downloads, load errors, titles, links and
 * navigation. Each test takes the download listener, web client or chrome client from the
 * WebView's shadow and calls it directly with chosen arguments. It then reads the effects back
 * through Robolectric shadows of DownloadManager, toasts, started Intents and the WebView, or from
 * the reports the server recorded.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.operate.controller.OpeHostActivity;

import java.io.File;
import java.util.Map;

/** J8 downloads and J9 errors, links and navigation of the login and register pages. */
public class WebPageTest extends SdkTestBase {

    @Test
    public void downloadIsEnqueuedIntoTheAppDownloadsWithANotification() {
        initSdk();
        WebView page = page(start(false));
        String url = server.url() + "/files/game.apk";
        // Arguments are URL, user agent, an empty content disposition, the APK mime type and a
        // length of 10.
        shadowOf(page).getDownloadListener().onDownloadStart(url, "agent", "", "application/vnd.android.package-archive", 10);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        // The file is named after the URL's last path segment, so ".../files/game.apk" must land
        // as game.apk in the app's external Downloads directory.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk"),
                new File(request.getDestination().getPath()));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals(app.getString(R.string.m4399loginsdk_download_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadThatCannotBeEnqueuedOpensTheUrl() {
        initSdk();
        OpeHostActivity host = start(false);
        // DownloadManager.Request accepts only http and https URIs, so this ftp URL is expected to
        // be opened with an ACTION_VIEW Intent instead of a download.
        shadowOf(page(host)).getDownloadListener().onDownloadStart("ftp://files.example/game.apk", "agent", "", "", 10);

        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ftp://files.example/game.apk", view.getDataString());
    }

    @Test
    public void loadErrorIsReportedOnlyWhileOnline() throws Exception {
        initSdk();
        WebView page = page(start(true));
        WebViewClient client = shadowOf(page).getWebViewClient();
        setOnline(false);
        // Reported while the network is off; the test expects no report for this error.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://offline.example/");
        setOnline(true);
        client.onReceivedError(page, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", "https://online.example/");
        idleUntil(() -> !server.reports().isEmpty());
        // After the first report arrives, the short sleep gives a second report time to arrive, so
        // the count of one below is meaningful.
        Thread.sleep(200);

        assertEquals(1, server.reports().size());
        Map<String, String> report = server.reports().get(0);
        assertEquals("BaseWebView.SdkWebClient.onReceivedError", report.get("SDK_POSITION"));
        // -8 is the value of WebViewClient.ERROR_TIMEOUT, so the info string carries the
        // description, the failing URL and the raw error code.
        assertEquals("[Description : net::ERR_TIMED_OUT],[FailUrl : https://online.example/],[ErrorCode : -8]",
                report.get("SDK_ERROR_INFO"));
    }

    @Test
    public void error405TitleToastsReloadsAndTheNextFinishedPageClearsTheHistory() {
        initSdk();
        WebView page = page(start(false));
        String url = shadowOf(page).getLastLoadedUrl();
        page.loadUrl("about:blank");
        // An ordinary title must not reload anything, so the last URL stays about:blank.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Sign in");
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Error 405 Method Not Allowed");
        assertEquals(app.getString(R.string.m4399loginsdk_405_error), ShadowToast.getTextOfLatestToast());
        // The reload goes to the page's first URL, not the about:blank loaded after it.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertFalse(shadowOf(page).wasClearHistoryCalled());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // History is cleared only when the next page finishes after the 405 reload, not at the
        // reload itself.
        assertTrue(shadowOf(page).wasClearHistoryCalled());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void telAndSmsLinksAreSwallowedOtherLinksLoad() {
        initSdk();
        OpeHostActivity host = start(false);
        WebView page = page(host);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // True means the client handles the link itself and the WebView does not load it; for tel
        // and sms links, no activity may be started either.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:10086"));
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:10086"));
        // False lets the WebView load an ordinary http link itself.
        assertFalse(client.shouldOverrideUrlLoading(page, server.url() + "/help.html"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void finishedPageHidesTheProgressBarAndShowsTheBackButtonWhenItCanGoBack() {
        initSdk();
        OpeHostActivity host = start(false);
        WebView page = page(host);
        View progress = host.findViewById(ResourceHelper.getId("network_progress_bar"));
        View back = host.findViewById(ResourceHelper.getId("webview_back_btn"));
        assertEquals(View.VISIBLE, progress.getVisibility());

        // A finished page hides the progress bar; with canGoBack still false, the back button
        // stays hidden.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url() + "/redirect-hop");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, back.getVisibility());

        shadowOf(page).setCanGoBack(true);
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url() + "/next");
        assertEquals(View.VISIBLE, back.getVisibility());
        // Clicking back must call goBack exactly once and hide the button again.
        back.performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(View.GONE, back.getVisibility());
    }
}
