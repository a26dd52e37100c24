/*
 * Logs in through the game box app. Once the activity exists, it starts the app's oauth activity
 * for result and turns what comes back into a LoginResult for the session's validate listener.
 * Success carries code 2 when the returned Intent parses. A missing or unparsable result, a
 * cancel, or any other result code gives code 259. Every path through onActivityResult ends in
 * controller.dismiss(), which finishes the host activity, and while waiting, onPause hides the
 * host window.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.LoginResult;
import cn.m4399.operate.core.Session;
import cn.m4399.operate.controller.FragmentSchema;

/**
 * Logs in through the installed game box app and passes the result
 * returned in an {@link android.content.Intent} to the validate listener.
 */
public class GboxOauthFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(
                ResourceHelper.getLayoutId("m4399loginsdk_fragment_gbox_oauth"),
                container, false
        );
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The schema comes from readArguments, and any value other than the login schema starts
        // nothing.
        if (schema == FragmentSchema.FRAGMENT_OAUTH) {
            startOauth(this);
        }
    }

    /**
     * Start oauth activity for result with {@link android.content.Intent}.
     *
     * @param me Fragment starting the activity
     */
    private void startOauth(Fragment me) {
        String clientId = OperateCenter.getInstance().getConfig().getClientID();
        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        intent.putExtra("client_id", clientId);
        intent.putExtra("game_id", clientId);
        // Started from the fragment so the result comes back to this fragment's onActivityResult;
        // the request code 0 is not checked there, since this is the only activity started for
        // result here.
        me.startActivityForResult(intent, 0);
    }

    /**
     * Handles the result returned by the game box oauth activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This default success result is replaced by a failure unless the returned Intent parses
        // in the RESULT_OK branch.
        LoginResult result = new LoginResult(
                2,
                ResourceHelper.getString("m4399loginsdk_login_success_gbox")
        );
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Hides the host window before the listener runs and the activity is dismissed.
                getActivity().setVisible(false);
                if (result.parseFromIntent(data)) {
                    OperateCenter.ValidateListener listener = Session.getInstance().getListener();
                    if (listener != null) {
                        listener.onValidateFinished(result);
                    }
                    // Dismisses and returns early so the failure result below is not sent as well.
                    controller.dismiss();
                    return;
                }
                result = new LoginResult(
                        259,
                        ResourceHelper.getString("m4399loginsdk_login_failure_gbox_oauth_no_result")
                );
                break;
            case Activity.RESULT_CANCELED:
            // Any other result code brings no login result either, so it fails the same way.
            default:
                result = new LoginResult(
                        259,
                        ResourceHelper.getString("m4399loginsdk_login_failure_gbox_oauth_no_result")
                );
                break;
        }
        // Reached by every failure path; with no listener set, only the dismiss happens.
        OperateCenter.ValidateListener listener = Session.getInstance().getListener();
        if (listener != null) {
            listener.onValidateFinished(result);
        }
        controller.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fades instead of using the default transition when the game box activity covers this
        // one, then hides the host window.
        getActivity().overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        getActivity().setVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the destroyed fragment keeps no reference to the host activity.
        controller = null;
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        // Expects arguments holding a FragmentSchema under "schema"; BaseActivity passes its
        // Intent extras as these arguments.
        FragmentSchema schema = (FragmentSchema) args.getSerializable("schema");
        this.schema = schema.getValue();
    }
}
