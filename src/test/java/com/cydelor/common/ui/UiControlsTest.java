package com.cydelor.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.common.ui.editor.CtrlTransEditorView;
import com.cydelor.common.ui.editor.CtrlTransWidget;
import com.cydelor.common.ui.editor.TextItem;
import com.cydelor.common.ui.editor.TransformableItem;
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
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> told = new ArrayList<>();

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void gesture(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Where the item's own point (x, y) is on screen. */
    private static float[] at(TransformableItem item, float x, float y) {
        float[] point = {x, y};
        item.getMatrix().mapPoints(point);
        return point;
    }

    private CtrlTransEditorView editorWithText() {
        CtrlTransEditorView editor = new CtrlTransEditorView(activity);
        activity.setContentView(editor);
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
        gesture(editor, corner[0], corner[1], centre[0] - 2 * dy, centre[1] + 2 * dx);

        float[] turned = at(item, w, h);
        assertEquals(centre[0] - 2 * dy, turned[0], 0.5);
        assertEquals(centre[1] + 2 * dx, turned[1], 0.5);
        float[] middle = at(item, w / 2, h / 2);
        assertEquals(centre[0], middle[0], 0.5);
        assertEquals(centre[1], middle[1], 0.5);
    }

    @Test
    public void copyIconAddsOneAndDeletingTheLastTellsTheListener() {
        CtrlTransEditorView editor = editorWithText();
        CtrlTransWidget first = editor.getLastWidget();
        TransformableItem item = first.getWidget();
        float[] copyIcon = at(item, item.getWidth(), 0);
        gesture(editor, copyIcon[0], copyIcon[1], copyIcon[0], copyIcon[1]);
        CtrlTransWidget copy = editor.getLastWidget();
        assertNotSame(first, copy);
        assertEquals(List.of("added 0", "added 1"), told);
        // The copy lies 50 px right of and below its source.
        float[] origin = at(copy.getWidget(), 0, 0);
        assertEquals(at(item, 0, 0)[0] + 50, origin[0], 0.01);

        told.clear();
        float[] deleteIcon = at(copy.getWidget(), 0, 0);
        gesture(editor, deleteIcon[0], deleteIcon[1], deleteIcon[0], deleteIcon[1]);
        assertEquals(first, editor.getLastWidget());
        // A tap on the remaining widget selects it (shows its icons), then its delete icon is tapped.
        float[] centre = at(item, item.getWidth() / 2f, item.getHeight() / 2f);
        gesture(editor, centre[0], centre[1], centre[0], centre[1]);
        deleteIcon = at(item, 0, 0);
        gesture(editor, deleteIcon[0], deleteIcon[1], deleteIcon[0], deleteIcon[1]);
        assertNull(editor.getLastWidget());
        assertEquals(List.of("removing 1", "removing 0", "all removed"), told);
    }

    @Test
    public void seekBarProgressFollowsTheTouchAndSnapsInAnAdsorbRange() {
        SeekBarView seekBar = new SeekBarView(activity);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setSize(20, 20);
        seekBar.setThumb(thumb);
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
        assertEquals(List.of("50@110", "75@160"), told);

        seekBar.setMin(-50);
        seekBar.setMax(50);
        seekBar.setListRange(Collections.singletonList(new SeekBarView.AdsorbPoint(-30, 30)));
        told.clear();
        gesture(seekBar, 160, 20, 210, 20);
        // 25 lies in (-30, 30) and snaps to 0; 50 does not.
        assertEquals(List.of("0@110", "0@110", "50@210"), told);

        seekBar.setAdsorbEnable(false);
        told.clear();
        touch(seekBar, MotionEvent.ACTION_DOWN, 160, 20);
        assertEquals(List.of("25@160"), told);
    }
}
