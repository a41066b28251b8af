/*
 * Robolectric tests that the manifest's application class starts and that EnvPlugin's
 * getChannelInfo answers with the channel values stored in the installed package. writePackage
 * builds a zip on disk, with or without a signing block. getChannelInfo points sourceDir at that
 * zip before it makes and starts a fresh plugin, then expects exactly one callback script.
 */
package com.prilalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appStartsAsXsyangApplicationFromManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof XsyangApplication);
    }

    @Test
    public void getChannelInfoAnswersChannelAndAdvertIdFromPackage() throws Exception {
        // The expected script holds the callback id given as the first argument, status 1, the
        // stored object with its keys in the same order, and false.
        String channel = "{\"channel\":\"huawei\",\"advertId\":\"ad-7\"}";
        assertEquals("callback(\"cb1\",1,{\"channel\":\"huawei\",\"advertId\":\"ad-7\"},false);",
                getChannelInfo(writePackage(channel.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void getChannelInfoAnswersEmptyObjectForPackageWithoutBlock() throws Exception {
        assertEquals("callback(\"cb1\",1,{},false);", getChannelInfo(writePackage(null)));
    }

    private String getChannelInfo(File apk) {
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().sourceDir = apk.getPath();
        EnvPlugin plugin = new EnvPlugin();
        plugin.onStart(application, null, new String[0]);
        List<String> scripts = new ArrayList<>();
        // scripts::add stands in for the page's webview, so every script the plugin sends is
        // collected.
        plugin.getChannelInfo(scripts::add, new JSONArray().put("cb1"));
        assertEquals(1, scripts.size());
        return scripts.get(0);
    }

    /** A zip with one entry; with a value, a signing block holding it under 0x71777777. */
    private File writePackage(byte[] channelValue) throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {1, 2, 3});
        }
        byte[] zip = zipBytes.toByteArray();
        byte[] block = new byte[0];
        if (channelValue != null) {
            // size counts everything but the leading 8-byte size: the pair length, the ID, the
            // value, the trailing size and the 16-byte magic. A 40-byte value gives 8 + 4 + 40 + 8
            // + 16 = 76, so the block takes 84 bytes.
            long size = 8 + 4 + channelValue.length + 8 + 16;
            block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(size).putLong(4 + channelValue.length).putInt(0x71777777)
                    .put(channelValue).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII)).array();
        }
        ByteBuffer end = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // With no archive comment, the end record is the last 22 bytes, and the central
        // directory's offset sits 16 bytes into it.
        int centralDirectory = end.getInt(zip.length - 22 + 16);
        // The offset is patched in zip itself before the copies below, because the block goes in
        // front of the central directory and moves it by block.length.
        end.putInt(zip.length - 22 + 16, centralDirectory + block.length);
        File apk = folder.newFile("app.apk");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(zip, 0, centralDirectory);
        out.write(block);
        out.write(zip, centralDirectory, zip.length - centralDirectory);
        Files.write(apk.toPath(), out.toByteArray());
        return apk;
    }
}
