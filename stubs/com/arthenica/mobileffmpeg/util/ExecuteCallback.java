package com.arthenica.mobileffmpeg.util;

/**
 * Small working replacement for mobile-ffmpeg's listener of a finished command.
 */
public interface ExecuteCallback {

    void apply(int returnCode, String commandOutput);
}
