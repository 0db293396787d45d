/*
 * Builds a vertical screen in a Robolectric activity and drives its controls with synthetic
 * touches, then saves a PNG of the window. The screen holds an editor view that takes the spare
 * height, two text views made from attribute sets, and a seek bar. After one looper run gives the
 * views their sizes, four items are added to the editor and dragged or tapped. Each touch point
 * comes from the item's size and its own matrix. The seek bar is then pressed and dragged, and the
 * decor view is drawn into a bitmap. main runs the test class through JUnitCore, and the output
 * path reaches run through a system property.
 */
package com.cydelor.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cydelor.common.ui.R;
import com.cydelor.common.ui.editor.BitmapTransWidget;
import com.cydelor.common.ui.editor.ColorTextDisplay;
import com.cydelor.common.ui.editor.CtrlTransEditorView;
import com.cydelor.common.ui.editor.StrokeTextItem;
import com.cydelor.common.ui.editor.TextItem;
import com.cydelor.common.ui.editor.TransformableItem;
import com.cydelor.common.ui.view.LetterSpacingTextView;
import com.cydelor.common.ui.view.SeekBarView;
import com.cydelor.common.ui.view.StrokeTextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.Collections;

/**
 * Example: the com.cydelor.common.ui controls in an Activity under Robolectric, driven by touch
 * events, with a screenshot at the end. Usage (see README): UiControlsExample OUT.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class UiControlsExample {

    public static void main(String[] args) {
        // JUnitCore makes its own instance and calls run with no arguments, so the output path has
        // to travel in a system property. It falls back to "ui-controls.png" when no argument is
        // given.
        System.setProperty("example.out", args.length > 0 ? args[0] : "ui-controls.png");
        org.junit.runner.Result result = new JUnitCore().run(UiControlsExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 if the test failed in any way, so a calling script can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window whose
        // decor view can be drawn at the end.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        CtrlTransEditorView editor = new CtrlTransEditorView(activity);
        editor.setBackgroundColor(Color.rgb(60, 60, 70));
        // Width -1 is MATCH_PARENT, and height 0 with weight 1 gives the editor the height that
        // the two text views and the 60 px seek bar leave over.
        root.addView(editor, new LinearLayout.LayoutParams(-1, 0, 1));

        // The two text views are made from attributes, as a layout file would give them.
        root.addView(new LetterSpacingTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "SPACED").addAttribute(android.R.attr.textSize, "22sp")
                .addAttribute(android.R.attr.textColor, "#000000").addAttribute(R.attr.textSpacing, "8").build()));
        // Neither text view gets layout params, so the vertical LinearLayout's defaults apply:
        // full width, and the height of the content.
        root.addView(new StrokeTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Outlined").addAttribute(android.R.attr.textSize, "34sp")
                .addAttribute(android.R.attr.textColor, "#ffeb3b").build()));

        SeekBarView seekBar = new SeekBarView(activity);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.rgb(33, 150, 243));
        thumb.setSize(30, 30);
        seekBar.setThumb(thumb);
        seekBar.setNormalColor(Color.LTGRAY);
        seekBar.setSeekBarHeight(16);
        seekBar.setMin(-50);
        seekBar.setMax(50);
        seekBar.setListRange(Collections.singletonList(new SeekBarView.AdsorbPoint(-10, 10)));
        // Only progress changes are printed. The start and stop callbacks are left empty.
        seekBar.setOnSeekBarChangeListener(new SeekBarView.SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBarView bar, int progress, int pos) {
                System.out.println("seek bar: progress " + progress + " at x " + pos);
            }

            @Override
            public void onStartTrackingTouch(SeekBarView bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBarView bar) {
            }
        });
        // A fixed height of 60 px, which is why the touches below use y 30, the bar's middle row.
        root.addView(seekBar, new LinearLayout.LayoutParams(-1, 60));

        activity.setContentView(root);
        // Running the queued main-looper work lets layout happen, so the editor and the seek bar
        // have real sizes. Both the widget placement and the touch points below are computed from
        // those sizes.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("editor: " + editor.getWidth() + "x" + editor.getHeight());
        // The listener only prints, so the output shows each add and removal in the order the
        // editor reports it.
        editor.setDelectAllDataListener(new CtrlTransEditorView.DeleteAllListener() {
            @Override
            public void onAllWidgetsRemoved() {
                System.out.println("editor: all widgets removed");
            }

            @Override
            public void onWidgetRemoving(int index) {
                System.out.println("editor: removing widget " + index);
            }

            @Override
            public void onWidgetAdded(int index) {
                System.out.println("editor: widget added at " + index);
            }
        });
        editor.setWidgetClickListener(widget -> System.out.println("editor: widget clicked"));

        // A text moved up by a finger.
        TransformableItem hello = editor.addWidget(new TextItem(activity, "Hello")).getWidget();
        // Grips the item at its centre (0.5, 0.5) and moves it 170 px up.
        drag(editor, hello, 0.5f, 0.5f, 0, -170);
        // An outlined text moved down, then turned and grown by its corner (rotate) icon.
        TransformableItem stroke = editor.addWidget(new StrokeTextItem(activity, "Stroke")).getWidget();
        drag(editor, stroke, 0.5f, 0.5f, 0, 150);
        // (1, 1) is the item's bottom-right corner after its matrix is applied, so the drag starts
        // on whatever the editor draws at that corner.
        drag(editor, stroke, 1, 1, -40, 40);
        // A label on a coloured box, copied by its copy icon (top right).
        ColorTextDisplay label = new ColorTextDisplay(activity, "Label", "#3366cc", 6);
        editor.addWidget(label);
        drag(editor, label, 0.5f, 0.5f, -60, -50);
        // With a zero offset, the down, move and up land on one point: a tap at the top-right
        // corner.
        drag(editor, label, 1, 0, 0, 0);
        // A picture sticker, moved to the lower left and mirrored by its mirror icon (bottom left).
        TransformableItem sticker = editor.addWidget(new BitmapTransWidget(activity, picture())).getWidget();
        drag(editor, sticker, 0.5f, 0.5f, -90, 60);
        // A tap at the bottom-left corner, (0, 1).
        drag(editor, sticker, 0, 1, 0, 0);

        // The finger puts the seek bar (-50..50) just right of the middle, where it snaps to 0,
        // then drags it to 70% of the way.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() * 0.56f, 30);
        // Only one MOVE carries the bar from 56% to 70% of its width. For a 400 px wide bar, that
        // is x 224 to x 280.
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.7f, 30);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.7f, 30);
        // Runs whatever the touches posted, such as listener calls and redraws, before the window
        // is captured.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size, so the capture covers the whole window, status
        // area included, and not just the root layout.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        String out = System.getProperty("example.out");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("shot: " + out + " " + shot.getWidth() + "x" + shot.getHeight());
    }

    /** Puts a finger on the item's point (fx, fy of its size), moves it by (dx, dy) and lifts it. */
    private static void drag(View view, TransformableItem item, float fx, float fy, float dx, float dy) {
        // The point starts in the item's own coordinates as fractions of its size. For a 200x100
        // item, (0.5, 0.5) gives (100, 50).
        float[] p = {item.getWidth() * fx, item.getHeight() * fy};
        // The item's matrix maps that point in place to where the item sits, and the result is the
        // point handed to the editor.
        item.getMatrix().mapPoints(p);
        touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The whole offset arrives in a single MOVE, followed by an UP at the end point.
        touch(view, MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy);
        touch(view, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
        System.out.printf("touch: %s from (%.0f, %.0f) to (%.0f, %.0f)%n",
                item.getClass().getSimpleName(), p[0], p[1], p[0] + dx, p[1] + dy);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event takes the current uptime as both its down time and its event time, and has
        // meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatchTouchEvent has returned, since the view reads
        // it during the call.
        event.recycle();
    }

    /** A 120x80 picture with a diagonal gradient and a triangle, so a mirror shows. */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from magenta at the top-left corner (0, 0) to cyan at the bottom-right
        // corner (120, 80). It is clamped beyond those points.
        paint.setShader(new LinearGradient(0, 0, 120, 80, Color.MAGENTA, Color.CYAN, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 120, 80, paint);
        // Clearing the shader is needed for the solid black colour to take effect on the triangle.
        paint.setShader(null);
        paint.setColor(Color.BLACK);
        android.graphics.Path path = new android.graphics.Path();
        // The triangle's points are (10, 70), (40, 10) and (40, 70). Its upright edge is on the
        // right, so a left-right flip moves that edge to the left.
        path.moveTo(10, 70);
        path.lineTo(40, 10);
        path.lineTo(40, 70);
        path.close();
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
