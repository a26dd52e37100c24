/*
 * A title bar that inflates its layout into itself at construction. It keeps the title view for
 * setTitle and wires its one button, labelled with the close string, to whichever BackListener is
 * set when the click happens.
 */
package cn.m4399.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.common.utils.ResourceHelper;

/**
 * 导航栏控件
 */
public class NavigationBarView extends LinearLayout {

	private TextView titleView = null;
	
	/**
	 * Read at click time rather than captured, so a listener set or replaced after construction
	 * still gets clicks; while it is null, clicks do nothing.
	 */
	private BackListener backListener = null;
	
	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// Passing this as the root attaches the inflated views as children, so the findViewById
		// calls below search them.
		View v = LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId("m4399loginsdk_view_navigation_bar"), this);
		titleView = v
				.findViewById(ResourceHelper.getId("navigation_title"));

		final Button backBtn = v.findViewById(ResourceHelper.getId("navigation_btn"));
		backBtn.setText(ResourceHelper.getString("m4399loginsdk_close"));
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (backListener != null) {
					backListener.onBack();
				}
			}
		});
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	/**
	 * @param backListener the backListener to set
	 */
	public void setBackListener(BackListener backListener) {
		this.backListener = backListener;
	}
	
	/**
	 * 返回按钮事件接口
	 *
	 */
	public interface BackListener {
		/**
		 * 返回按钮被点击事件的回调接口
		 */
		public void onBack();
	}
}
