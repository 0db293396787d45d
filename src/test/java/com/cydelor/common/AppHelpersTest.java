/*
 * Checks three AppHelpers utilities under Robolectric: findTrack on a MediaExtractor over a clip
 * made by running ffmpeg, getPath on MediaStore, file and schemeless Uris and on null, and isEmpty
 * on null, empty, blank and plain strings.
 */
package com.cydelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.helpers.AppHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.Device;

/** The AppHelpers members the background jobs rest on: track selection, Uri to path, is-empty. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void trackSelectionTakesTheFirstTrackOfTheKind() throws Exception {
        File movie = new File(context.getCacheDir(), "clip.mp4");
        // A 64 x 48 test pattern with a sine tone, 0.2 s each, the video input given first so the
        // extractor lists it as track 0; -shortest ends the file with the shorter input.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=64x48:duration=0.2", "-f", "lavfi", "-i", "sine=duration=0.2",
                "-c:v", "libx264", "-c:a", "aac", "-shortest", movie.getPath()).inheritIO().start();
        // A non-zero exit means ffmpeg failed, and the rest of the test would read a missing file.
        assertEquals(0, ffmpeg.waitFor());
        // The device's extractor lists the file's tracks: video first, then audio.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, Uri.fromFile(movie), null);
        assertEquals(0, AppHelpers.findTrack(extractor, "video/"));
        assertEquals(1, AppHelpers.findTrack(extractor, "audio/"));
        // A kind with no matching track gives -1.
        assertEquals(-1, AppHelpers.findTrack(extractor, "text/"));
        extractor.release();
    }

    @Test
    public void uriToPathForMediaStoreFileAndPlainUris() {
        Device.install();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "p.jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/x");
        // The inserted row's relative path is Pictures/x, so getPath must resolve it under the
        // public Pictures directory as x/p.jpg.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "x/p.jpg");
        assertEquals(expected.getPath(), AppHelpers.getPath(context, uri));
        // A file Uri percent-encodes the space; getPath must give it back decoded.
        assertEquals("/sdcard/a b.mp4", AppHelpers.getPath(context, Uri.fromFile(new File("/sdcard/a b.mp4"))));
        assertEquals("/sdcard/c.mp4", AppHelpers.getPath(context, Uri.parse("/sdcard/c.mp4")));
        assertEquals(null, AppHelpers.getPath(context, null));
    }

    @Test
    public void isEmpty() {
        assertTrue(AppHelpers.isEmpty(null));
        assertTrue(AppHelpers.isEmpty(""));
        // Only null and the empty string count as empty; a single space does not.
        assertFalse(AppHelpers.isEmpty(" "));
        assertFalse(AppHelpers.isEmpty("x"));
    }
}
