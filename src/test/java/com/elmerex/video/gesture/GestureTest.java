/*
 * Exercises the Gesture service's lock-pattern screens with real touch events on their views. For
 * setLockPattern or verifyLockPattern, exec returns null and VenusActivity starts
 * GestureEditActivity or GestureVerifyActivity. started() builds that screen from the recorded
 * intent, and draw() sends one down event, moves and an up event over the 3 by 3 grid of points.
 * Results reach LuaEngine either as "asyncRet <callbackId>" with the drawn code or a status word,
 * or as "event 24 <name>" for a failed validation and the verify screen's links. The main looper
 * is idled around each drawing so that posted UI work and answers have run before the checks.
 */
package com.elmerex.video.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerex.activity.R;
import com.elmerex.video.VenusActivity;
import com.elmerex.video.engine.LuaEngine;
import com.elmerex.video.luatojava.LuaManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The lock pattern, drawn with touch events on the real views. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    private VenusActivity venus;
    private LuaManager lua;

    @Before
    public void setUp() {
        venus = Robolectric.setupActivity(VenusActivity.class);
        lua = LuaManager.getInstance();
    }

    @Test
    public void setLockPatternHandsTheCodeDrawnTwiceToLua() {
        // The pattern must be drawn twice alike. The first drawing only changes the tip to the
        // "again" text. The second sends the point numbers joined, here 1, 2, 3, 6 as "1236", and
        // finishes the screen.
        assertNull(lua.exec("Gesture", "setLockPattern", "set1", "[]"));
        GestureEditActivity edit = (GestureEditActivity) started(GestureEditActivity.class);
        TextView tip = edit.findViewById(R.id.text_tip);

        draw(edit, 1, 2, 3, 6);
        assertEquals(edit.getString(R.string.setup_gesture_pattern_again), tip.getText().toString());
        draw(edit, 1, 2, 3, 6);

        assertEquals("asyncRet set1 {\"status\":0,\"message\":\"1236\"}", lastLine());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aDifferentSecondDrawingAsksAgain() {
        lua.exec("Gesture", "setLockPattern", "set2", "[]");
        GestureEditActivity edit = (GestureEditActivity) started(GestureEditActivity.class);
        TextView tip = edit.findViewById(R.id.text_tip);
        // The log size is recorded so that the whole sequence below can be shown to add exactly
        // one line.
        int before = LuaEngine.received().size();

        draw(edit, 1, 5, 9);
        draw(edit, 3, 5, 7);
        // A second drawing that differs resets the tip to set_gesture_pattern, coloured
        // 0xffc70c1e, and keeps the screen open without sending anything.
        assertEquals(edit.getString(R.string.set_gesture_pattern), tip.getText().toString());
        ForegroundColorSpan red = ((Spanned) tip.getText()).getSpans(0, tip.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xffc70c1e, red.getForegroundColor());
        assertFalse(edit.isFinishing());

        // text_reset starts over: the next drawing is a first one
        edit.findViewById(R.id.text_reset).performClick();
        // After the reset the tip is back to the first-drawing text.
        assertEquals(edit.getString(R.string.setup_gesture_pattern), tip.getText().toString());
        draw(edit, 3, 5, 7);
        draw(edit, 3, 5, 7);
        assertEquals("asyncRet set2 {\"status\":0,\"message\":\"357\"}", lastLine());
        // Only the final answer was added, which proves that the mismatch and the reset sent
        // nothing to the engine.
        assertEquals(before + 1, LuaEngine.received().size());

        lua.exec("Gesture", "setLockPattern", "set3", "[]");
        GestureEditActivity again = (GestureEditActivity) started(GestureEditActivity.class);
        // back_arrow closes the edit screen; the test checks no answer for set3.
        again.findViewById(R.id.back_arrow).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void verifyLockPatternTellsLuaOfTheRightPattern() {
        // The arguments are a phone number and the expected code. The screen shows the number with
        // its middle four digits masked.
        assertNull(lua.exec("Gesture", "verifyLockPattern", "ver1", "[\"13812345678\",\"1478\"]"));
        Activity verify = started(GestureVerifyActivity.class);
        assertEquals("138****5678", ((TextView) verify.findViewById(R.id.text_phone_number)).getText().toString());

        // The points 1, 4, 7, 8 give "1478", the expected code, so a toast, the finish and
        // ValidationSuccess follow.
        draw(verify, 1, 4, 7, 8);

        assertEquals("密码正确", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isFinishing());
        assertEquals("asyncRet ver1 {\"status\":0,\"message\":\"ValidationSuccess\"}", lastLine());
    }

    @Test
    public void fiveWrongPatternsFailTheValidation() {
        lua.exec("Gesture", "verifyLockPattern", "ver2", "[\"13812345678\",\"1478\"]");
        Activity verify = started(GestureVerifyActivity.class);
        TextView tip = verify.findViewById(R.id.vetext_tip);
        // Each wrong drawing counts down the remaining tries in the tip, from 4 to 1. The fifth
        // sends "event 24 ValidationFail" instead of an asyncRet and finishes the screen.
        for (int left = 4; left >= 1; left--) {
            draw(verify, 1, 2, 3);
            assertEquals("密码错误，还可以再输入" + left + "次", tip.getText().toString());
            assertFalse(verify.isFinishing());
            // the wrong points stay red until the lines are cleared
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }
        draw(verify, 1, 2, 3);
        assertEquals("event 24 ValidationFail", lastLine());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void verifyScreenLinksAndBackKey() {
        lua.exec("Gesture", "verifyLockPattern", "ver3", "[\"13812345678\",\"1478\"]");
        Activity verify = started(GestureVerifyActivity.class);
        // The verify screen consumes the back key, since onKeyDown returns true, and stays open.
        assertTrue(verify.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(verify.isFinishing());
        // The forget link sends "event 24 forgetPass" and the other-account link sends "event 24
        // switchAccount"; both finish the screen.
        verify.findViewById(R.id.text_forget_gesture).performClick();
        assertEquals("event 24 forgetPass", lastLine());
        assertTrue(verify.isFinishing());

        lua.exec("Gesture", "verifyLockPattern", "ver4", "[\"13812345678\",\"1478\"]");
        Activity other = started(GestureVerifyActivity.class);
        other.findViewById(R.id.text_other_account).performClick();
        assertEquals("event 24 switchAccount", lastLine());
        assertTrue(other.isFinishing());
    }

    @Test
    public void otherActions() {
        // setListen stores the callback id in GestureObserver.htslisten and answers later.
        assertNull(lua.exec("Gesture", "setListen", "listen1", "[]"));
        assertEquals("listen1", GestureObserver.htslisten);
        assertNull(lua.exec("Gesture", "reSetLockPattern", "re1", "[\"x\"]"));
        // Fewer than two arguments for verifyLockPattern give status 1 at once; an unknown action
        // gives status 0 at once.
        assertEquals("{\"status\":1,\"message\":\"\"}", lua.exec("Gesture", "verifyLockPattern", "ver5", "[]"));
        assertEquals("{\"status\":0,\"message\":\"\"}", lua.exec("Gesture", "other", "o1", "[]"));
    }

    /** The screen that VenusActivity was asked to start, created and shown. */
    private Activity started(Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent it returns, so each call must pair with
        // exactly one exec that starts a screen.
        Intent intent = shadowOf(venus).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() creates, starts, resumes and shows the screen; the later touches depend on the
        // point views having been laid out, because they read their bounds.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Draws through the points numbered 1-9, row by row, then lifts the finger. */
    private static void draw(Activity activity, int... points) {
        shadowOf(Looper.getMainLooper()).idle();
        // The container's first child is the grid, and its children are the nine points in row
        // order, so point n is child n-1.
        ViewGroup grid = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.gesture_container)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            View point = grid.getChildAt(points[i] - 1);
            // All events share one down time so that the grid sees a single gesture; the first is
            // ACTION_DOWN and the rest are ACTION_MOVE.
            touch(grid, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, point);
        }
        // The up event lands on the last point, so the gesture ends where the drawing ended.
        touch(grid, down, MotionEvent.ACTION_UP, grid.getChildAt(points[points.length - 1] - 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(ViewGroup grid, long down, int action, View point) {
        // The coordinates are the point's centre in the grid's own coordinate space, which is what
        // dispatchTouchEvent on the grid expects.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                (point.getLeft() + point.getRight()) / 2f, (point.getTop() + point.getBottom()) / 2f, 0);
        grid.dispatchTouchEvent(event);
        // recycle hands the event back to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    private static String lastLine() {
        // Returns the newest engine line; it throws if nothing has been received yet.
        List<String> received = LuaEngine.received();
        return received.get(received.size() - 1);
    }
}
