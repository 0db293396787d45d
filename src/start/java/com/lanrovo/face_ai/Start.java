/*
 * Plays the Dart side and the user against the Android app in Robolectric. It parses command-line
 * arguments, prepares the simulated device's apps, storage and cache, builds MainActivity and
 * prints every call the app sends toward Dart. It can also create a platform view and play its
 * player, then sends at most one method call through the engine's DartExecutor. The activities
 * stack is shared by all user steps. idle() advances the looper and pushes or pops activities on
 * it. The answered flag is set by answer() and ends the final wait. The user steps run in a fixed
 * order: settle, folder, shot, tap, pick.
 */
package com.lanrovo.face_ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.melnetor.gallery.GalleryDataServer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import standin.Device;
import standin.MediaStoreProvider;

/**
 * The start: under Robolectric (the device's host here) it does the Dart side's and the user's part.
 * It builds MainActivity, sends one method call, runs the main looper until the call is answered and
 * prints the reply and any call sent back towards Dart.
 * Usage: ./start CHANNEL METHOD [JSON-ARGUMENTS] [--app PACKAGE …] [--media DIR] [--folder N] [--shot FILE] [--tap NAME] [--pick N] [--view TYPE JSON]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The unit separator character joins the arguments into one property value, so arguments with
     * spaces or commas arrive whole. An argument that itself holds this character would be split
     * in two.
     */
    private static final String SEPARATOR = "\u001f";
    /**
     * 300,000 ms, or five minutes. It bounds both the wait for the reply and the player's wait.
     */
    private static final long TIMEOUT_MS = 300_000;

    public static void main(String[] args) {
        // The sandbox loads this class again, so the arguments travel in a system property.
        System.setProperty("start.args", String.join(SEPARATOR, args));
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The stack of running activities. MainActivity is at the bottom, and peek() gives the one on
     * screen. idle() pushes the activities the app starts and pops the ones that finish.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Set by answer() from any of the three result callbacks, or directly when no call is sent.
     */
    private boolean answered;

    @Test
    public void run() throws Exception {
        List<String> positional = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        List<String> apps = new ArrayList<>();
        String viewParams = null;
        // If main did not set the property, splitting "" gives one empty string, which the isEmpty
        // test skips.
        String[] args = System.getProperty("start.args", "").split(SEPARATOR);
        for (int i = 0; i < args.length; i++) {
            // --view takes two values, the view type and its JSON parameters. Every option reads
            // its values with ++i, so an option given last without its value throws
            // ArrayIndexOutOfBoundsException.
            if (args[i].equals("--view")) {
                options.put("view", args[++i]);
                viewParams = args[++i];
            } else if (args[i].equals("--app")) {
                // --app may repeat, and each package is collected. Any other repeated option keeps
                // only its last value in the map.
                apps.add(args[++i]);
            } else if (args[i].startsWith("--")) {
                // For example, "--shot out.png" stores shot → out.png.
                options.put(args[i].substring(2), args[++i]);
            } else if (!args[i].isEmpty()) {
                positional.add(args[i]);
            }
        }
        Device.install();
        for (String app : apps) {
            install(app);
        }
        if (options.containsKey("media")) {
            MediaStoreProvider.mediaFolder = new File(options.get("media")).getAbsoluteFile();
        }
        // The device's shared storage is kept after the run, so what the app wrote there can be looked at.
        File storage = new File("target/device-storage").getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        System.out.println("device storage: " + storage);
        // The app's cache folder is kept after the run as well, as on a device between launches.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File keptCache = new File("target/app-cache").getAbsoluteFile();
        keptCache.mkdirs();
        // createSymbolicLink fails if the path already exists, so the cache directory is removed
        // first. File.delete only removes a directory that is empty.
        cache.delete();
        Files.createSymbolicLink(cache.toPath(), keptCache.toPath());
        System.out.println("app cache: " + keptCache);
        // setup() creates, starts and resumes MainActivity, so its Flutter engine exists before
        // the receiver and the view are hooked in.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.push(main);
        FlutterEngine engine = main.get().getFlutterEngine();
        // Calls toward Dart are only printed, and no reply is given to them.
        engine.getDartExecutor().setDartReceiver((channel, call) ->
                System.out.println("to Dart: " + channel + " " + call.method + " " + toJson(call.arguments)));

        Player player = null;
        if (options.containsKey("view")) {
            // The factory is found by the view type given with --view and builds view id 0 from
            // the parsed JSON.
            PlatformView view = engine.getPlatformViewRegistry().getFactory(options.get("view"))
                    .create(main.get(), 0, parse(viewParams));
            ((ViewGroup) main.get().findViewById(android.R.id.content)).addView(view.getView());
            System.out.println("view: " + view.getView());
            if (view.getView() instanceof PlayerView) {
                player = ((PlayerView) view.getView()).getPlayer();
                // play runs until the player is ready, has ended or has failed, and this happens
                // before any method call is sent.
                play(player);
            }
        }
        if (positional.size() >= 2) {
            // The first positional argument is the channel, the second the method, and an optional
            // third holds the JSON arguments. For example, "ch run {\"n\":1}" sends run with the
            // map {n: 1}.
            MethodCall call = new MethodCall(positional.get(1), positional.size() > 2 ? parse(positional.get(2)) : null);
            engine.getDartExecutor().handleMessageFromDart(positional.get(0), call, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    answer("reply: " + toJson(result));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    answer("error: " + errorCode + " " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    answer("notImplemented");
                }
            });
        } else {
            // With fewer than two positional arguments there is nothing to answer, so the wait
            // loop below ends at once.
            answered = true;
        }
        // One idle lets the call's immediate effects happen before the user steps look at the
        // screen.
        idle();
        // The user steps that read the screen wait first until nothing is loading.
        if (options.containsKey("shot") || options.containsKey("pick") || options.containsKey("folder")) {
            settle();
        }
        if (options.containsKey("folder")) {
            folder(Integer.parseInt(options.get("folder")));
        }
        if (options.containsKey("shot")) {
            shot(options.get("shot"));
        }
        if (options.containsKey("tap")) {
            View top = topWindow();
            // The id is looked up by name in the top window's package, which may be a dialog.
            View target = top.findViewById(top.getResources().getIdentifier(options.get("tap"), "id", top.getContext().getPackageName()));
            System.out.println("tap: " + options.get("tap"));
            target.performClick();
        }
        if (options.containsKey("pick")) {
            pick(Integer.parseInt(options.get("pick")));
        }
        // The deadline is measured in wall-clock time. Each round runs the looper and then sleeps
        // 10 ms, so threads that run outside the looper can make progress.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!answered && System.currentTimeMillis() < deadline) {
            idle();
            if (options.containsKey("pick") && pickRefused()) {
                // A refused pick ends the run normally, so the test passes without a reply.
                return;
            }
            Thread.sleep(10);
        }
        if (!answered) {
            throw new AssertionError("no reply within " + TIMEOUT_MS + " ms");
        }
        // The player's state is printed again after the reply, so the call's effect on playback
        // shows.
        if (player != null && positional.size() >= 2) {
            System.out.println(playerLine(player));
        }
    }

    /** Installs an app of that package whose one activity takes a shared video and http/https links. */
    private static void install(String app) throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // For example, app "com.example" gives the activity com.example.Main.
        ComponentName main = new ComponentName(app, app + ".Main");
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND, "video/*");
        share.addCategory(Intent.CATEGORY_DEFAULT);
        // The same component is added once per filter, so it matches both a video share and an
        // http/https link.
        Device.addActivity(shadowOf(packages), main, share);
        IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.addDataScheme("http");
        link.addDataScheme("https");
        Device.addActivity(shadowOf(packages), main, link);
        System.out.println("app: " + app);
    }

    /** As a user: taps the gallery's title to open the folder panel, then its n-th row; waits until the album has loaded. */
    private void folder(int n) throws Exception {
        View top = topWindow();
        String pkg = top.getContext().getPackageName();
        // The title, panel and row-name views are all looked up by resource name in the top
        // window's package.
        top.findViewById(top.getResources().getIdentifier("tvPhotos", "id", pkg)).performClick();
        settle();
        RecyclerView rows = top.findViewById(top.getResources().getIdentifier("rvFolder", "id", pkg));
        // This is null when row n is not laid out, for example when it lies off screen, so only
        // rows in view can be chosen.
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(n);
        if (row == null) {
            throw new AssertionError("no row " + n + " in the folder panel");
        }
        System.out.println("folder: row " + n + " of " + rows.getAdapter().getItemCount() + " "
                + ((TextView) row.itemView.findViewById(top.getResources().getIdentifier("tv_folder_name", "id", pkg))).getText());
        row.itemView.performClick();
        // The panel slides out (200 ms) before the album's grid is in the clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    /** Runs the looper until the app has been quiet for a while: no media loading, no picture loading. */
    private void settle() throws InterruptedException {
        // Settling is reached after 300 ms of real time in which the gallery is not refreshing and
        // no picture is loading in the top window. The hard limit is 60 s. For example, loading
        // that stops at 2 s ends the wait at about 2.3 s.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 60_000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            idle();
            // The GalleryDataServer is looked up for the top activity, and loading is checked in
            // the top window, which may be a dialog.
            if (GalleryDataServer.getInstance(activities.peek().get()).isRefreshData() || loading(topWindow())) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    /** A picture is still loading into the view or one inside it. */
    static boolean loading(View view) {
        // The tag checked is the one Glide uses to keep a view target's request. The search is
        // depth-first and stops at the first request still running.
        Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        if (request instanceof Request && ((Request) request).isRunning()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** As a user: taps the picture of the n-th cell of the gallery grid on screen. */
    private void pick(int n) {
        View top = topWindow();
        // The id may be used by more than one RecyclerView, so the search is limited to the one on
        // screen.
        RecyclerView grid = shownGrid(top, top.getResources().getIdentifier("recyclerview", "id", top.getContext().getPackageName()));
        RecyclerView.ViewHolder cell = grid == null ? null : grid.findViewHolderForAdapterPosition(n);
        if (cell == null) {
            throw new AssertionError("no cell " + n + " in the gallery grid on screen");
        }
        System.out.println("pick: cell " + n + " of " + grid.getAdapter().getItemCount());
        // The latest toast is saved before the tap. pickRefused can then tell a toast caused by
        // the pick from one that was already showing.
        toastBeforePick = ShadowToast.getLatestToast();
        cell.itemView.findViewById(top.getResources().getIdentifier("photoview", "id", top.getContext().getPackageName())).performClick();
    }

    /** The RecyclerView of that id that is on screen. */
    static RecyclerView shownGrid(View view, int id) {
        // A view counts only if it has the id, is shown, and has a non-empty part visible in the
        // window. The first match in depth-first order wins, and the cast assumes that view is a
        // RecyclerView.
        if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView grid = shownGrid(((ViewGroup) view).getChildAt(i), id);
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /**
     * Set only by pick, so pickRefused compares against it only after a pick.
     */
    private android.widget.Toast toastBeforePick;

    /** The pick was answered by the no-face dialog or a toast instead of a reply: says so. */
    private boolean pickRefused() {
        View top = topWindow();
        // The no-face dialog is recognised by its confirm button's id in the top window.
        if (top.findViewById(top.getResources().getIdentifier("alter_dialog_confirm", "id", top.getContext().getPackageName())) != null) {
            System.out.println("no-face dialog shown: the picked photo has no face; the gallery stays open");
            return true;
        }
        // Toasts are compared by identity, so any new toast counts, whatever its text.
        if (ShadowToast.getLatestToast() != toastBeforePick) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "; the gallery stays open");
            return true;
        }
        return false;
    }

    private void answer(String text) {
        System.out.println(text);
        answered = true;
    }

    /** Runs the main looper, starts what the app asked to start and hands finished activities' results back. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only one started intent is taken per call. Any others wait for the next idle.
        Activity top = activities.peek().get();
        Intent started = shadowOf(top).getNextStartedActivity();
        if (started != null) {
            // MATCH_DEFAULT_ONLY limits resolution to activities with the default category, which
            // both filters made by install have.
            ResolveInfo to = top.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY);
            System.out.println("started: " + started + (started.getExtras() != null ? " " + started.getExtras() : "") + shared(started)
                    + (to != null ? " package=" + to.activityInfo.packageName : ""));
            // An implicit intent, such as a share or a link, is only printed with the package that
            // resolves it. An activity is built only when the intent names a component.
            if (started.getComponent() != null) {
                activities.push(Robolectric.buildActivity(classOf(started), started).setup());
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        top = activities.peek().get();
        // MainActivity is never popped, because a pop needs at least two activities.
        if (activities.size() > 1 && top.isFinishing()) {
            ActivityController<? extends Activity> finished = activities.pop();
            Intent request = finished.getIntent();
            finished.pause().stop().destroy();
            // The finished activity's own intent is passed as the request, with the result code
            // and data it set. Here top is still the finished activity.
            shadowOf(activities.peek().get()).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The intent's whole data Uri, the stream it (or the one a chooser wraps) shares and whether it grants reading it. */
    private static String shared(Intent intent) {
        // Example output: " data=<uri> stream=<uri> read-granted". Each part is present only when
        // the intent carries it.
        String data = intent.getData() != null ? " data=" + intent.getData() : "";
        // A chooser holds the real share in EXTRA_INTENT, so that inner intent's stream and flags
        // are the ones reported.
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent sharing = target != null ? target : intent;
        Object stream = sharing.getParcelableExtra(Intent.EXTRA_STREAM);
        boolean read = (sharing.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
        return data + (stream == null ? "" : " stream=" + stream + (read ? " read-granted" : ""));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The component's class has to be on this classpath, or the run stops with an
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the device's clock run until the view's player is ready, has ended or failed, and no video is
     * still downloading into the cache; prints the player's state and the cache files.
     */
    private void play(Player player) throws InterruptedException {
        // Unfinished downloads are looked for in the video-cache folder inside the top activity's
        // external cache directory.
        File cache = new File(activities.peek().get().getExternalCacheDir(), "video-cache");
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // The Player states run from IDLE (1) to ENDED (4), so "< STATE_READY" means idle or
        // buffering. Each round moves the looper's clock 10 ms and also sleeps 10 ms of real time,
        // so loading done on other threads can progress.
        while (System.currentTimeMillis() < deadline && player.getPlayerError() == null
                && (player.getPlaybackState() < Player.STATE_READY || downloading(cache))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(playerLine(player));
        for (Tracks.Group track : player.getCurrentTracks().getGroups()) {
            // Only the first format of each track group is printed.
            System.out.println("track: " + track.getTrackFormat(0).sampleMimeType + " " + C.getFormatSupportString(track.getTrackSupport(0))
                    + (track.isSelected() ? " selected" : " not selected"));
        }
        for (File file : cache.exists() ? cache.listFiles() : new File[0]) {
            System.out.println("cache file: " + file + " " + file.length() + " bytes");
        }
    }

    /** The player's state, whether it plays when ready, and its error if any. */
    private static String playerLine(Player player) {
        // Indexed by the state value, 1 through 4. Index 0 is never used.
        String[] states = {"", "IDLE", "BUFFERING", "READY", "ENDED"};
        return "player: " + states[player.getPlaybackState()] + " playWhenReady=" + player.getPlayWhenReady()
                + (player.getPlayerError() != null ? " " + player.getPlayerError() : "");
    }

    private static boolean downloading(File cache) {
        // File.list returns null when the folder does not exist, which counts as not downloading.
        String[] partial = cache.list((dir, name) -> name.endsWith(".download"));
        return partial != null && partial.length > 0;
    }

    /** The decor view of the window on top: a showing dialog, else the top activity's. */
    private View topWindow() {
        // A dialog that is no longer showing is skipped, and the top activity's window is used
        // instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activities.peek().get().getWindow().getDecorView();
    }

    private void shot(String file) throws Exception {
        View view = topWindow();
        // The bitmap matches the top window's size, so a dialog gives a capture of the dialog
        // alone.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file + " " + view.getWidth() + "x" + view.getHeight());
    }

    /** JSON text to the values Flutter's standard codec hands over: maps, lists, strings, numbers, booleans, null. */
    static Object parse(String json) throws Exception {
        // Numbers stay as JSONTokener gives them. For example, {"a":[1,null]} becomes a map from a
        // to the list [1, null].
        return fromJson(new JSONTokener(json).nextValue());
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a Java null. Other scalars pass through as they are.
        return value == JSONObject.NULL ? null : value;
    }

    static String toJson(Object value) {
        if (value instanceof String) {
            // Strings are quoted here because wrap would return the bare string. The escaped
            // slashes that org.json writes are turned back into plain ones, so a URL prints as it
            // is.
            return JSONObject.quote((String) value).replace("\\/", "/");
        }
        // wrap turns maps and lists into JSON and turns null into JSONObject.NULL, which prints as
        // null.
        return String.valueOf(JSONObject.wrap(value)).replace("\\/", "/");
    }
}
