package cn.m4399.operate.task;

import android.content.Intent;
import android.os.Bundle;

import cn.m4399.common.controller.task.Task;
import cn.m4399.common.controller.task.TaskAction;
import cn.m4399.common.controller.task.TaskCallback;
import cn.m4399.common.model.SDKResult;
import cn.m4399.operate.controller.FragmentSchema;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.core.Session;

/**
 * Starts the SDK host activity showing the registration fragment. It is identical to the login
 * action except for the schema it sends.
 */
public class RegisterAction implements TaskAction<SDKResult> {

	@Override
	public void run(Task<SDKResult> task, TaskCallback<SDKResult> callback) {
        startHostActivity();
    }

    private void startHostActivity() {
        // Session holds the application context, so the new-task flag below is needed to start an
        // activity from it.
        Intent startIntent = new Intent(Session.getInstance().getContext(), OpeHostActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        FragmentSchema schema = new FragmentSchema(FragmentSchema.FRAGMENT_REGISTER);
        // The host activity reads the schema under this key; here it selects the registration
        // fragment.
        bundle.putSerializable("schema", schema);
        startIntent.putExtras(bundle);
        Session.getInstance().getContext().startActivity(startIntent);
    }
}
