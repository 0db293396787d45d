/*
 * A view that holds a stack of CtrlTransWidget wrappers, each carrying a TransformableItem plus
 * rotate, delete, copy and mirror icons. Widgets are drawn in list order, so the last one is on
 * top. Touches go to the topmost widget that accepts them, and a touch-down moves it to the end of
 * the list and shows its icons while hiding the others'. Once the view has a size, that size
 * becomes every widget's bounds and icon-alignment area. Listeners are told of additions and
 * removals by list index.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.common.ui.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CtrlTransEditorView extends View implements CtrlTransWidget.OnWidgetActionListener {
    private static final int ROTATE_ICON_RES;
    private static final int DELETE_ICON_RES;
    private static final int COPY_ICON_RES;
    private static final int MIRROR_ICON_RES;
    /**
     * Cap on held widgets, kept between 0 and 10. addWidget and copyWidget add nothing once it is
     * reached.
     */
    private int maxWidgets;
    private DeleteAllListener deleteAllListener;
    private Context context;
    private Bitmap rotateBitmap;
    private Bitmap deleteBitmap;
    private Bitmap copyBitmap;
    private Bitmap mirrorBitmap;
    /**
     * List order is drawing order: the last entry is on top, takes touches first, and is the
     * target of setText and setDisplayInfo.
     */
    private List<CtrlTransWidget> widgets;
    /**
     * Null until the first onSizeChanged with a non-zero size; widgets added before then get their
     * bounds from that call.
     */
    private RectF imageDispRect;
    private RectF ctrlDispRect;
    private WidgetClickListener widgetClickListener;
    private int ctrlGravity;

    public CtrlTransEditorView(Context context) {
        this(context, (AttributeSet)null);
    }

    public CtrlTransEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CtrlTransEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = null;
        this.widgets = null;
        this.imageDispRect = null;
        this.ctrlDispRect = null;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CtrlTransEditorView);
        a.getBoolean(R.styleable.CtrlTransEditorView_ctrlEnable, false);
        a.getBoolean(R.styleable.CtrlTransEditorView_delEnable, false);
        a.getBoolean(R.styleable.CtrlTransEditorView_mirEnable, false);
        a.getBoolean(R.styleable.CtrlTransEditorView_cpyEnable, false);
        a.getBoolean(R.styleable.CtrlTransEditorView_borderEnable, true);
        a.getBoolean(R.styleable.CtrlTransEditorView_strokeEnable, true);
        a.getBoolean(R.styleable.CtrlTransEditorView_autoSize, false);
        a.getColor(R.styleable.CtrlTransEditorView_borderColor, -1);
        // Gravity handed to each widget's setAlignment; it defaults to 4 when the attribute is
        // absent.
        this.ctrlGravity = a.getInt(R.styleable.CtrlTransEditorView_ctrl_gravity, 4);
        a.getText(R.styleable.CtrlTransEditorView_hint);
        a.getDimension(R.styleable.CtrlTransEditorView_ctrl_textSize, 0.0F);
        this.maxWidgets = a.getInteger(R.styleable.CtrlTransEditorView_maxWidget, 10);
        // Out-of-range values fall back to the cap: 15 or -1 both become 10. A value of 0 is kept,
        // and then no widget can ever be added.
        if (this.maxWidgets < 0 || this.maxWidgets > 10) {
            this.maxWidgets = 10;
        }

        a.recycle();
        this.context = context;
        if (this.rotateBitmap == null) {
            // The four icon bitmaps are decoded once per view, and the same objects are handed to
            // every widget it creates.
            this.rotateBitmap = BitmapFactory.decodeResource(context.getResources(), ROTATE_ICON_RES);
        }

        if (this.deleteBitmap == null) {
            this.deleteBitmap = BitmapFactory.decodeResource(this.context.getResources(), DELETE_ICON_RES);
        }

        if (this.copyBitmap == null) {
            this.copyBitmap = BitmapFactory.decodeResource(this.context.getResources(), COPY_ICON_RES);
        }

        if (this.mirrorBitmap == null) {
            this.mirrorBitmap = BitmapFactory.decodeResource(this.context.getResources(), MIRROR_ICON_RES);
        }

        this.widgets = new ArrayList();
    }

    public void setBorderEnable(boolean borderEnable) {
    }

    public void setBorderColor(int color) {
    }

    public void setTextHint(CharSequence hint) {
    }

    public void setStampDelEnable(boolean stampDelEnable) {
    }

    public void setStampMirEnable(boolean stampMirEnable) {
    }

    public void setStampCpyEnable(boolean stampCpyEnable) {
    }

    public void setStampCtrlEnable(boolean stampCtrlEnable) {
    }

    /**
     * Returns the top widget, or null when the list is empty.
     */
    public CtrlTransWidget getLastWidget() {
        int size = this.widgets.size();
        return size < 1 ? null : this.widgets.get(size - 1);
    }

    /**
     * At the cap, no copy is made and the source widget's icons are shown. Otherwise the previous
     * top hides its icons, and the clone goes on top 50 px right and down from the source.
     */
    public void copyWidget(CtrlTransWidget widget) {
        int size = this.widgets == null ? 0 : this.widgets.size();
        if (size >= this.maxWidgets) {
            widget.setIconsVisible(true, true);
        } else {
            CtrlTransWidget lastWidget = this.getLastWidget();
            if (lastWidget != null) {
                lastWidget.setIconsVisible(false, false);
            }

            CtrlTransWidget cpWidget = widget.clone();
            cpWidget.getWidget().translate(50.0F, 50.0F);
            // The icons follow the copy, else they would stay on the source's corners.
            cpWidget.updateIconPositions();
            this.widgets.add(cpWidget);
            cpWidget.setIconsVisible(true, true);
            // The copy is always added last.
            int i = this.widgets.indexOf(cpWidget);
            if (this.deleteAllListener != null) {
                this.deleteAllListener.onWidgetAdded(i);
            }
        }

    }

    /**
     * Puts the item in as a new top widget with the four icons and this view as its listener.
     * Returns null, adding nothing, once maxWidget widgets are held.
     */
    public CtrlTransWidget addWidget(TransformableItem item) {
        if (this.widgets.size() >= this.maxWidgets) {
            return null;
        }
        CtrlTransWidget widget = new CtrlTransWidget(this.context, this.rotateBitmap, this.deleteBitmap, this.copyBitmap, this.mirrorBitmap);
        widget.setWidget(item);
        widget.listener = this;
        // Bounds and alignment are applied only once the view has been sized. Later widgets get
        // them here, and earlier ones through onSizeChanged.
        if (this.imageDispRect != null) {
            widget.setBounds(this.imageDispRect);
            widget.setAlignment(this.ctrlDispRect, this.ctrlGravity);
        }
        CtrlTransWidget lastWidget = this.getLastWidget();
        if (lastWidget != null) {
            lastWidget.setIconsVisible(false, false);
        }
        this.widgets.add(widget);
        widget.setIconsVisible(true, true);
        if (this.deleteAllListener != null) {
            this.deleteAllListener.onWidgetAdded(this.widgets.size() - 1);
        }
        this.invalidate();
        return widget;
    }

    /**
     * The listener hears the index before removal, so it still matches the list; it is -1 for a
     * widget not held here. A second callback fires when the last widget goes.
     */
    public void removeWidget(CtrlTransWidget widget) {
        int i = this.widgets.indexOf(widget);
        if (this.deleteAllListener != null) {
            this.deleteAllListener.onWidgetRemoving(i);
        }

        this.widgets.remove(widget);
        if (this.deleteAllListener != null && this.widgets.size() == 0) {
            this.deleteAllListener.onAllWidgetsRemoved();
        }

    }

    public void notifyWidgetClick(CtrlTransWidget widget) {
        if (this.widgetClickListener != null) {
            this.widgetClickListener.onWidgetClick(widget);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing in list order paints later widgets over earlier ones.
        Iterator iterator = this.widgets.iterator();

        while(iterator.hasNext()) {
            CtrlTransWidget widget = (CtrlTransWidget)iterator.next();
            widget.draw(canvas);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.e("onSizeChanged", "width = " + w + ",height=" + h);
        // A zero width or height is ignored, so widgets never get empty bounds. Both rectangles
        // cover the whole view and are pushed to every widget.
        if (w != 0 && h != 0) {
            this.imageDispRect = new RectF(0.0F, 0.0F, (float)w, (float)h);
            this.ctrlDispRect = new RectF(0.0F, 0.0F, (float)w, (float)h);
            this.setImageDispRect(this.imageDispRect);
            this.setCtrlDispRect(this.ctrlDispRect);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handleTouchEvent = false;
        // With no widgets, the touch gets the default View handling.
        if (this.widgets.size() < 1) {
            return super.onTouchEvent(event);
        } else {
            long s = System.currentTimeMillis();
            int size = this.widgets.size();
            CtrlTransWidget widget;
            int action;
            Iterator others;
            if (size >= 1) {
                if (event.getPointerCount() == 1) {
                    // topmost widget that takes the touch wins; on ACTION_DOWN it is brought to front
                    for(action = size - 1; action >= 0; --action) {
                        widget = this.widgets.get(action);
                        if (widget.onTouchEvent(event)) {
                            handleTouchEvent = true;
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Brings the touched widget to front: with [A, B, C] and a
                                // touch-down accepted only by A, the list becomes [B, C, A]. B and
                                // C hide their icons and A shows its own.
                                this.widgets.remove(widget);

                                CtrlTransWidget w1;
                                for(others = this.widgets.iterator(); others.hasNext(); w1.setIconsVisible(false, false)) {
                                    w1 = (CtrlTransWidget)others.next();
                                }

                                this.widgets.add(widget);
                                widget.setIconsVisible(true, true);
                            }
                            break;
                        }
                    }
                } else {
                    // With two or more pointers, only the top widget gets the event, wherever the
                    // fingers are.
                    widget = this.widgets.get(size - 1);
                    if (widget.onTouchEvent(event)) {
                        handleTouchEvent = true;
                        action = event.getAction() & MotionEvent.ACTION_MASK;
                        switch (action) {
                            // Icons are hidden while the extra finger is down and shown again when
                            // a finger lifts.
                            case MotionEvent.ACTION_POINTER_DOWN:
                                widget.setIconsVisible(false, false);
                                break;
                            case MotionEvent.ACTION_POINTER_UP:
                                widget.setIconsVisible(true, true);
                        }
                    }
                }
            }

            long e = System.currentTimeMillis();
            System.out.println(new StringBuilder("dispatchTouchEvent cost: ").append(e - s).toString());
            if (handleTouchEvent) {
                this.invalidate();
                return true;
            } else {
                // When no widget took the touch, the top one's icons are hidden. Returning false
                // on ACTION_DOWN tells Android not to send the rest of that gesture here.
                CtrlTransWidget w = this.getLastWidget();
                if (w != null) {
                    w.setIconsVisible(false, false);
                }

                this.invalidate();
                return handleTouchEvent;
            }
        }
    }

    /**
     * The top widget gets a copy of src's item, so later edits to one do not change the other.
     */
    public void setDisplayInfo(CtrlTransWidget src) {
        CtrlTransWidget currentWidget = this.getLastWidget();
        if (currentWidget != null && src != null) {
            currentWidget.setWidget(src.getWidget().copy());
        }

        this.invalidate();
    }

    /**
     * Stores the rectangle and pushes it to every widget as its bounds.
     */
    public void setImageDispRect(RectF imageDispRect) {
        this.imageDispRect = imageDispRect;
        Iterator iterator = this.widgets.iterator();

        while(iterator.hasNext()) {
            CtrlTransWidget widget = (CtrlTransWidget)iterator.next();
            widget.setBounds(this.imageDispRect);
        }

        this.invalidate();
    }

    /**
     * Stores the rectangle and re-aligns every widget's icons to it with the current gravity.
     */
    public void setCtrlDispRect(RectF ctrlDispRect) {
        this.ctrlDispRect = ctrlDispRect;
        Iterator iterator = this.widgets.iterator();

        while(iterator.hasNext()) {
            CtrlTransWidget widget = (CtrlTransWidget)iterator.next();
            widget.setAlignment(this.ctrlDispRect, this.ctrlGravity);
        }

        this.invalidate();
    }

    public void setColor(int color) {
        if (this.widgets != null && !this.widgets.isEmpty()) {
            // Iterates while holding the list's lock; setTypeface, setTextSize and setStrokeColor
            // take the same lock.
            synchronized(this.widgets) {
                Iterator iterator = this.widgets.iterator();

                while(iterator.hasNext()) {
                    CtrlTransWidget widget = (CtrlTransWidget)iterator.next();
                    if (widget != null) {
                        // setWidgetAlpha hands the color to the item's setColor2, which sets a
                        // text item's colour (a bitmap item ignores it).
                        widget.setWidgetAlpha(color);
                    }
                }

                this.invalidate();
            }

        }
    }

    /**
     * Only the top widget's text changes, and nothing happens when the list is empty.
     */
    public void setText(String text) {
        CtrlTransWidget widget = this.getLastWidget();
        if (widget != null) {
            widget.setText(text);
            this.invalidate();
        }
    }

    /**
     * Applies the typeface to every widget, skipping null entries.
     */
    public void setTypeface(Typeface typeface) {

        synchronized(this.widgets) {
            Iterator iterator = this.widgets.iterator();

            while(iterator.hasNext()) {
                CtrlTransWidget widget = (CtrlTransWidget)iterator.next();
                if (widget != null) {
                    widget.setTypeface(typeface);
                }
            }

            this.invalidate();
        }
    }

    /**
     * Fixes the text size on every widget's item, skipping widgets without one.
     */
    public void setTextSize(float textSize) {
        synchronized(this.widgets) {
            Iterator iterator = this.widgets.iterator();

            while(iterator.hasNext()) {
                CtrlTransWidget widget = (CtrlTransWidget)iterator.next();
                if (widget != null && widget.getWidget() != null) {
                    widget.getWidget().setFixedTextSize(textSize);
                }
            }

            this.invalidate();
        }
    }

    /**
     * Only stored. Existing widgets pick it up at the next setCtrlDispRect, and new widgets when
     * added.
     */
    public void setCtrlGravity(int ctrlGravity) {
        this.ctrlGravity = ctrlGravity;
    }

    public void setDelectAllDataListener(DeleteAllListener listener) {
        this.deleteAllListener = listener;
    }

    public void setWidgetClickListener(WidgetClickListener widgetClickListener) {
        this.widgetClickListener = widgetClickListener;
    }

    /**
     * Only items that are StrokeTextItem get the colour; the do-while loop skips the rest. The
     * view is invalidated once after the last widget, and an empty list does nothing.
     */
    public void setStrokeColor(int color) {
        if (this.widgets != null && !this.widgets.isEmpty()) {
            synchronized(this.widgets) {
                Iterator iterator = this.widgets.iterator();

                while(true) {
                    CtrlTransWidget widget;
                    do {
                        if (!iterator.hasNext()) {
                            this.invalidate();
                            return;
                        }

                        widget = (CtrlTransWidget)iterator.next();
                    } while(widget == null || widget.getWidget() == null || !(widget.getWidget() instanceof StrokeTextItem));

                    ((StrokeTextItem)widget.getWidget()).setStrokeColor(color);
                }
            }
        }
    }

    /**
     * Indices refer to positions in the widget list: onWidgetRemoving gives the index before
     * removal, and onWidgetAdded gives the index of the new top.
     */
    public interface DeleteAllListener {
        void onAllWidgetsRemoved();

        void onWidgetRemoving(int index);

        void onWidgetAdded(int index);
    }

    public interface WidgetClickListener {
        void onWidgetClick(CtrlTransWidget widget);
    }

    static {
        // Drawable resources for the four widget icons, decoded in the constructor.
        ROTATE_ICON_RES = R.drawable.icon_rotate_ui;
        DELETE_ICON_RES = R.drawable.icon_delete_ui;
        COPY_ICON_RES = R.drawable.icon_copy_ui;
        MIRROR_ICON_RES = R.drawable.icon_mirror_ui;
    }
}
