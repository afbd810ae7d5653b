package com.mivedor.app.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mivedor.app.core.DRUApplication;

/**
 * Laid over the whole window: each touch restarts the PIN time-out, and every touch goes on to
 * the views below.
 */
public class DRUTouchInterceptingViewGroup extends FrameLayout {

    public DRUTouchInterceptingViewGroup(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DRUApplication.notifyAlive();
        // Not consumed, so the parent hands the touch to the views below.
        return false;
    }
}
