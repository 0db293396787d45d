/*
 * Drives CtrlTransEditorView and SeekBarView with synthetic MotionEvents and checks where things
 * end up on screen. Item positions are read through at(), which maps a point in an item's own
 * coordinates through its matrix, so each assertion compares screen points before and after a
 * gesture. Listener callbacks from the editor and the seek bar are recorded as strings in told, in
 * the order they fire. Further tests cover text and bitmap items drawn or resized outside the
 * editor, a vertical seek bar thumb, and LetterSpacingTextView with null text.
 */
package com.cydelor.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.common.ui.editor.BitmapTextDisplay;
import com.cydelor.common.ui.editor.BitmapTransWidget;
import com.cydelor.common.ui.editor.CtrlTransEditorView;
import com.cydelor.common.ui.editor.CtrlTransWidget;
import com.cydelor.common.ui.editor.StrokeTextItem;
import com.cydelor.common.ui.editor.TextItem;
import com.cydelor.common.ui.editor.TransformableItem;
import com.cydelor.common.ui.view.LetterSpacingTextView;
import com.cydelor.common.ui.view.SeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The editor and the seek bar driven by touch events, as a user's finger would. */
@RunWith(RobolectricTestRunner.class)
public class UiControlsTest {
    /**
     * A set-up activity gives the editor a window to be laid out in; JUnit builds a new instance
     * for each test, so told starts empty every time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> told = new ArrayList<>();

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, with meta state 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * One move only, so a drag jumps from start to end in a single step; a tap is this with equal
     * start and end.
     */
    private static void gesture(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Where the item's own point (x, y) is on screen. */
    private static float[] at(TransformableItem item, float x, float y) {
        float[] point = {x, y};
        // mapPoints rewrites the array in place with screen coordinates.
        item.getMatrix().mapPoints(point);
        return point;
    }

    /** A tap on the item's point (fx, fy of its size). */
    private static void tap(View view, TransformableItem item, float fx, float fy) {
        // fx and fy are fractions of the item's size: (1, 0) is its top-right corner, (0, 1) its
        // bottom-left.
        float[] p = at(item, item.getWidth() * fx, item.getHeight() * fy);
        gesture(view, p[0], p[1], p[0], p[1]);
    }

    private CtrlTransEditorView editorWithText() {
        CtrlTransEditorView editor = new CtrlTransEditorView(activity);
        activity.setContentView(editor);
        // Idling the main looper lets layout run, so the editor has a size before the text is
        // fitted to it.
        shadowOf(Looper.getMainLooper()).idle();
        editor.setDelectAllDataListener(new CtrlTransEditorView.DeleteAllListener() {
            @Override
            public void onAllWidgetsRemoved() {
                told.add("all removed");
            }

            @Override
            public void onWidgetRemoving(int index) {
                told.add("removing " + index);
            }

            @Override
            public void onWidgetAdded(int index) {
                told.add("added " + index);
            }
        });
        // This add fires "added 0", the first entry every editor test sees in told.
        editor.addWidget(new TextItem(activity, "Hello"));
        return editor;
    }

    @Test
    public void dragMovesTheWidgetByTheFingersDistance() {
        CtrlTransEditorView editor = editorWithText();
        TransformableItem item = editor.getLastWidget().getWidget();
        float[] centre = at(item, item.getWidth() / 2f, item.getHeight() / 2f);
        // The text was fitted to 60% of the editor's width and placed in its centre.
        assertTrue(item.getWidth() >= editor.getWidth() * 0.6f);
        assertEquals(editor.getWidth() / 2f, centre[0], 1);
        assertEquals(editor.getHeight() / 2f, centre[1], 1);

        // A drag of (-30, +40) from the centre must move the centre by exactly that.
        gesture(editor, centre[0], centre[1], centre[0] - 30, centre[1] + 40);

        float[] moved = at(item, item.getWidth() / 2f, item.getHeight() / 2f);
        assertEquals(centre[0] - 30, moved[0], 0.01);
        assertEquals(centre[1] + 40, moved[1], 0.01);
    }

    @Test
    public void cornerIconRotatesAndScalesAboutTheCentre() {
        CtrlTransEditorView editor = editorWithText();
        TransformableItem item = editor.getLastWidget().getWidget();
        float w = item.getWidth();
        float h = item.getHeight();
        float[] centre = at(item, w / 2, h / 2);
        float[] corner = at(item, w, h);
        // The rotate icon sits on the item's far corner; drag it to where that corner is turned a
        // quarter clockwise and twice as far from the centre.
        float dx = corner[0] - centre[0];
        float dy = corner[1] - centre[1];
        // On screen, with y pointing down, turning (dx, dy) a quarter clockwise gives (-dy, dx);
        // doubling it asks for scale 2. For dx = 100, dy = 20 the finger ends at centre + (-40,
        // 200).
        gesture(editor, corner[0], corner[1], centre[0] - 2 * dy, centre[1] + 2 * dx);

        float[] turned = at(item, w, h);
        assertEquals(centre[0] - 2 * dy, turned[0], 0.5);
        assertEquals(centre[1] + 2 * dx, turned[1], 0.5);
        float[] middle = at(item, w / 2, h / 2);
        // The centre stays put, so the rotation and scale pivot on it.
        assertEquals(centre[0], middle[0], 0.5);
        assertEquals(centre[1], middle[1], 0.5);
    }

    @Test
    public void copyIconAddsOneAndDeletingTheLastTellsTheListener() {
        CtrlTransEditorView editor = editorWithText();
        CtrlTransWidget first = editor.getLastWidget();
        TransformableItem item = first.getWidget();
        // The copy icon sits at the item's top-right corner.
        float[] copyIcon = at(item, item.getWidth(), 0);
        gesture(editor, copyIcon[0], copyIcon[1], copyIcon[0], copyIcon[1]);
        CtrlTransWidget copy = editor.getLastWidget();
        assertNotSame(first, copy);
        // The text added in setup gave "added 0", the copy "added 1".
        assertEquals(List.of("added 0", "added 1"), told);
        // The copy lies 50 px right of and below its source.
        float[] origin = at(copy.getWidget(), 0, 0);
        // Only x is checked: the copy's origin is 50 px right of the source's.
        assertEquals(at(item, 0, 0)[0] + 50, origin[0], 0.01);

        told.clear();
        // The delete icon sits at the top-left corner; tapping the copy's removes it, leaving the
        // first widget last.
        float[] deleteIcon = at(copy.getWidget(), 0, 0);
        gesture(editor, deleteIcon[0], deleteIcon[1], deleteIcon[0], deleteIcon[1]);
        assertEquals(first, editor.getLastWidget());
        // A tap on the remaining widget selects it (shows its icons), then its delete icon is tapped.
        float[] centre = at(item, item.getWidth() / 2f, item.getHeight() / 2f);
        gesture(editor, centre[0], centre[1], centre[0], centre[1]);
        deleteIcon = at(item, 0, 0);
        gesture(editor, deleteIcon[0], deleteIcon[1], deleteIcon[0], deleteIcon[1]);
        assertNull(editor.getLastWidget());
        // Removals are reported by index, 1 then 0, and the removal that empties the editor adds
        // "all removed" after its own entry.
        assertEquals(List.of("removing 1", "removing 0", "all removed"), told);
    }

    @Test
    public void seekBarProgressFollowsTheTouchAndSnapsInAnAdsorbRange() {
        SeekBarView seekBar = new SeekBarView(activity);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setSize(20, 20);
        seekBar.setThumb(thumb);
        // With a 20 px thumb on a 220 px bar, the thumb's centre spans 10..210, so progress = (x -
        // 10) / 2 over the default 0..100: x 110 gives 50 and x 160 gives 75.
        seekBar.layout(0, 0, 220, 40);
        seekBar.setOnSeekBarChangeListener(new SeekBarView.SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBarView bar, int progress, int pos) {
                told.add(progress + "@" + pos);
            }

            @Override
            public void onStartTrackingTouch(SeekBarView bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBarView bar) {
            }
        });
        // The thumb's centre travels from x 10 to x 210 over 0..100.
        gesture(seekBar, 110, 20, 160, 20);
        // Each entry is progress@pos; the three events of this gesture yield two entries.
        assertEquals(List.of("50@110", "75@160"), told);

        seekBar.setMin(-50);
        seekBar.setMax(50);
        // One adsorb point spanning -30 to 30 on the new -50..50 range.
        seekBar.setListRange(Collections.singletonList(new SeekBarView.AdsorbPoint(-30, 30)));
        told.clear();
        // Now progress = -50 + (x - 10) / 2, so x 160 gives 25 and x 210 gives 50; a snapped value
        // reports the thumb position of 0, x 110.
        gesture(seekBar, 160, 20, 210, 20);
        // 25 lies in (-30, 30) and snaps to 0; 50 does not.
        assertEquals(List.of("0@110", "0@110", "50@210"), told);

        seekBar.setAdsorbEnable(false);
        told.clear();
        touch(seekBar, MotionEvent.ACTION_DOWN, 160, 20);
        // With adsorb off, the same touch at x 160 reports 25 unsnapped.
        assertEquals(List.of("25@160"), told);
    }

    @Test
    public void copiesKeepTheSourcesBitmapAndText() {
        CtrlTransEditorView editor = editorWithText();
        Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        // addWidget returns the new control; its item is tapped on the top-right copy icon, making
        // a copy that becomes the last widget.
        TransformableItem sticker = editor.addWidget(new BitmapTransWidget(activity, picture)).getWidget();
        tap(editor, sticker, 1, 0);
        // The copy's mirror icon (bottom left) flips it; the source still draws its picture (a
        // recycled one crashes drawing).
        tap(editor, editor.getLastWidget().getWidget(), 0, 1);
        assertFalse(picture.isRecycled());
        StrokeTextItem stroke = new StrokeTextItem(activity, "Stroke");
        // A stroke text's copy must carry the same text.
        assertEquals(stroke.getText().toString(), stroke.copy().getText().toString());
    }

    @Test
    public void newTextTypefaceOrSizeKeepsTheWidgetsCentre() {
        CtrlTransEditorView editor = editorWithText();
        TransformableItem text = editor.getLastWidget().getWidget();
        float[] centre = at(text, text.getWidth() / 2f, text.getHeight() / 2f);
        // Longer text widens the item, yet its centre must stay within 1 px.
        editor.setText("Hello, world");
        float[] after = at(text, text.getWidth() / 2f, text.getHeight() / 2f);
        assertEquals(centre[0], after[0], 1);
        assertEquals(centre[1], after[1], 1);
        editor.setTypeface(Typeface.MONOSPACE);
        after = at(text, text.getWidth() / 2f, text.getHeight() / 2f);
        // Only x is checked after a typeface change, within 1.5 px.
        assertEquals(centre[0], after[0], 1.5);

        // The same centre checks repeat for a stroke text added as a second widget, with
        // setTextSize in place of setText.
        TransformableItem stroke = editor.addWidget(new StrokeTextItem(activity, "Stroke")).getWidget();
        centre = at(stroke, stroke.getWidth() / 2f, stroke.getHeight() / 2f);
        editor.setTextSize(30);
        after = at(stroke, stroke.getWidth() / 2f, stroke.getHeight() / 2f);
        assertEquals(centre[0], after[0], 1);
        assertEquals(centre[1], after[1], 1);
        editor.setTypeface(Typeface.MONOSPACE);
        after = at(stroke, stroke.getWidth() / 2f, stroke.getHeight() / 2f);
        assertEquals(centre[0], after[0], 1.5);
    }

    @Test
    public void textItemsWithoutARectOrWithOnlyLineBreaks() throws Exception {
        // Set and drawn before any display rect exists.
        TextItem stroke = new StrokeTextItem(activity, "A");
        // setText and draw run on items never given a display rect; neither may throw.
        stroke.setText("Stroke");
        stroke.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        new TextItem(activity, "Text").draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        // Fitting a text of line breaks only to a rect ends.
        Thread fit = new Thread(() -> new TextItem(activity, "\n\n").setDisplayRect(new RectF(0, 0, 400, 300)));
        fit.setDaemon(true);
        fit.start();
        fit.join(5000);
        assertFalse(fit.isAlive());
    }

    @Test
    public void textBackgroundFollowsTheItemsNewSize() {
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        BitmapTextDisplay item = new BitmapTextDisplay(activity, "Hello there", red);
        // The item gets an 800 x 600 rect, like the canvas below, and is moved 100 px each way.
        item.setDisplayRect(new RectF(0, 0, 800, 600));
        item.translate(100, 100);
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The first draw scales the background to the first size.
        item.draw(new Canvas(shot));
        // A second line makes the item taller than at the first draw.
        item.setText("Hello there\nHello there");
        shot.eraseColor(Color.TRANSPARENT);
        item.draw(new Canvas(shot));
        // 3 px inside the new bottom-right corner lies below the first size, so red there means
        // the background was scaled again to the new size.
        float[] corner = at(item, item.getWidth() - 3, item.getHeight() - 3);
        assertEquals(Color.RED, shot.getPixel((int) corner[0], (int) corner[1]));
    }

    @Test
    public void verticalThumbSetAfterLayoutKeepsItsSize() {
        SeekBarView seekBar = new SeekBarView(activity);
        // Orientation 1 with a 40 x 220 layout, and the thumb set only after layout.
        seekBar.setOrientation(1);
        seekBar.layout(0, 0, 40, 220);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setSize(30, 20);
        seekBar.setThumb(thumb);
        seekBar.draw(new Canvas(Bitmap.createBitmap(40, 220, Bitmap.Config.ARGB_8888)));
        Rect bounds = thumb.getBounds();
        // After drawing, the thumb's bounds keep its own 30 x 20 size.
        assertEquals(30, bounds.width());
        assertEquals(20, bounds.height());
    }

    @Test
    public void letterSpacingTextIsClearedByNullText() {
        LetterSpacingTextView view = new LetterSpacingTextView(activity);
        view.setText("AB");
        view.setText(null);
        // setText(null) leaves empty text rather than null.
        assertEquals("", view.getText().toString());
    }
}
