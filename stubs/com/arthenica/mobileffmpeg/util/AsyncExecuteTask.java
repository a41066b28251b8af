package com.arthenica.mobileffmpeg.util;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for mobile-ffmpeg's background runner: runs ffmpeg with the arguments
 * of the command string on a thread of its own, then hands the return code and output on.
 */
public class AsyncExecuteTask {

    private final ExecuteCallback executeCallback;

    public AsyncExecuteTask(ExecuteCallback executeCallback) {
        this.executeCallback = executeCallback;
    }

    public void execute(String... command) {
        final List<String> arguments = new ArrayList<>();
        for (String part : command) {
            arguments.addAll(split(part));
        }
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int returnCode = FFmpeg.execute(arguments, output);
            executeCallback.apply(returnCode, output.toString());
        }, "ffmpeg").start();
    }

    /**
     * Spaces separate arguments; a pair of double or single quotes groups one and keeps the other
     * kind of quote inside it; a quote right after a backslash is a plain character.
     */
    private static List<String> split(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        char previous = 0;
        for (char c : command.toCharArray()) {
            boolean plain = previous == '\\';
            previous = c;
            if (quote != 0) {
                if (c == quote && !plain) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == ' ') {
                if (current != null) {
                    arguments.add(current.toString());
                    current = null;
                }
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                if ((c == '"' || c == '\'') && !plain) {
                    quote = c;
                } else {
                    current.append(c);
                }
            }
        }
        if (current != null) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
