/*
 * JavaScript-callable plugin methods that run mobile-ffmpeg jobs in the background and report back
 * to the page through callback IDs. compress builds its command with CompressUtil.buildCommand,
 * registers a statistics listener that sends progress percentages while the job runs, then starts
 * the job; the job's end callback sends the final status. cancelCompress stops the running FFmpeg
 * execution, getFirstPicture saves the first frame of a video, and generateVideoFromImgs renders
 * an image slideshow. Every method takes the callback ID as element 0 of its argument array.
 */
package com.prilalia.app.compress;

import android.content.Context;
import android.os.Bundle;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.arthenica.mobileffmpeg.util.AsyncExecuteTask;
import com.arthenica.mobileffmpeg.util.ExecuteCallback;
import com.prilalia.app.util.ILog;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompressVideoFeatureImpl extends StandardFeature {
    private static final String TAG = "CompressVideo";
    private static final int OK = 1;
    private static final int ERROR = 2;
    /**
     * Latest statistics from the running job; the listener writes it and getProgressPercent reads
     * it.
     */
    private static Statistics statistics;
    /** Compressions still running; the last one to end removes the progress listener. */
    private static final AtomicInteger runningCompressions = new AtomicInteger();

    @Override
    public void onStart(Context context, Bundle savedInstanceState, String[] pRuntimeArgs) {
        super.onStart(context, savedInstanceState, pRuntimeArgs);
        ILog.d(TAG, "init CompressVideoFeatureImpl");
    }

    /**
     * Element 1 of the array holds the options for CompressUtil.buildCommand. buildCommand runs
     * before the counter is incremented, so a CompressException thrown there leaves the counter
     * unchanged.
     */
    public void compress(final IWebview webview, JSONArray array) {
        final String callbackId = array.optString(0);
        final CompressBean bean = CompressUtil.buildCommand(array.optJSONObject(1));
        ILog.d("mobile-ffmpeg", bean.commands);
        // The counter goes up once per started job and down once in that job's end callback, so
        // the listener is only removed when no job is still running.
        runningCompressions.incrementAndGet();
        // mobile-ffmpeg's Config holds a single statistics callback, so each compress call
        // replaces the listener of the call before it.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                String compressProgress = getProgressPercent(bean.duration);
                ILog.d("mobile-ffmpeg", "compressing: " + compressProgress);

                JSONObject response = new JSONObject();
                try {
                    response.put("isKeep", true);
                    response.put("msg", compressProgress);
                } catch (JSONException e) {}
                // Progress is sent with isKeep true through keepResult, which leaves the
                // JavaScript callback open for further messages.
                keepResult(webview, callbackId, OK, response);
            }
        });

        ffmpegExecute(bean, webview, callbackId);
    }

    /**
     * Replies OK as soon as FFmpeg.cancel has been called; the stopped job then reports its own
     * end through the callback in ffmpegExecute.
     */
    public void cancelCompress(final IWebview webview, JSONArray array) {
        final String callbackId = array.optString(0);
        JSONObject response = new JSONObject();
        try {
            response.put("msg", "取消成功");
        } catch (JSONException e) {}
        FFmpeg.cancel();
        result(webview, callbackId, OK, response);
        ILog.d("mobile-ffmpeg", "compress cancel");
    }

    /**
     * Runs the joined command on a background task. In the end callback, 0 means success, 255
     * means cancelled, and any other code means failure; all three replies carry isKeep false and
     * close the JavaScript callback.
     */
    private void ffmpegExecute(CompressBean bean, final IWebview webview, final String callbackId) {
        AsyncExecuteTask asyncExecuteTask = new AsyncExecuteTask(new ExecuteCallback() {

            @Override
            public void apply(int returnCode, String ffmpegOut) {
                // The listener is removed before the reply, so no progress message arrives after
                // the final result once the last job has ended.
                if(runningCompressions.decrementAndGet() == 0) {
                    Config.enableStatisticsCallback(null);
                }
                if(0 == returnCode) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("isKeep",false);
                    } catch (JSONException e) {}
                    result(webview, callbackId, OK, response);
                    ILog.d("mobile-ffmpeg", "compress finish: " + returnCode);
                } else if(255 == returnCode) {
                    // 255: cancelled by the user
                    JSONObject response = new JSONObject();
                    try {
                        response.put("isKeep",false);
                        response.put("msg", "转码已取消");
                    } catch (JSONException e) {}
                    JSUtil.execCallback(webview, callbackId, response, JSUtil.ERROR, false);
                } else {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("isKeep",false);
                        response.put("msg", "视频转码失败");
                    } catch (JSONException e) {}
                    JSUtil.execCallback(webview, callbackId, response, JSUtil.ERROR, false);
                }
            }
        });
        asyncExecuteTask.execute(bean.commands);
    }

    /**
     * Converts processed time to a percentage of the clipped duration, rounded half up to a whole
     * number. Example: time 15000 ms of a 60000 ms duration gives "25". It returns "0" before any
     * time has been reported and null when no statistics exist yet.
     */
    private String getProgressPercent(long duration) {
        if(statistics == null) {
            return null;
        }
        int time = statistics.getTime();
        if (time > 0) {
            ILog.d(TAG, "duration = " + duration + " time = " + time);
            return new BigDecimal(time).multiply(new BigDecimal(100)).divide(new BigDecimal(duration), 0, BigDecimal.ROUND_HALF_UP).toString();
        } else {
            return "0";
        }
    }

    /**
     * Element 1 is the video path and element 2 the image output path; -ss 0 with -vframes 1
     * writes just the first frame as one image2 file.
     */
    public void getFirstPicture(final IWebview webview, JSONArray array) {
        final String callbackId = array.optString(0);
        String[] commands = {"-i", array.optString(1), "-y",
                "-f", "image2",
                "-ss", "0",
                "-vframes", "1",
                array.optString(2)};
        AsyncExecuteTask asyncExecuteTask = new AsyncExecuteTask(new ExecuteCallback() {

            @Override
            public void apply(int returnCode, String ffmpegOut) {
                if(0 == returnCode) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("isKeep",false);
                    } catch (JSONException e) {}
                    result(webview, callbackId, OK, response);
                    ILog.d("mobile-ffmpeg", "compress finish: " + returnCode);
                } else {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("isKeep",false);
                        response.put("msg", "获取封面图失败");
                    } catch (JSONException e) {}
                    JSUtil.execCallback(webview, callbackId, response, JSUtil.ERROR, false);
                }
            }
        });
        // Arguments are quoted the same way as in buildCommand, so paths with spaces stay single
        // arguments once the string is split again.
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<commands.length; i++) {
            builder.append(quoteArgument(commands[i])).append(" ");
        }
        asyncExecuteTask.execute(builder.toString());
    }

    /**
     * Element 1 is the image array and element 2 the output file. A CompressException from
     * building the command, for example for an empty list or a missing field, is sent to the page
     * as an ERROR reply with its message, and nothing is run.
     */
    public void generateVideoFromImgs(final IWebview webview, JSONArray array) {
        final String callbackId = array.optString(0);
        JSONArray jsImages = array.optJSONArray(1);
        String outFile = array.optString(2);
        String command;
        try {
            command = CompressUtil.buildGenVideoCommand(jsImages, outFile);
            ILog.d("mobile-ffmpeg", "generateVideoFromImgs command" + command);
        } catch (CompressException ce) {
            result(webview, callbackId, ERROR, buildResponse(ce.getMessage()));
            return;
        }
        AsyncExecuteTask asyncExecuteTask = new AsyncExecuteTask(new ExecuteCallback() {

            @Override
            public void apply(int returnCode, String ffmpegOut) {
                if(0 == returnCode) {
                    ILog.d("mobile-ffmpeg", "generate finish: " + returnCode);
                    result(webview, callbackId, OK, buildResponse("生成影集成功"));
                } else {
                    result(webview, callbackId, ERROR, buildResponse("生成影集失败"));
                }
            }
        });
        asyncExecuteTask.execute(command);
    }

    /**
     * Same rule as CompressUtil.quoteArgument: use double quotes, or single quotes if the value
     * has a double quote; throw on a trailing backslash or on both quote kinds.
     */
    private static String quoteArgument(String value) {
        if (value == null) {
            value = "";
        }
        if (value.endsWith("\\")) {
            throw new CompressException("路径包含不支持的字符");
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        throw new CompressException("路径包含不支持的字符");
    }

    /**
     * Wraps a message as {"msg": msg}; a JSONException from put is ignored.
     */
    public JSONObject buildResponse(String msg) {
        JSONObject response = new JSONObject();
        try {
            response.put("msg", msg);
        } catch (JSONException ignore) {
        }
        return response;
    }

    /**
     * Sends a final reply that closes the JavaScript callback, OK for status OK and ERROR for any
     * other status.
     */
    private void result(IWebview webView, String callbackId, int status, JSONObject response){
        ILog.d(TAG, "result()-----status: "+status+" message: "+response.toString());
        if(OK == status){
            JSUtil.execCallback(webView, callbackId, response, JSUtil.OK, false);
        }else{
            JSUtil.execCallback(webView, callbackId, response, JSUtil.ERROR, false);
        }
    }

    /**
     * Like result, but keeps the JavaScript callback open so progress messages can follow, and
     * logs nothing.
     */
    private void keepResult(IWebview webView, String callbackId, int status, JSONObject response){
        if(OK == status){
            JSUtil.execCallback(webView, callbackId, response, JSUtil.OK, true);
        }else{
            JSUtil.execCallback(webView, callbackId, response, JSUtil.ERROR, true);
        }
    }

}
