package com.arthenica.mobileffmpeg;

/**
 * Small working replacement for mobile-ffmpeg's progress update: how much output is written.
 */
public class Statistics {

    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** Milliseconds of output written so far. */
    public int getTime() {
        return time;
    }
}
