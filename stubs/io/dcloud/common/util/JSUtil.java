package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Stand-in for the DCloud 5+ runtime's callback helper, which is not served: it writes one JS
 * statement that hands the page its callback and passes it to the web view.
 */
public class JSUtil {

    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message,
                                    int status, boolean keepCallback) {
        webview.evalJS("callback(" + JSONObject.quote(callbackId) + "," + status + ","
                + message + "," + keepCallback + ");");
    }
}
