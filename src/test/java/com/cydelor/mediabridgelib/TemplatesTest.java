/*
 * Writes collage and filter template folders under the Robolectric app's files directory and reads
 * them back through Collage, Filter and LocalizedString. It also checks WatermarkUtil rectangles
 * and BZFileUtil extraction. The write and png helpers create parent folders and store text or
 * solid-colour PNGs, and each test then builds the model from a root path and compares parsed
 * values. unzip starts the asynchronous extraction and idles the main looper until the listener
 * reports. Tests that change the default Locale or the static watermark mode restore it in a
 * finally block, so later tests see the usual state.
 */
package com.cydelor.mediabridgelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.robolectric.RuntimeEnvironment;

import com.cydelor.common.ui.R;
import com.cydelor.common.utils.FileUtils;
import com.cydelor.mediabridgelib.bean.Collage;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.mediabridgelib.bean.template.LocalizedString;
import com.cydelor.mediabridgelib.bean.watermark.Watermark;
import com.cydelor.mediabridgelib.bean.watermark.WatermarkUtil;
import com.cydelor.mediabridgelib.util.BZFileUtil;
import com.lanrovo.face_ai.Channels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Collage and filter templates read from folders written here, names, watermark placement, unzip. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every template path in these tests is resolved against this directory.
     */
    private final File dir = context.getFilesDir();

    /**
     * Parent folders are created first, so nested paths can be written in one call; an existing
     * file is overwritten.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Writes a size-by-size PNG filled with one colour; PNG is lossless, so the colour reads back
     * exactly at any pixel.
     */
    private void png(String path, int size, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void collageHoldsItsCellsCoversAndThumbnails() throws Exception {
        String root = new File(dir, "collage/1_2_1_2").getPath();
        // Cells are given as left, top, right, bottom fractions, and both covers name the same
        // mask file.
        write("collage/1_2_1_2/config.json",
                "{\"aspect_ratio\":1.5,\"cells\":[[0,0,0.5,1],[0.5,0,1,0.5]],\"covers\":[\"mask.png\",\"mask.png\"]}");
        png("collage/1_2_1_2/mask.png", 8, Color.RED);
        // Only cell 0 gets an image, which is why createCellThumb(1) below returns null.
        png("collage/1_2_1_2/cell0.png", 64, Color.BLUE);

        // Covers and masks load the config themselves, first thing on a new template.
        assertTrue(new Collage(context, root).hasMask());
        Bitmap[] covers = new Collage(context, root).createCovers();
        assertEquals(2, covers.length);
        // Both covers name mask.png, and assertSame shows that the same file name yields one
        // shared Bitmap rather than two decodes.
        assertSame(covers[0], covers[1]);
        assertEquals(Color.RED, covers[0].getPixel(4, 4));

        Collage collage = new Collage(context, root);
        assertEquals(2, collage.getCellsCount());
        // Cell 0 has right 0.5; getCells multiplies it by the aspect ratio 1.5 to give 0.75, while
        // getCellsWithOutAspect keeps the raw fractions.
        assertEquals(new RectF(0, 0, 0.75f, 1), collage.getCells()[0]);
        assertEquals(new RectF(0.5f, 0, 1, 0.5f), collage.getCellsWithOutAspect()[1]);
        // Cell 0 is 0.5 wide and 1 high, and 0.5 / 1 × 1.5 = 0.75. Index 2 is past the two cells
        // and yields -1.
        assertEquals(0.75, collage.getAspectRatio(0), 1e-6);
        assertEquals(-1, collage.getAspectRatio(2), 0);
        // Art is drawn for xhdpi (320 dpi); this screen is mdpi (160 dpi).
        assertEquals(32, collage.createCellThumb(0).getWidth());
        assertEquals(null, collage.createCellThumb(1));
        // A root with no config.json reports -1 cells rather than throwing.
        assertEquals(-1, new Collage(context, new File(dir, "none").getPath()).getCellsCount());
    }

    @Test
    public void filterHoldsShadersParamsTypeAndNames() throws Exception {
        String root = new File(dir, "filter/warm").getPath();
        write("filter/warm/fragment.fs", "void main() { gl_FragColor = vec4(1.0); }");
        // getParamsCount is the length of this array, and the entry named percent supplies
        // getPercent, 0.4.
        write("filter/warm/params.json", "[{\"name\":\"strength\",\"value\":2},{\"name\":\"percent\",\"value\":0.4}]");
        // Type 1 is read back below as FILTER_TYPE_SHARE_TO_UNLOCK.
        write("filter/warm/type.json", "{\"type\":1}");
        // getEnglishName below returns the default entry.
        write("filter/warm/string.json", "{\"default\":\"Warm\",\"zh_CN\":\"\u6696\"}");

        Filter filter = new Filter(context, root);
        assertEquals("void main() { gl_FragColor = vec4(1.0); }", filter.getFragmentShader());
        // No vertex shader file was written, yet a vertex shader containing gl_Position =
        // aPosition is returned.
        assertTrue(filter.getVertexShader().contains("gl_Position = aPosition"));
        assertEquals(2, filter.getParamsCount());
        assertEquals(0.4f, filter.getPercent(), 1e-6);
        assertEquals(Filter.FILTER_TYPE_SHARE_TO_UNLOCK, filter.getType());
        assertEquals("Warm", filter.getEnglishName());
        // The third argument answers getCategoryName for the zh_CN locale; other locales, such as
        // France, get the second.
        filter.setName("Warm", "Basic", "\u57fa\u7840");
        assertEquals("\u57fa\u7840", filter.getCategoryName(new Locale("zh", "CN")));
        assertEquals("Basic", filter.getCategoryName(Locale.FRANCE));
        assertEquals(filter, new Filter(context, root));
        // A loaded and an unloaded filter of one root hash alike; a filter made of shaders has no root.
        assertEquals(1, new HashSet<>(List.of(filter, new Filter(context, root))).size());
        // Two rootless filters built from the same shader strings compare equal, so contains finds
        // the fresh instance.
        assertTrue(List.of(filter, new Filter(context, "vs", "fs")).contains(new Filter(context, "vs", "fs")));

        // A folder with only a fragment shader: no params, a normal filter.
        write("filter/plain/fragment.fs", "x");
        Filter plain = new Filter(context, new File(dir, "filter/plain").getPath());
        assertEquals(0, plain.getParamsCount());
        // With no params.json, percent falls back to DEF_STRENGTH.
        assertEquals(Filter.DEF_STRENGTH, plain.getPercent(), 0);
        assertEquals(Filter.FILTER_TYPE_NORMAL, plain.getType());
        // Replaces the built-in vertex source that getVertexShader would otherwise return.
        plain.setVertexShader("custom");
        assertEquals("custom", plain.getVertexShader());

        // Each read closes the file it opened, plain or downloaded.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            new Filter(context, root).getParamsCount();
            new Filter(context, root, true).getParamsCount();
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    private static LocalizedString names(String json) {
        // Passes null as the first argument and feeds the JSON through an in-memory stream instead
        // of a file.
        return new LocalizedString(null, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void localizedStringFallsBackToDefault() {
        // The default Locale is JVM-wide, so it is saved here and restored in finally.
        Locale device = Locale.getDefault();
        try {
            // Only the language comes from the asked locale; the country is the device's.
            Locale.setDefault(Locale.CHINA);
            LocalizedString both = names("{\"default\":\"Warm\",\"zh_CN\":\"\u6696\"}");
            // Asked locale zh plus device country CN makes zh_CN, which has a key; German makes
            // de_CN, which has none, so the default is returned.
            assertEquals("\u6696", both.getString(Locale.CHINESE));
            assertEquals("Warm", both.getString(Locale.GERMAN));
            assertEquals("Warm", names("{\"default\":\"Warm\"}").getString(Locale.CHINESE));
            Locale.setDefault(Locale.US);
            // With the device locale set to US, zh becomes zh_US, which has no key, so the default
            // wins even though zh_CN exists.
            assertEquals("Warm", names("{\"default\":\"Warm\",\"zh_CN\":\"\u6696\"}").getString(Locale.CHINESE));
            // Unparseable JSON leaves no strings, and the no-argument getString returns null.
            assertEquals(null, names("not json").getString());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void watermarkPlacement() {
        Resources res = context.getResources();
        // A 40x40 image; left and bottom margins are in its pixels.
        Watermark mark = new Watermark.Builder(R.drawable.icon_rotate_ui, 0).left(30).bottom(20).scale(30).build();
        // The same rect serves as both frame and content, so the mark sits at the lower left: top
        // 600 - 43 - 86 = 471, right 64 + 86 = 150, bottom 600 - 43 = 557.
        Rect total = new Rect(0, 0, 1000, 600);
        // Height (2*1000 + 600)/30 = 86, width 86, margins scaled by 86/40: left 64, bottom 43.
        assertEquals(new Rect(64, 471, 150, 557), WatermarkUtil.getFilterWatermarkPosition(res, mark, total, total));
        WatermarkUtil.setMode(WatermarkUtil.MODE_SWEETSNAP);
        // The content rect is 800 high against a frame of 600, and the expected top moves down by
        // (800 - 600) / 2 = 100, from 471 to 571.
        try {
            // Centred vertically in a taller content rect.
            assertEquals(new Rect(64, 571, 150, 657),
                    WatermarkUtil.getFilterWatermarkPosition(res, mark, total, new Rect(0, 0, 1000, 800)));
        } finally {
            // setMode is static, so the mode is put back even when the assertion fails.
            WatermarkUtil.setMode(WatermarkUtil.MODE_SWEETSELIFE);
        }
        // Collage 900 square: height (2*900 + 900)/30 = 90, left 9, bottom-aligned 9 above the edge.
        assertEquals(new RectF(9, 801, 99, 891), WatermarkUtil.getCollageWatermarkPosition(900, 1f, mark, res));
        // A 3:2 photo in a 600x600 view from y 100: 600x400, mark 41 with margin 8 at its bottom right.
        assertEquals(new RectF(551, 551, 592, 592),
                WatermarkUtil.getCollageWatermarkPositionForModeView(0, 1.5f, mark, res, new RectF(0, 100, 600, 700)));
    }

    /**
     * Returns the listener's results, and after a lone success appends the last progress figures,
     * so one list holds the whole outcome.
     */
    private List<String> unzip(File zip, File out) {
        List<String> told = Collections.synchronizedList(new ArrayList<>());
        // Slot 0 holds bytes read and slot 1 the total from the latest progress call; only the
        // final values survive.
        long[] progress = new long[2];
        BZFileUtil.unzipByAsyncTask(zip.getPath(), out.getPath(), new FileUtils.OnUnzipListener() {
            @Override
            public void onUnzipSuccess(String path) {
                told.add("success");
            }

            @Override
            public void onUnzipFail(String path, String message) {
                told.add("fail:" + message.trim());
            }
        }, (path, read, total) -> {
            progress[0] = read;
            progress[1] = total;
        });
        // Idles the main looper until the first result arrives, failing after 10 seconds.
        Channels.idleUntil(() -> !told.isEmpty(), 10_000);
        // Whatever else the job posts comes right after its first result.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // After the pause, one more idle pass delivers any second result, which would lengthen the
        // list and fail the equality checks.
        Channels.idleUntil(() -> true, 1000);
        // Progress is appended only after exactly one success, so failures compare against a
        // one-entry list.
        if (told.equals(List.of("success"))) {
            told.add("progress " + progress[0] + "/" + progress[1]);
        }
        return told;
    }

    @Test
    public void unzipTellsExactlyOneResult() throws Exception {
        File zip = new File(dir, "t.zip");
        // 2000 copies of the 8-character word make 16000 bytes, the first part of the expected
        // 16002 total.
        String text = String.join("", Collections.nCopies(2000, "collage "));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry sits in a subfolder, so extraction must create folder a before writing the
            // file.
            out.putNextEntry(new ZipEntry("a/config.json"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("bb".getBytes(StandardCharsets.UTF_8));
        }
        File out = new File(dir, "unzipped");
        // Progress counts inflated bytes against the inflated total (16000 + 2).
        assertEquals(List.of("success", "progress 16002/16002"), unzip(zip, out));
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(out, "a/config.json").toPath()));

        // Cut inside the first entry's data: the read fails, and only the failure is told.
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            // Shrinks the archive in place, so the second unzip reads a damaged file.
            file.setLength(60);
        }
        assertEquals(List.of("fail:IO exception"), unzip(zip, new File(dir, "cut")));
        // A missing archive gives a distinct message from a damaged one.
        assertEquals(List.of("fail:file not found"), unzip(new File(dir, "none.zip"), new File(dir, "none")));
        assertNotNull(BZFileUtil.createTmpPicPath(context));
    }
}
