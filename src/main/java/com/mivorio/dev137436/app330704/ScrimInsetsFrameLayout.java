/*
 * A FrameLayout that keeps the system window insets it receives and, after its normal drawing,
 * paints the insetForeground drawable over the four edge bands those insets cover. readAttributes
 * loads the drawable, fitSystemWindows stores a copy of the insets, turns drawing on only when a
 * drawable exists and asks for a redraw, and draw then paints the top, bottom, left and right
 * strips. Attaching and detaching connect and release the drawable's callback.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null when the attribute is unset, and then draw paints no scrim.
     */
    private Drawable scrimDrawable;
    /**
     * Null until the first fitSystemWindows call, so nothing is painted before insets arrive.
     */
    private Rect insets;
    /**
     * Reused for every strip so drawing allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Resolves the attribute from XML first, then from defStyle; the TypedArray must be recycled
     * after use.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing stays off until fitSystemWindows turns it back on for a non-null drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first so the scrim lies on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Offsets the scroll so the strips stay fixed at the view edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        ViewCompat.postInvalidateOnAnimation(this);
        // Without the super call no padding is applied, so children run under the system bars and
        // the scrim covers them; true marks the insets consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view when its state or animation changes; cleared
            // on detach so it keeps no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores the given {@link InsetsCallback}.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
