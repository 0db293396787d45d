/*
 * Checks the share channel's shareVideo and jumpIns answers against the activities the shadow
 * package manager knows. For each of three platforms, a share first fails while no matching app is
 * installed, then goes to that app with a content URI once an activity for sending videos is
 * added. Platform 3 opens a chooser with no app needed, and any other number starts nothing but
 * still reports success. jumpIns opens the given web page until an app accepting http links is
 * installed, then opens the profile in that app.
 */
package com.lanrovo.face_ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import standin.Device;

/** face_ai/share: shareVideo to each platform, jumpIns. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Indexed by the platform number, 0 to 2.
     */
    private static final String[] TARGETS = {"com.facebook.katana", "com.whatsapp", "com.instagram.android"};

    /**
     * Builds a map from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void install(Channels app, String pkg, IntentFilter filter) {
        // Implicit intents resolve only to activities declaring the default category, so the
        // filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Device.addActivity(shadowOf(app.activity.getPackageManager()), new ComponentName(pkg, pkg + ".Main"), filter);
    }

    @Test
    public void shareVideoReachesEachAppOnlyWhenInstalled() throws Exception {
        Channels app = new Channels();
        ShadowActivity started = shadowOf(app.activity);
        String video = "file://" + new File(app.activity.getCacheDir(), "v.mp4").getPath();
        // The expected URI: the provider authority plus the cache path of the file URL.
        Uri content = Uri.parse("content://face.swap.changer/cache/v.mp4");
        for (int platform = 0; platform < 3; platform++) {
            Map<?, ?> reply = (Map<?, ?>) app.call("face_ai/share", "shareVideo", args("video_url", video, "platform", platform)).value;
            // Before install the share fails, the error text names ActivityNotFoundException, and
            // nothing is started.
            assertEquals(false, reply.get("isSuccess"));
            assertTrue((String) reply.get("error"), ((String) reply.get("error")).contains("ActivityNotFoundException"));
            assertNull(started.getNextStartedActivity());

            install(app, TARGETS[platform], new IntentFilter(Intent.ACTION_SEND, "video/*"));
            reply = (Map<?, ?>) app.call("face_ai/share", "shareVideo", args("video_url", video, "platform", platform)).value;
            // A successful share answers exactly these three entries.
            assertEquals(args("isSuccess", true, "errorCode", 0, "error", ""), reply);
            Intent share = started.getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(TARGETS[platform], share.getPackage());
            assertEquals("video/*", share.getType());
            assertEquals(content, share.getParcelableExtra(Intent.EXTRA_STREAM));
            // The read grant lets the target app open the content URI.
            assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // The chooser needs no app; a video in the files folder is shared through the provider too.
        String inFiles = "file://" + new File(app.activity.getFilesDir(), "w.mp4").getPath();
        assertEquals(true, ((Map<?, ?>) app.call("face_ai/share", "shareVideo", args("video_url", inFiles, "platform", 3)).value).get("isSuccess"));
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A file in the files folder maps to the provider's files path.
        assertEquals(Uri.parse("content://face.swap.changer/files/w.mp4"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Any other platform shares nothing and reports success.
        assertEquals(true, ((Map<?, ?>) app.call("face_ai/share", "shareVideo", args("video_url", video, "platform", 7)).value).get("isSuccess"));
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void jumpInsOpensTheInstagramAppElseTheWebPage() {
        Channels app = new Channels();
        ShadowActivity started = shadowOf(app.activity);
        Map<String, Object> designer = args("designerName", "ann", "webUrl", "https://example.com/ann");

        // With no app for the link the web URL opens in any browser, since no package is set.
        assertEquals(true, app.call("face_ai/share", "jumpIns", designer).value);
        Intent web = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertNull(web.getPackage());
        assertEquals(Uri.parse("https://example.com/ann"), web.getData());

        IntentFilter profile = new IntentFilter(Intent.ACTION_VIEW);
        profile.addDataScheme("http");
        install(app, "com.instagram.android", profile);
        assertEquals(true, app.call("face_ai/share", "jumpIns", designer).value);
        Intent ins = started.getNextStartedActivity();
        assertEquals("com.instagram.android", ins.getPackage());
        assertEquals(Uri.parse("http://instagram.com/_u/ann"), ins.getData());
    }
}
