/*
 * Gives the page the distribution channel and the "advertId" value that Walle stored in the
 * installed APK, read through the plugin context, as one JSON object {channel, advertId}.
 * getChannelInfo always replies with status OK, even when the values are missing; result maps the
 * status to JSUtil's OK or ERROR callback and closes the callback.
 */
package com.prilalia.app;

import com.meituan.android.walle.WalleChannelReader;
import com.prilalia.app.util.ILog;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnvPlugin extends StandardFeature {

    private static final String TAG = "EnvPlugin";
    private static final int OK = 1;
    private static final int ERROR = 2;

    public void getChannelInfo(final IWebview pWebview, final JSONArray array){
        final String callbackId = array.optString(0);
        String channel = WalleChannelReader.getChannel(getDPluginContext());
        String advertId = WalleChannelReader.get(getDPluginContext(), "advertId");
        JSONObject response = new JSONObject();
        try{
            response.put("channel", channel);
            response.put("advertId", advertId);
        }catch(Exception e){}
        result(pWebview, callbackId, OK, response);
    }

    private void result(IWebview webView, String callbackId, int status, JSONObject response){
        ILog.d(TAG, "result()-----status: "+status+" message: "+response.toString());
        if(OK == status){
            JSUtil.execCallback(webView, callbackId, response, JSUtil.OK, false);
        }else{
            JSUtil.execCallback(webView, callbackId, response, JSUtil.ERROR, false);
        }
    }
}
