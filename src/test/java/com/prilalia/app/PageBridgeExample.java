/*
 * Runs page calls against the app's plugins off a device and prints every script the plugins send
 * back. Each entry of the calls file names a feature, an action and optional args. The feature's
 * class comes from the feature elements of dcloud_properties.xml, and one instance per feature is
 * made and started on first use. The action method is then invoked reflectively with a webview
 * that prints. Calls go one after another, each waiting for its first script, and the run ends
 * when every callback has had a final script or the time limit passes.
 */
package com.prilalia.app;

import android.app.Application;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Example, not a test: does the DCloud runtime's part for the page's calls in -Dcalls=FILE and
 * prints each script that reaches the page. -Dapk=FILE is the installed package.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeExample {

    /**
     * Used twice: for each call's first script, and after the loop for all remaining final
     * scripts.
     */
    private static final long TIME_LIMIT_SECONDS = 120;

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8));
        Application application = RuntimeEnvironment.getApplication();
        if (System.getProperty("apk") != null) {
            // Without -Dapk, the application keeps its own sourceDir.
            application.getApplicationInfo().sourceDir = System.getProperty("apk");
        }
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/assets/data/dcloud_properties.xml")).getElementsByTagName("feature");
        Map<String, String> classNames = new HashMap<>();
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            classNames.put(feature.getAttribute("name"), feature.getAttribute("value"));
        }
        Map<String, StandardFeature> plugins = new HashMap<>();
        Map<String, String> open = new ConcurrentHashMap<>();
        CountDownLatch allDone = new CountDownLatch(calls.length());
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String feature = call.getString("feature");
            StandardFeature plugin = plugins.get(feature);
            if (plugin == null) {
                // A feature absent from the XML gives a null class name, and Class.forName then
                // throws.
                plugin = (StandardFeature) Class.forName(classNames.get(feature)).getDeclaredConstructor().newInstance();
                plugin.onStart(application, null, new String[0]);
                plugins.put(feature, plugin);
            }
            // Ids are cb1, cb2 and so on, by position in the file, and the id always goes ahead of
            // the call's own args.
            String callbackId = "cb" + (i + 1);
            JSONArray args = new JSONArray().put(callbackId);
            JSONArray given = call.optJSONArray("args");
            for (int j = 0; given != null && j < given.length(); j++) {
                args.put(given.get(j));
            }
            open.put(callbackId, feature + "." + call.getString("action"));
            CountDownLatch first = new CountDownLatch(1);
            IWebview webview = js -> {
                System.out.println(js);
                first.countDown();
                // A script ending in ",false);" closes its callback. Removing the id from open
                // lets each callback count allDone down only once, even if more such scripts
                // arrive.
                if (js.endsWith(",false);") && open.remove(callbackId) != null) {
                    allDone.countDown();
                }
            };
            // The action must be a public method taking an IWebview and a JSONArray.
            plugin.getClass().getMethod(call.getString("action"), IWebview.class, JSONArray.class)
                    .invoke(plugin, webview, args);
            // A timeout here is not checked; the next call starts anyway.
            first.await(TIME_LIMIT_SECONDS, TimeUnit.SECONDS);
        }
        if (!allDone.await(TIME_LIMIT_SECONDS, TimeUnit.SECONDS)) {
            // open still maps each unanswered callback id to its feature.action.
            System.out.println("no last callback after " + TIME_LIMIT_SECONDS + " s: " + open);
        }
    }
}
