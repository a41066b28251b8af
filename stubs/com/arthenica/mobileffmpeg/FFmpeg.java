package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small working replacement for mobile-ffmpeg's entry class, which is not served and whose native
 * libraries load only on a device: it hands the work on to the machine's ffmpeg and ffprobe.
 */
public class FFmpeg {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)");
    private static final Set<Process> RUNNING = ConcurrentHashMap.newKeySet();

    /** Probes streams and format with ffprobe; null where ffprobe fails. */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_streams", "-show_format", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String json = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? new MediaInformation(new JSONObject(json)) : null;
        } catch (IOException | JSONException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Stops every running ffmpeg with SIGTERM (its output stays open), after which it exits with 255. */
    public static void cancel() {
        for (Process process : RUNNING) {
            process.toHandle().destroy();
        }
    }

    /**
     * Runs ffmpeg with these arguments, passes each progress time to the statistics callback and
     * returns ffmpeg's exit code, its output appended to output.
     */
    public static int execute(List<String> arguments, StringBuilder output) {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-hide_banner"));
        command.addAll(arguments);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            RUNNING.add(process);
            try {
                readProgress(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8), output);
                return process.waitFor();
            } finally {
                RUNNING.remove(process);
            }
        } catch (IOException e) {
            output.append(e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    /** Copies the text to output; each line (\r or \n ended) with a time is progress. */
    private static void readProgress(Reader reader, StringBuilder output) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            output.append((char) c);
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            Matcher matcher = TIME.matcher(line);
            if (matcher.find()) {
                Config.statistics(((Integer.parseInt(matcher.group(1)) * 60
                        + Integer.parseInt(matcher.group(2))) * 60
                        + Integer.parseInt(matcher.group(3))) * 1000
                        + Integer.parseInt(matcher.group(4)) * 10);
            }
            line.setLength(0);
        }
    }
}
