/*
 * A task whose action is LoginAction, so executing it opens the login screen.
 */
package cn.m4399.operate.task;

import android.content.Context;

import cn.m4399.common.controller.task.Task;
import cn.m4399.common.controller.task.TaskCallback;
import cn.m4399.common.model.SDKResult;

public class LoginTask extends Task<SDKResult> {

	private LoginTask(TaskCallback<SDKResult> callback) {
		super(callback);
		action = new LoginAction();
	}

    /**
     * The context argument is not passed on; the action gets its context from Session.
     */
    public LoginTask(Context context, TaskCallback<SDKResult> callback) {
        this(callback);
    }

    @Override
	public void execute() {
		super.execute();
	}

}
