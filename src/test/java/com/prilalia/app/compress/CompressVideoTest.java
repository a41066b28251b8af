/*
 * Robolectric tests of the video plugin's actions and of the ffmpeg command that CompressUtil
 * builds. Input media are made with the machine's ffmpeg in one class-wide temporary folder, and
 * the 10-second source is made once and shared. Plugin tests read the page's side through Page,
 * which turns each callback script into a status, a message and a keep flag, and waits for scripts
 * that come later. Command tests pick single options out of buildCommand's commandList through
 * after.
 */
package com.prilalia.app.compress;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompressVideoTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String source;

    @BeforeClass
    public static void makeSource() throws Exception {
        // A 1280x720, 30 fps, 10-second test picture with a sine sound track; several tests need a
        // source with both video and audio.
        source = make("source.mp4", "-f", "lavfi", "-i", "testsrc2=s=1280x720:r=30:d=10",
                "-f", "lavfi", "-i", "sine=d=10", "-c:v", "libx264", "-preset", "ultrafast");
    }

    @Test
    public void compressWritesScaledVideoWithProgress() throws Exception {
        String out = path("compressed.mp4");
        Page page = new Page();
        // Compresses 2 seconds from 00:00:01. screenWidth 360 is given, yet 960x540 is expected:
        // the 1280x720 source with its longer side at 960.
        plugin().compress(page, new JSONArray().put("cb").put(new JSONObject().put("departure", source)
                .put("destination", out).put("startTime", "00:00:01").put("duration", 2).put("screenWidth", 360)));
        JSONObject callback = page.next();
        // At least one progress script must come first, each with keep true, isKeep true and a
        // whole number as msg.
        assertTrue(callback.getBoolean("keep"));
        for (; callback.getBoolean("keep"); callback = page.next()) {
            assertTrue(callback.getJSONObject("message").getBoolean("isKeep"));
            assertTrue(callback.toString(), callback.getJSONObject("message").getString("msg").matches("\\d+"));
        }
        // The loop stops at the first script with keep false, which must have status 1.
        assertEquals(1, callback.getInt("status"));
        assertEquals(false, callback.getJSONObject("message").getBoolean("isKeep"));
        StreamInformation video = video(FFmpeg.getMediaInformation(out));
        assertEquals(960L, (long) video.getWidth());
        assertEquals(540L, (long) video.getHeight());
    }

    @Test
    public void cancelCompressStopsTheRunningCompress() throws Exception {
        Page compressing = new Page();
        CompressVideoFeatureImpl plugin = plugin();
        plugin.compress(compressing, new JSONArray().put("cb1").put(new JSONObject()
                .put("departure", source).put("destination", path("cancelled.mp4"))));
        // Waiting for a progress script means ffmpeg is running before the cancel is sent.
        assertTrue(compressing.next().getBoolean("keep"));
        Page cancelling = new Page();
        plugin.cancelCompress(cancelling, new JSONArray().put("cb2"));
        // cancelCompress answers its own callback, cb2, with status 1 and keep false.
        assertEquals("{\"status\":1,\"message\":{\"msg\":\"取消成功\"},\"keep\":false}", cancelling.next().toString());
        // The compress callback then ends with status 2 and the cancel message, after any queued
        // progress scripts.
        JSONObject last = compressing.last();
        assertEquals(2, last.getInt("status"));
        assertEquals("转码已取消", last.getJSONObject("message").getString("msg"));
    }

    @Test
    public void getFirstPictureWritesImageOrAnswersError() throws Exception {
        String image = path("first.jpg");
        Page page = new Page();
        plugin().getFirstPicture(page, new JSONArray().put("cb").put(source).put(image));
        assertEquals(1, page.last().getInt("status"));
        assertTrue(new File(image).length() > 0);

        // A missing input must give status 2 and the error message. The same Page is reused, and
        // last skips any keep scripts.
        plugin().getFirstPicture(page, new JSONArray().put("cb").put(path("missing.mp4")).put(image));
        JSONObject last = page.last();
        assertEquals(2, last.getInt("status"));
        assertEquals("获取封面图失败", last.getJSONObject("message").getString("msg"));
    }

    @Test
    public void generateVideoFromImgsMakesThreeSecondsAnImage() throws Exception {
        String wide = make("wide.png", "-f", "lavfi", "-i", "testsrc2=s=640x360", "-frames:v", "1");
        String tall = make("tall.png", "-f", "lavfi", "-i", "testsrc2=s=300x500", "-frames:v", "1");
        String out = path("album.mp4");
        Page page = new Page();
        // One 640x360 image at ratate 0 and one 300x500 image at ratate 90. The album must come
        // out at 410x722 and 6000 ms long, within 100 ms.
        plugin().generateVideoFromImgs(page, new JSONArray().put("cb").put(new JSONArray()
                .put(new JSONObject().put("path", wide).put("ratate", 0))
                .put(new JSONObject().put("path", tall).put("ratate", 90))).put(out));
        assertEquals("{\"status\":1,\"message\":{\"msg\":\"生成影集成功\"},\"keep\":false}", page.last().toString());
        MediaInformation album = FFmpeg.getMediaInformation(out);
        assertEquals(410L, (long) video(album).getWidth());
        assertEquals(722L, (long) video(album).getHeight());
        assertEquals(6000, album.getDuration(), 100);

        // An empty image list is refused with status 2.
        plugin().generateVideoFromImgs(page, new JSONArray().put("cb").put(new JSONArray()).put(out));
        assertEquals("{\"status\":2,\"message\":{\"msg\":\"请最少选择一张图片\"},\"keep\":false}", page.last().toString());
    }

    @Test
    public void buildCommandCapsTheLongerSideAt960AndEvensOddSizes() throws Exception {
        String landscape = make("landscape.mp4", "-f", "lavfi", "-i", "testsrc2=s=1000x562:d=0.1");
        String portrait = make("portrait.mp4", "-f", "lavfi", "-i", "testsrc2=s=562x1000:d=0.1");
        // Sets rotate=90 on the copy's video stream without re-encoding, so the stored frames stay
        // 1280x720.
        String rotated = make("rotated.mp4", "-i", source, "-c", "copy", "-metadata:s:v:0", "rotate=90");
        String small = make("small.mp4", "-f", "lavfi", "-i", "testsrc2=s=320x240:d=0.1");
        // 1000x562 is capped to 960x540 and 562x1000 to 540x960. The rotated source also gives
        // 540x960, so its sides are swapped. 320x240 is under the cap and stays unchanged.
        assertEquals("960x540", after(build(landscape, new JSONObject()), "-s"));
        assertEquals("540x960", after(build(portrait, new JSONObject()), "-s"));
        assertEquals("540x960", after(build(rotated, new JSONObject()), "-s"));
        assertEquals("320x240", after(build(small, new JSONObject()), "-s"));
    }

    @Test
    public void buildCommandCapsAt60SecondsAndTakesAShorterPageDuration() throws Exception {
        // Sixty-one one-second 16x16 frames: just over the 60-second cap, yet quick to make.
        String minute = make("minute.mp4", "-f", "lavfi", "-i", "color=s=16x16:r=1:d=61");
        // -t is 60 with no duration, the page's 10 when that is shorter, and still 60 for 100.
        assertEquals("60", after(build(minute, new JSONObject()), "-t"));
        assertEquals("10", after(build(minute, new JSONObject().put("duration", 10)), "-t"));
        assertEquals("60", after(build(minute, new JSONObject().put("duration", 100)), "-t"));
    }

    @Test
    public void buildCommandChoosesTheAudioBranch() throws Exception {
        String silent = make("silent.mp4", "-f", "lavfi", "-i", "testsrc2=s=320x240:d=1");
        String music = make("music.m4a", "-f", "lavfi", "-i", "sine=f=600:d=1");
        JSONObject origin = new JSONObject().put("originAudio", true).put("originVolume", 0.5);
        // Keeping the source sound at originVolume 0.5 gives a single -af volume filter.
        assertEquals("volume=0.5", after(build(source, new JSONObject().put("audio", origin)), "-af"));
        JSONObject background = new JSONObject().put("audioInput", music).put("bgmVolume", 0.3);
        List<String> overSilence = build(silent, new JSONObject().put("audio", background));
        // Over a silent video, the music is the last -i input, and bgmVolume 0.3 becomes its -af
        // volume.
        assertEquals(music, overSilence.get(overSilence.lastIndexOf("-i") + 1));
        assertEquals("volume=0.3", after(overSilence, "-af"));
        // Over the source, which has sound, the same background options give a -filter_complex.
        assertNotNull(after(build(source, new JSONObject().put("audio", background)), "-filter_complex"));
    }

    @Test
    public void compressMixesBackgroundMusicWithEverySourceTrack() throws Exception {
        // One video stream and two sine audio tracks, each mapped so that all three stay in the
        // file.
        String twoTracks = make("two-tracks.mp4", "-f", "lavfi", "-i", "testsrc2=s=320x240:d=2",
                "-f", "lavfi", "-i", "sine=d=2", "-f", "lavfi", "-i", "sine=f=220:d=2",
                "-map", "0", "-map", "1", "-map", "2", "-c:v", "libx264", "-preset", "ultrafast");
        String music = make("music.m4a", "-f", "lavfi", "-i", "sine=f=600:d=1");
        String out = path("mixed.mp4");
        Page page = new Page();
        plugin().compress(page, new JSONArray().put("cb").put(new JSONObject().put("departure", twoTracks)
                .put("destination", out).put("audio", new JSONObject().put("audioInput", music))));
        assertEquals(1, page.last().getInt("status"));
        // One second of music mixed into a 2-second video must leave the output 2 seconds long,
        // within 100 ms.
        assertEquals(2000, FFmpeg.getMediaInformation(out).getDuration(), 100);
    }

    @Test
    public void quoteArgumentRefusesTrailingBackslashAndBothQuotes() throws Exception {
        // A destination ending in a backslash, and one holding both kinds of quote, must each be
        // refused.
        for (String destination : new String[] {"out\\", "a\"b'c.mp4"}) {
            try {
                build(source, new JSONObject().put("destination", destination));
                // fail throws AssertionError, which the catch below does not take, so a build that
                // goes through fails the test.
                fail(destination);
            } catch (CompressException e) {
                assertEquals("路径包含不支持的字符", e.getMessage());
            }
        }
    }

    @Test
    public void getExtraOptionsForGenVideoTurnsClockwise() {
        // 90 and 270 are one transpose each and 180 is two; 0 and other angles such as 45 give
        // null.
        assertNull(CompressUtil.getExtraOptionsForGenVideo(0));
        assertEquals("transpose=1,", CompressUtil.getExtraOptionsForGenVideo(90));
        assertEquals("transpose=2,transpose=2,", CompressUtil.getExtraOptionsForGenVideo(180));
        assertEquals("transpose=2,", CompressUtil.getExtraOptionsForGenVideo(270));
        assertNull(CompressUtil.getExtraOptionsForGenVideo(45));
    }

    private static CompressVideoFeatureImpl plugin() {
        CompressVideoFeatureImpl plugin = new CompressVideoFeatureImpl();
        plugin.onStart(RuntimeEnvironment.getApplication(), null, new String[0]);
        return plugin;
    }

    private static List<String> build(String departure, JSONObject options) throws Exception {
        // The caller's options object is changed in place: departure is put into it.
        return CompressUtil.buildCommand(options.put("departure", departure)).commandList;
    }

    private static String after(List<String> command, String option) {
        int index = command.indexOf(option);
        // The argument after the first occurrence of the option, or null where the option is
        // absent.
        return index < 0 ? null : command.get(index + 1);
    }

    private static StreamInformation video(MediaInformation information) {
        for (StreamInformation stream : information.getStreams()) {
            if ("video".equals(stream.getType())) {
                return stream;
            }
        }
        throw new AssertionError("no video stream");
    }

    private static String path(String name) {
        // All files share the class folder, so tests that reuse a name such as music.m4a overwrite
        // each other's file.
        return new File(folder.getRoot(), name).getPath();
    }

    /** Makes a media file with the machine's ffmpeg. */
    private static String make(String name, String... arguments) throws Exception {
        // -v error limits ffmpeg's output to errors, -y lets an existing file be overwritten, and
        // the exit code must be 0.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error"));
        command.addAll(List.of(arguments));
        command.addAll(List.of("-y", path(name)));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return path(name);
    }

    /** The page: each script that reaches it, read back as status, message and keep flag. */
    private static class Page implements IWebview {
        /**
         * "cb" with at most one digit, a one-digit status, the message object and the keep flag;
         * the greedy message group backtracks to the final ",true);" or ",false);".
         */
        private static final Pattern CALLBACK = Pattern.compile("callback\\(\"cb\\d?\",(\\d),(.*),(true|false)\\);");
        /**
         * Scripts may arrive from a thread other than the test's, and poll waits for them.
         */
        private final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();

        @Override
        public void evalJS(String js) {
            scripts.add(js);
        }

        JSONObject next() throws Exception {
            // Waits up to 60 seconds; no script in that time fails with "no callback".
            String js = scripts.poll(60, SECONDS);
            assertNotNull("no callback", js);
            Matcher matcher = CALLBACK.matcher(js);
            assertTrue(js, matcher.matches());
            return new JSONObject().put("status", Integer.parseInt(matcher.group(1)))
                    .put("message", new JSONObject(matcher.group(2)))
                    .put("keep", Boolean.parseBoolean(matcher.group(3)));
        }

        JSONObject last() throws Exception {
            JSONObject callback = next();
            while (callback.getBoolean("keep")) {
                callback = next();
            }
            return callback;
        }
    }
}
