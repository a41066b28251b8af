package com.arthenica.mobileffmpeg;

/**
 * Small working replacement for mobile-ffmpeg's progress listener.
 */
public interface StatisticsCallback {

    void apply(Statistics statistics);
}
