/*
 * Plays a generated one-second clip through the download-cache-view-type platform view against a
 * local HTTP origin, then checks the cache on disk and the origin's request count. A first view
 * fills the cache and reports onPrepared and onCacheAvailable 100 on its own channel. A second
 * view for the same URL must reach ready without a new origin request. Two NetworkVideoView
 * instances then check that a cache listener set after the source still hears completion, and that
 * a local file set after a cached URL is the media item left prepared. runUntil drives the
 * Robolectric main looper while the origin server answers on its own thread.
 */
package com.lanrovo.face_ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydelor.video.networkplayer.NetworkVideoView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/** The download-cache-view-type view: plays a URL through the caching proxy, then from the cache. */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {

    /** Runs the main looper, letting the device's clock pass, until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // A minute of wall time, so the loop fails with "not done in time" instead of hanging when
        // the condition never holds.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("not done in time", System.currentTimeMillis() < deadline);
            // idleFor advances Robolectric's clock and runs the main-looper tasks due within it,
            // while the sleep gives the origin server and other background threads real time to
            // work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static boolean ready(PlatformView view) {
        // ExoPlayer's READY state is 3 and ENDED is 4, so a one-second clip that has already
        // played to its end still counts as ready.
        return ((PlayerView) view.getView()).getPlayer().getPlaybackState() >= Player.STATE_READY;
    }

    @Test
    public void viewCachesTheOriginAndReplaysFromTheCache() throws Exception {
        File clipFile = File.createTempFile("clip", ".mp4");
        // Needs ffmpeg on the PATH; it writes a one-second 160x120 test pattern at 10 fps, giving
        // real MP4 bytes the player can prepare.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "1", "-pix_fmt", "yuv420p", clipFile.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        byte[] clip = Files.readAllBytes(clipFile.toPath());
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress to build
        // base.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            // The count is what later shows that a view was served from the cache instead of the
            // origin.
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip);
            }
        });
        origin.start();
        try {
            String base = "http://127.0.0.1:" + origin.getAddress().getPort();
            Channels app = new Channels();
            List<String> toDart = new CopyOnWriteArrayList<>();
            // Each message sent toward Dart is kept as "channel method arguments", so the
            // assertions match whole strings.
            app.activity.getFlutterEngine().getDartExecutor().setDartReceiver((channel, call) ->
                    toDart.add(channel + " " + call.method + " " + call.arguments));
            PlatformViewFactory factory = app.activity.getFlutterEngine().getPlatformViewRegistry().getFactory("download-cache-view-type");

            PlatformView first = factory.create(app.activity, 0, Map.of("url", base + "/a.mp4"));
            // A view's channel is the view type plus "_" and its id, so "_0" is the first view.
            runUntil(() -> ready(first) && toDart.contains("download-cache-view-type_0 onCacheAvailable 100"));
            assertTrue(toDart.contains("download-cache-view-type_0 onPrepared null"));
            // Exactly one file in video-cache, byte-equal to the clip, shows the whole response
            // was stored.
            File[] cached = new File(app.activity.getExternalCacheDir(), "video-cache").listFiles();
            assertEquals(1, cached.length);
            assertArrayEquals(clip, Files.readAllBytes(cached[0].toPath()));
            first.dispose();

            PlatformView second = factory.create(app.activity, 1, Map.of("url", base + "/a.mp4"));
            runUntil(() -> ready(second));
            assertTrue(toDart.contains("download-cache-view-type_1 onCacheAvailable 100"));
            // The same URL in view 1 still leaves one origin request, so its playback came from
            // the cache.
            assertEquals(1, requests.get());

            // The shared proxy outlives a released player, and a listener set after the source is heard.
            NetworkVideoView third = new NetworkVideoView(app.activity);
            third.setDataSource(base + "/b.mp4");
            List<File> complete = new CopyOnWriteArrayList<>();
            third.setCacheListener((file, url, percent) -> {
                if (percent == 100) {
                    complete.add(file);
                }
            });
            runUntil(() -> !complete.isEmpty());
            assertArrayEquals(clip, Files.readAllBytes(complete.get(0).toPath()));
            // b.mp4 was not cached, so it makes the second request.
            assertEquals(2, requests.get());

            // A file set right after a cached URL is what stays prepared once the URL's lookup is back.
            NetworkVideoView fourth = new NetworkVideoView(app.activity);
            fourth.setDataSource(base + "/a.mp4");
            fourth.setDataSource(clipFile.getPath(), false);
            // No event marks the end of the URL's lookup, so the looper simply runs for one second
            // before the media item is read.
            long settle = System.currentTimeMillis() + 1000;
            runUntil(() -> System.currentTimeMillis() > settle);
            assertEquals(clipFile.getPath(), fourth.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        } finally {
            origin.stop(0);
            clipFile.delete();
        }
    }
}
