/*
 * Drives the device_info, uf_dio_proxy and copy_to_external channels through the Channels helper.
 * That helper starts MainActivity and answers Dart-style calls by idling the main looper until a
 * reply arrives. Each test builds a fresh Channels app, then checks the reply value or kind: a
 * level scored from memory, density and width, a proxy string taken from JVM properties, and
 * content Uris for files copied into the public Pictures and Movies folders. The copy test
 * registers Recording as the media store, so the values of the last insert can be inspected.
 */
package com.lanrovo.face_ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.MediaStoreProvider;

/** device_info, uf_dio_proxy and copy_to_external through their channels. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelsTest {

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void deviceInfoScoresMemoryDensityAndScreen() {
        // Sets the reported ABI list before the activity is built, so device_info sees a 64-bit
        // ARM entry.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        Channels app = new Channels();
        // This machine's memory is well above 4 GB; density 3 and 1233 px wide score 2 each.
        assertEquals(Collections.singletonMap("level", 2), app.call("face_ai/device_info", "getDeviceInfo", null).value);
        // A method the channel does not know is answered with notImplemented, not with an error.
        assertEquals("notImplemented", app.call("face_ai/device_info", "nope", null).kind);
    }

    @Test
    public void proxyIsReadFromTheJvmProperties() {
        Channels app = new Channels();
        // With neither proxy property set, the reply value is null.
        assertNull(app.call("uf_dio_proxy", "getPlatformProxy", null).value);
        // The properties are set after the app has started, yet the next call sees them, so the
        // handler reads them on each call.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        try {
            assertEquals("127.0.0.1:8888", app.call("uf_dio_proxy", "getPlatformProxy", null).value);
        } finally {
            // System properties are JVM-wide, so they are cleared even when the assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void copyToExternalPutsPicturesAndMoviesInThePublicFolders() throws Exception {
        Channels app = new Channels();
        // Installed after the app starts but before any copy call, so every insert the handler
        // makes reaches Recording.
        Robolectric.setupContentProvider(Recording.class, MediaStore.AUTHORITY);
        File photo = new File(app.activity.getCacheDir(), "p.jpg");
        File video = new File(app.activity.getCacheDir(), "v.mp4");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(video.toPath(), new byte[]{4, 5});

        String uri = (String) app.call("face_ai/copy_to_external", "copyToExternal", photo.getPath()).value;
        assertTrue(uri, uri.startsWith("content://media/external/images/"));
        // The row's date added is in seconds, its date taken in milliseconds.
        long now = System.currentTimeMillis();
        // DATE_ADDED is compared in seconds with a 60-second tolerance and DATE_TAKEN in
        // milliseconds with 60000, the same one-minute window in both units.
        assertEquals(now / 1000.0, Recording.last.getAsLong(MediaStore.MediaColumns.DATE_ADDED).doubleValue(), 60);
        assertEquals(now, Recording.last.getAsLong(MediaStore.MediaColumns.DATE_TAKEN).doubleValue(), 60_000);
        // The copy keeps its file name and lands in the facemage subfolder of the public Pictures
        // directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "facemage/p.jpg");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // A file already there is not copied again: its own Uri comes back.
        assertEquals(Uri.fromFile(copy).toString(), app.call("face_ai/copy_to_external", "copyToExternal", photo.getPath()).value);

        String videoUri = (String) app.call("face_ai/copy_to_external", "copyToExternal", video.getPath()).value;
        // The .mp4 file goes to the video collection rather than to images.
        assertTrue(videoUri, videoUri.startsWith("content://media/external/video/"));
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "facemage/v.mp4");
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(movie.toPath()));
    }

    /** The media store stand-in, keeping the values of its last insert. */
    public static class Recording extends MediaStoreProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; each insert
         * overwrites it.
         */
        static ContentValues last;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Recorded before delegating, so the test sees exactly the values the handler passed,
            // whatever the parent does with them.
            last = values;
            return super.insert(uri, values);
        }
    }
}
