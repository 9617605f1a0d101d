/*
 * On down and move, a point joins the first time the finger falls inside its bounds; on up, the
 * joined points become the code and finishCode hands it on. In set mode the code goes to
 * onGestureCodeInput. In verify mode it is compared with passWord, and a mismatch marks the points
 * wrong. Joined points, isWrong and the lines stay until clearDrawlineState posts clearState, and
 * every touch before that is swallowed.
 */
package com.elmerex.video.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elmerex.activity.R;
import com.elmerex.video.gesture.common.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The touch layer over the points: joins each point once as the finger passes over it, draws the
 * lines, and on release makes the code, the points' numbers in the order joined.
 */
public class GestureDrawline extends View {

    public interface GestureCallBack {
        /** Set mode: the code just drawn. */
        void onGestureCodeInput(String inputCode);

        /** Verify mode: the code equals the password. */
        void checkedSuccess();

        /** Verify mode: the code differs from the password. */
        void checkedFail();
    }

    /** One point of the grid: its view, its number 1-9 and its bounds in the grid. */
    static class Point {
        final ImageView view;
        final int num;
        /**
         * Written by GestureContentView.onLayout; before layout all four are 0, so contains is
         * false everywhere.
         */
        int left, top, right, bottom;

        Point(ImageView view, int num) {
            this.view = view;
            this.num = num;
            setState(Constants.POINT_STATE_NORMAL);
        }

        void setState(int state) {
            if (state == Constants.POINT_STATE_SELECTED) {
                view.setImageResource(R.drawable.gesture_node_pressed);
            } else if (state == Constants.POINT_STATE_WRONG) {
                view.setImageResource(R.drawable.gesture_node_wrong);
            } else {
                view.setImageResource(R.drawable.gesture_node_normal);
            }
        }

        boolean contains(float x, float y) {
            // Right and bottom are excluded, so a point 200 wide covers x from left up to, but not
            // including, left + 200.
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    private final List<Point> points;
    /**
     * Order of joining, each point at most once; this is the digit order of the code.
     */
    private final List<Point> joined = new ArrayList<Point>();
    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean isDrawEnable = true;
    private boolean isTouching = false;
    private boolean isWrong = false;
    private float fingerX, fingerY;

    /**
     * Resets the joined points and both flags and redraws; it runs on the UI thread through
     * postDelayed.
     */
    private final Runnable clearState = new Runnable() {
        @Override
        public void run() {
            for (Point point : joined) {
                point.setState(Constants.POINT_STATE_NORMAL);
            }
            joined.clear();
            isWrong = false;
            isDrawEnable = true;
            invalidate();
        }
    };

    GestureDrawline(Context context, List<Point> points, boolean isVerify, String passWord,
            GestureCallBack callBack) {
        super(context);
        this.points = points;
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDrawEnable) {
            // Returning true while disabled still claims the gesture, so it is consumed and
            // ignored.
            return true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            isTouching = true;
            // Only sampled positions count: a fast move from 1 to 3 joins 2 only if some sample
            // lands inside it.
            for (Point point : points) {
                if (!joined.contains(point) && point.contains(fingerX, fingerY)) {
                    point.setState(Constants.POINT_STATE_SELECTED);
                    joined.add(point);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            isTouching = false;
            // A touch that joined no point makes no code and calls nothing.
            if (!joined.isEmpty()) {
                // joined is not cleared here; until clearDrawlineState runs, a new touch would add
                // to the same path.
                finishCode();
            }
            break;
        }
        invalidate();
        return true;
    }

    private void finishCode() {
        StringBuilder code = new StringBuilder();
        for (Point point : joined) {
            // Joining 1, 5, 9 then 6 gives "1596".
            code.append(point.num);
        }
        if (!isVerify) {
            callBack.onGestureCodeInput(code.toString());
        } else if (code.toString().equals(passWord)) {
            callBack.checkedSuccess();
        } else {
            // isWrong gives every line the warning colour until clearState resets it.
            isWrong = true;
            for (Point point : joined) {
                point.setState(Constants.POINT_STATE_WRONG);
            }
            callBack.checkedFail();
        }
    }

    /** Clears the lines and the points' states after delayMillis; no drawing until then. */
    public void clearDrawlineState(long delayMillis) {
        isDrawEnable = false;
        // Dropping a pending clear first makes each call restart the delay: 1300 followed by 0
        // clears on the next pass, once.
        removeCallbacks(clearState);
        postDelayed(clearState, delayMillis);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first colour, used while isWrong, is the one GestureEditActivity uses for its
        // warning tip.
        paint.setColor(isWrong ? 0xffc70c1e : 0xff1f7fd0);
        // Starts at 1 so each segment joins two consecutive points; a single joined point draws no
        // line.
        for (int i = 1; i < joined.size(); i++) {
            Point from = joined.get(i - 1);
            Point to = joined.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        // While the finger is down, a last segment follows it from the last joined point.
        if (isTouching && !joined.isEmpty()) {
            Point last = joined.get(joined.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
        }
    }

    private static float centerX(Point point) {
        // Divides by 2f so an odd width keeps its half pixel: 350 and 551 give 450.5.
        return (point.left + point.right) / 2f;
    }

    private static float centerY(Point point) {
        return (point.top + point.bottom) / 2f;
    }
}
