/*
 * A TextView that reports itself focused at all times and passes on only focus gains, so a marquee
 * keeps scrolling whether or not the view holds real focus.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An {@link android.widget.TextView} that always reports itself as focused, so that
 * marquee text keeps scrolling, and ignores focus losses.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only for a focused or selected view, so answering true keeps
        // it scrolling.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect
            previouslyFocusedRect) {
        // Focus losses are dropped so the marquee is not stopped or reset when focus moves away.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are likewise ignored, keeping the marquee running while a dialog
        // covers the window.
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
