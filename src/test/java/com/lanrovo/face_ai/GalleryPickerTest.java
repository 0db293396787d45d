/*
 * Drives the image picker and no-face dialog channels end to end. Picker tests fill a temporary
 * media folder with files made by ffmpeg or copied from the face photo, and set modification times
 * that fix their order in the grid. Each then opens Channels on that folder, sends a picker call,
 * starts the gallery activity the app asked for, taps grid cells and hands the gallery's result
 * back, which completes the pending reply. The helpers must run in that order: open, send,
 * gallery, tap, close. The remaining tests call gallery library parts directly: the recent cache,
 * extra-item insertion, photo lookup, PhotoView drawing, background jobs and the camera cell.
 */
package com.lanrovo.face_ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanrovo.face_ai.gallery.GallerySingleActivity;
import com.melnetor.gallery.GalleryDataServer;
import com.melnetor.gallery.GalleryUtil;
import com.melnetor.gallery.Property;
import com.melnetor.gallery.data.PhotoInfo;
import com.melnetor.gallery.util.RecentLruCache;
import com.melnetor.gallery.util.Utils;
import com.melnetor.gallery.version2.AbstractTypeItem;
import com.melnetor.gallery.version2.GalleryLayoutEx;
import com.melnetor.gallery.version2.LayoutAdapterEx;
import com.melnetor.gallery.viewholder.BaseViewHolder;
import com.melnetor.gallery.viewholder.CameraViewHolder;
import com.melnetor.gallery.widget.PhotoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import face.swap.changer.R;
import standin.MediaStoreProvider;

/** The image picker and the no-face dialog, called through their channels as Dart calls them. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickerTest {
    private static final String PICKER = "face_ai/image_picker";
    private static final String FACE_PHOTO = "/usr/share/doc/opencv-doc/examples/data/messi5.jpg";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test that uses it; gallery(), close() and pickSingle() read its activity, so it
     * must be set first.
     */
    private Channels app;

    @Test
    public void pickSingleImage() throws Exception {
        File media = tmp.newFolder("media");
        // Ages set the grid order: the 1000 ms test pattern is newer than the 5000 ms face photo,
        // so cell 0 has no face and cell 1 is the face photo.
        copyFacePhoto(media, "messi5.jpg", 5000);
        ffmpeg(media, "testsrc.jpg", 1000, "testsrc=size=320x240", "-frames:v", "1");
        app = open(media);

        // send returns a Reply whose kind stays null until the app answers, so the test can check
        // that nothing was replied while the gallery is open.
        Channels.Reply reply = app.send(PICKER, "pickSingleImage", null);
        ActivityController<? extends Activity> gallery = gallery();
        tap(gallery, 0); // the photo without a face: the dialog, no reply, the gallery stays
        // The dialog shows only once the face check has finished, so the test waits for it before
        // reading what was sent to Dart.
        idleUntil(() -> dialog() != null);
        // The first message to Dart is a logEvent call whose arguments map names the event.
        assertEquals("face_detect_error_popup", ((Map<?, ?>) app.toDart.get(0).arguments).get("eventName"));
        assertEquals("logEvent", app.toDart.get(0).method);
        assertNull(reply.kind);
        assertFalse(gallery.get().isFinishing());
        dialog().findViewById(R.id.alter_dialog_confirm).performClick();

        tap(gallery, 1);
        // Detecting the face and writing the copy can take long, hence the 120 s limit; the
        // gallery finishes itself once a pick is accepted.
        Channels.idleUntil(() -> gallery.get().isFinishing(), 120_000);
        close(gallery);
        // The reply is a one-element list with the copy's path: it goes to the cache's filePicker
        // folder, keeping the source's base name with a png extension.
        String path = (String) ((List<?>) reply.value).get(0);
        assertTrue(path, path.endsWith("/cache/filePicker/messi5.png"));
        assertTrue(new File(path).isFile());

        Channels.Reply cancelled = app.send(PICKER, "pickSingleImage", null);
        ActivityController<? extends Activity> second = gallery();
        // While a pick is pending, a second picker call is refused with the error code
        // already_active.
        assertEquals("already_active", app.call(PICKER, "pickImageMedia", null).code);
        second.get().onBackPressed();
        close(second);
        // Backing out of pickSingleImage answers a list holding one null, not an empty list.
        assertEquals(Collections.singletonList(null), cancelled.value);
    }

    @Test
    public void pickVideoMedia() throws Exception {
        File media = tmp.newFolder("media");
        ffmpeg(media, "clip.mp4", 2000, "testsrc=size=320x240:rate=10", "-t", "2");
        // "app" is also in the folder's path (app_flutter).
        copyFacePhoto(media, "app.jpg", 1000);
        app = open(media);

        Channels.Reply video = app.send(PICKER, "pickVideoMedia", null);
        // On the video tab the clip is the only cell, so tap 0 picks it.
        ActivityController<? extends Activity> gallery = gallery(); // opens on the video tab
        tap(gallery, 0);
        Channels.idleUntil(() -> gallery.get().isFinishing(), 120_000);
        close(gallery);
        Map<?, ?> map = (Map<?, ?>) video.value;
        assertEquals("video", map.get("type"));
        assertEquals(new File(media, "clip.mp4").getPath(), map.get("videoUrl"));
        // The clip was made with -t 2, so its duration is 2000 ms.
        assertEquals(2000L, ((Number) map.get("duration")).longValue());
        // For videos resize differs from the size: 320x240 is reported as 200x150, both scaled by
        // 0.625, which keeps the 4:3 shape.
        assertEquals("200x150", map.get("resize"));
        assertEquals(Arrays.asList(0, 320, 240), Arrays.asList(map.get("rotate"), map.get("width"), map.get("height")));

        Channels.Reply photo = app.send(PICKER, "pickVideoMedia", null);
        ActivityController<? extends Activity> photos = gallery();
        ((ViewPager) photos.get().findViewById(com.cydelor.gallery.R.id.viewPager)).setCurrentItem(2, false);
        tap(photos, 0);
        Channels.idleUntil(() -> photos.get().isFinishing(), 120_000);
        close(photos);
        map = (Map<?, ?>) photo.value;
        assertEquals("photo", map.get("type"));
        // The expected name app_org.png shows that the copy is named from the file's own name.
        assertTrue((String) map.get("imageUrl"), ((String) map.get("imageUrl")).endsWith("/app_flutter/CustomImage/app_org.png"));
        // A photo keeps the source's 548x342 size, and its resize equals that size.
        assertEquals(Arrays.asList(548, 342, "548x342"), Arrays.asList(map.get("width"), map.get("height"), map.get("resize")));
    }

    @Test
    public void pickSingleImageCopiesEachChosenFile() throws Exception {
        File media = tmp.newFolder("media");
        copyFacePhoto(media, "messi5.jpg", 1000);
        // Another photo of that name in another album, at 640x400.
        File other = new File(tmp.newFolder("media", "other"), "messi5.jpg");
        // Makes the second photo by scaling the face photo to 640x400; exit code 0 means ffmpeg
        // succeeded.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", FACE_PHOTO, "-vf", "scale=640:400", other.getPath())
                .inheritIO().start().waitFor());
        // At 2000 ms it is older than the 1000 ms copy, so it is cell 1 and the 548x342 copy is
        // cell 0.
        assertTrue(other.setLastModified(System.currentTimeMillis() - 2000));
        app = open(media);

        // Both sources are named messi5.jpg, so each pick writes filePicker/messi5.png.
        assertTrue(pickSingle(0, null).endsWith("/cache/filePicker/messi5.png"));
        // The second photo is copied and checked, not the first one's crop.
        Bitmap org = BitmapFactory.decodeFile(pickSingle(1, null).replace(".png", "_org.png"));
        // 640x400 shows the _org copy was made from the second source.
        assertEquals(Arrays.asList(640, 400), Arrays.asList(org.getWidth(), org.getHeight()));

        // A file without an extension in a folder with a dot in its name.
        File plain = new File(tmp.newFolder("my.album"), "goal");
        Files.copy(Paths.get(FACE_PHOTO), plain.toPath());
        // n is unused when a file is given; the name without an extension still gets .png, and the
        // dot in my.album is not taken as the start of an extension.
        assertTrue(pickSingle(-1, plain).endsWith("/cache/filePicker/goal.png"));
    }

    /** pickSingleImage answered by tapping the n-th cell, or by choosing the file as the gallery does. */
    private String pickSingle(int n, File file) throws Exception {
        Channels.Reply reply = app.send(PICKER, "pickSingleImage", null);
        ActivityController<? extends Activity> gallery = gallery();
        // A null file means tapping cell n; otherwise a PhotoInfo with only _data set goes
        // straight to onPhotoChoose, with no grid involved.
        if (file == null) {
            tap(gallery, n);
        } else {
            PhotoInfo info = new PhotoInfo();
            info._data = file.getPath();
            ((GallerySingleActivity) gallery.get()).onPhotoChoose(info);
        }
        Channels.idleUntil(() -> gallery.get().isFinishing(), 120_000);
        close(gallery);
        return (String) ((List<?>) reply.value).get(0);
    }

    @Test
    public void pickImageMediaAnswersEmptyMapOnCancel() throws Exception {
        app = open(tmp.newFolder("media"));
        Channels.Reply reply = app.send(PICKER, "pickImageMedia", null);
        ActivityController<? extends Activity> gallery = gallery();
        // Backing out without a choice cancels; pickImageMedia answers an empty map, where
        // pickSingleImage answers a list with a null.
        gallery.get().onBackPressed();
        close(gallery);
        assertEquals(Collections.emptyMap(), reply.value);
    }

    @Test
    public void videoRulesKeepTheGalleryOpen() throws Exception {
        File media = tmp.newFolder("media");
        // Newest first in the grid: short, long, narrow, small.
        ffmpeg(media, "small.mp4", 4000, "testsrc=size=160x100:rate=10", "-t", "2");
        ffmpeg(media, "narrow.mp4", 3000, "testsrc=size=640x128:rate=10", "-t", "2");
        ffmpeg(media, "long.mp4", 2000, "testsrc=size=160x128:rate=1", "-t", "301");
        ffmpeg(media, "short.mp4", 1000, "testsrc=size=320x240:rate=10", "-t", "0.5");
        app = open(media);

        Channels.Reply reply = app.send(PICKER, "pickVideoMedia", null);
        ActivityController<? extends Activity> gallery = gallery();
        // Hints in grid order: short (0.5 s), long (301 s), narrow (640x128) and small (160x100),
        // each breaking a different video rule.
        int[] hints = {R.string.str_more_one_second_hint, R.string.str_less_five_min_hint,
                R.string.str_aspect_hint, R.string.str_min_slide_hint};
        for (int i = 0; i < hints.length; i++) {
            tap(gallery, i);
            // Copied into an effectively final local for the lambda; each refused tap adds one
            // toast, so tap i must raise the count to i + 1.
            int shown = i + 1;
            idleUntil(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(gallery.get().getString(hints[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the four videos is accepted: the gallery stays open and the reply stays empty.
        assertFalse(gallery.get().isFinishing());
        assertNull(reply.kind);
    }

    @Test
    public void noFaceDialogAnswersTrueWhenDismissed() {
        app = new Channels();
        Channels.Reply reply = app.send("face_ai/no_face_dialog", "showNoFaceDialog", null);
        Channels.idleUntil(() -> dialog() != null, 10_000);
        assertEquals("face_detect_error_popup", ((Map<?, ?>) app.toDart.get(0).arguments).get("eventName"));
        assertNull(reply.kind);
        ((View) dialog().findViewById(R.id.alter_dialog_confirm).getParent()).performClick(); // the background
        // The reply arrives only once the dialog is dismissed, and it is true even when the
        // background was tapped.
        Channels.idleUntil(() -> reply.kind != null, 10_000);
        assertEquals(true, reply.value);

        // A second call shows a new dialog; confirming it also answers true.
        Channels.Reply confirmed = app.send("face_ai/no_face_dialog", "showNoFaceDialog", null);
        Channels.idleUntil(() -> dialog() != null, 10_000);
        dialog().findViewById(R.id.alter_dialog_confirm).performClick();
        Channels.idleUntil(() -> confirmed.kind != null, 10_000);
        assertEquals(true, confirmed.value);
    }

    @Test
    public void tappedPhotoIsReadWithoutLeavingItOpen() throws Exception {
        File media = tmp.newFolder("media");
        ffmpeg(media, "plain.jpg", 1000, "color=c=gray:s=320x240", "-frames:v", "1");
        app = open(media);
        app.send(PICKER, "pickSingleImage", null);
        ActivityController<? extends Activity> gallery = gallery();
        // Clears earlier records so only resources left open from here on are reported.
        ShadowCloseGuard.reset();
        tap(gallery, 0); // its size is read, then the no-face dialog shows
        idleUntil(() -> dialog() != null);
        // Each error carries the stack of where an unclosed resource was opened; none may run
        // through LayoutAdapterEx.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Log.getStackTraceString(open), Log.getStackTraceString(open).contains("LayoutAdapterEx"));
        }
    }

    @Test
    public void allTabOfOnlyVideosShowsNoEmptyNotice() throws Exception {
        File media = tmp.newFolder("media");
        ffmpeg(media, "clip.mp4", 1000, "testsrc=size=320x240:rate=10", "-t", "1");
        app = open(media);
        app.send(PICKER, "pickVideoMedia", null);
        ActivityController<? extends Activity> gallery = gallery();
        ViewPager pager = gallery.get().findViewById(com.cydelor.gallery.R.id.viewPager);
        // Page 0 is the tab that lists every kind of media; the folder holds only one video.
        pager.setCurrentItem(0, false);
        ((GalleryLayoutEx) ((ViewGroup) gallery.get().findViewById(android.R.id.content)).getChildAt(0)).notifyDataSetChanged();
        int notices = 0;
        // Counts the empty notices shown on every page the pager holds.
        for (int i = 0; i < pager.getChildCount(); i++) {
            notices += pager.getChildAt(i).findViewById(com.cydelor.gallery.R.id.rl_nullimage_alter).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(1, notices); // only the Photos page is empty
    }

    @Test
    public void recentListKeepsTheNewestPicks() {
        // Holds at most 10 entries; 50 single puts overflow it 40 times.
        RecentLruCache cache = new RecentLruCache(10);
        for (int i = 0; i < 50; i++) {
            cache.putAll(Collections.singletonList(photo("/p" + i)));
        }
        // Newest first: index 0 is the last put, /p49, and index 9 is /p40; /p0 to /p39 were
        // dropped.
        assertEquals("/p49", cache.getAll(false).get(0)._data);
        assertEquals("/p40", cache.getAll(false).get(9)._data);
    }

    @Test
    public void extraItemsAreInsertedOnceAtTheirPositions() {
        Property property = new Property();
        // Four extra items at positions 0 to 3, mixed into two photos.
        for (int position : new int[]{0, 1, 2, 3}) {
            property.typeItemList.add(new AbstractTypeItem() {
                @Override
                public PhotoInfo createPhotoInfo() {
                    return photo("x" + position);
                }

                @Override
                public int getViewType() {
                    return 100;
                }

                @Override
                public int getPosition() {
                    return position;
                }

                @Override
                public BaseViewHolder createViewHolder(Activity activity, ViewGroup parent, int viewType) {
                    // No view holder is built in this test, so null is enough.
                    return null;
                }
            });
        }
        List<String> names = new java.util.ArrayList<>();
        for (PhotoInfo info : GalleryUtil.collectPhotoInfos(property, Arrays.asList(photo("a"), photo("b")))) {
            names.add(info._data);
        }
        // Each item goes before the photo at its position; x2 and x3 point past the two photos and
        // come last, in order, and each appears once.
        assertEquals(Arrays.asList("x0", "a", "x1", "b", "x2", "x3"), names);
    }

    @Test
    public void photoInfoOfAMissingImageIsNull() {
        app = new Channels();
        // Id 999 matches no image in the media store, so the lookup gives null rather than
        // throwing.
        assertNull(GalleryUtil.getPhotoInfoFromUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999),
                app.activity.getContentResolver()));
    }

    @Test
    public void photoViewDrawsALoadedBitmap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoView view = new PhotoView(activity);
        // Lays the view out at 40x40 so drawing has a size.
        view.layout(0, 0, 40, 40);
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.onBitmapLoaded(red);
        Bitmap shot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // The middle pixel is red only if the loaded bitmap was drawn.
        assertEquals(Color.RED, shot.getPixel(20, 20));
    }

    @Test
    public void failedBackgroundJobDismissesItsDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The job throws; its dialog must still close.
        Utils.startBackgroundJob(activity, () -> {
            throw new SecurityException("delete refused");
        }, null);
        // The dialog shows at once, before the job has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Channels.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10_000);
    }

    @Test
    public void emptyGalleryWithCameraShowsTheCameraCell() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        Property property = new Property();
        // With the camera enabled and no photos, the camera cell is the only item.
        property.enableCamera = true;
        grid.setAdapter(new LayoutAdapterEx(activity, grid, property, "content", 100));
        activity.setContentView(grid);
        // Waits until the adapter has bound exactly one cell.
        Channels.idleUntil(() -> grid.getChildCount() == 1, 10_000);
        assertTrue(grid.getChildViewHolder(grid.getChildAt(0)) instanceof CameraViewHolder);
    }

    /** Makes a media file with ffmpeg; age orders the grid (newest first). */
    private static void ffmpeg(File dir, String name, long ageMs, String source, String... args) throws Exception {
        File out = new File(dir, name);
        // -y overwrites an existing output, and -f lavfi reads a generated source such as testsrc
        // or color.
        List<String> command = new java.util.ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", source));
        // Extra arguments such as -t or -frames:v go between the input and the output.
        command.addAll(Arrays.asList(args));
        // yuv420p keeps the output in a pixel format that common decoders read.
        command.addAll(Arrays.asList("-pix_fmt", "yuv420p", out.getPath()));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        // Sets the file's time ageMs in the past: the smaller the age, the newer the file and the
        // earlier its cell.
        assertTrue(out.setLastModified(System.currentTimeMillis() - ageMs));
    }

    private static void copyFacePhoto(File dir, String name, long ageMs) throws Exception {
        File out = new File(dir, name);
        Files.copy(Paths.get(FACE_PHOTO), out.toPath());
        // Sets the age as ffmpeg() does, for the same grid order.
        assertTrue(out.setLastModified(System.currentTimeMillis() - ageMs));
    }

    private static Channels open(File media) {
        // Points the media provider at the test folder, so the gallery lists only the files made
        // for this test.
        MediaStoreProvider.mediaFolder = media;
        return new Channels();
    }

    /** Starts the gallery the app asked for, as the device would, and waits until its grid has loaded. */
    private ActivityController<? extends Activity> gallery() throws Exception {
        // Runs pending looper work once, so the app's request to start the gallery has been
        // recorded.
        Channels.idleUntil(() -> true, 0);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        ActivityController<? extends Activity> gallery = Robolectric.buildActivity(type, started).setup();
        // One-element array, so the lambda can reset the time.
        long[] quietSince = {System.currentTimeMillis()};
        idleUntil(() -> {
            View root = gallery.get().getWindow().getDecorView();
            // While data is refreshing or a loading view shows, the quiet time restarts; the wait
            // ends after 300 ms with neither.
            if (GalleryDataServer.getInstance(app.activity).isRefreshData() || Start.loading(root)) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
        return gallery;
    }

    /** Taps the picture of the n-th cell of the grid on screen. */
    private static void tap(ActivityController<? extends Activity> gallery, int n) {
        // Runs pending work so the grid's latest layout is in place.
        Channels.idleUntil(() -> true, 0);
        RecyclerView grid = Start.shownGrid(gallery.get().getWindow().getDecorView(), com.cydelor.gallery.R.id.recyclerview);
        // findViewHolderForAdapterPosition returns null for a cell not laid out, so n must be a
        // cell on screen.
        grid.findViewHolderForAdapterPosition(n).itemView.findViewById(com.cydelor.gallery.R.id.photoview).performClick();
    }

    /** Hands the finished gallery's result back to the app. */
    private void close(ActivityController<? extends Activity> gallery) {
        Activity activity = gallery.get();
        // Ends the gallery's lifecycle before its result is delivered, as on a device.
        gallery.pause().stop().destroy();
        // Delivers the gallery's result code and intent to the app's activity as its activity
        // result.
        shadowOf(app.activity).receiveResult(gallery.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Lets the app process the result so the pending reply is set.
        Channels.idleUntil(() -> true, 0);
    }

    private static PhotoInfo photo(String path) {
        PhotoInfo info = new PhotoInfo();
        info._data = path;
        return info;
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so an earlier dismissed one reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) {
        // 120 s, the same limit as the picker waits.
        Channels.idleUntil(done, 120_000);
    }
}
