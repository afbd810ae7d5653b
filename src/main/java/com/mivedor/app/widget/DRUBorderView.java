/*
 * A FrameLayout that draws light-grey border lines on chosen edges, which suits a cell in a grid.
 * The grid has three columns unless the device is large and in landscape, when it has four.
 * setPosition must be called before any line appears: it picks edges from the position's column
 * and invalidates the view. onDraw then draws only those edges.
 */
package com.mivedor.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nz.co.meldavia.android.util.JSADeviceUtil;

public class DRUBorderView extends FrameLayout {
    
    /**
     * This is set only from the constructors, so it reflects the screen size and orientation at
     * the time the view was built.
     */
    private boolean mThreeColumns;
    
    /**
     * A value of -1 means no position yet, and onDraw draws nothing until setPosition replaces it.
     */
    private int mPosition = -1;
    
    /**
     * setPosition only turns these flags on; it does not reset flags left from an earlier
     * position.
     */
    private boolean mDrawTop;
    private boolean mDrawBottom;
    private boolean mDrawLeft;
    private boolean mDrawRight;
    
    private Paint mPaint = new Paint();

    public DRUBorderView(Context context) {
        super(context);

        initBorderView(context);
    }

    public DRUBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initBorderView(context);
    }

    public DRUBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initBorderView(context);
    }

    private void initBorderView(Context context) {
        // FrameLayout skips onDraw by default. Clearing this flag is what lets the border lines be
        // drawn at all.
        setWillNotDraw(false);
        
        final boolean isTablet = JSADeviceUtil.isLarge(context); 
        final boolean isLandscape = JSADeviceUtil.isOrientationLandscape(context);
        
        // 3 columns unless on a tablet & landscape, then 4 columns
        mThreeColumns = !isTablet || !isLandscape;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (mPosition != -1) {
            super.onDraw(canvas);
            
            // The bottom and right lines sit at h-1 and w-1 so they fall inside the view's last
            // pixel row and column. For a 100x50 view, the bottom line runs along y=49.
            final int h = getHeight();
            final int w = getWidth();
            
            mPaint.setColor(Color.LTGRAY);
            
            if (mDrawTop) {
                canvas.drawLine(0, 0, w, 0, mPaint);
            }
            if (mDrawLeft) {
                canvas.drawLine(0, 0, 0, h, mPaint);
            }
            if (mDrawBottom) {
                canvas.drawLine(0, h-1, w, h-1, mPaint);
            }
            if (mDrawRight) {
                canvas.drawLine(w-1, 0, w-1, h, mPaint);
            }
        }
    }
    
    public void setPosition(int position) {
        mPosition = position;
        
        // Both branches take their edges from setColumnAttributes. Positions from 9 (three
        // columns) or 8 (four columns) also set the bottom edge here. For example, with three
        // columns, position 10 is column 1 and gets bottom and right lines.
        if (mThreeColumns) {
            if (position < 9) {
                setColumnAttributes(position);
            } else {
                setColumnAttributes(position);
                mDrawBottom = true;
            }
        } else { // 4 columns
            if (position < 8) {
                setColumnAttributes(position);
            } else {
                setColumnAttributes(position);
                mDrawBottom = true;
            }
        }
        
        // Requests a redraw so that the new edge flags take effect.
        invalidate();
    }
    
    /**
     * The column index is the position modulo the column count. Every column gets a bottom line,
     * and all but the last column also get a right line, which gives inner dividers with no outer
     * right border. With three columns, position 5 is column 2 and gets only a bottom line. A
     * negative position matches no branch and sets nothing.
     */
    private void setColumnAttributes(int position) {
        if (mThreeColumns) {
            if (position % 3 == 0) {
                mDrawBottom = true;
                mDrawRight = true;
            } else if (position % 3 == 1) {
                mDrawBottom = true;
                mDrawRight = true;
            } else if (position % 3 == 2) {
                mDrawBottom = true;
            }
        } else { // 4 columns
            if (position % 4 == 0) {
                mDrawBottom = true;
                mDrawRight = true;
            } else if (position % 4 == 1) {
                mDrawBottom = true;
                mDrawRight = true;
            } else if (position % 4 == 2) {
                mDrawBottom = true;
                mDrawRight = true;
            } else if (position % 4 == 3) {
                mDrawBottom = true;
            }
        }
    }
}
