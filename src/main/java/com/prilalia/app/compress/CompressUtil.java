/*
 * Turns page-supplied JSON options into mobile-ffmpeg command strings for two jobs: buildCommand
 * produces a trimmed, downscaled H.264/AAC re-encode of a video, with optional volume change or a
 * looped background track, and buildGenVideoCommand turns a list of images into a slideshow video.
 * buildCommand probes the source once with FFmpeg.getMediaInformation and reuses the result for
 * counting audio streams, sizing the output and capping the duration. Every path goes through
 * quoteArgument, because the caller runs the joined string and the quotes are what keep a path
 * with spaces together as one argument.
 */
package com.prilalia.app.compress;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.prilalia.app.util.ILog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompressUtil {

    private static final String TAG = "CompressVideo";
    private static final Map<String, String> fontsMap = new HashMap<>();
    private static final String fontsDir = "apps/H52EDD3B0/www/fonts";
    private static final String defaultFontName = "interest.ttf";

    /**
     * Builds the arguments in the order mobile-ffmpeg needs them: input options, inputs, audio
     * filter, encoder settings, size, length, then output. It returns a CompressBean holding the
     * list, the quoted joined string and the clipped duration in milliseconds. quoteArgument may
     * throw CompressException from here.
     */
    public static CompressBean buildCommand(JSONObject options) {
        List<String> commandList = new ArrayList<>();
        //-ss 01:24:07
        String startTime = options.optString("startTime", "00:00:00");
        // -ss comes before -i, so it is an input option and the source is seeked before decoding;
        // the default "00:00:00" starts at the beginning.
        commandList.add("-ss");
        commandList.add(startTime);

        String departure = options.optString("departure");
        commandList.add("-i");
        commandList.add(departure);
        // The probe result is used three times: the audio stream count here, the frame size in
        // buildResolution and the length below.
        MediaInformation mediaInformation = FFmpeg.getMediaInformation(departure);
        List<StreamInformation> streamInformationList = mediaInformation.getStreams();
        int audioCount = 0;
        for (int i = 0; i < streamInformationList.size(); i++) {
            String type = streamInformationList.get(i).getType();
            if ("audio".equals(type)) {
                audioCount++;
            }
        }

        JSONObject audio = options.optJSONObject("audio");
        if(audio != null) {
            // With originAudio true only the source's own audio is kept, scaled by originVolume
            // (default 1.0); otherwise the background track at audioInput is added as a second
            // input.
            if(audio.optBoolean("originAudio")) {
                commandList.add("-af");
                commandList.add("volume=" + audio.optDouble("originVolume", 1D));
            } else {
                String audioInput = audio.optString("audioInput");
                commandList.add("-i");
                commandList.add(audioInput);
                // When the source has no audio, the only audio left is the background track, so a
                // plain -af volume filter with bgmVolume (default 0.0) is enough and no mixing is
                // needed.
                if(audioCount == 0) {
                    commandList.add("-af");
                    commandList.add("volume=" + audio.optDouble("bgmVolume", 0D));
                } else {
                    commandList.add("-filter_complex");
                    // The source's audio streams are 0:a:0 to 0:a:audioCount-1; the background
                    // track is input 1.
                    commandList.add(buildAudioParams(audio, audioCount));
                }
            }
        }

        // The bitrates, codecs, CRF and preset are fixed and do not depend on the options.
        commandList.add("-b:v");
        commandList.add("1024k");
        commandList.add("-vcodec");
        commandList.add("libx264");
        commandList.add("-acodec");
        commandList.add("aac");
        commandList.add("-b:a");
        commandList.add("96k");
        commandList.add("-crf");
        commandList.add("25");
        commandList.add("-preset");
        commandList.add("superfast");

        // 分辨率
        int screenWidth = options.optInt("screenWidth");
        CompressBean compressBean = new CompressBean(screenWidth);
        // buildResolution returns null when the probe found no streams; in that case -s is left
        // out and the frame size is not changed.
        String resolution = buildResolution(mediaInformation, compressBean);
        if(!isBlank(resolution)) {
            commandList.add("-s");
            commandList.add(resolution);
        }

        // 构建输出文件路径
        String outputFilePath = options.optString("destination");
        // The length is the source duration, at most 60000 ms, and shorter still if the duration
        // option (in seconds) asks for less. Example: a 90000 ms source with duration 45 gives
        // 45000 ms and "-t 45". Because the division below is on a long, 45500 ms is written as
        // "-t 45".
        long duration = mediaInformation.getDuration();
        // at most 60 seconds
        if(duration > 60000L) {
            duration = 60000L;
        }
        int setDuration = options.optInt("duration", -1);
        if (setDuration != -1) {
            setDuration = setDuration * 1000;
            if (setDuration < duration) {
                duration = setDuration;
            }
        }
        commandList.add("-t");
        commandList.add(duration / 1000 + "");

        commandList.add("-y");//判断是否覆盖
        commandList.add(outputFilePath);

        compressBean.duration = duration;
        compressBean.commandList = commandList;
        // Every argument is quoted and followed by a space, so the string ends with a trailing
        // space.
        StringBuilder builder = new StringBuilder();
        for(int i=0; i < commandList.size(); i++) {
            builder.append(quoteArgument(commandList.get(i))).append(" ");
        }
        compressBean.commands = builder.toString();

        return compressBean;
    }

    /**
     * Fits the first stream that has a width and height into 960 pixels on its longer side and
     * records the scale factors in the bean. Example: 1080x1920 gives sizeScale 1.777…, height
     * 960, width 540, resolution "540x960" and both scales 2.0. A source of 960 or less on its
     * longer side keeps its size.
     */
    private static String buildResolution(MediaInformation mediaInformation, CompressBean compressBean) {
        List<StreamInformation> streamInformationList = mediaInformation.getStreams();
        if (streamInformationList.isEmpty()) {
            return null;
        }

        double height = 0, width = 0;
        int rotate = 0;
        for (StreamInformation streamInformation : streamInformationList) {
            // Only the first stream with both dimensions counts, which is normally the video
            // stream; a rotate tag that is not a number leaves rotate at 0.
            if (streamInformation.getHeight() != null && streamInformation.getWidth() != null) {
                height = streamInformation.getHeight();
                width = streamInformation.getWidth();
                String rotateValue = streamInformation.getMetadata("rotate");
                if (!isBlank(rotateValue)) {
                    try {
                        rotate = Integer.parseInt(rotateValue);
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;
            }
        }
        // 计算分辨率
        int originalWidth = (int) width;
        int originalHeight = (int) height;
        compressBean.srcWidth = originalWidth;
        compressBean.srcHeight = originalHeight;
        ILog.d(TAG, "Source width=" + width + ", height=" + height);
        // sizeScale is height/width, so a value above 1 means portrait and height is the side that
        // gets limited.
        double sizeScale = (double) originalHeight / originalWidth;
        // the longer side is limited to 960
        if (sizeScale > 1) {
            if (originalHeight > 960) {
                height = 960;
                width = 960 / sizeScale;
            }
        } else {
            if (originalWidth > 960) {
                width = 960;
                height = 960 * sizeScale;
            }
        }
        int targetWidth = (int) width;
        int targetHeight = (int) height;
        // Odd sizes are rounded up by one, because libx264 with its usual yuv420p output needs
        // even width and height; for example 541 becomes 542.
        if (targetWidth % 2 == 1) {
            targetWidth += 1;
        }
        if (targetHeight % 2 == 1) {
            targetHeight += 1;
        }
        String resolution = targetWidth + "x" + targetHeight;
        // The scales are computed from the unrounded width and height, so rounding up to an even
        // size does not change them.
        compressBean.xScale = originalWidth / width;
        compressBean.yScale = originalHeight / height;
        // A rotate tag of 90 or 270 means the stored frame is shown turned on its side, so width
        // and height are swapped in -s and the x and y scales swap with them.
        if(rotate == 90 || rotate == 270) {
            resolution = targetHeight + "x" + targetWidth;
            double temp = compressBean.xScale;
            compressBean.xScale = compressBean.yScale;
            compressBean.yScale = temp;
        }

        ILog.d(TAG, "分辨率: " + resolution + "，scale: (" + compressBean.xScale + "," + compressBean.yScale +")");
        return resolution;
    }

    /**
     * Example for audioCount=1:
     * "[0:a:0]volume=1.0[a0];[1:a]aloop=loop=-1:size=2e+09,volume=0.0[a1];[a0][a1]amix=inputs=2".
     */
    private static String buildAudioParams(JSONObject audio, int audioCount) {
        double originVolume = audio.optDouble("originVolume", 1D);
        double bgmVolume = audio.optDouble("bgmVolume", 0D);

        StringBuilder builder = new StringBuilder(80);
        // Each source audio stream gets its own volume label. Example for audioCount=2:
        // "[0:a:0]volume=1.0[a0];[0:a:1]volume=1.0[a1];…[a2];[a0][a1][a2]amix=inputs=3".
        for (int i=0; i< audioCount; i++) {
            builder.append("[0:a:").append(i).append("]").append("volume=").append(originVolume).append("[a").append(i).append("];");
        }
        // loop=-1 repeats the background track without end, so a track shorter than the clip keeps
        // playing; the -t option in buildCommand ends the output.
        builder.append("[1:a]")
                .append("aloop=loop=-1:size=2e+09").append(",volume=").append(bgmVolume)
                .append("[a").append(audioCount).append("];");
        for (int i=0; i< audioCount; i++) {
            builder.append("[a").append(i).append("]");
        }
        builder.append("[a").append(audioCount).append("]amix=inputs=").append(audioCount + 1);
        return builder.toString();
    }

    /**
     * Quotes with double quotes, or with single quotes when the value contains a double quote. A
     * value that ends in a backslash or contains both kinds of quote cannot be wrapped this way
     * and throws CompressException; null becomes an empty quoted argument.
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
     * Returns true for null, for an empty sequence and for one made only of whitespace.
     */
    public static boolean isBlank(CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each image is an object with "path" and "ratate"; an empty array throws CompressException
     * before anything is built. Each image becomes a looped input of IMAGE_DURATION seconds, is
     * fitted and padded to the 410x723 canvas, gets its fades, and all the results are joined in
     * order by concat.
     */
    public static String buildGenVideoCommand(JSONArray jsImages, String outPath) {
        int length = jsImages.length();
        if(length == 0) {
            throw new CompressException("请最少选择一张图片");
        }
        StringBuilder builder = new StringBuilder(80);
        try {
            for(int i=0; i<length; i++) {
                // -loop 1 repeats the still image as video frames, and the -t before each -i
                // limits that input to IMAGE_DURATION seconds.
                builder.append(" -loop 1")
                        .append(" -t ").append(VideoConfig.IMAGE_DURATION)
                        .append(" -i ").append(quoteArgument(jsImages.getJSONObject(i).getString("path")));
            }
            // The whole filter graph sits inside one pair of double quotes, which is closed after
            // the concat filter, so the caller sees it as a single argument.
            builder.append(" -filter_complex \"");
            for(int i=0; i<length; i++) {
                String subFilter = getExtraOptionsForGenVideo(jsImages.getJSONObject(i).getInt("ratate"));
                // The first scale fits the image inside 410x723 while keeping its aspect ratio: an
                // image wider than 410/723 gets width min(iw,410) and an automatic height,
                // otherwise height min(ih,723). Example: 1000x1000 has ratio 1, which is at least
                // 0.567, so it becomes 410x410 and is padded top and bottom to 410x723. The second
                // scale rounds both sides down to even numbers.
                builder.append(" [").append(i).append(":v]").append(subFilter == null ? "" : subFilter)
                        .append("scale=w='if(gte(iw/ih,")
                        .append(VideoConfig.IMAGE_WIDTH).append("/").append(VideoConfig.IMAGE_HEIGHT)
                        .append("),min(iw,").append(VideoConfig.IMAGE_WIDTH).append("),-1)':h='if(gte(iw/ih,")
                        .append(VideoConfig.IMAGE_WIDTH).append("/").append(VideoConfig.IMAGE_HEIGHT)
                        .append("),-1,min(ih,").append(VideoConfig.IMAGE_HEIGHT).append("))'")
                        .append(",scale=trunc(iw/2)*2:trunc(ih/2)*2")
                        .append(",setsar=sar=1/1")
                        .append(",pad=width=").append(VideoConfig.IMAGE_WIDTH)
                        .append(":height=").append(VideoConfig.IMAGE_HEIGHT)
                        .append(":x=(").append(VideoConfig.IMAGE_WIDTH).append("-iw)/2")
                        .append(":y=(").append(VideoConfig.IMAGE_HEIGHT).append("-ih)/2:color=").append(VideoConfig.IMAGE_BACKGROUND_COLOR);
                // The first image has no fade-in, so the slideshow starts at full brightness;
                // every image fades out over its last second.
                if(i != 0) {
                    builder.append(",fade=t=in:st=").append(VideoConfig.IMAGE_FADE_IN_START).append(":d=").append(VideoConfig.IMAGE_FADE_IN_DURATION);
                }
                builder.append(",fade=t=out:st=").append(VideoConfig.IMAGE_FADE_OUT_START).append(":d=").append(VideoConfig.IMAGE_FADE_OUT_DURATION)
                        .append("[v").append(i).append("];");
            }
        } catch (JSONException e) {
            // An image entry without its path or "ratate"
            throw new CompressException("图片信息不完整", e);
        }
        builder.append(" ");
        for(int i=0; i<length; i++) {
            builder.append("[v").append(i).append("]");
        }
        // Joins [v0]…[vN-1] one after another, video only and no audio, as yuv420p, and maps the
        // result as the only output stream.
        builder.append("concat=n=").append(length).append(":v=1:a=0,format=yuv420p[v]\"")
                .append(" -map [v] -c:v ").append(VideoConfig.IMAGE_ENCODER).append(" -r ").append(VideoConfig.IMAGE_FRAME_RATE)
                .append(" -y ").append(quoteArgument(outPath));
        String result = builder.toString();
        ILog.d("mobile-ffmpeg", result);
        return result;
    }

    /**
     * Gives the transpose filters, each ending in a comma, to put in front of the scale:
     * transpose=1 turns 90° clockwise, transpose=2 turns 90° counterclockwise, and two of those
     * turn 180°. Any other angle gets null, which means no rotation.
     */
    public static String getExtraOptionsForGenVideo(int rotate){
        if (rotate == 0) {
            return null;
        } else if (rotate == 90) {
            return "transpose=1,";
        } else if (rotate == 180) {
            return "transpose=2,transpose=2,";
        } else if (rotate == 270) {
            return "transpose=2,";
        }
        return null;
    }

}
