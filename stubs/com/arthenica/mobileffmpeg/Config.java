package com.arthenica.mobileffmpeg;

/**
 * Small working replacement for mobile-ffmpeg's global settings: the one statistics callback that
 * every running ffmpeg reports its progress to.
 */
public class Config {

    private static volatile StatisticsCallback statisticsCallback;

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    static void statistics(int time) {
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            callback.apply(new Statistics(time));
        }
    }
}
