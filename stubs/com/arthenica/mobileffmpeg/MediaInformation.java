package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small working replacement for mobile-ffmpeg's probe result: ffprobe's JSON of streams and format.
 */
public class MediaInformation {

    private final JSONObject json;

    MediaInformation(JSONObject json) {
        this.json = json;
    }

    public List<StreamInformation> getStreams() {
        List<StreamInformation> streams = new ArrayList<>();
        JSONArray array = json.optJSONArray("streams");
        for (int i = 0; array != null && i < array.length(); i++) {
            streams.add(new StreamInformation(array.optJSONObject(i)));
        }
        return streams;
    }

    /** The duration in milliseconds; null where ffprobe gives none. */
    public Long getDuration() {
        JSONObject format = json.optJSONObject("format");
        double seconds = format == null ? Double.NaN : format.optDouble("duration");
        return Double.isNaN(seconds) ? null : Math.round(seconds * 1000);
    }
}
