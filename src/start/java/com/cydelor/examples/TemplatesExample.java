/*
 * Runs as a Robolectric test started through JUnitCore from main, with the target folder passed as
 * a system property. The run method builds each template on disk with write and png, loads it
 * through Collage and Filter and prints what they report; it then asks WatermarkUtil where a
 * watermark goes on a 1080x1440 photo and on a collage, draws it on a plain picture and saves that
 * beside the templates.
 */
package com.cydelor.examples;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cydelor.common.ui.R;
import com.cydelor.mediabridgelib.bean.Collage;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.mediabridgelib.bean.watermark.Watermark;
import com.cydelor.mediabridgelib.bean.watermark.WatermarkUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * Example: writes a collage template and a filter template (plain files) into a folder, reads them
 * back with Collage and Filter, prints what they hold, and places a watermark on a picture.
 * Usage (see README): TemplatesExample DIR
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatesExample {

    public static void main(String[] args) {
        // JUnitCore creates the test instance itself, so the folder travels as a system property;
        // with no argument it is the relative templates folder, made absolute in run.
        System.setProperty("example.dir", args.length > 0 ? args[0] : "templates");
        org.junit.runner.Result result = new JUnitCore().run(TemplatesExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Failures are printed as stack traces first; the exit status is 0 only when the test
        // passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void write(File file, String text) throws Exception {
        // Creates any missing parent folders; Files.write then creates or overwrites the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void png(File file, int width, int height, int color) throws Exception {
        // A solid-colour image of the given size; PNG is lossless, so quality 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        // Robolectric's application context supplies the resources and display metrics used below.
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(System.getProperty("example.dir")).getAbsoluteFile();

        File collageDir = new File(dir, "collage/1_2_1_2");
        // Two cells of four numbers each, and one cover name per cell; both cells reuse cover.png.
        write(new File(collageDir, "config.json"), "{\"aspect_ratio\": 0.75, \"cells\": [[0, 0, 1, 0.5], [0, 0.5, 1, 1]],"
                + " \"covers\": [\"cover.png\", \"cover.png\"]}");
        // Black at alpha 128 of 255, about half transparent.
        png(new File(collageDir, "cover.png"), 90, 60, Color.argb(128, 0, 0, 0));
        png(new File(collageDir, "thumb.png"), 128, 128, Color.GRAY);
        Collage collage = new Collage(context, collageDir.getPath());
        System.out.println("collage " + collage.getPath());
        System.out.println("  aspect ratio " + collage.getAspectRatio() + ", " + collage.getCellsCount() + " cells");
        for (int i = 0; i < collage.getCellsCount(); i++) {
            // Both cell arrays are read by index, so each must hold getCellsCount entries.
            System.out.println("  cell " + i + ": " + collage.getCells()[i].toShortString()
                    + " (without aspect " + collage.getCellsWithOutAspect()[i].toShortString()
                    + ", width/height " + collage.getAspectRatio(i) + ")");
        }
        // covers[0] is read without a length check, so at least one cover must be returned.
        Bitmap[] covers = collage.createCovers();
        System.out.println("  mask: " + collage.hasMask() + ", covers: " + covers.length + " of "
                + covers[0].getWidth() + "x" + covers[0].getHeight()
                + ", thumbnail (xhdpi art on this screen): " + collage.getStateListThumbnail().getIntrinsicWidth() + " px");

        File filterDir = new File(dir, "filter/warm");
        // The shader adds 0.1 times percent to red; with percent 0.6 from params.json, red gains
        // 0.06.
        write(new File(filterDir, "fragment.fs"), "precision mediump float; varying vec2 vTextureCoord;"
                + " uniform sampler2D sTexture; uniform float percent;"
                + " void main() { vec4 c = texture2D(sTexture, vTextureCoord); gl_FragColor = vec4(c.r + 0.1 * percent, c.gba); }");
        write(new File(filterDir, "params.json"), "[{\"name\": \"percent\", \"value\": 0.6}]");
        write(new File(filterDir, "type.json"), "{\"type\": 0}");
        write(new File(filterDir, "string.json"), "{\"default\": \"Warm\", \"zh_CN\": \"\u6696\u8272\"}");
        Filter filter = new Filter(context, filterDir.getPath());
        filter.setName("Warm", "Colour", "\u8272\u5f69");
        System.out.println("filter " + filter);
        System.out.println("  name: " + filter.getName(Locale.ENGLISH) + ", category: " + filter.getCategoryName(Locale.ENGLISH)
                + " / " + filter.getCategoryName(Locale.SIMPLIFIED_CHINESE));
        System.out.println("  type " + filter.getType() + ", percent " + filter.getPercent() + ", params " + filter.getParamsCount()
                + ": " + filter.getParam(0));
        // Only fragment.fs is written into the folder, so the vertex shader printed comes from
        // Filter, not from a file written here.
        System.out.println("  vertex shader: " + filter.getVertexShader());
        System.out.println("  fragment shader: " + filter.getFragmentShader());

        // The watermark image here is one of the library's 40x40 icons.
        Watermark mark = new Watermark.Builder(R.drawable.icon_rotate_ui, R.drawable.icon_rotate_ui).build();
        // The same 1080x1440 rect is passed for both rectangle arguments.
        Rect photo = new Rect(0, 0, 1080, 1440);
        Rect place = WatermarkUtil.getFilterWatermarkPosition(context.getResources(), mark, photo, photo);
        System.out.println("watermark on a filtered 1080x1440 photo: " + place.toShortString());
        // Placement for a collage 1080 px wide with the collage's aspect ratio, narrowed to float.
        RectF onCollage = WatermarkUtil.getCollageWatermarkPosition(1080, (float) collage.getAspectRatio(), mark, context.getResources());
        System.out.println("watermark on the 1080 collage: " + onCollage.toShortString());
        Bitmap picture = Bitmap.createBitmap(photo.width(), photo.height(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(240, 230, 200));
        // A null source rect draws the whole watermark, scaled into place.
        new Canvas(picture).drawBitmap(mark.getImage(context.getResources()), null, place, null);
        File out = new File(dir, "watermarked.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Lists both template folders as they stand at the end of the run.
        System.out.println("watermarked picture: " + out + "; template files: " + Arrays.toString(collageDir.list())
                + " " + Arrays.toString(filterDir.list()));
    }
}
