/*
 * Creates nine point images and one GestureDrawline and shares the points list with it. onLayout
 * writes each point's bounds into that list, and the draw line hit-tests and draws from those
 * bounds. The draw line is added last, so it is drawn over the points and gets touches first.
 */
package com.elmerex.video.gesture.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points under the GestureDrawline that the finger draws on, square and centred in
 * the room its parent gives it.
 */
public class GestureContentView extends ViewGroup {

    private final List<GestureDrawline.Point> points = new ArrayList<GestureDrawline.Point>();
    private final GestureDrawline gestureDrawline;

    public GestureContentView(Context context, boolean isVerify, String passWord,
            GestureDrawline.GestureCallBack callBack) {
        super(context);
        for (int i = 0; i < 9; i++) {
            ImageView image = new ImageView(context);
            addView(image);
            // Index i becomes number i + 1, so codes number the points 1 to 9 row by row from the
            // top left.
            points.add(new GestureDrawline.Point(image, i + 1));
        }
        gestureDrawline = new GestureDrawline(context, points, isVerify, passWord, callBack);
        addView(gestureDrawline);
    }

    /** Puts the grid into parent, filling the room it has. */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no height limit, as inside a scrolling parent, the view is made square.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width
                : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Same integer order as onLayout's block * 2 / 3, so measured and laid-out sizes agree:
        // 900 by 1200 gives 900 / 3 = 300, then 200.
        int node = Math.min(width, height) / 3 * 2 / 3;
        for (GestureDrawline.Point point : points) {
            point.view.measure(MeasureSpec.makeMeasureSpec(node, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(node, MeasureSpec.EXACTLY));
        }
        gestureDrawline.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int block = Math.min(width, height) / 3;
        int node = block * 2 / 3;
        // Centres the square grid: at 900 by 1200, block 300 and node 200 give offsetX 0 and
        // offsetY 150, and point 5 (i 4) spans 350 to 550 across and 500 to 700 down.
        int offsetX = (width - block * 3) / 2;
        int offsetY = (height - block * 3) / 2;
        for (int i = 0; i < points.size(); i++) {
            GestureDrawline.Point point = points.get(i);
            point.left = offsetX + (i % 3) * block + (block - node) / 2;
            point.top = offsetY + (i / 3) * block + (block - node) / 2;
            point.right = point.left + node;
            point.bottom = point.top + node;
            point.view.layout(point.left, point.top, point.right, point.bottom);
        }
        // Covers the whole view, so touch coordinates and point bounds share one origin.
        gestureDrawline.layout(0, 0, width, height);
    }

    public void clearDrawlineState(long delayMillis) {
        gestureDrawline.clearDrawlineState(delayMillis);
    }
}
