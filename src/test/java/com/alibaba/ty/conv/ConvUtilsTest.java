/*
 * Checks the static helpers that copy bundled assets into the app's files, along with the small
 * audio and label functions. The copy tests rely on a version stored in shared preferences. A copy
 * overwrites its target only when that stored version differs, so a local edit survives a repeat
 * copy and is replaced once the version changes. The target directory is static state, so the test
 * restores "conv_my" in finally for later tests.
 */
package com.alibaba.ty.conv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConvUtilsTest {
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void assetDataIsCopiedOncePerVersion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String config = ConvUtils.readContent(ctx, "conversation.json");
        assertTrue(config.contains("assets_version"));
        // A missing asset yields null instead of throwing.
        assertNull(ConvUtils.readContent(ctx, "missing.json"));
        assertEquals(Arrays.asList("conversation.json"), ConvUtils.getCopyList(ctx.getAssets()));

        File copied = new File(ConvUtils.getModelPath(ctx), "conversation.json");
        assertEquals(new File(ctx.getFilesDir(), "conv_my/conversation.json"), copied);
        assertTrue(ConvUtils.copyAssetsData(ctx));
        assertEquals(config, read(copied));
        // Copying again while the stored version is unchanged leaves the edited file alone.
        Files.write(copied.toPath(), "edited".getBytes());
        assertTrue(ConvUtils.copyAssetsData(ctx));
        assertEquals("edited", read(copied));
        // Writing an older version into the preference makes the next copy overwrite the edit.
        ctx.getSharedPreferences("AliSR", Context.MODE_PRIVATE).edit().putString("version", "0.9").commit();
        assertTrue(ConvUtils.copyAssetsData(ctx));
        assertEquals(config, read(copied));

        File explicit = new File(ctx.getCacheDir(), "explicit");
        explicit.mkdirs();
        assertTrue(ConvUtils.copyAssetsToExplicitPath(ctx, explicit.getPath()));
        assertEquals(config, read(new File(explicit, "conversation.json")));

        // An empty directory name is refused.
        assertFalse(ConvUtils.setTargetDataDir(""));
        assertTrue(ConvUtils.setTargetDataDir("ty_yours"));
        try {
            assertTrue(ConvUtils.getModelPath(ctx).endsWith("/ty_yours"));
            // Copying a single asset fails until the target directory exists, because the call
            // does not create it.
            assertFalse(ConvUtils.setExternalAssetFile(ctx, "conversation.json"));
            new File(ConvUtils.getModelPath(ctx)).mkdirs();
            assertTrue(ConvUtils.setExternalAssetFile(ctx, "conversation.json"));
            assertEquals(config, read(new File(ConvUtils.getModelPath(ctx), "conversation.json")));
            assertFalse(ConvUtils.setExternalAssetFile(ctx, "missing.json"));
        } finally {
            ConvUtils.setTargetDataDir("conv_my");
        }
    }

    @Test
    public void audioMathAndStateLabels() {
        // Reads groups of four little-endian bytes: 01 00 00 00 is 1, 00 01 00 00 is 256, and the
        // two leftover bytes are dropped.
        assertArrayEquals(new int[] {1, 256}, ConvUtils.bytesToInts(new byte[] {1, 0, 0, 0, 0, 1, 0, 0, 9, 9}));
        // Shorts are written low byte first: 0x1234 becomes 34 12 and -2 becomes FE FF; null and
        // empty input both give null.
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF},
                ConvUtils.getBytes(new short[] {0x1234, -2}));
        assertNull(ConvUtils.getBytes(null));
        assertNull(ConvUtils.getBytes(new short[0]));

        assertEquals(10, ConvUtils.getVoiceVolume(new short[] {3, -1280, 200}));
        // A full-scale sample gives 100 and empty input gives 0.
        assertEquals(100, ConvUtils.getVoiceVolume(new short[] {32767}));
        assertEquals(0, ConvUtils.getVoiceVolume(new short[0]));
        // The same bytes read as 90 or 93 depending on the second argument.
        assertEquals(90, ConvUtils.getVoiceVolume(new byte[] {0x50, (byte) 0xC3, 0, 0, -10, -1, -1, -1}, 1));
        assertEquals(93, ConvUtils.getVoiceVolume(new byte[] {0x50, (byte) 0xC3, 0, 0, -10, -1, -1, -1}, 2));
        assertEquals(0, ConvUtils.getVoiceVolume(new byte[0], 1));
        assertEquals(Integer.MIN_VALUE, ConvUtils.getVoiceVolume(new byte[4], 1));

        assertEquals(5f, ConvUtils.clamp(5f, 0f, 10f), 0f);
        assertEquals(0f, ConvUtils.clamp(-1f, 0f, 10f), 0f);
        assertEquals(10f, ConvUtils.clamp(Float.NaN, 0f, 10f), 0f);
        assertEquals(3f, ConvUtils.clamp(5f, 10f, 3f), 0f);
        assertEquals(10, ConvUtils.clamp(11, 0, 10));
        assertEquals(0, ConvUtils.clamp(-1, 0, 10));
        assertEquals(3, ConvUtils.clamp(5, 10, 3));

        // Each dialog state code maps to a short label; an unknown code gives the empty string.
        assertEquals("听", ConvUtils.getDialogState(ConvConstants.DialogState.DIALOG_LISTENING.getCode()));
        assertEquals("空闲", ConvUtils.getDialogState(ConvConstants.DialogState.DIALOG_IDLE.getCode()));
        assertEquals("思考", ConvUtils.getDialogState(ConvConstants.DialogState.DIALOG_THINKING.getCode()));
        assertEquals("说", ConvUtils.getDialogState(ConvConstants.DialogState.DIALOG_RESPONDING.getCode()));
        assertEquals("", ConvUtils.getDialogState(99));
    }
}
