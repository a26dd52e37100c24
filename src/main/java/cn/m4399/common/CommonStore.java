/*
 * Sends a report as a GET to /sdk/report.do on the host chosen by the config fetch, with each map
 * entry becoming a query parameter. The answer is only logged, and the request starts as soon as
 * the HttpRequest is built.
 */
package cn.m4399.common;

import android.net.Uri;

import org.json.JSONObject;

import cn.m4399.common.utils.HttpRequest;
import cn.m4399.operate.core.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's reports to the login host that the config fetch chose.
 */
public class CommonStore {

    public void report(HashMap<String, String> params) {
        Uri.Builder builder = Uri.parse(Session.getInstance().getConfigFetcher().getHost() + "/sdk/report.do").buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        // The request object is not kept, so the report cannot be cancelled.
        new HttpRequest(builder.build().toString(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.debug("report sent: " + jsonObject);
            }

            @Override
            public void onFailure() {
                Logger.error("report failed");
            }
        });
    }
}
