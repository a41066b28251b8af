package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small working replacement for mobile-ffmpeg's stream description: one stream of ffprobe's JSON.
 */
public class StreamInformation {

    private final JSONObject json;

    StreamInformation(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return json.optString("codec_type", null);
    }

    public Long getWidth() {
        return json.has("width") ? json.optLong("width") : null;
    }

    public Long getHeight() {
        return json.has("height") ? json.optLong("height") : null;
    }

    /**
     * A tag of the stream. ffprobe gives a stream's rotation only as display-matrix side data
     * (90, -180, -90 for rotate 90, 180, 270), so "rotate" falls back to that angle in 0-359.
     */
    public String getMetadata(String key) {
        JSONObject tags = json.optJSONObject("tags");
        String value = tags == null ? null : tags.optString(key, null);
        if (value != null || !"rotate".equals(key)) {
            return value;
        }
        JSONArray sideData = json.optJSONArray("side_data_list");
        for (int i = 0; sideData != null && i < sideData.length(); i++) {
            JSONObject item = sideData.optJSONObject(i);
            if (item != null && item.has("rotation")) {
                return String.valueOf(Math.floorMod(item.optInt("rotation"), 360));
            }
        }
        return null;
    }
}
