/*
 * A full-area error panel that inflates its layout into itself and keeps the image, text and retry
 * button. Each show method makes the panel visible and then fills those three views for one
 * failure: no network, timeout or proxy error. The retry button's listener is supplied separately
 * through setRetryListener and survives switching between states.
 */
package cn.m4399.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.common.utils.ResourceHelper;

/**
 * 网络错误View
 */
public class NetworkErrorView extends LinearLayout {

    private ImageView bkImage;
    private TextView infoText;
    private Button retryButton;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View v = LayoutInflater.from(context).inflate(ResourceHelper
                .getLayoutId("m4399loginsdk_view_network_error"), this);

        bkImage = v.findViewById(ResourceHelper.getId("check_network_bkimg"));
        infoText = v.findViewById(ResourceHelper.getId("check_network_info"));
        retryButton = v.findViewById(ResourceHelper.getId("check_network_btn"));
    }

    /**
     * 设置重试点击监听
     */
    public void setRetryListener(OnClickListener listener) {
        // Replaces any earlier listener on the button; since showTimeout hides the button, clicks
        // can only reach it in the no-network and proxy states.
        retryButton.setOnClickListener(listener);
    }

    /**
     * 没有网络
     */
    public void showNoNetwork() {
        // Every show method makes the whole panel visible first, so callers need not; nothing in
        // this class hides it again.
        setVisibility(VISIBLE);

        // The picture goes in as a background resource, looked up by name through ResourceHelper
        // like the text below.
        bkImage.setBackgroundResource(ResourceHelper.getDrawableId("m4399loginsdk_png_no_network"));
        retryButton.setVisibility(VISIBLE);
        infoText.setText(ResourceHelper.getString("m4399loginsdk_login_no_network"));
    }

    /**
     * 请求超时
     */
    public void showTimeout() {
        setVisibility(VISIBLE);

        bkImage.setBackgroundResource(ResourceHelper
                .getDrawableId("m4399loginsdk_png_request_server_error"));
        // Timeout is the one state without retry; it shares the server-error image with
        // showProxyError but shows different text.
        retryButton.setVisibility(GONE);
        infoText.setText(ResourceHelper.getString("m4399loginsdk_network_view_timeout"));
    }

    /**
     * 代理异常
     */
    public void showProxyError() {
        setVisibility(VISIBLE);

        bkImage.setBackgroundResource(ResourceHelper
                .getDrawableId("m4399loginsdk_png_request_server_error"));
        retryButton.setVisibility(VISIBLE);
        infoText.setText(ResourceHelper.getString("m4399loginsdk_network_view_proxy_exception"));
    }
}
